package com.syvavex.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;

/**
 * Cache client-side de thumbnails.
 *
 * Fluxo:
 *   1. {@link #request(String, String)}  inicia o download assíncrono
 *   2. {@link #flushUploads()}  chama no render tick; sobe as thumbnails pendentes para a GPU
 *   3. {@link #render(String, int, int, int, int)}  use na GUI para desenhar
 *   4. {@link #clearAll()}  limpa tudo
 *
 * Tamanho fixo: {@value TH_W}×{@value TH_H} px (16:9), redimensionado com nearest-neighbor.
 *
 * Download feito em executor de thread única com prioridade mínima.
 */
public class ThumbnailCache {

    // dimensões fixas dos cards (16:9)
    public static final int TH_W = 48;
    /**
     * 48×9/16 = 27.
     */
    public static final int TH_H = 27;   // 48×9/16 = 27

    // 
    //  estado por video id
    // 

    private enum State { LOADING, READY, FAILED }

    // LinkedHashMap: ordem de inserção  eviction da entrada mais antiga
    private static final Map<String, State>         states   = new LinkedHashMap<String, State>();
    /**
     * The three maps share keys and are changed only together; texIds and textures exist only for
     * READY entries.
     */
    private static final Map<String, DynamicTexture> textures = new LinkedHashMap<String, DynamicTexture>();
    private static final Map<String, ResourceLocation> texIds = new LinkedHashMap<String, ResourceLocation>();

    // limite de entradas
    private static final int MAX_CACHED = 50;

    // 
    //  fila de upload pendente (thread de download  game thread)
    // 

    private static class UploadJob {
        final String id;
        final int[]  pixels;   // ARGB, linha a linha (y=0 = topo da imagem)
        final int    w, h;
        UploadJob(String id, int[] pixels, int w, int h) {
            this.id = id; this.pixels = pixels; this.w = w; this.h = h;
        }
    }

    /**
     * This queue is the only state handed from the download thread to the game thread; GL objects
     * are created only when the queue is drained.
     */
    private static final ConcurrentLinkedQueue<UploadJob> uploadQueue =
        new ConcurrentLinkedQueue<UploadJob>();

    // 
    //  executor de download  thread única, prioridade mínima
    // 

