package com.syvavex.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.syvavex.audio.FfmpegManager;
import com.syvavex.audio.RadioPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a video source through ffmpeg as a picture-in-picture overlay: a worker thread reads raw
 * RGB frames and paces them against audio, and the render thread uploads the latest frame to a
 * dynamic texture.
 */
public class PipManager {

    private static final Logger LOGGER =
        LoggerFactory.getLogger("SyvaVex-PIP");

    // ── Tamanho ───────────────────────────────────────────────────────────
    public static final int PIP_W     = 160;
    public static final int PIP_H     = 90;
    /**
     * The texture stays fixed at 320x180; on-screen size comes from scaling in renderInHud, so
     * frame buffers never need resizing.
     */
    private static final int TEX_W    = 320;
    private static final int TEX_H    = 180;

    // ── Posicao e tamanho controlaveis pelo usuario ───────────────────────
    // Sentinela -1/-1 = usar posicao padrao da HUD; atualizado ao arrastar
    private static int pipX = -1;
    private static int pipY = -1;
    // Tamanho ajustavel via resizePip
    private static int pipW = PIP_W;
    private static int pipH = PIP_H;
    private static final int PIP_MIN_W = 80;
    private static final int PIP_MIN_H = 45;
    private static final int PIP_MAX_W = 480;
    private static final int PIP_MAX_H = 270;

    public static int  getPipW()  { return pipW; }
    public static int  getPipH()  { return pipH; }
    public static int  getPipX(int defaultX) { return pipX < 0 ? defaultX : pipX; }
    public static int  getPipY(int defaultY) { return pipY < 0 ? defaultY : pipY; }

    public static void movePip(int x, int y) { pipX = x; pipY = y; }

    /**
     * Height is derived from the clamped width, e.g. width 170 gives 170*9/16 = 95, keeping
     * roughly 16:9 within the limits.
     */
    public static void resizePip(int delta) {
        // delta: -1 = menor, +1 = maior, proporcional a largura
        pipW = Math.max(PIP_MIN_W, Math.min(PIP_MAX_W, pipW + delta * 10));
        pipH = Math.max(PIP_MIN_H, Math.min(PIP_MAX_H, pipW * 9 / 16)); // 16:9
    }

    /**
     * Edges are inclusive, so a point exactly at px + pipW still counts as inside.
     */
    public static boolean isOverPip(int mx, int my, int defaultX, int defaultY) {
        int px = getPipX(defaultX), py = getPipY(defaultY);
        return mx >= px && mx <= px + pipW && my >= py && my <= py + pipH;
    }

    // ── Thread e sincronismo ──────────────────────────────────────────────
    private static final ExecutorService exec =
        Executors.newSingleThreadExecutor(r -> {
            // A single daemon thread means a new start queues behind any previous task still
            // finishing, and it never keeps the JVM alive.
            Thread t = new Thread(r, "SyvaVex-PIP"); t.setDaemon(true); t.setPriority(Thread.NORM_PRIORITY - 2); return t;
        });
    private static volatile boolean active   = false;
    private static volatile boolean hasFrame = false;
    private static volatile boolean paused   = false;
    private static final Object pauseLock   = new Object();
    private static volatile Process ffProcess = null;
    private static volatile Future<?> future = null;
    /** The current run's stop flag: each start gets a new one, which its worker keeps. */
    private static volatile AtomicBoolean stopping = new AtomicBoolean(false);
    /**
     * Holds only the most recent frame; if the render thread is slow, older frames are overwritten
     * and dropped.
     */
    private static final AtomicReference<byte[]> pendingRgb = new AtomicReference<>(null);
    // Salva a source atual para seekTo
    private static volatile String lastSource    = null;
    // startSeconds da ultima chamada a start/seekTo (offset de busca para calculo de audio relativo)
    private static volatile double lastStartSeconds = 0.0;
    // Stream de audio do ffmpeg consumido pelo RadioPlayer para injetar no mixer
    private static volatile InputStream audioStream = null;
    // Caminho do FIFO (named pipe) para audio
    private static volatile Path  audioFifoPath = null;
    // Resultado de hasAudio para a ultima fonte: um seek reinicia a mesma fonte sem nova sondagem
    private static volatile String probedSource = null;
    private static volatile boolean probedAudio = true;

