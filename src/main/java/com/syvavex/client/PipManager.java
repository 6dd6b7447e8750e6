package com.syvavex.client;

import com.syvavex.audio.FfmpegManager;
import com.syvavex.audio.RadioPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;

/**
 * Manages the Picture-in-Picture video feed shown on the radio block screen.
 *
 * <p>One FFmpeg process decodes the source into raw RGB24 frames scaled to the
 * PiP texture size (320x180) at 30 fps, and at the same time writes the audio as
 * 16-bit stereo PCM to a FIFO (Linux/macOS) or to stderr (Windows). Frames are
 * uploaded to a {@link DynamicTexture} and drawn on the GUI.
 *
 * <p><b>Buffer reuse:</b> the worker thread alternates between two heap buffers so
 * the render thread never reads the buffer that is currently being filled.
 *
 * <p>Stopping: {@link #stop()} sets {@code stopping=true} and destroys the
 * process. The worker uses blocking {@code InputStream.read()} which returns
 * once the process is destroyed.
 */
public class PipManager {

    // ---- Texture / logical frame size ----
    public static final int TEX_W = 320;
    public static final int TEX_H = 180;

    // ---- User-adjustable size & position (persisted across PiP restarts) ----
    private static int pipW      = 320;
    private static int pipH      = 180;
    private static int pipX      = -1;   // -1 = use default (bottom-right)
    private static int pipY      = -1;
    private static final int PIP_MIN_W = 80;
    private static final int PIP_MIN_H = 45;
    private static final int PIP_MAX_W = 480;
    private static final int PIP_MAX_H = 270;

    // Default position when user hasn't moved the PiP (set by updateDefault)
    private static int defaultX = -1, defaultY = -1;

    /** Recomputes the default bottom-right position for the given screen size. */
    public static void updateDefault(int sw, int sh) {
        defaultX = sw - pipW - 6;
        defaultY = sh - pipH - 6;
        // Clamp existing pipX/pipY in case screen size changed
        if (pipX >= 0) pipX = Math.max(0, Math.min(sw - pipW, pipX));
        if (pipY >= 0) pipY = Math.max(0, Math.min(sh - pipH, pipY));
    }

    /** Current PiP width in pixels. */
    public static int getPipW() { return pipW; }
    /** Current PiP height in pixels. */
    public static int getPipH() { return pipH; }
    /** Top-left X of PiP (uses {@code defaultX} if user hasn't moved it). */
    public static int getPipX(int fallback) { return pipX < 0 ? (defaultX < 0 ? fallback : defaultX) : pipX; }
    /** Top-left Y of PiP (uses {@code defaultY} if user hasn't moved it). */
    public static int getPipY(int fallback) { return pipY < 0 ? (defaultY < 0 ? fallback : defaultY) : pipY; }

    /** Move the PiP to absolute screen coordinates, keeping them within the visible area. */
    public static void movePip(int x, int y) {
        if (defaultX >= 0 && defaultY >= 0) {
            // Screen size is recovered from the default position, which updateDefault set as
            // screen size minus PiP size minus a 6-px margin; before updateDefault runs no
            // clamping happens.
            int sw = defaultX + pipW + 6;  // reverse-engineer screen size
            int sh = defaultY + pipH + 6;
            x = Math.max(0, Math.min(sw - pipW, x));
            y = Math.max(0, Math.min(sh - pipH, y));
        }
        pipX = x;
        pipY = y;
    }

