package com.syvavex;

import com.syvavex.audio.YoutubeSearch;
import com.syvavex.screen.PipManager;
import com.syvavex.screen.RadioHUD;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.StandInServer;

import static com.syvavex.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/** Job 8: the YouTube tab. */
class YoutubeTabTest {
    private static final String K1 = "AIzaStandInKey1", K2 = "AIzaStandInKey2";

    @Test
    void installSearchPastUsedUpKeysThumbnailsPlayFavouritesLinkAndPaste() throws Exception {
        // no server at the start: the yt-dlp download fails, the tab offers "Install yt-dlp"
        start(null, 0, "{\"language\":\"en\",\"youtubeApiKeys\":[\"" + K1 + "\",\"" + K2 + "\"]}");
        tap("F10");
        radio();
        clickText(Lang.t("tab_yt"));
        // the keys' quota is used up: their 403 bans them and the searches go on through yt-dlp
        server = new StandInServer(List.of(K1, K2), 0);
        // the top edge of the button, above its label, reacts too
        DrawnText install = text(Lang.t("yt_install_btn"));
        // 4 px above the label is still inside the button, on its top edge.
        click(install.x() + 10, install.y() - 4);
        await(YoutubeSearch::isReady, "yt-dlp installed");

        clearSearch();
        type("lofi");
        DrawnText lofi = text("Lofi beats to relax to");
        text("Stand-in Music  1:15");
        // the row's thumbnail shows the picture, not the placeholder's background
        await(() -> (Main.lastFrame().getRGB(lofi.x() - 46, lofi.y() + 5) & 0xFFFFFF) != 0x0D0D1A, "the thumbnail");
        clearSearch();
        type("rock");
        text("Rock anthem live");

        // a click plays the video in the PiP with its sound
        clickText("Rock anthem live");
        await(PipManager::hasFrame, "the video");
        awaitSound();
        assertEquals("Rock anthem live", RadioHUD.nowName);
        clickStar("Rock anthem live");
        // SvRockLive2 is the id of "Rock anthem live".
        await(() -> RadioConfig.isYoutubeFavorite("SvRockLive2"), "the favourite");
        clickText(Lang.t("sidebar_favorites"));
        text("Rock anthem live");
        clickText(Lang.t("all"));

        // "+ YouTube Link" with a bare 11-character id
        clickText("+ YouTube Link");
        type("SvJazzNite3");
        clickText(Lang.t("custom_url_save"));
        // A bare id is named "YouTube: " followed by the id.
        await(() -> "YouTube: SvJazzNite3".equals(RadioHUD.nowName) && PipManager.hasFrame(), "the linked video");

        // a pasted YouTube URL plays at once
        String url = "https://www.youtube.com/watch?v=SvLofiBeat1";
        // GLFW clipboard calls must run on the main thread.
        onMain(() -> { GLFW.glfwSetClipboardString(Main.window(), url); return null; });
        clearSearch();
        // Pasting into the empty search box plays the URL at once, and the URL itself becomes the
        // shown name.
        xdo("key", "ctrl+v");
        await(() -> url.equals(RadioHUD.nowName) && PipManager.hasFrame(), "the pasted video");
        awaitSound();
    }
}
