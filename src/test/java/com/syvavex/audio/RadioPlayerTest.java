/*
 * Exercises RadioPlayer against a loopback HttpServer and against media made with ffmpeg, covering
 * playlist resolution, volume, pause and pipe input. Every request path is appended to hits, so
 * the playlist test can assert the exact fetch order. playAndAwaitConnect blocks until the
 * onConnect callback fires. Volume is measured through rms on the newest pcm.raw file beside
 * Game.PCM, and position through getPositionSeconds, polled by awaitPosition. Both tests end with
 * stop, so the player is idle between them.
 */
package com.syvavex.audio;

import com.sun.net.httpserver.HttpServer;
import com.syvavex.Game;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** RadioPlayer: playlists and redirects, volume on the PCM, pause and resume. */
class RadioPlayerTest {
    /**
     * Thread-safe, because the server's handler threads append to it while the test thread reads
     * and clears it.
     */
    static final List<String> hits = new CopyOnWriteArrayList<>();
    static String base;
    static Path tmp;

    @BeforeAll
    static void setUp() throws Exception {
        tmp = Files.createTempDirectory("syvavex-player");
        new Minecraft(tmp.toFile(), null);
        byte[] mp3 = Files.readAllBytes(Path.of("stubs/run/media/ep_tech_1.mp3"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The port is known only after create with port 0; base is read inside the handler to
        // write absolute stream URLs into the playlists.
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            hits.add(p);
            byte[] body = switch (p) {
                case "/tone.mp3" -> mp3;
                // PLS form: one entry whose File1 is the absolute tone URL.
                case "/list.pls" -> ("[playlist]\nNumberOfEntries=1\nFile1=" + base + "/tone.mp3\n").getBytes(StandardCharsets.UTF_8);
                // M3U with a header, a blank line and an EXTINF line before the URL, so the parser
                // must pass over all three to find the stream.
                case "/list.m3u" -> ("#EXTM3U\n\n#EXTINF:-1,Tone\n" + base + "/tone.mp3\n").getBytes(StandardCharsets.UTF_8);
                default -> null;
            };
            // A relative Location: the client must resolve list.pls against /go.pls to reach
            // /list.pls.
            if (p.equals("/go.pls")) ex.getResponseHeaders().set("Location", "list.pls");
            // The status is 200 when there is a body, 302 for /go.pls and 404 otherwise; a length
            // of -1 means no body.
            ex.sendResponseHeaders(body != null ? 200 : p.equals("/go.pls") ? 302 : 404, body != null ? body.length : -1);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
    }

    static void playAndAwaitConnect(String url) throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        RadioPlayer.play(url, connected::countDown, () -> {});
        assertTrue(connected.await(15, TimeUnit.SECONDS), url);
    }

    @Test
    void plsAndM3uPlaylistsAreResolvedThroughRedirectsToTheirStream() throws Exception {
        playAndAwaitConnect(base + "/go.pls");
        // subList ignores any later requests; only the first three must be the redirect, the
        // playlist and the tone, in that order.
        assertEquals(List.of("/go.pls", "/list.pls", "/tone.mp3"), hits.subList(0, 3));
        Game.awaitSound();
        // Cleared so the m3u check starts again at index 0.
        hits.clear();
        playAndAwaitConnect(base + "/list.m3u");
        assertEquals(List.of("/list.m3u", "/tone.mp3"), hits.subList(0, 2));
        RadioPlayer.stop();
        assertFalse(RadioPlayer.isPlaying());
    }

    /** RMS of the last quarter second written to the newest sound card file. */
    static double rms() throws Exception {
        File f;
        // Several pcm.raw files can sit beside Game.PCM; the one modified last is the one being
        // written.
        try (var files = Files.list(Game.PCM.getParent())) {
            f = files.filter(p -> p.getFileName().toString().startsWith("pcm.raw")).map(Path::toFile)
                     .max(Comparator.comparingLong(File::lastModified)).orElseThrow();
        }
        // 44100 bytes are 22050 16-bit samples, the quarter second the rms doc names for 44.1 kHz
        // stereo.
        byte[] b = new byte[44100];
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            // A file shorter than 44100 bytes makes the negative seek throw.
            r.seek(r.length() - b.length);
            r.readFully(b);
        }
        double sum = 0;
        // Little-endian signed 16-bit: the low byte is masked to 0..255, the high byte keeps its
        // sign through the shift, and the short cast drops the extra bits.
        for (int i = 0; i < b.length; i += 2) { int s = (short) ((b[i] & 0xFF) | (b[i + 1] << 8)); sum += (double) s * s; }
        // Mean square over b.length/2 = 22050 samples, then its square root.
        return Math.sqrt(sum / (b.length / 2.0));
    }

