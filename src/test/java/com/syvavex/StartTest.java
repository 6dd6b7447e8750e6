package com.syvavex;

import com.google.gson.JsonParser;
import com.syvavex.audio.FfmpegManager;
import com.syvavex.audio.YoutubeSearch;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 1 and 2: the host loads the mod; the title screen shows the hint and the button. */
class StartTest {
    @Test
    void firstStartWritesTheDefaultConfigFindsFfmpegDownloadsYtDlpAndShowsTheHint() throws Exception {
        // The config sits under syvavex/ in the game dir, while the tools go to
        // config/syvavex/libs.
        Path dir = Game.start();
        var cfg = JsonParser.parseString(Files.readString(dir.resolve("syvavex/config.json"))).getAsJsonObject();
        assertEquals(80, cfg.get("volume").getAsInt());
        // The default config holds this single placeholder entry as its first API key.
        assertEquals("COLE_SUA_CHAVE_AQUI", cfg.getAsJsonArray("youtubeApiKeys").get(0).getAsString());
        assertTrue(FfmpegManager.isReady());
        // yt-dlp is on no PATH here: the start downloads it into the libs dir
        Game.await(YoutubeSearch::isReady, "yt-dlp downloaded");
        // The download must also be marked executable, or it could not be run from the libs dir.
        assertTrue(Files.isExecutable(dir.resolve("config/syvavex/libs/yt-dlp")));

        Game.text("Press F10 to open");
        Game.text("the radio menu");
        Game.text(Lang.t("f10_line1_en"));
        Game.text("📻 F10");
    }
}