    private static final ExecutorService exec = Executors.newFixedThreadPool(1, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SyvaVex-Thumb");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    // 
    //  API pública
    // 

    /**
     * Solicita download da thumbnail de {@code videoId}.
     * Seguro chamar todo frame  não faz nada se já carregado, em andamento, ou falhou.
     *
     * @param videoId   video ID (chave no cache)
     * @param thumbUrl  URL para download (qualquer tamanho  redimensionado para TH_W×TH_H)
     * @return {@code true} se a textura já está pronta para {@link #render}
     */
    public static boolean request(String videoId, String thumbUrl) {
        if (videoId == null || videoId.isEmpty()) return false;
        // normaliza para lowercase: executor (off-game-thread) e render tick devem usar a mesma chave
        final String vid = videoId.toLowerCase(java.util.Locale.ROOT);

        State st = states.get(vid);
        if (st == State.READY)   return true;
        if (st == State.LOADING) return false;  // já em andamento
        // Failures stay cached and are never retried until clearAll.
        if (st == State.FAILED)  return false;  // não repete após erro

        // remove a entrada mais antiga quando o cache está cheio
        if (states.size() >= MAX_CACHED) evictOldest();

        states.put(vid, State.LOADING);
        final String turl = thumbUrl;
        exec.submit(new Runnable() {
            public void run() { download(vid, turl); }
        });
        return false;  // ainda carregando
    }

    /**
     * Sobe as texturas pendentes para a GPU. Deve chamar no render tick (game thread).
     * Processa TODOS os uploads pendentes sem limite por frame.
     */
    public static void flushUploads() {
        UploadJob job;
        while ((job = uploadQueue.poll()) != null) {
            try {
                final String id = job.id;
                // A job without pixels is a failed download, handed over by the download thread.
                if (job.pixels == null) { states.put(id, State.FAILED); continue; }
                // Must run on the game thread: this creates and uploads a GL texture.
                DynamicTexture dt = new DynamicTexture(job.w, job.h);
                int[]          td = dt.func_110565_c();
                // The copy is bounded by the smaller array, so a size mismatch can never overflow.
                System.arraycopy(job.pixels, 0, td, 0, Math.min(job.pixels.length, td.length));
                dt.func_110564_a();  // sobe pixels para a GPU imediatamente

                ResourceLocation loc = Minecraft.func_71410_x()
                    .func_110434_K()
                    .func_110578_a("syvavex/thumb/" + id, dt);

                // Libera textura anterior sob a mesma chave
                evictTexture(id);
                textures.put(id, dt);
                texIds.put(id, loc);
                states.put(id, State.READY);
            } catch (Exception ignored) {
                states.put(job.id, State.FAILED);
            }
        }
    }

    /**
     * Desenha a thumbnail via OpenGL em (x,y,w,h).
     * Chame {@link #flushUploads()} antes para que a textura já esteja pronta.
     *
     * @return {@code true} se desenhou com sucesso
     */
    public static boolean render(String videoId, int x, int y, int w, int h) {
        // normaliza  mesma chave usada em request()
        videoId = videoId.toLowerCase(java.util.Locale.ROOT);
        if (states.get(videoId) != State.READY) return false;
        ResourceLocation loc = texIds.get(videoId);
        if (loc == null) return false;
        try {
            Minecraft.func_71410_x().func_110434_K().func_110577_a(loc);
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
            // Mode 7 is GL_QUADS, with position and texture coordinates per vertex.
            Tessellator.func_178181_a().func_178180_c().func_181668_a(7, DefaultVertexFormats.field_181707_g);
            WorldRenderer tess = Tessellator.func_178181_a().func_178180_c();
            //   vertices BOTTOM  v = 1
            //   vertices TOP     v = 0
            tess.func_181662_b(x,   y+h, 0).func_181673_a(0.0, 1.0).func_181675_d();
            tess.func_181662_b(x+w, y+h, 0).func_181673_a(1.0, 1.0).func_181675_d();
            tess.func_181662_b(x+w, y,   0).func_181673_a(1.0, 0.0).func_181675_d();
            tess.func_181662_b(x,   y,   0).func_181673_a(0.0, 0.0).func_181675_d();
            Tessellator.func_178181_a().func_78381_a();
            GlStateManager.func_179084_k();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Libera todas as texturas da GPU e limpa os mapas.
     */
    public static void clearAll() {
        // Iterates over a copy because evictTexture removes entries from the textures map.
        for (String id : new ArrayList<String>(textures.keySet())) evictTexture(id);
        states.clear();
        texIds.clear();
    }

    // 
    //  internos
    // 

    /** Thread de download  não toca em GL nem cria objetos GL. */
    private static void download(String videoId, String thumbUrl) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(thumbUrl).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            con.setRequestProperty("User-Agent", "SyvaVex/1.0");
            InputStream in = con.getInputStream();
            try {
                byte[] bytes = toBytes(in);
                BufferedImage bi = ImageIO.read(new ByteArrayInputStream(bytes));
                // ImageIO returns null for a format it cannot decode; that is recorded as a
                // failure, not retried.
                if (bi == null) {
                    uploadQueue.add(new UploadJob(videoId, null, 0, 0));
                    return;
                }

                int[] pixels = resample(bi, TH_W, TH_H);
                uploadQueue.add(new UploadJob(videoId, pixels, TH_W, TH_H));

            } finally {
                in.close();
            }
        } catch (Exception e) {
            uploadQueue.add(new UploadJob(videoId, null, 0, 0));
        }
    }

    /** Lê todos os bytes de um InputStream. */
    private static byte[] toBytes(InputStream is) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int n;
        while ((n = is.read(tmp)) != -1) buf.write(tmp, 0, n);
        return buf.toByteArray();
    }

    /**
     * Redimensiona {@code src} para {@code wOut×hOut} com nearest-neighbor.
     *
     * Faz center-crop para 16:9 antes, evitando distorção no card.
     *
     * @return ARGB, linha a linha (y=0 = topo)
     */
    private static int[] resample(BufferedImage src, int wOut, int hOut) {
        int wIn = src.getWidth(), hIn = src.getHeight();

        // center-crop para 16:9
        int cropW = wIn, cropH = hIn;
        // Wider than 16:9 trims the sides; otherwise it trims the top and bottom. Example: 640×480
        // becomes 640×360 with offY 60.
        if ((float) wIn / hIn > 16f / 9f) {
            cropW = hIn * 16 / 9;
        } else {
            cropH = wIn * 9 / 16;
        }
        int offX = (wIn - cropW) / 2;
        int offY = (hIn - cropH) / 2;

        int[] out = new int[wOut * hOut];
        for (int dy = 0; dy < hOut; dy++) {
            for (int dx = 0; dx < wOut; dx++) {
                // The clamp keeps rounding from ever stepping past the last source pixel.
                int sx = Math.min(offX + dx * cropW / wOut, wIn - 1);
                int sy = Math.min(offY + dy * cropH / hOut, hIn - 1);
                out[dy * wOut + dx] = src.getRGB(sx, sy);
            }
        }
        return out;
    }

    /** Remove a entrada mais antiga do cache e sua textura da GPU (ordem de inserção). */
    private static void evictOldest() {
        Iterator<Map.Entry<String, State>> it = states.entrySet().iterator();
        if (it.hasNext()) {
            String old = it.next().getKey();
            it.remove();
            evictTexture(old);
            texIds.remove(old);
        }
    }

    /**
     * Removes the entries from both maps before freeing GL, so a failed delete still leaves the
     * maps consistent.
     */
    private static void evictTexture(String id) {
        DynamicTexture dt = textures.remove(id);
        ResourceLocation loc = texIds.remove(id);
        try {
            if (loc != null) Minecraft.func_71410_x().func_110434_K().func_147645_c(loc);
            if (dt  != null) dt.func_147631_c();
        } catch (Exception ignored) {}
    }
}
