package com.syvavex.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads video thumbnails on a worker thread and uploads them as GUI textures on the render
 * thread. The maps are unsynchronised and touched only on the render thread: the worker hands
 * both pixels and failures over through the upload queue.
 */
public class ThumbnailCache {

    private static final Logger LOGGER = LoggerFactory.getLogger("SyvaVex-Thumb");

    public static final int TH_W = 48;
    public static final int TH_H = 27;

    /**
     * PENDING is never assigned here; FAILED is permanent, so a failed id is not retried until
     * clearAll().
     */
    private enum State { PENDING, LOADING, READY, FAILED }

    // Estado e recursos de textura por vídeo, em ordem de inserção
    private static final Map<String, State>         states   = new LinkedHashMap<>();
    private static final Map<String, DynamicTexture> textures = new LinkedHashMap<>();
    private static final Map<String, NativeImage>   images   = new LinkedHashMap<>();
    private static final Map<String, Identifier>    texIds   = new LinkedHashMap<>();

    /**
     * Counted on states, so loading and failed entries also take up slots.
     */
    private static final int MAX_CACHED = 50;

    // Fila lock-free: exec thread escreve, render thread drena (pixels null = falha)
    private record UploadJob(String id, int[] pixels, int w, int h) {}
    private static final ConcurrentLinkedQueue<UploadJob> uploadQueue = new ConcurrentLinkedQueue<>();

