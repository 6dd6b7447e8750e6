package com.syvavex;

import com.syvavex.audio.RadioPlayer;
import com.syvavex.screen.PipManager;
import com.syvavex.screen.RadioHUD;
import com.syvavex.screen.RadioScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static com.syvavex.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 7, 10 (seek, repeat), 12, 13 and 14: local media, the PiP, the HUD, closing the game. */
class LocalTabTest {
    /**
     * r is {x, y, w, h}. Only the centre pixel is sampled, and any non-black colour counts as
     * video.
     */
    private static boolean pipShowsVideo(int[] r) {
        int c = Main.lastFrame().getRGB(r[0] + r[2] / 2, r[1] + r[3] / 2) & 0xFFFFFF;
        return c != 0;
    }

    @Test
    void localAudioSeeksAndRepeats_videoPlaysInThePip_hudShowsBoth_closingStops() throws Exception {
        // Passing null keys means no server. Setting the language in config.json skips the picker
        // on first open.
        Path dir = start(null, 0, "{\"language\":\"en\"}");
        Path media = dir.resolve("syvavex/media"), run = Path.of("stubs/run/media");
        Files.copy(run.resolve("ep_tech_2.mp3"), media.resolve("song.mp3"));
        Files.copy(run.resolve("video_SvJazzNite3.mp4"), media.resolve("clip.mp4"));
        // "txt" is in neither extension list, so this file must stay out of the local list.
        Files.writeString(media.resolve("notes.txt"), "not media");

        // the HUD banner while yt-dlp can't be had (no server here)
        tap("Return");
        text("ffmpeg pronto");
        text("Erro yt-dlp");

        tap("F10");
        radio();
        clickText(Lang.t("tab_local"));
        text("clip.mp4");
        assertNull(find("notes.txt"));
        clickText("song.mp3");
        awaitSound();
        // The file lasts 15 s. After +10 the position is at least 10, and the -10 check allows for
        // time passing.
        text("0:15");   // the probed duration
        clickText("+10");
        await(() -> RadioPlayer.getPositionSeconds() >= 10, "+10 s");
        clickText("-10");
        await(() -> RadioPlayer.getPositionSeconds() < 6, "-10 s");

        // repeat on, seek near the end with the bar: the file starts again
        clickText(Lang.t("btn_repeat_lbl"));
        DrawnText end = text("0:15");
        // Clicks 24 px left of the end label's right edge and 7 px above it, which lands on the
        // seek bar near the end.
        click(end.x() + end.width() - 24, end.y() - 7);
        await(() -> RadioPlayer.getPositionSeconds() > 12, "the seek bar");
        // Playing again with a position under 3 s shows the file restarted.
        await(() -> RadioPlayer.isPlaying() && RadioPlayer.getPositionSeconds() < 3, "the repeat");
        // Repeat is switched off again so it does not carry into the rest of the test.
        clickText(Lang.t("btn_repeat_lbl"));

        // the HUD card shows the name in the world
        tap("Escape");
        await(() -> RadioHUD.nowName.equals("song.mp3") && find("song.mp3") != null, "the HUD card");
        tap("F10");
        RadioScreen rs = radio();
        clickText(Lang.t("tab_local"));

        // video: the PiP inside the screen, moved with Alt+drag and resized with Alt+scroll
        clickText("clip.mp4");
        await(PipManager::hasFrame, "the first video frame");
        awaitSound();
        // The first rectangle is cloned so it stays fixed for the comparisons below.
        int[] r = rs.getPipScreenRect().clone();
        await(() -> pipShowsVideo(r), "video in the PiP");
        xdo("keydown", "alt");
        move(r[0] + 40, r[1] + 30);
        xdo("mousedown", "1");
        Thread.sleep(150);
        move(r[0] + 20, r[1] + 20);
        Thread.sleep(150);
        xdo("mouseup", "1");
        Thread.sleep(150);
        // X button 4 is a scroll up. Together with the drag from (40, 30) to (20, 20), this should
        // move the PiP by (-20, -10) and make it 170 wide.
        xdo("click", "4");
        Thread.sleep(200);
        xdo("keyup", "alt");
        int[] r2 = rs.getPipScreenRect();
        assertEquals(r[0] - 20, r2[0]);
        assertEquals(r[1] - 10, r2[1]);
        assertEquals(170, PipManager.getPipW());

        // the HUD card holds the PiP in the world
        tap("Escape");
        await(() -> mc().gui.screen() == null, "the world");
        // 170 × 95 is the PiP size after the scroll above.
        await(() -> pipShowsVideo(new int[]{PipManager.getPipX(0), PipManager.getPipY(0), 170, 95}), "the PiP in the HUD");
        // and Alt+drag / Alt+scroll work on it in the world too
        int x0 = PipManager.getPipX(0), y0 = PipManager.getPipY(0);
        // the game's own cursor mode (hidden here) comes back when Alt is released
        onMain(() -> { GLFW.glfwSetInputMode(Main.window(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN); return null; });
        xdo("keydown", "alt");
        move(x0 + 50, y0 + 40);
        Thread.sleep(150);
        xdo("mousedown", "1");
        Thread.sleep(200);
        move(x0 + 30, y0 + 30);
        Thread.sleep(200);
        xdo("mouseup", "1");
        Thread.sleep(150);
        // X button 5 is a scroll down, taking the width from 170 back to 160.
        xdo("click", "5");
        Thread.sleep(200);
        xdo("keyup", "alt");
        // The input mode is read on the main thread through onMain, and any failure just counts as
        // "not yet".
        await(() -> { try { return onMain(() -> GLFW.glfwGetInputMode(Main.window(), GLFW.GLFW_CURSOR)) == GLFW.GLFW_CURSOR_HIDDEN; }
                      catch (Exception e) { return false; } }, "the cursor mode back");
        assertEquals(x0 - 20, PipManager.getPipX(0));
        assertEquals(y0 - 10, PipManager.getPipY(0));
        assertEquals(160, PipManager.getPipW());

        // closing the game stops playback
        GLFW.glfwSetWindowShouldClose(Main.window(), true);
        // window() drops to 0 once the game has shut down.
        await(() -> Main.window() == 0, "the game closed");
        assertFalse(RadioPlayer.isPlaying());
    }
}
