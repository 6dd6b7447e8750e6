package com.syvavex.currentScreen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbnailCache {

    private static final Logger LOGGER = LoggerFactory.getLogger("SyvaVex-Thumb");

    public static final int TH_W = 48;
    public static final int TH_H = 27;

    private enum State { PENDING, LOADING, READY, FAILED }

    /**
     * These maps are used without locks and only on the main thread; the worker hands failures over
     * through the upload queue as jobs without pixels.
     */
    private static final Map<String, State>       states   = new LinkedHashMap<>();
    private static final Map<String, class_1043>  textures = new LinkedHashMap<>();
    private static final Map<String, class_1011>  images   = new LinkedHashMap<>();
    private static final Map<String, class_2960>  texIds   = new LinkedHashMap<>();
    /**
     * Eviction follows insertion order of states, so the oldest requested id goes first, not the
     * least recently used.
     */
    private static final int MAX_CACHED = 50;

    // Fila de upload pendente — entra pelo worker, sai pela main thread
    private record UploadJob(String id, int[] pixels, int w, int h) {}
    private static final ConcurrentLinkedQueue<UploadJob> uploadQueue = new ConcurrentLinkedQueue<>();

    /**
     * One low-priority daemon thread: downloads run one at a time and never keep the JVM alive on
     * exit.
     */
    private static final ExecutorService exec = Executors.newFixedThreadPool(1, r -> {
        Thread t = new Thread(r, "SyvaVex-Thumb");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    // ── API pública ───────────────────────────────────────────────────────────

    public static boolean request(String videoId, String thumbUrl) {
        if (videoId == null || videoId.isEmpty() || thumbUrl == null || thumbUrl.isEmpty()) return false;
        State st = states.get(videoId);
        if (st == State.READY) return true;
        // FAILED is sticky; an id is not retried until it is evicted or clearAll runs.
        if (st == State.LOADING || st == State.FAILED) return false;

        // Evicts before inserting so states holds at most MAX_CACHED entries.
        if (states.size() >= MAX_CACHED) evictOldest();
        states.put(videoId, State.LOADING);

        exec.submit(() -> download(videoId, thumbUrl));
        return false;
    }

    /** Chame na main thread para subir o que foi baixado. */
    public static void flushUploads() {
        UploadJob job;
        while ((job = uploadQueue.poll()) != null) {
            try {
                String id = job.id();
                if (job.pixels() == null) { states.put(id, State.FAILED); continue; }

                // Monta a imagem nativa do tamanho do job (TH_W x TH_H)
                class_1011 img = new class_1011(class_1011.class_1012.field_4997, job.w(), job.h(), false);
                int[] px = job.pixels();
                for (int y = 0; y < job.h(); y++)
                    for (int x = 0; x < job.w(); x++) {
                        int argb = px[y * job.w() + x];
                        int a  = (argb >> 24) & 0xFF;
                        int r  = (argb >> 16) & 0xFF;
                        int gv = (argb >>  8) & 0xFF;
                        int b  =  argb        & 0xFF;
                        // Copies each channel separately, keeping the ARGB layout as it came from
                        // BufferedImage.getRGB.
                        img.method_61941(x, y, (a << 24) | (r << 16) | (gv << 8) | b);
                    }

                // Paths take only [a-z0-9/._-]: an upper-case letter X becomes ".x" (video ids
                // never hold a dot, so two ids never share a path).
                class_2960 texId = class_2960.method_60655("syvavex",
                        "thumb_" + id.replaceAll("[A-Z]", ".$0").toLowerCase(Locale.ROOT));
                class_1043 dt = new class_1043(() -> "syvavex_thumb_" + id, img);
                // Any previous texture for this id is released before the new one is registered
                // under the same identifier.
                evictTexture(id); // libera textura antiga com mesmo id
                class_310.method_1551().method_1531().method_4616(texId, dt);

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

    /** Desenha a thumbnail na área indicada. Retorna false se não pronta. */
    public static boolean render(class_332 g, String videoId, int x, int y, int w, int h) {
        if (states.get(videoId) != State.READY) return false;
        class_2960 id = texIds.get(videoId);
        if (id == null) return false;
        try {
            // Source and texture size are both TH_W x TH_H, so the whole thumbnail is stretched
            // into w x h.
            g.method_25302(class_10799.field_56883, id, x, y, 0f, 0f, w, h, TH_W, TH_H, TH_W, TH_H);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void clearAll() {
        // Copies the keys because evictTexture removes from textures while iterating.
        for (String id : new ArrayList<>(textures.keySet())) evictTexture(id);
        states.clear();
        texIds.clear();
    }

    // ── Download + processamento (rodado no worker thread) ────────────────────

    private static void download(String videoId, String thumbUrl) {
        try {
            // 1. Download HTTP
            HttpURLConnection con = (HttpURLConnection) new URL(thumbUrl).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            con.setRequestProperty("User-Agent", "SyvaVex/1.0");
            try (InputStream in = con.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

                // 2. Decode + processa no WORKER thread (CPU pesado)
                BufferedImage bi = ImageIO.read(bais);
                // ImageIO returns null for formats it cannot decode; that is recorded as a failure
                // rather than retried.
                if (bi == null) { uploadQueue.add(new UploadJob(videoId, null, 0, 0)); return; }

                // 3. Converte e redimensiona para TH_W x TH_H (center-crop 16:9)
                int[] pixels = resample(bi, TH_W, TH_H);

                // 4. Enfileira para upload na main thread
                uploadQueue.add(new UploadJob(videoId, pixels, TH_W, TH_H));
            }
        } catch (Exception e) {
            LOGGER.debug("[Thumb] Falha ao baixar {}: {}", videoId, e.getMessage());
            uploadQueue.add(new UploadJob(videoId, null, 0, 0));
        }
    }

    /**
     * Redimensiona BufferedImage para wOut x hOut com crop centralizado em 16:9 (sem distorção).
     */
    private static int[] resample(BufferedImage src, int wOut, int hOut) {
        int wIn = src.getWidth();
        int hIn = src.getHeight();

        // Encontra crop 16:9 centralizado que preenche toda a área (sem barras pretas)
        int cropW = wIn, cropH = hIn;
        float srcAspect = (float) wIn / hIn;

        // Wider than 16:9 trims the sides, otherwise top and bottom; for example 640x480 gives
        // cropH = 360 and offY = 60.
        if (srcAspect > 16f / 9f) cropW = hIn * 16 / 9;
        else                      cropH = wIn * 9 / 16;

        int offX = (wIn - cropW) / 2;
        int offY = (hIn - cropH) / 2;

        int[] out = new int[wOut * hOut];
        for (int dy = 0; dy < hOut; dy++)
            for (int dx = 0; dx < wOut; dx++) {
                // Nearest-neighbour sampling; the clamps below guard against the crop going past
                // the last pixel.
                int sx = offX + dx * cropW / wOut;
                int sy = offY + dy * cropH / hOut;
                sx = Math.min(sx, wIn - 1);
                sy = Math.min(sy, hIn - 1);
                out[dy * wOut + dx] = src.getRGB(sx, sy);
            }
        return out;
    }

    // ── Gerenciamento de memória ──────────────────────────────────────────────

    private static void evictOldest() {
        Iterator<String> it = states.keySet().iterator();
        if (!it.hasNext()) return;
        String old = it.next();
        // Removing through the iterator drops the first-inserted key, the oldest entry.
        it.remove();
        evictTexture(old);
        texIds.remove(old);
    }

    private static void evictTexture(String id) {
        class_1043 dt  = textures.remove(id);
        class_1011 img = images.remove(id);
        // texIds is only read here, so callers that evict must also remove the id from texIds
        // themselves when needed.
        class_2960 tid = texIds.get(id);
        try {
            if (tid != null) class_310.method_1551().method_1531().method_4615(tid);
            if (dt  != null) dt.close();
            if (img != null) img.close();
        } catch (Exception ignored) {}
    }
}