    /**
     * A single low-priority daemon thread, so downloads run one at a time and never keep the JVM
     * alive.
     */
    private static final ExecutorService exec = Executors.newFixedThreadPool(1, r -> {
        Thread t = new Thread(r, "SyvaVex-Thumb");
        t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** Solicita thumbnail. Retorna true se já pronta (chamar render() imediatamente). */
    public static boolean request(String videoId, String thumbUrl) {
        if (videoId == null || videoId.isEmpty() || thumbUrl == null || thumbUrl.isEmpty()) return false;
        State st = states.get(videoId);
        if (st == State.READY) return true;
        if (st == State.LOADING || st == State.FAILED) return false;

        // Evicts by insertion order (FIFO, not LRU), since get() does not reorder a LinkedHashMap.
        if (states.size() >= MAX_CACHED) evictOldest();

        // The state is marked before submitting, so repeated requests in the same frame do not
        // queue duplicate downloads.
        states.put(videoId, State.LOADING);
        exec.submit(() -> download(videoId, thumbUrl));
        return false;
    }

    /** Drena a fila de uploads e cria texturas GL. Chamar sempre do render thread. */
    public static void flushUploads() {
        UploadJob job;
        while ((job = uploadQueue.poll()) != null) {
            try {
                String id = job.id();
                if (job.pixels() == null) { states.put(id, State.FAILED); continue; }
                // A texture must be created on the render thread, so the pixels are only turned
                // into an image here.
                NativeImage img = new NativeImage(NativeImage.Format.RGBA, job.w(), job.h(), false);
                int[] px = job.pixels();
                for (int y = 0; y < job.h(); y++)
                    for (int x = 0; x < job.w(); x++) {
                        int argb = px[y * job.w() + x];
                        int a = (argb >> 24) & 0xFF;
                        int r = (argb >> 16) & 0xFF;
                        int gv= (argb >> 8)  & 0xFF;
                        int b = argb & 0xFF;
                        // Swaps the R and B channels: the source is ARGB, and setPixelABGR expects
                        // ABGR.
                        img.setPixelABGR(x, y, (a << 24) | (b << 16) | (gv << 8) | r);
                    }

                // Paths take only [a-z0-9/._-]: an upper-case letter X becomes ".x" (video ids
                // never hold a dot, so two ids never share a path).
                Identifier texId = Identifier.fromNamespaceAndPath("syvavex",
                        "thumb_" + id.replaceAll("[A-Z]", ".$0").toLowerCase(Locale.ROOT));
                DynamicTexture dt = new DynamicTexture(() -> "syvavex_thumb_" + id, img);

                // Any older texture for the id is released before the new one is registered under
                // the same identifier.
                evictTexture(id); // substitui textura antiga se houver
                Minecraft.getInstance().getTextureManager().register(texId, dt);

                images.put(id, img);
                textures.put(id, dt);
                texIds.put(id, texId);
                states.put(id, State.READY);
            } catch (Exception e) {
                LOGGER.warn("[Thumb] Upload falhou para {}: {}", job.id(), e.getMessage());
                states.put(job.id(), State.FAILED);
            }
        }
    }

    /**
     * Desenha a thumbnail. Retorna true se renderizada.
     * Chamar apenas do render thread.
     */
    public static boolean render(GuiGraphicsExtractor g, String videoId, int x, int y, int w, int h) {
        if (states.get(videoId) != State.READY) return false;
        Identifier id = texIds.get(videoId);
        if (id == null) return false;
        try {
            g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0f, 0f, w, h, w, h);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Libera todas as texturas GL. */
    public static void clearAll() {
        // Iterates over a copy because evictTexture removes entries from textures.
        for (String id : new ArrayList<>(textures.keySet())) evictTexture(id);
        states.clear();
        texIds.clear();
    }

    // ── Interno ───────────────────────────────────────────────────────────────

    private static void download(String videoId, String thumbUrl) {
        try {
            // Timeouts of 5 s to connect and 10 s to read keep a dead host from blocking the
            // single worker for long.
            HttpURLConnection con = (HttpURLConnection)
                    new URL(thumbUrl).openConnection();
            con.setConnectTimeout(5000); con.setReadTimeout(10000);
            con.setRequestProperty("User-Agent", "SyvaVex/1.0");

            try (InputStream in = con.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                BufferedImage bi = ImageIO.read(bais);
                // ImageIO returns null for an unknown format instead of throwing.
                if (bi == null) { uploadQueue.add(new UploadJob(videoId, null, 0, 0)); return; }

                // Redimensiona para TH_W×TH_H e converte para int[] ARGB
                int[] pixels = resample(bi, TH_W, TH_H);
                // Only plain pixels cross threads; the render thread creates the texture.
                uploadQueue.add(new UploadJob(videoId, pixels, TH_W, TH_H));
                // render thread vai criar a textura na próxima flushUploads()
            }
        } catch (Exception e) {
            LOGGER.debug("[Thumb] Falha ao baixar {}: {}", videoId, e.getMessage());
            uploadQueue.add(new UploadJob(videoId, null, 0, 0));
        }
    }

    private static int[] resample(BufferedImage src, int wOut, int hOut) {
        int wIn = src.getWidth(), hIn = src.getHeight();
        // Crop centralizado para preservar aspect ratio 16:9
        int cropW = wIn, cropH = hIn;
        // A wider-than-16:9 source is cut at the sides, a taller one at the top and bottom. For
        // example, 640×480 gives cropH = 360, offY = 60.
        if ((float) wIn / hIn > 16f / 9f) { cropW = hIn * 16 / 9; }
        else                               { cropH = wIn * 9  / 16;  }
        int offX = (wIn - cropW) / 2, offY = (hIn - cropH) / 2;

        int[] out = new int[wOut * hOut];
        for (int dy = 0; dy < hOut; dy++)
            for (int dx = 0; dx < wOut; dx++) {
                // Nearest-neighbour sampling; the clamp below guards against rounding past the
                // edge.
                int sx = offX + dx * cropW / wOut;
                int sy = offY + dy * cropH / hOut;
                sx = Math.min(sx, wIn - 1); sy = Math.min(sy, hIn - 1);
                out[dy * wOut + dx] = src.getRGB(sx, sy);
            }
        return out;
    }

    /**
     * Drops the oldest id from states and texIds and frees its texture.
     */
    private static void evictOldest() {
        var it = states.keySet().iterator();
        if (it.hasNext()) {
            String old = it.next(); it.remove();
            evictTexture(old); texIds.remove(old);
        }
    }

    private static void evictTexture(String id) {
        DynamicTexture dt = textures.remove(id);
        NativeImage    img = images.remove(id);
        // texIds is read but not removed here; callers that drop the id also clear texIds.
        Identifier     tid = texIds.get(id);
        try {
            if (tid != null) Minecraft.getInstance().getTextureManager().release(tid);
            if (dt  != null) dt.close();
            if (img != null) img.close();
        } catch (Exception ignored) {}
    }
}