    /**
     * Resize the PiP.  {@code delta} steps the width in 10-px increments; height is locked
     * to a 16:9 ratio.
     */
    public static void resizePip(int delta) {
        // Positions are captured before the size changes, because getPipX/Y may return a default
        // that is recomputed below.
        int oldPipX = getPipX(defaultX < 0 ? 0 : defaultX);
        int oldPipY = getPipY(defaultY < 0 ? 0 : defaultY);
        int oldPipW = pipW;
        int oldPipH = pipH;
        // Width moves 10 px per step and stays within 80..480.
        pipW = Math.max(PIP_MIN_W, Math.min(PIP_MAX_W, pipW + delta * 10));
        // Height follows width at 16:9, e.g. 320 gives 180 and the minimum 80 gives 45.
        pipH = pipW * 9 / 16;
        if (defaultX >= 0 && defaultY >= 0) {
            // Screen size derived from the default position of the old size
            int sw = defaultX + oldPipW + 6;
            int sh = defaultY + oldPipH + 6;
            // Re-anchor defaultX/Y to bottom-right after size change
            defaultX = sw - pipW - 6;
            defaultY = sh - pipH - 6;
            // If user had a custom position, keep it but clamp to new size
            if (pipX >= 0) {
                pipX = Math.max(0, Math.min(sw - pipW, oldPipX));
                pipY = Math.max(0, Math.min(sh - pipH, oldPipY));
            }
        }
    }

    /** Returns true if the mouse coordinates are within the PiP rectangle. */
    public static boolean isOverPip(int mx, int my, int defX, int defY) {
        int px = getPipX(defX);
        int py = getPipY(defY);
        // Edges are inclusive, so the hit area is one pixel wider and taller than the PiP.
        return mx >= px && mx <= px + pipW
            && my >= py && my <= py + pipH;
    }

    private static volatile boolean active = false;
    private static volatile boolean hasFrame = false;
    private static volatile boolean paused = false;
    private static final Object pauseLock = new Object();
    private static volatile Process ffProcess = null;
    /** The current run's stop flag: each start gets a new one, which its worker keeps. */
    private static volatile AtomicBoolean stopping = new AtomicBoolean(false);
    /** The most recent decoded frame, written by the worker thread, consumed by the render thread. */
    private static final AtomicReference<byte[]> pendingRgb = new AtomicReference<byte[]>(null);
    private static volatile String lastSource = null;
    private static volatile double lastStartSeconds = 0.0;

    /**
     * PCM audio stream read from the platform FIFO / stderr pipe.
     * Exposed through {@link #getAudioStream()}.
     * Written by the PiP thread, read by the audio consumer.
     */
    private static volatile InputStream audioStream = null;
    public static InputStream getAudioStream() { return audioStream; }

    /** Platform FIFO (Linux/macOS) or null (Windows). */
    private static volatile Path audioFifoPath = null;