    static void awaitPosition(double atLeast) throws Exception {
        // Polls every 50 ms for at most 5 s, then asserts once so that the message shows the last
        // position.
        long end = System.nanoTime() + 5_000_000_000L;
        while (RadioPlayer.getPositionSeconds() < atLeast && System.nanoTime() < end) Thread.sleep(50);
        assertTrue(RadioPlayer.getPositionSeconds() >= atLeast, "position " + RadioPlayer.getPositionSeconds());
    }

    @Test
    void volumeScalesTheSamplesAndPauseHoldsThePositionUntilResume() throws Exception {
        Path wav = tmp.resolve("tone.wav");
        // A 20 s, 440 Hz sine, long enough to keep playing through both 1.5 s waits and the pause
        // checks.
        new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
                "-t", "20", wav.toString()).inheritIO().start().waitFor();
        RadioPlayer.setVolume(100);
        CountDownLatch connected = new CountDownLatch(1);
        RadioPlayer.playSeekable(wav.toString(), 0, connected::countDown, () -> {});
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        // Each 1.5 s wait lets samples at the current volume fill the last quarter second that rms
        // reads.
        Thread.sleep(1500);
        double full = rms();
        RadioPlayer.setVolume(50);
        Thread.sleep(1500);
        double half = rms();
        // Halving the volume must halve the RMS to within 0.05, so the samples are scaled
        // linearly; both values go into the failure message.
        assertEquals(0.5, half / full, 0.05, Arrays.toString(new double[]{full, half}));

        RadioPlayer.pause();
        double p1 = RadioPlayer.getPositionSeconds();
        Thread.sleep(600);
        // While paused, the position may move at most 0.05 s over 600 ms.
        assertEquals(p1, RadioPlayer.getPositionSeconds(), 0.05);
        RadioPlayer.resume();
        // After resume, the position must pass the paused value by 0.3 s within 5 s.
        awaitPosition(p1 + 0.3);
        RadioPlayer.stop();

        // a pipe whose reads end inside a frame plays on: the rest waits for the next read
        byte[] pcm = new byte[352800];
        // 176400 16-bit samples of a sine with amplitude 8000, low byte first.
        for (int i = 0; i < pcm.length; i += 2) { short s = (short) (8000 * Math.sin(i / 20.0)); pcm[i] = (byte) s; pcm[i + 1] = (byte) (s >> 8); }
        InputStream odd = new FilterInputStream(new ByteArrayInputStream(pcm)) {
            // Reads are capped at 1001 bytes, an odd count, so chunks end in the middle of a
            // sample.
            @Override public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 1001)); }
            // available() reports 0 on every call, so data arrives only through read.
            @Override public int available() { return 0; }
        };
        long before = Game.pcm();
        RadioPlayer.playFromPipe(odd, 0, () -> {}, () -> {});
        // 88200 bytes beyond the baseline are half a second at 44.1 kHz 16-bit stereo; an
        // exception from Game.pcm() counts as not yet.
        Game.await(() -> { try { return Game.pcm() > before + 88200; } catch (Exception e) { return false; } }, "the pipe's sound");
        RadioPlayer.stop();
    }
}