    public static InputStream getAudioStream() { return audioStream; }

    // ── Textura ───────────────────────────────────────────────────────────
    private static final Identifier TEX_ID =
        Identifier.fromNamespaceAndPath("syvavex", "pip");
    private static DynamicTexture dynTex = null;
    private static NativeImage image = null;

    /**
     * Returns false only at end of stream; a partial frame before EOF is discarded rather than
     * drawn.
     */
    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) return false;
            off += n;
        }
        return true;
    }

    private static void initTexture() {
        try {
            if (image != null) return;
            image = new NativeImage(
                NativeImage.Format.RGBA, TEX_W, TEX_H, false);
            // Preenche com preto para evitar flash branco antes do primeiro frame
            image.fillRect(0, 0, TEX_W, TEX_H, 0xFF000000);
            // Supplier<String> como rotulo da textura
            dynTex = new DynamicTexture(
                () -> "syvavex_pip", image);
            Minecraft.getInstance().getTextureManager()
                .register(TEX_ID, dynTex);
            LOGGER.info("[PIP] Textura registrada: {}x{}", TEX_W, TEX_H);
        } catch (Exception e) {
            LOGGER.error("[PIP] initTexture: {}", e.getMessage(), e);
            // Releases whatever was created so the next render call can retry from scratch.
            if (dynTex != null) { try { dynTex.close(); } catch (Exception ignored) {} dynTex = null; }
            if (image  != null) { try { image.close();  } catch (Exception ignored) {} image  = null; }
        }
    }

    // ── Named Pipe (FIFO) para audio ─────────────────────────────────────
    // Fora do Windows, o ffmpeg escreve o audio PCM no FIFO
    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static Path createFifo() {
        if (isWindows()) return null; // Windows nao suporta FIFO
        try {
            Path fifo = Path.of(
                System.getProperty("java.io.tmpdir"), "syvavex_audio.fifo");
            // Removes a stale FIFO from an earlier run; mkfifo fails if the path already exists.
            Files.deleteIfExists(fifo);
            Process p = new ProcessBuilder("mkfifo", fifo.toString())
                .inheritIO().start();
            // The exit code is not checked, so a failed mkfifo still returns the path; ffmpeg
            // would then write to a regular file.
            p.waitFor(3, TimeUnit.SECONDS);
            return fifo;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            LOGGER.error("[PIP] Falha ao criar FIFO: {}", e.getMessage());
            return null;
        }
    }

    /** true se o ffmpeg lista uma faixa de audio na fonte (a saida de "ffmpeg -i"). */
    private static boolean hasAudio(String ffmpeg, String source) {
        try {
            Process p = new ProcessBuilder(ffmpeg, "-hide_banner", "-i", source).redirectErrorStream(true).start();
            return new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains(": Audio: ");
        } catch (Exception e) {
            return true;
        }
    }

    private static void deleteFifo(Path p) {
        if (p == null) return;
        try { Files.deleteIfExists(p); } catch (Exception ignored) {}
    }

    // ── Controle ──────────────────────────────────────────────────────────
    public static void start(String source) { start(source, 0.0); }

    public static void start(String source, double startSeconds) {
        // Tears down any previous run first; the new run gets its own flag, so the old worker,
        // still finishing, keeps seeing its stop.
        stop();
        final AtomicBoolean runStopping = new AtomicBoolean(false);
        stopping = runStopping;
        active   = true;
        hasFrame = false;
        paused   = false;
        lastSource       = source;
        lastStartSeconds = Math.max(0.0, startSeconds);
        audioStream = null;

        future = exec.submit(() -> {
            // Esta execução só olha a sua própria flag
            final AtomicBoolean stopping = runStopping;
            Path fifo = null;
            Process proc = null;
            try {
                String ffmpeg = FfmpegManager.findOrDownload("ffmpeg");
                if (ffmpeg == null) { LOGGER.error("[PIP] ffmpeg não encontrado."); active = false; return; }

                final boolean win = isWindows();
                // Sem faixa de audio nao ha saida de audio: o ffmpeg recusa uma saida sem stream
                final boolean audio = source.equals(probedSource) ? probedAudio : hasAudio(ffmpeg, source);
                probedSource = source; probedAudio = audio;
                // Linux/Mac: FIFO para a saida de audio
                if (!win && audio) fifo = createFifo();
                audioFifoPath = fifo;
                final Path fifoFinal = fifo;

                // Escala para o tamanho da textura a 30 fps
                final String vfFilter = "scale=" + TEX_W + ":" + TEX_H + ":flags=lanczos,fps=30";

                List<String> cmd = new ArrayList<>();
                cmd.add(ffmpeg);
                // Seek antes do input
                if (lastStartSeconds > 0) {
                    cmd.add("-ss");
                    // Locale.US forces a dot as decimal separator, e.g. 12.5 becomes 12.500
                    // regardless of system locale.
                    cmd.add(String.format(Locale.US, "%.3f", lastStartSeconds));
                }
                // Resiliencia de stream apenas para URLs remotas (arquivos locais nao precisam)
                boolean isLocal = false;
                // Anything that is not an existing file is treated as a remote URL and gets
                // reconnect options.
                try { isLocal = new File(source).exists(); } catch (Exception ignored) {}
                if (!isLocal) {
                    cmd.add("-reconnect");           cmd.add("1");
                    cmd.add("-reconnect_streamed");  cmd.add("1");
                    cmd.add("-reconnect_delay_max"); cmd.add("5");
                }
                cmd.add("-loglevel"); cmd.add("-8");  // -8 (silencio total em stderr)
                // O FIFO ja existe: sem -y o ffmpeg pergunta se sobrescreve e trava lendo o stdin
                cmd.add("-y");
                // -re makes ffmpeg read at native speed so frames arrive roughly in real time
                // instead of as fast as decoding allows.
                cmd.add("-re");  // real-time: lê o input na velocidade natural

                // --- Saida 1: video para stdout ---
                cmd.add("-i");             cmd.add(source);
                cmd.add("-map");           cmd.add("0:v:0");   // apenas 1ª faixa de vídeo
                cmd.add("-vf");            cmd.add(vfFilter);
                cmd.add("-f");             cmd.add("rawvideo");
                cmd.add("-pix_fmt");       cmd.add("rgb24");
                // Each frame is exactly 320*180*3 = 172800 bytes, matching the buffers read below.
                cmd.add("pipe:1");

                // --- Saida 2: somente audio PCM ---
                if (audio) {
                    cmd.add("-map"); cmd.add("0:a:0");   // apenas 1ª faixa de áudio
                    cmd.add("-acodec"); cmd.add("pcm_s16le");
                    cmd.add("-ar"); cmd.add("44100");
                    cmd.add("-ac"); cmd.add("2");
                    cmd.add("-f"); cmd.add("s16le");

                    if (win) {
                        // Windows: sem named pipe; audio via stderr
                        cmd.add("pipe:2");
                    } else {
                        // Linux/Mac: audio escrito no FIFO (stderr se o FIFO falhou)
                        cmd.add(fifo != null ? fifo.toString() : "pipe:2");
                    }
                }

                LOGGER.info("[PIP] Iniciando ffmpeg: {} (ss={}s, win={})", source, lastStartSeconds, win);

                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectInput(ProcessBuilder.Redirect.PIPE);
                proc = pb.start();
                // Published so stop() on another thread can kill this process.
                ffProcess = proc;

                if (!audio) {
                    LOGGER.info("[PIP] Fonte sem faixa de áudio: só vídeo.");
                } else if (win || fifo == null) {
                    // Windows (ou FIFO que falhou): stderr do ffmpeg → pipe → audioStream
                    PipedOutputStream pos = new PipedOutputStream();
                    PipedInputStream pis;
                    try {
                        pis = new PipedInputStream(pos, 65536);
                    } catch (IOException pie) { LOGGER.error("[PIP] PipedInputStream: {}", pie.getMessage()); proc.destroy(); active = false; return; }
                    audioStream = pis;
                    final InputStream stderrSrc = proc.getErrorStream();
                    // Copies stderr into an in-process pipe so the audio player can read it like
                    // any stream; the pipe is closed on exit to signal end of data.
                    Thread stderrDrainer = new Thread(() -> {
                        byte[] dbuf = new byte[8192]; int dn;
                        try {
                            while (!stopping.get() && (dn = stderrSrc.read(dbuf)) != -1) {
                                pos.write(dbuf, 0, dn); pos.flush();
                            }
                        } catch (Exception ignored) {}
                        finally { try { pos.close(); } catch (Exception ignored) {} }
                    }, "SyvaVex-PIP-stderr");
                    stderrDrainer.setDaemon(true); stderrDrainer.start();
                    LOGGER.info("[PIP] Windows: stream de áudio via stderr+pipe.");
                } else {
                    // Linux: abre FIFO em thread separada (bloqueia ate ffmpeg abrir o write-end)
                    Thread fifoOpener = new Thread(() -> {
                        try {
                            LOGGER.info("[PIP] Aguardando FIFO de áudio...");
                            InputStream fis = new BufferedInputStream(
                                new FileInputStream(fifoFinal.toFile()), 65536);
                            audioStream = fis;
                            LOGGER.info("[PIP] FIFO de áudio aberto.");
                        } catch (Exception e) { if (!stopping.get()) LOGGER.error("[PIP] FIFO open: {}", e.getMessage()); }
                    }, "SyvaVex-PIP-fifo");
                    fifoOpener.setDaemon(true); fifoOpener.start();
                }
                InputStream in = proc.getInputStream();
                // Two buffers alternate so the worker fills one while the render thread may still
                // be reading the other.
                byte[] buf0 = new byte[TEX_W * TEX_H * 3];
                byte[] buf1 = new byte[TEX_W * TEX_H * 3];
                boolean useBuf0 = true;

                long frameIndex = 0;

                while (active && !stopping.get()) {
                    // Pausa: aguarda o pauseLock ao invés de dormir cegamente
                    while (paused && active && !stopping.get()) {
                        // Waits in 100 ms slices so stop or active changes are noticed even
                        // without a notify.
                        synchronized (pauseLock) {
                            try { pauseLock.wait(100); }
                            catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                        }
                    }
                    if (!active || stopping.get()) break;
                    byte[] rgb = useBuf0 ? buf0 : buf1;
                    useBuf0 = !useBuf0;
                    if (!readFully(in, rgb)) break;

                    if (!hasFrame) {
                        long waitStart = System.nanoTime();
                        // Before showing the first frame, waits up to 3 seconds for audio to be
                        // available and playing, giving a common starting point for sync.
                        while ((audioStream == null || !RadioPlayer.isPlaying())
                                && active && !stopping.get()
                                && (System.nanoTime() - waitStart) < 3_000_000_000L) {
                            try { Thread.sleep(5); }
                            catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                        }
                        // A stop during the wait (seek, new start) must not mark the next run's frame.
                        if (stopping.get()) break;
                        hasFrame = true;
                        frameIndex = 0;
                        LOGGER.info("[PIP] Primeiro frame — A/V sync completo.");
                    } else {
                        // Sincroniza video com hardware position relativa ao seek
                        double expectedSec = frameIndex / 30.0;
                        long paceStart = System.nanoTime();
                        while (active && !stopping.get()
                                && (System.nanoTime() - paceStart) < 100_000_000L) {
                            double audioPos = RadioPlayer.getAudioHardwarePositionSeconds();
                            if (audioPos < 0.0) break;
                            double audioRelative = audioPos - lastStartSeconds;
                            if (audioRelative >= expectedSec) break;
                            try { Thread.sleep(1); }
                            catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                        }
                    }
                    frameIndex++;
                    pendingRgb.set(rgb);
                }
                LOGGER.info("[PIP] Loop de frames encerrado.");

            } catch (Exception e) {
                if (!stopping.get()) LOGGER.error("[PIP] Erro: {}", e.getMessage(), e);
            } finally {
                // Only clears shared state if no newer start has replaced the process, so an old
                // worker does not deactivate a newer one.
                Process p = ffProcess;
                if (p == proc) { active = false; ffProcess = null; }
                if (proc != null) { try { proc.destroy(); } catch (Exception ignored) {} }
                InputStream fs = audioStream;
                audioStream = null;
                if (fs != null) { try { fs.close(); } catch (Exception ignored) {} }
                // Remove FIFO do disco
                deleteFifo(fifo);
                audioFifoPath = null;
            }
        });
    }

    /** renderInHud com o tamanho atual do PIP */
    public static void renderInHud(GuiGraphicsExtractor g, int x, int y) {
        renderInHud(g, x, y, pipW, pipH);
    }

    public static void renderInHud(GuiGraphicsExtractor g,
                                   int x, int y, int drawW, int drawH) {
        if (!active) return;
        if (dynTex == null || image == null) {
            initTexture();
        }
        if (dynTex == null || image == null) return;

        // Aplica frame pendente na textura GPU (na thread de render)
        byte[] rgb = pendingRgb.getAndSet(null);
        if (rgb != null) {
            try {
                int idx = 0;
                for (int py = 0; py < TEX_H; py++) {
                    for (int px = 0; px < TEX_W; px++) {
                        int r = rgb[idx++] & 0xFF;
                        int gg = rgb[idx++] & 0xFF;
                        int b = rgb[idx++] & 0xFF;
                        // Packs RGB into the ABGR layout expected by NativeImage, with full alpha.
                        image.setPixelABGR(px, py, 0xFF000000 | (b << 16) | (gg << 8) | r);
                    }
                }
                dynTex.upload();
            } catch (IllegalStateException ex) {
                // Upload falhou — descarta o frame
                pendingRgb.set(null);
                // Hides the overlay until a later frame uploads successfully.
                hasFrame = false; // força reaquecimento na próxima iteração
                return;
            }
        }

        if (!hasFrame) return;
        // blit com tamanho de destino = drawW x drawH (com matrix stack para scale)
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        // Scales the fixed 320x180 texture to the requested size, e.g. 160x90 uses a factor of
        // 0.5.
        pose.scale((float) drawW / TEX_W, (float) drawH / TEX_H);
        g.blit(RenderPipelines.GUI_TEXTURED,
            TEX_ID, 0, 0, 0f, 0f, TEX_W, TEX_H, TEX_W, TEX_H);
        pose.popMatrix();
    }

    /**
     * Pausa o loop de leitura de frames ate resume() ou stop().
     */
    public static void pause()  { paused = true;  }

    /**
     * Retoma o loop de frames acordando o pauseLock.
     */
    public static void resume() {
        paused = false;
        // Wakes a paused worker right away instead of after its 100 ms timeout.
        synchronized (pauseLock) { pauseLock.notifyAll(); }
    }

    /**
     * Reinicia o loop atual em uma nova posição de tempo.
     * Mata o ffmpeg em execução e reinicia com -ss inicial.
     *
     * @param seconds nova posição em segundos desde o início
     */
    public static void seekTo(double seconds) {
        if (lastSource == null) return;
        // Recria o loop com o novo ponto de partida
        start(lastSource, seconds);
    }

    /**
     * Para o ffmpeg, descarta o frame pendente e libera a textura.
     */
    public static void stop() {
        // OBRIGA que qualquer leitor/loop anterior se mate
        stopping.set(true);
        // Flags are set before resources close so worker loops exit instead of reporting errors
        // from the closed streams.
        active   = false;
        hasFrame = false;
        paused = false;
        synchronized (pauseLock) { pauseLock.notifyAll(); }
        pendingRgb.set(null); // descarta frame pendente evita flash ao retomar
        // 1. Fecha o stream de audio
        InputStream fs = audioStream;
        audioStream = null;
        if (fs != null) { try { fs.close(); } catch (Exception ignored) { } }
        // 2. Mata o processo
        Process p = ffProcess;
        if (p != null) {
            try { p.destroy(); } catch (Exception ignored) {}
            ffProcess = null;
        }
        // 3. Cancela a thread
        if (future != null) { future.cancel(true); future = null; }
        // 4. Remove FIFO do disco
        Path fifo = audioFifoPath;
        audioFifoPath = null;
        deleteFifo(fifo);
        // 5. Fecha dynTex (libera recursos GPU/imagem) no render thread
        DynamicTexture dt  = dynTex; dynTex  = null;
        NativeImage img = image;  image   = null;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            // Texture and image are closed on the render thread, since GPU resources must be
            // released there.
            mc.execute(() -> {
                try { if (dt  != null) dt.close();  } catch (Exception ignored) {}
                try { if (img != null) img.close(); } catch (Exception ignored) {}
            });
        }
    }

    public static boolean isActive()   { return active; }
    public static boolean hasFrame()   { return hasFrame; }
}