    // ---- Single-threaded executor with a low-priority daemon thread ----
    private static final ExecutorService exec = Executors.newSingleThreadExecutor(
        new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "SyvaVex-PIP");
                // Daemon so a running worker never keeps the JVM alive on exit.
                t.setDaemon(true);
                // Two below normal priority so decoding yields to the game thread.
                t.setPriority(Thread.NORM_PRIORITY - 2); // lower than game thread
                return t;
            }
        });
    private static volatile Future<?> future = null;

    // ---- Minecraft texture ----
    private static DynamicTexture dynTex  = null;
    private static int[]          texBuf  = null;

    // ---- Helpers ----
    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Returns false on end-of-stream even after a partial fill, so a truncated final frame is
     * dropped.
     */
    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        for (int off = 0; off < buf.length; ) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) return false;
            off += n;
        }
        return true;
    }

    // ---- FIFO ----
    private static Path createFifo() {
        if (isWindows()) return null;
        try {
            // A fixed name in the temp directory means one FIFO per machine user; any existing
            // file is removed first.
            Path fifo = Paths.get(System.getProperty("java.io.tmpdir"), "syvavex_audio.fifo");
            Files.deleteIfExists(fifo);
            new ProcessBuilder("mkfifo", fifo.toString())
                .inheritIO().start().waitFor(3, TimeUnit.SECONDS);
            return fifo;
        } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return null;
        } catch (Exception e) { return null; }
    }

    /** True if FFmpeg lists an audio track in the source (the output of "ffmpeg -i"). */
    private static boolean hasAudio(String ffmpeg, String source) {
        try {
            Process p = new ProcessBuilder(ffmpeg, "-hide_banner", "-i", source).redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            boolean found = false;
            for (String line; (line = r.readLine()) != null; ) if (line.contains(": Audio: ")) found = true;
            r.close();
            return found;
        } catch (Exception e) {
            return true;
        }
    }

    private static void deleteFifo(Path p) {
        if (p != null) try { Files.deleteIfExists(p); } catch (Exception ignored) {}
    }

    // ---- Public API ----

    /** Start streaming the given video source (URL or local path). */
    public static void start(final String source) {
        start(source, 0.0);
    }

    /** Start streaming the given video source from a position in seconds. */
    public static void start(final String source, final double startSeconds) {
        // stop() runs first so the old worker, process, FIFO and texture are released before
        // shared state is reset for the new stream.
        stop();
        // The new run gets its own flag after stop() has finished, so the old worker, still
        // finishing, keeps seeing its stop signal.
        final AtomicBoolean runStopping = new AtomicBoolean(false);
        stopping = runStopping;
        active   = true;
        hasFrame = false;
        paused   = false;
        lastSource = source;
        lastStartSeconds = Math.max(0.0, startSeconds);
        // Cleared so audio consumers don't read the previous stream's PCM until the new one is
        // wired.
        audioStream = null;

        future = exec.submit(new Runnable() {
            public void run() { runWorker(source, runStopping); }
        });
    }

    /** Seek the current PiP stream to the given position in seconds. */
    public static void seekTo(double seconds) {
        if (lastSource == null) return;
        // Seeking restarts FFmpeg from the new offset with the same source.
        start(lastSource, seconds);
    }

    /** Pause the current PiP playback (video decode + audio). */
    public static void pause() {
        paused = true;
    }

    /** Resume paused PiP playback. */
    public static void resume() {
        paused = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /** Halt all background work and free texture resources. */
    public static void stop() {
        stopping.set(true);
        active   = false;
        hasFrame = false;
        paused   = false;
        // Wakes a paused worker so it sees stopping and exits instead of waiting up to 100 ms.
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
        pendingRgb.set(null); // discard any pending frame — the frame it holds is stale

        // Close the PCM stream first so readers see that there is no PiP stream
        InputStream fs = audioStream;
        // The field is cleared before closing so readers polling getAudioStream stop receiving the
        // closed stream.
        audioStream = null;
        if (fs != null) try { fs.close(); } catch (Exception ignored) {}

        Process p = ffProcess;
        // Destroying the process makes the worker's blocking read return end-of-stream.
        if (p != null) try { p.destroy(); } catch (Exception ignored) {}
        ffProcess = null;

        if (future != null) { future.cancel(true); future = null; }

        Path fifo = audioFifoPath;
        audioFifoPath = null;
        deleteFifo(fifo);

        // Delete texture immediately
        DynamicTexture dt = dynTex;
        ResourceLocation rl = texLoc;
        dynTex  = null;
        texLoc  = null;
        texBuf  = null;

        try {
            Minecraft mc = Minecraft.func_71410_x();
            // The texture is released here on whatever thread calls stop; failures are swallowed.
            if (mc != null && rl != null) {
                mc.func_110434_K().func_147645_c(rl);
            }
            if (dt != null) {
                dt.func_147631_c();
            }
        } catch (Exception ignored) {}
    }

    /** True if the PiP stream is currently active. */
    public static boolean isActive() { return active; }
    /** True if the first frame has been read and the PiP is being drawn. */
    public static boolean hasFrame() { return hasFrame; }

    // ---- Worker thread ----
    /** stopping: this run's own flag (it hides the field of the current run). */
    private static void runWorker(final String source, final AtomicBoolean stopping) {
        Path            fifo       = null;
        Process         proc       = null;

        try {
            final String ffmpeg = FfmpegManager.find();
            if (ffmpeg == null) { active = false; return; }

            final boolean win = isWindows();
            // Without an audio track there is no audio output: FFmpeg refuses an output with no
            // stream.
            final boolean audio = hasAudio(ffmpeg, source);
            if (!win && audio) {
                fifo = createFifo();
            }
            audioFifoPath = fifo;
            final Path fifoFinal = fifo;

            final String vfFilter = "scale=" + TEX_W + ":" + TEX_H + ":flags=lanczos,fps=30";

            // ------------------------------------------------------------------
            // Build and launch the single combined FFmpeg process
            // ------------------------------------------------------------------
            List<String> cmd = new ArrayList<String>();
            cmd.add(ffmpeg);

            // -ss before -i makes FFmpeg seek the input; three decimals with Locale.US keep a dot
            // separator.
            if (lastStartSeconds > 0.0) {
                cmd.add("-ss");
                cmd.add(String.format(Locale.US, "%.3f", lastStartSeconds));
            }

            boolean isLocal = false;
            try {
                // Anything that exists as a file is treated as local; everything else gets
                // reconnect options for network streams.
                isLocal = new File(source).exists();
            } catch (Exception ignored) {}
            if (!isLocal) {
                cmd.add("-reconnect");           cmd.add("1");
                cmd.add("-reconnect_streamed");  cmd.add("1");
                cmd.add("-reconnect_delay_max"); cmd.add("5");
            }

            // Log level -8 silences FFmpeg's own messages, which matters when audio is sent to
            // stderr.
            cmd.add("-loglevel"); cmd.add("-8");

            // Real-time read: FFmpeg paces its reads to match the stream speed.
            // This stops it from buffering ahead and racing ahead of the user.
            cmd.add("-re");

            cmd.add("-i"); cmd.add(source);

            // Video → stdout (fps / resolution filter)
            cmd.add("-map"); cmd.add("0:v:0");
            cmd.add("-vf");  cmd.add(vfFilter);
            cmd.add("-f");           cmd.add("rawvideo");
            cmd.add("-pix_fmt");     cmd.add("rgb24");
            cmd.add("pipe:1");

            // Audio → FIFO (Linux/macOS) or stderr (Windows)
            if (audio) {
                cmd.add("-map");         cmd.add("0:a:0");
                cmd.add("-acodec");      cmd.add("pcm_s16le");
                cmd.add("-ar");          cmd.add("44100");
                cmd.add("-ac");          cmd.add("2");
                cmd.add("-f");           cmd.add("s16le");
                if (win) {
                    // On Windows audio shares stderr, so any stray log text would corrupt the PCM
                    // stream.
                    cmd.add("pipe:2");
                } else {
                    // FIFO path, or stderr if the FIFO could not be created
                    cmd.add(fifo != null ? fifo.toString() : "pipe:2");
                }
            }

            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectInput(ProcessBuilder.Redirect.PIPE);
            proc = pb.start();
            ffProcess = proc;

            // ------------------------------------------------------------------
            // Wire up the audio pipe immediately so the audio consumer sees data
            // ASAP. On Windows use PipedStreams + drainer; on Unix we open the
            // FIFO in a background thread.
            // ------------------------------------------------------------------
            if (!audio) {
                // Video only: nothing to wire.
            } else if (win || fifo == null) {
                // Windows, or a FIFO that could not be created: the audio comes on stderr.
                final PipedOutputStream pos = new PipedOutputStream();
                final PipedInputStream  pis;
                // The 64 KB pipe buffer decouples the stderr drainer from the audio consumer; if
                // the consumer falls behind, the drainer blocks and so does FFmpeg.
                try { pis = new PipedInputStream(pos, 65536); }
                catch (IOException pie) { proc.destroy(); active = false; return; }
                audioStream = pis;
                final InputStream stderrSrc = proc.getErrorStream();
                Thread stderrDrainer = new Thread(new Runnable() {
                    public void run() {
                        byte[] dbuf = new byte[8192];
                        int dn;
                        try {
                            // Stderr must be drained continuously, otherwise FFmpeg blocks writing
                            // audio and video output stops too.
                            while (!stopping.get() && (dn = stderrSrc.read(dbuf)) != -1) {
                                pos.write(dbuf, 0, dn);
                                pos.flush();
                            }
                        } catch (Exception ignored) {
                        } finally {
                            try { pos.close(); } catch (Exception ignored) {}
                        }
                    }
                }, "SyvaVex-PIP-stderr");
                stderrDrainer.setDaemon(true);
                stderrDrainer.start();
            } else {
                // Open the FIFO in a separate thread (blocks until FFmpeg opens write end)
                Thread fifoOpener = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // 64 KB read buffer
                            InputStream fis = new BufferedInputStream(
                                   new FileInputStream(fifoFinal.toFile()), 65536);
                            audioStream = fis;   // PCM data can now be read
                        } catch (Exception e) {
                            if (!stopping.get()) {}
                        }
                    }
                }, "SyvaVex-PIP-fifo");
                fifoOpener.setDaemon(true);
                fifoOpener.start();
            }

            // ------------------------------------------------------------------
            // Read video frames from FFmpeg stdout (blocks until a frame arrives).
            // The render thread picks up whatever's freshest.
            // ------------------------------------------------------------------
            final int frameBytes = TEX_W * TEX_H * 3;
            InputStream in = proc.getInputStream();

            // Double-buffer so the render thread never sees a buffer being written
            byte[] buf0 = new byte[frameBytes];
            byte[] buf1 = new byte[frameBytes];
            boolean useBuf0 = true;
            long frameIndex = 0;  // frames read since the first one, used for pacing

            while (active && !stopping.get()) {
                // Pausing stops reading stdout, which back-pressures FFmpeg; the 100 ms timed wait
                // rechecks state even without a notify.
                while (paused && active && !stopping.get()) {
                    synchronized (pauseLock) {
                        try {
                            pauseLock.wait(100);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                if (!active || stopping.get()) break;
                // Alternate between the two buffers — the render thread uses the
                // other one while we write into this one.
                byte[] rgb = useBuf0 ? buf0 : buf1;
                useBuf0 = !useBuf0;
                // The same array is published by reference, so a frame is at most two reads old
                // before its buffer is refilled; the render thread converts it on the next
                // renderInScreen, which must happen before the worker wraps round to this buffer
                // again.
                if (!readFully(in, rgb)) break; // EOF or destroyed

                // Hold the first video frame (up to 3 s) until audio is
                // available and playing.
                if (!hasFrame) {
                    long waitStart = System.nanoTime();
                    // The first frame is held until audio is both wired and playing, or 3 s pass,
                    // so picture and sound start together; frameIndex restarts at 0 here so pacing
                    // is measured from this frame.
                    while ((audioStream == null || !RadioPlayer.isPlaying()) && active && !stopping.get()
                            && (System.nanoTime() - waitStart) < 3_000_000_000L) {
                        try { Thread.sleep(5); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                    }
                    // A stop during the wait (seek, new start) must not mark the next run's frame.
                    if (stopping.get()) break;
                    hasFrame = true;
                    frameIndex = 0;
                } else {
                    // Audio-driven pacing: hold this video frame (up to 100 ms)
                    // until the audio playback position has reached it.
                    double expectedSec = frameIndex / 30.0;
                    long paceStart = System.nanoTime();
                    while (active && !stopping.get()
                            && (System.nanoTime() - paceStart) < 100_000_000L) {
                        double audioPos = RadioPlayer.getAudioHardwarePositionSeconds();
                        // A negative position means no audio clock is available, so the frame is
                        // shown without pacing.
                        if (audioPos < 0) break;
                        // The audio position is absolute while frameIndex counts from the seek
                        // point, so the start offset is subtracted before comparing.
                        double audioRel = audioPos - lastStartSeconds;
                        if (audioRel >= expectedSec) break;
                        try { Thread.sleep(1); } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt(); break;
                        }
                    }
                }
                frameIndex++;

                pendingRgb.set(rgb); // just record a pointer — no copy

            }

        } catch (Exception e) {
            if (!stopping.get()) {
                // unexpected error — ignored
            }
        } finally {
            // Only reset active if we haven't been replaced by a newer start().
            // If ffProcess no longer points to our process, a new worker has
            // already taken ownership and we must not interfere.
            Process p = ffProcess;
            // Only the worker whose process is still registered may clear active and ffProcess;
            // after start() replaced it, the newer worker owns them.
            if (p == proc) {
                active   = false;
                ffProcess = null;
            }
            if (proc != null) try { proc.destroy(); } catch (Exception ignored) {}
            // Close the PCM stream so its readers stop
            InputStream fs = audioStream;
            audioStream = null;
            if (fs != null) try { fs.close(); } catch (Exception ignored) {}
            deleteFifo(fifo);
            audioFifoPath = null;
        }
    }

    // ---- Render (call on render thread) ----
    /** Texture ResourceLocation currently registered by this class. */
    private static ResourceLocation texLoc = null;

    /**
     * Draw the current PiP frame into the GUI at screen coords (x, y),
     * scaled to drawW × drawH.
     */
    public static void renderInScreen(int x, int y, int drawW, int drawH) {
        if (!active) return;

        // Upload the latest video frame to the GPU texture.
        // Always consume pendingRgb even if hasFrame is false — the frame is real
        // and we need it. The texture is only created when we actually have
        // pixel data to show.
        byte[] rgb = pendingRgb.getAndSet(null);
        // The frame is taken out with getAndSet so each frame is uploaded at most once.
        if (rgb != null) {
            uploadFrame(rgb);
        }
        // Only draw once the first frame has been uploaded (texLoc non-null)
        if (!hasFrame || texLoc == null) return;

        Minecraft.func_71410_x().func_110434_K().func_110577_a(texLoc);
        GlStateManager.func_179098_w();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        // Enable alpha blending
        GlStateManager.func_179147_l();
        // Blending uses source alpha, though the frames are always opaque.
        GlStateManager.func_179120_a(770, 771, 1, 0); // SRC_ALPHA, ONE_MINUS_SRC_ALPHA

        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        wr.func_181668_a(7, DefaultVertexFormats.field_181707_g);
        // Texture V runs from 0 at the top to 1 at the bottom, so the frame is drawn upright.
        wr.func_181662_b(x,        y + drawH, 0).func_181673_a(0, 1).func_181675_d();
        wr.func_181662_b(x + drawW, y + drawH, 0).func_181673_a(1, 1).func_181675_d();
        wr.func_181662_b(x + drawW,       y,   0).func_181673_a(1, 0).func_181675_d();
        wr.func_181662_b(x,               y,   0).func_181673_a(0, 0).func_181675_d();
        tess.func_78381_a();

        GlStateManager.func_179084_k(); // disable blend
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f); // reset vertex colour
    }

    private static void uploadFrame(byte[] rgb) {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // The texture is created lazily on the render thread, since GL objects must be made
            // there.
            if (dynTex == null || texBuf == null || texBuf.length != TEX_W * TEX_H) {
                // Delete old texture + its resource ref so the old GL texture
                // ID can be freed before we create a new one
                if (dynTex != null) {
                    try { dynTex.func_147631_c(); } catch (Exception ignored) {}
                }
                if (texLoc != null) {
                    try { mc.func_110434_K().func_147645_c(texLoc); } catch (Exception ignored) {}
                }
                dynTex = new DynamicTexture(TEX_W, TEX_H);
                texBuf = dynTex.func_110565_c();
                texLoc = mc.func_110434_K().func_110578_a("syvavex/pip", dynTex);
            }
            final int n = TEX_W * TEX_H;
            for (int i = 0; i < n; i++) {
                int r = rgb[i*3]     & 0xFF;
                int g = rgb[i*3 + 1] & 0xFF;
                int b = rgb[i*3 + 2] & 0xFF;
                // Each pixel is packed as opaque ARGB with alpha forced to 0xFF.
                texBuf[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
            dynTex.func_110564_a();
        } catch (Exception ignored) {}
    }

}
