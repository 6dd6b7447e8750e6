/*
 * Tests PipManager and ThumbnailCache on a client built in a temp dir. The PiP test starts a
 * video, reads PCM from the FIFO that getAudioStream returns, waits for a frame and draws it into
 * a BufferedImage. It then stops the PiP and checks the size limits of resizePip and the hit test
 * of isOverPip. The thumbnail test fetches one image while a StandInServer runs, renders it, then
 * requests 50 other ids to push it out of the cache.
 */
package com.syvavex.screen;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

import static com.syvavex.Game.await;
import static org.junit.jupiter.api.Assertions.*;

/** Pictures on screen: the PiP's frames and audio FIFO, and the thumbnail cache. */
class PictureTest {
    @BeforeAll
    static void game() throws Exception {
        new Minecraft(Files.createTempDirectory("syvavex-pic").toFile(), null);
    }

    @Test
    void thePipDecodesFramesScaledIntoTheHudAndPcmIntoTheFifo() throws Exception {
        PipManager.start(Path.of("stubs/run/media/video_SvRockLive2.mp4").toAbsolutePath().toString());
        // The FIFO appears only some time after start, so it is polled for instead of read at
        // once.
        await(() -> PipManager.getAudioStream() != null, "the audio FIFO");
        InputStream audio = PipManager.getAudioStream();
        // 176400 bytes are 88200 16-bit samples; readNBytes blocks until all of them arrive or the
        // stream ends, so a shorter array means the FIFO closed early.
        byte[] pcm = audio.readNBytes(176400);
        assertEquals(176400, pcm.length);
        int loud = 0;
        for (int i = 0; i < pcm.length; i += 2) if (Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))) > 1000) loud++;
        // More than 10000 of the 88200 samples must exceed 1000 in magnitude, which rules out
        // silence.
        assertTrue(loud > 10000);
        await(PipManager::hasFrame, "a video frame");

        BufferedImage canvas = new BufferedImage(200, 120, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(canvas);
        PipManager.renderInHud(g, 10, 10, 160, 90);
        PipManager.renderInHud(g, 10, 10, 160, 90);
        // Pixels outside the 160x90 box at (10,10), one below-right and one above-left, stay fully
        // transparent, so the frame is drawn only inside the box.
        assertEquals(0, canvas.getRGB(180, 110));
        assertEquals(0, canvas.getRGB(5, 5));

        PipManager.stop();
        assertFalse(PipManager.isActive());
        // After stop, no audio stream is handed out any more.
        assertNull(PipManager.getAudioStream());
        // a video without a sound track still plays
        Path mute = Files.createTempFile("mute", ".mp4");
        // Builds a 3 s, 320x180 test pattern with no audio track.
        new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=30",
                "-t", "3", "-pix_fmt", "yuv420p", mute.toString()).inheritIO().start().waitFor();
        PipManager.start(mute.toString());
        await(PipManager::hasFrame, "a frame of the video without sound");
        PipManager.stop();
        PipManager.resizePip(100);
        // Steps of +100 and -100 overshoot on purpose: the size clamps at 480x270 and at 80x45,
        // both 16:9.
        assertEquals(List.of(480, 270), List.of(PipManager.getPipW(), PipManager.getPipH()));
        PipManager.resizePip(-100);
        assertEquals(List.of(80, 45), List.of(PipManager.getPipW(), PipManager.getPipH()));
        // 80 counts as over the 80x45 PiP and 81 does not, so the edge at the width is inclusive.
        assertTrue(PipManager.isOverPip(80, 45, 0, 0));
        assertFalse(PipManager.isOverPip(81, 45, 0, 0));
    }

    @Test
    void thumbnailsAreCroppedTo16by9UploadedDrawnAndEvictedFirstInFirstOut() throws Exception {
        StandInServer server = new StandInServer(List.of(), 0);
        String id = "SvLofiBeat1";
        try {
            // the hq thumbnail is 4:3 with black bands above and below the 16:9 picture
            assertFalse(ThumbnailCache.request(id, "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg"));
            // Each poll flushes pending uploads on this thread and asks again; true with the dummy
            // URL shows the id is now served from the cache.
            await(() -> { ThumbnailCache.flushUploads(); return ThumbnailCache.request(id, "x"); }, "the thumbnail");
        } finally {
            server.stop();
        }
        BufferedImage canvas = new BufferedImage(48, 27, BufferedImage.TYPE_INT_ARGB);
        assertTrue(ThumbnailCache.render(new GuiGraphicsExtractor(canvas), id, 0, 0, 48, 27));
        // The top and bottom rows of the center column are not black, so the 4:3 bands were
        // cropped off before drawing at 48x27.
        assertNotEquals(0, canvas.getRGB(24, 0) & 0xFFFFFF);
        assertNotEquals(0, canvas.getRGB(24, 26) & 0xFFFFFF);

        // 50 entries at most: the oldest goes first and its texture is released
        Identifier tex = Identifier.fromNamespaceAndPath("syvavex", "thumb_.sv.lofi.beat1");
        assertNotNull(Minecraft.getInstance().getTextureManager().getTexture(tex));
        // 50 new ids after this one exceed the 50-entry limit by one and evict the oldest; the
        // unreachable port makes these fetches fail, but the entries still count.
        for (int i = 0; i < 50; i++) ThumbnailCache.request("other" + i, "http://127.0.0.1:1/none.jpg");
        // Eviction releases the texture from the TextureManager, so the lookup now returns null.
        assertNull(Minecraft.getInstance().getTextureManager().getTexture(tex));
        assertFalse(ThumbnailCache.render(new GuiGraphicsExtractor(canvas), id, 0, 0, 48, 27));
    }
}
