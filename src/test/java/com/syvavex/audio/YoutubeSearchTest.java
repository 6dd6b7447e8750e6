package com.syvavex.audio;

import com.syvavex.RadioConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.*;

/** YouTube search: API keys in rotation, the quota ban, ISO durations, the yt-dlp fallback and stream URLs. */
class YoutubeSearchTest {
    static StandInServer server;
    static final String K1 = "AIzaStandInKey1", K2 = "AIzaStandInKey2";

    @BeforeAll
    static void setUp() throws Exception {
        Path dir = Files.createTempDirectory("syvavex-yt");
        new Minecraft(dir.toFile(), null);
        // Each key gets a quota of two requests.
        server = new StandInServer(List.of(K1, K2), 2);
    }

    static List<YoutubeSearch.VideoResult> search(String q) throws Exception {
        CompletableFuture<List<YoutubeSearch.VideoResult>> f = new CompletableFuture<>();
        // On error the future fails, so get throws; assertThrows below relies on that.
        YoutubeSearch.searchAsync(q, 15, f::complete, () -> f.completeExceptionally(new AssertionError("search failed")));
        return f.get(30, TimeUnit.SECONDS);
    }

    static String resolve(boolean muxed, String id) throws Exception {
        CompletableFuture<String> f = new CompletableFuture<>();
        if (muxed) YoutubeSearch.getMuxedUrlAsync(id, f::complete, () -> f.complete(null));
        else YoutubeSearch.getStreamUrlAsync(id, f::complete, () -> f.complete(null));
        return f.get(30, TimeUnit.SECONDS);
    }

    @Test
    void keysRotateAUsedUpKeyIsBannedAndYtDlpTakesOver() throws Exception {
        RadioConfig.youtubeApiKeys = List.of(K1, K2);
        // each search costs a key two requests (search + durations); the quota is two
        List<YoutubeSearch.VideoResult> r = search("stand-in music");
        assertEquals(List.of("SvLofiBeat1", "SvJazzNite3"), r.stream().map(v -> v.id).toList());
        // ISO 8601 durations come back as m:ss.
        assertEquals("1:15", r.get(0).duration);
        assertEquals("0:20", r.get(1).duration);
        // The thumbnail URL is built from the video id with the mqdefault size.
        assertEquals("https://i.ytimg.com/vi/SvLofiBeat1/mqdefault.jpg", r.get(0).thumb);
        assertEquals(2, server.requests(K1));
        assertEquals("0:30", search("rock").get(0).duration);
        assertEquals(2, server.requests(K2));

        // both used up and no yt-dlp yet: the search fails
        assertThrows(Exception.class, () -> search("jazz"));
        assertEquals(3, server.requests(K1));

        // with yt-dlp in the libs dir the search falls back to it; the banned K1 is not asked again
        Path ytdlp = FfmpegManager.getLibsDir().resolve("yt-dlp");
        // Files.copy throws if the target exists, so this relies on the fresh temp dir from setUp.
        Files.copy(Path.of("stubs/bin/yt-dlp"), ytdlp);
        assertEquals("Late night jazz session", search("jazz").get(0).title);
        assertEquals("Rock anthem live", search("garage band").get(0).title);
        // Once banned, a key is never asked again, so both counts stay at one past the quota.
        assertEquals(3, server.requests(K1));
        assertEquals(3, server.requests(K2));

        // stream URLs: audio-only when there is one, muxed video, and an unknown id fails
        String media = "http://127.0.0.1:8642/media/";
        // SvLofiBeat1 has an audio-only stream; SvRockLive2 falls back to its video file.
        assertEquals(media + "audio_SvLofiBeat1.m4a", resolve(false, "SvLofiBeat1"));
        assertEquals(media + "video_SvRockLive2.mp4", resolve(false, "SvRockLive2"));
        assertEquals(media + "video_SvLofiBeat1.mp4", resolve(true, "SvLofiBeat1"));
        // An unknown id reaches the error callback, which yields null here.
        assertNull(resolve(true, "Unknown0000"));
    }
}
