package com.syvavex.audio;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadioPlayer {

    private static final Logger LOGGER = LoggerFactory.getLogger("SyvaVex");

    /**
     * Two threads let a stopAsync cleanup run alongside the next playback task. Daemon threads do
     * not keep the JVM alive.
     */
    private static final ExecutorService exec = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "SyvaVex-Audio");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    private static volatile Future<?>       future      = null;
    private static volatile SourceDataLine  audioLine   = null;
    private static volatile Process         ffProcess   = null;
    private static volatile boolean         stopping    = false;
    private static volatile boolean         playing     = false;
    private static volatile boolean         paused      = false;
    private static volatile boolean         pauseRequested = false;
    private static final    Object          pauseLock   = new Object();
    /**
     * Percentage from 0 to 100, applied in software to each PCM chunk.
     */
    private static final AtomicInteger      VOLUME      = new AtomicInteger(80);

    /**
     * Sequência de play. Cada novo playback incrementa. doPlay recebe o seq
     * do momento da criação e os callbacks (fireConnect/fireStop)
     * verificam contra esse seq - se mudou, silenciam. stopLine/stopFfmpeg
     * NÃO usam seq.
     */
    private static final AtomicLong playSeq = new AtomicLong(0);

    /** Último URL tocado (para seek via re-conexão). */
    private static volatile String lastUrl = null;

    /** Indica se o stream atual é seekable. */
    private static volatile boolean seekable = false;

    /** Offset inicial em ms do playback atual. */
    private static final AtomicLong baseOffsetMs = new AtomicLong(0);

    /** Instante em que o playback atual começou (nanos), usado na estimativa de posição. */
    private static final AtomicLong startNano = new AtomicLong(0);

    /** Tempo total pausado (nanos) para descontar do tempo do relógio. */
    private static final AtomicLong pausedTotalNs = new AtomicLong(0);

    /** Instante em que a pausa começou (nanos). */
    private static final AtomicLong pauseStartNs = new AtomicLong(0);

    private static Runnable onConnect = null;
    private static Runnable onStop = null;
    private static volatile boolean isSeeking = false;
    private static volatile double knownDurationSec = 0;

    /** Define a duração do áudio atual. */
    public static void setKnownDuration(double s) { knownDurationSec = Math.max(0, s); }

    /** Retorna a duração conhecida em segundos, ou 0 se desconhecida. */
    public static double getDurationSeconds() { return knownDurationSec; }

    /** Roda ffmpeg em background pra descobrir duracao (lendo "Duration: HH:MM:SS.mm"). */
    public static void probeDurationAsync(String path, DoubleConsumer onDone) {
        // Runs on its own daemon thread, not the pool, so probing never delays playback. onDone
        // runs on this thread.
        Thread t = new Thread(() -> {
            double dur = 0;
            try {
                String ffmpeg = findExe("ffmpeg");
                // A missing ffmpeg reports 0, meaning the duration is unknown.
                if (ffmpeg == null) { onDone.accept(0); return; }
                // Without an output file, ffmpeg prints the input info, including Duration, to
                // stderr, which is merged into stdout here.
                Process p = new ProcessBuilder(ffmpeg, "-hide_banner", "-i", path)
                        .redirectErrorStream(true).start();
                // Le a saida procurando "Duration: HH:MM:SS.ms"
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(p.getInputStream()))) {
                    String line;
                    Pattern pat = Pattern.compile(
                            "Duration:\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
                    while ((line = r.readLine()) != null) {
                        Matcher m = pat.matcher(line);
                        if (m.find()) {
                            int h = Integer.parseInt(m.group(1));
                            int mn = Integer.parseInt(m.group(2));
                            double s = Double.parseDouble(m.group(3));
                            // Example: "Duration: 01:02:03.50" gives 3600 + 120 + 3.5 = 3723.5 s.
                            // If no line matches, 0 is reported.
                            dur = h * 3600 + mn * 60 + s;
                            break;
                        }
                    }
                }
                try { p.destroy(); } catch (Exception ignored) {}
            } catch (Exception e) {
                LOGGER.warn("[SyvaVex] probeDuration falhou: {}", e.getMessage());
            }
            onDone.accept(dur);
        }, "SyvaVex-probe");
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------
    // API pública
    // ------------------------------------------------------------------

    /** Toca stream live (rádio, etc.). Não suporta seek. */
    public static void play(String url, Runnable connected, Runnable stopped) {
        // Live streams always start at offset 0 and are marked non-seekable, so seekTo() ignores
        // them.
        playInternal(url, 0, false, connected, stopped);
    }

    /** Toca stream com suporte a seek. */
    public static void playSeekable(String url, double startSeconds, Runnable connected, Runnable stopped) {
        playInternal(url, startSeconds, true, connected, stopped);
    }

    /**
     * Toca PCM raw vindo de um InputStream (ex: pipe do PipManager).
     * Aceita posição inicial. seekTo() não funciona aqui
     * (caller deve fechar o stream e abrir outro pra mudar de posição).
     */
    public static void playFromPipe(InputStream pcmStream, double startSeconds,
                                    Runnable connected, Runnable stopped) {
        // Bump the sequence before stopAsync() so the old worker sees a mismatch at its next check
        // and its fireConnect/fireStop calls stay silent.
        final long mySeq = playSeq.incrementAndGet();
        stopAsync();
        onConnect   = connected;
        onStop      = stopped;
        stopping    = false;
        isSeeking   = false;
        pauseRequested = false;
        paused      = false;
        seekable    = true;
        lastUrl     = null;
        // Example: startSeconds 2.5 gives 2500 ms. Negative values become 0.
        baseOffsetMs.set(Math.max(0, (long)(startSeconds * 1000)));
        startNano.set(0);
        pausedTotalNs.set(0);
        pauseStartNs.set(0);

        future = exec.submit(() -> {
            SourceDataLine localLine = null;
            try {
                if (mySeq != playSeq.get()) return;
                // Linha SourceDataLine 44100/16/stereo
                AudioFormat fmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                        44100f, 16, 2, 4, 44100f, false); // stereo 4-byte frames (igual JLayer)
                // 16384 bytes at 4 bytes per frame is 4096 frames, about 93 ms at 44100 Hz.
                localLine = openLine(fmt, 16384);
                if (localLine == null) { fireStop(mySeq); return; }
                if (mySeq != playSeq.get()) {
                    try { localLine.close(); } catch(Exception ignored){}
                    return;
                }
                audioLine = localLine;
                playing    = true;
                fireConnect(mySeq);
                startNano.set(System.nanoTime());
                LOGGER.info("[SyvaVex] Tocando do pipe do PipManager (seq={}, offset={}ms).",
                        mySeq, baseOffsetMs.get());
                // Não fecha o pcmStream aqui
                streamPCM(new BufferedInputStream(pcmStream, 65536), mySeq);
                playing = false;
                fireStop(mySeq);
            } catch (Exception e) {
                LOGGER.warn("[SyvaVex] playFromPipe: {}", e.getMessage());
                if (localLine != null) {
                    try { localLine.close(); } catch(Exception ignored){}
                }
                stopLine();
                fireStop(mySeq);
            }
        });
    }

    /** Move o ponteiro de reprodução para `seconds` (precisa estar seekable). */
    public static void seekTo(double seconds) {
        // Pipe playback sets lastUrl to null, so seeking is a no-op there even though seekable is
        // true.
        if (!seekable || lastUrl == null) return;
        boolean wasPaused = paused;
        double keepDur = knownDurationSec;
        Runnable savedConnect = onConnect;
        Runnable savedStop = onStop;
        // Bloqueia fireStop() do playback antigo (será cancelado) e fireStop()
        // imediato do playInternal atual
        isSeeking = true;
        // Relanca do novo offset; isSeeking volta a false quando o novo stream conecta.
        playInternal(lastUrl, seconds, true, () -> {
            isSeeking = false;
            if (savedConnect != null) savedConnect.run();
        }, savedStop);
        // Restaura duracao + pausa
        knownDurationSec = keepDur;
        // playInternal resets paused, so pause() must come after it. Pausing earlier would be
        // undone.
        if (wasPaused) pause();
    }

    /** Posição em segundos do que está saindo da SourceDataLine.
     *  Calculada como baseOffsetMs + frames da linha / 44100.
     *  Sem linha, estima pelo relógio descontando o tempo pausado.
     *  Quando não está tocando, retorna o offset inicial. */
    public static double getPositionSeconds() {
        // Se não está tocando de verdade, retornar o último offset conhecido
        if (!playing) return baseOffsetMs.get() / 1000.0;

        SourceDataLine line = audioLine;
        if (line != null) {
            try {
                // Frame position é (long) - cobre streams longos.
                // Como baseOffsetMs foi setado em playInternal()/playFromPipe()
                // ANTES do play iniciar, e getLongFramePosition começa do zero,
                // somar dá a posição do que está saindo da placa.
                long frames = line.getLongFramePosition();
                // Example: baseOffsetMs 30000 and 88200 frames played give 30.0 + 2.0 = 32.0 s.
                // The frame counter restarts at zero for each newly opened line.
                return (baseOffsetMs.get() / 1000.0) + (frames / 44100.0);
            } catch (Exception ignored) {}
        }
        // Fallback: estimativa usando relógio
        long st = startNano.get();
        if (st == 0) return baseOffsetMs.get() / 1000.0;
        // Time spent paused is subtracted. A pause still in progress is not yet in pausedTotalNs,
        // so the estimate keeps advancing until resume().
        long elapsedNs = System.nanoTime() - st - pausedTotalNs.get();
        // Clamped so a paused total larger than the wall time never yields a position before the
        // start offset.
        if (elapsedNs < 0) elapsedNs = 0;
        return baseOffsetMs.get() / 1000.0 + (elapsedNs / 1_000_000_000.0);
    }

    /** Posição da linha de áudio em segundos, ou -1 se não está tocando
     * ou não dá para ler a linha. */
    public static double getAudioHardwarePositionSeconds() {
        SourceDataLine line = audioLine;
        if (line != null && playing) {
            try {
                return (baseOffsetMs.get() / 1000.0) + (line.getLongFramePosition() / 44100.0);
            } catch (Exception ignored) {}
        }
        return -1;
    }

    private static void playInternal(String url, double startSeconds, boolean seekable,
                                     Runnable connected, Runnable stopped) {
        // Novo seq ANTES de stopAsync para invalidar o playback anterior.
        final long mySeq = playSeq.incrementAndGet();
        stopAsync();
        onConnect   = connected;
        onStop      = stopped;
        stopping    = false;
        pauseRequested = false;
        paused      = false;
        lastUrl = url;
        RadioPlayer.seekable = seekable;
        // Negative start times are clamped to 0. Example: 12.3456 s becomes 12345 ms, because the
        // fraction is truncated.
        baseOffsetMs.set(Math.max(0, (long)(startSeconds * 1000)));
        startNano.set(0);
        pausedTotalNs.set(0);
        pauseStartNs.set(0);

        future = exec.submit(() -> {
            try {
                if (mySeq != playSeq.get()) return;
                String resolved = resolveUrl(url);
                // Stop was requested, or a newer play started, while the URL was being resolved.
                // fireStop only reports if this sequence is still current.
                if (resolved == null || mySeq != playSeq.get() || stopping) {
                    fireStop(mySeq);
                    return;
                }
                LOGGER.info("[SyvaVex] Conectando (seq={}): {}", mySeq, resolved);
                doPlay(resolved, baseOffsetMs.get(), mySeq);
            } catch (Exception e) {
                if (mySeq == playSeq.get() && !stopping) {
                    LOGGER.error("[SyvaVex] Erro: {}", e.getMessage());
                }
                fireStop(mySeq);
            }
        });
    }

    public static void stop() {
        // Invalidate all workers first so nothing they do afterwards fires callbacks.
        playSeq.incrementAndGet();
        isSeeking   = false;
        stopping    = true;
        playing     = false;
        pauseRequested = false;
        paused      = false;
        // Wake a worker blocked in the pause wait so it can see stopping and leave its loop.
        synchronized (pauseLock) { pauseLock.notifyAll(); }
        stopLine();
        // Unlike stopAsync(), this blocks the caller. It can wait up to 800 ms and then another
        // 400 ms for the process to exit.
        stopFfmpeg(true);
        if (future != null) { future.cancel(true); future = null; }
    }

    /**
     * Para tudo de forma assíncrona - a limpeza é enviada para o
     * exec thread para não bloquear o chamador.
     * Os destroy* ficam encadeados: destroy() primeiro, waitFor(800ms),
     * depois destroyForcibly() se ainda vivo.
     */
    private static void stopAsync() {
        // The caller (playInternal/playFromPipe) resets stopping to false right after this. The
        // old worker relies on the sequence mismatch, not on stopping, to end.
        stopping    = true;
        playing     = false;
        pauseRequested = false;
        paused      = false;
        synchronized (pauseLock) { pauseLock.notifyAll(); }
        // Captura refs locais e zera os campos voláteis imediatamente
        // (o exec thread verá null no próximo check do loop - fireStop
        // interno mantém coerência).
        Future<?> f = future;
        Process p = ffProcess;
        SourceDataLine line = audioLine;
        future = null;
        ffProcess = null;
        audioLine = null;
        // The cleanup runs on the same 2-thread pool as playback. The new play task and this
        // cleanup can therefore run concurrently.
        exec.submit(() -> {
            if (line != null) {
                try { line.stop(); line.close(); } catch (Exception ignored) {}
            }
            if (p != null) {
                try { p.destroy(); } catch (Exception ignored) {}
                // Give the process up to 800 ms to exit gracefully before killing it.
                try { p.waitFor(800, TimeUnit.MILLISECONDS); } catch (Exception ignored) {}
                if (p.isAlive()) {
                    try { p.destroyForcibly(); } catch (Exception ignored) {}
                }
            }
            if (f != null) f.cancel(true);
        });
    }

    public static void pause() {
        if (paused) return;
        // The worker loops see paused and wait on pauseLock. line.stop() halts output but keeps
        // the samples already buffered, so resume continues exactly where it left off.
        pauseRequested = true;
        paused = true;
        // The pause start time is recorded so resume() can add the paused span to pausedTotalNs
        // for the clock-based position.
        pauseStartNs.set(System.nanoTime());
        SourceDataLine line = audioLine;
        if (line != null) line.stop();
    }

    public static void resume() {
        if (!paused) return;
        pauseRequested = false;
        paused = false;
        // getAndSet(0) ensures a pause interval is counted only once.
        long ps = pauseStartNs.getAndSet(0);
        if (ps > 0) pausedTotalNs.addAndGet(Math.max(0, System.nanoTime() - ps));
        SourceDataLine line = audioLine;
        if (line != null) line.start();
        // The workers wait with a 100 ms timeout, so a missed notify costs at most one tick.
        synchronized (pauseLock) { pauseLock.notifyAll(); }
    }

    public static boolean isPaused()  { return paused;  }
    public static boolean isPlaying() { return playing; }

    /**
     * Retorna a posição do áudio saindo da linha em segundos.
     * Calculado a partir de getLongFramePosition() da SourceDataLine.
     * Retorna -1 se não está tocando.
     */
    public static double getAudioLinePositionSeconds() {
        SourceDataLine line = audioLine;
        if (line != null && playing) {
            // Unlike getPositionSeconds(), an exception from the line is not caught here.
            long frames = line.getLongFramePosition();
            double lineSeconds = frames / 44100.0;
            return (baseOffsetMs.get() / 1000.0) + lineSeconds;
        }
        return -1;
    }

    public static int  getVolume()      { return VOLUME.get(); }
    /**
     * Clamped to 0..100. The value is read once per buffer, so a change is heard from the next
     * chunk on.
     */
    public static void setVolume(int v) { VOLUME.set(Math.max(0, Math.min(100, v))); }

    // ------------------------------------------------------------------
    // Métodos privados de playback
    // ------------------------------------------------------------------

    private static void doPlay(String url, long startOffsetMs, long mySeq) {
        // ffmpeg + pipe PCM direto é o caminho com seek mais preciso.
        if (tryFfmpegPipe(url, startOffsetMs, mySeq)) return;
        if (mySeq != playSeq.get()) return;
        // Only the ffmpeg path can start mid-stream. The SPI and JLayer fallbacks always start at
        // 0, so they are skipped when an offset is wanted.
        if (startOffsetMs <= 0) {
            if (tryMp3(url, mySeq))    return;
            if (tryJavax(url, mySeq))  return;
            if (tryFfplay(url, mySeq)) return;
        } else {
            // Com offset, só tenta ffplay (que não recebe o offset)
            if (tryFfplay(url, mySeq)) return;
        }
        if (mySeq == playSeq.get())
            LOGGER.error("[SyvaVex] Nenhum metodo funcionou para: {}", url);
        fireStop(mySeq);
    }

    private static boolean tryFfplay(String url, long mySeq) {
        String ffplay = findExe("ffplay");
        if (ffplay == null) return false;
        // true means "handled" so that doPlay stops trying methods for a request that has already
        // been replaced.
        if (mySeq != playSeq.get()) return true;
        Process local = null;
        try {
            local = new ProcessBuilder(ffplay, "-nodisp", "-autoexit", "-loglevel", "quiet",
                    "-volume", String.valueOf(VOLUME.get()), "-i", url)
                    .redirectErrorStream(true).start();
            if (mySeq != playSeq.get()) {
                try { local.destroyForcibly(); } catch (Exception ignored) {}
                return true;
            }
            ffProcess = local;
            // stdout and stderr are merged and must be consumed, or the child could block on a
            // full pipe.
            drain(local.getInputStream());
            playing = true;
            fireConnect(mySeq);
            // This blocks the worker until ffplay exits. stop/stopAsync end it by destroying
            // ffProcess.
            int code = local.waitFor();
            playing = false;
            LOGGER.info("[SyvaVex] ffplay terminou ({})", code);
            fireStop(mySeq);
            return true;
        } catch (Exception e) {
            LOGGER.warn("[SyvaVex] ffplay: {}", e.getMessage());
            if (local != null) {
                try { local.destroyForcibly(); } catch (Exception ignored) {}
            }
            stopFfmpeg(true);
            return false;
        }
    }

    /**
     * Decoder via ffmpeg + JavaSound: ffmpeg vira o stream para PCM 16-bit
     * 44.1kHz stereo em stdout. Suporta seek (-ss antes do -i) e
     * funciona para mp3/wav/ogg/etc.
     */
    private static boolean tryFfmpegPipe(String url, long startOffsetMs, long mySeq) {
        String ffmpeg = findExe("ffmpeg");
        if (ffmpeg == null) return false;
        if (mySeq != playSeq.get()) return true;
        Process local = null;
        SourceDataLine localLine = null;
        try {
            boolean localFile = isLocalFile(url);
            List<String> cmd = new ArrayList<>();
            cmd.add(ffmpeg);
            // -ss ANTES do -i faz seek rápido (por keyframe); DEPOIS faz seek preciso
            // mas mais lento (decodifica tudo até a posição).
            if (startOffsetMs > 0) {
                cmd.add("-ss");
                // Locale.US guarantees a '.' decimal separator. Example: 90500 ms becomes
                // "90.500".
                cmd.add(String.format(Locale.US, "%.3f", startOffsetMs / 1000.0));
            }
            // -re = lê na velocidade real; streams remotos recebem também
            // opções de reconexão.
            if (localFile) {
                // -re paces output at real time, so a stop or seek never leaves a long backlog of
                // already decoded audio.
                cmd.add("-re");
            } else {
                cmd.add("-re");
                cmd.add("-reconnect"); cmd.add("1");
                cmd.add("-reconnect_streamed"); cmd.add("1");
                cmd.add("-reconnect_delay_max"); cmd.add("5");
            }
            cmd.add("-i"); cmd.add(url);
            cmd.add("-vn");
            cmd.add("-acodec"); cmd.add("pcm_s16le");
            cmd.add("-ar"); cmd.add("44100");
            cmd.add("-ac"); cmd.add("2");          // STEREO
            cmd.add("-f");  cmd.add("s16le");
            cmd.add("-loglevel"); cmd.add("quiet");
            // The output is raw s16le, 44100 Hz stereo, on stdout. It must match fmt below, or
            // playback comes out at the wrong speed or pitch.
            cmd.add("pipe:1");

            local = new ProcessBuilder(cmd).start();
            if (mySeq != playSeq.get()) {
                try { local.destroyForcibly(); } catch (Exception ignored) {}
                return true;
            }
            ffProcess = local;
            // stderr is drained on its own thread so ffmpeg never stalls writing to it.
            drain(local.getErrorStream());

            AudioFormat fmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    44100f, 16, 2, 4, 44100f, false); // STEREO: 4-byte frames (como JLayer)
            // 131072 bytes = 32768 frames = ~0.74s de audio.
            localLine = openLine(fmt, 131072);
            if (localLine == null) {
                stopFfmpeg(true);
                return false;
            }
            if (mySeq != playSeq.get()) {
                try { localLine.close(); } catch (Exception ignored) {}
                try { local.destroyForcibly(); } catch (Exception ignored) {}
                return true;
            }
            audioLine = localLine;
            // Inicia PAUSADO, pre-preenche o buffer da linha e depois start()
            audioLine.stop();

            // Buffer de 256KB na leitura do ffmpeg
            BufferedInputStream bin = new BufferedInputStream(local.getInputStream(), 262144);
            // Pre-buffer: lê e escreve sem tocar
            byte[] pre = new byte[8192];
            int total = 0;
            // A short read is accepted. The loop ends on EOF, on stop or on a new sequence.
            while (total < pre.length && !stopping && mySeq == playSeq.get()) {
                int r = bin.read(pre, total, pre.length - total);
                if (r <= 0) break;
                total += r;
            }
            if (mySeq != playSeq.get()) return true;
            // ffmpeg could not open the source (no output at all): the fallbacks are tried. With an
            // offset, no output means the seek went past the end, which ends the track as before.
            if (total == 0 && startOffsetMs <= 0 && !stopping) {
                stopLine();
                stopFfmpeg(true);
                return false;
            }
            // Aplica volume no pre-buffer antes de escrever (mantém consistência)
            if (total > 0) {
                applyVolumePCM(pre, total);
                audioLine.write(pre, 0, total);
            }
            audioLine.start();

            playing = true;
            fireConnect(mySeq);
            // The clock starts after prebuffering so that the fallback position estimate excludes
            // the startup delay.
            startNano.set(System.nanoTime());
            LOGGER.info("[SyvaVex] ffmpeg+PCM iniciado seq={} (prebuf {}B).",
                    mySeq, total);
            streamPCM(bin, mySeq);
            playing = false;
            fireStop(mySeq);
            return true;
        } catch (Exception e) {
            LOGGER.warn("[SyvaVex] ffmpeg pipe: {}", e.getMessage());
            if (localLine != null) {
                try { localLine.close(); } catch (Exception ignored) {}
            }
            stopLine();
            stopFfmpeg(true);
            return false;
        }
    }

    private static boolean tryMp3(String url, long mySeq) {
        HttpURLConnection conn = null;
        try {
            conn = openConn(url);
            if (conn == null) return false;
            String ct = ct(conn);
            // An empty Content-Type is accepted and left for the decoder to judge.
            if (!ct.isEmpty() && !ct.contains("mpeg") && !ct.contains("mp3")
                    && !ct.contains("octet") && !ct.contains("audio/mpeg")) {
                conn.disconnect();
                return false;
            }
            InputStream raw = new BufferedInputStream(conn.getInputStream(), 131072);
            try {
                AudioInputStream ais = AudioSystem.getAudioInputStream(raw);
                AudioFormat src = ais.getFormat();
                AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                        src.getSampleRate() > 0 ? src.getSampleRate() : 44100f, 16,
                        src.getChannels() > 0 ? src.getChannels() : 2,
                        src.getChannels() > 0 ? src.getChannels() * 2 : 4,
                        src.getSampleRate() > 0 ? src.getSampleRate() : 44100f, false);
                AudioInputStream pcmStream = AudioSystem.getAudioInputStream(pcm, ais);
                audioLine = openLine(pcm, 131072);
                if (audioLine == null) return false;
                // Superseded: release the line and report handled so doPlay tries nothing else.
                if (mySeq != playSeq.get()) { stopLine(); return true; }
                playing = true;
                fireConnect(mySeq);
                LOGGER.info("[SyvaVex] MP3 via AudioSystem SPI iniciado.");
                streamPCM(pcmStream, mySeq);
                playing = false;
                fireStop(mySeq);
                return true;
            } catch (Exception spiEx) {
                LOGGER.warn("[SyvaVex] SPI MP3 falhou ({}), usando JLayer direto.", spiEx.getMessage());
                // The line opened for the SPI decoder, if any, is closed before JLayer opens its own.
                stopLine();
                // raw may already be partly consumed by the SPI probe. JLayer resynchronises on
                // the next frame header.
                return tryJLayerDirect(raw, mySeq);
            }
        } catch (Exception e) {
            LOGGER.warn("[SyvaVex] MP3: {}", e.getMessage());
            stopLine();
            return false;
        } finally {
            // Playback has ended, was stopped or never started: the HTTP stream is released.
            if (conn != null) conn.disconnect();
        }
    }

    @SuppressWarnings("squid:S2095")
    private static boolean tryJLayerDirect(InputStream stream, long mySeq) {
        try {
            // The line takes the rate and channel count of the first frame (JLayer decodes mono as
            // one channel), so 48 kHz, 22.05 kHz or mono play at the right speed.
            Bitstream bitstream = new Bitstream(stream);
            Header first = bitstream.readFrame();
            if (first == null) return false;
            int ch = first.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
            AudioFormat fmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    first.frequency(), 16, ch, ch * 2, first.frequency(), false);
            audioLine = openLine(fmt, 131072);
            if (audioLine == null) return false;
            if (mySeq != playSeq.get()) { stopLine(); return true; }
            Decoder decoder = new Decoder();
            playing = true;
            fireConnect(mySeq);
            LOGGER.info("[SyvaVex] JLayer direto iniciado.");
            while (!stopping && mySeq == playSeq.get()) {
                while (paused && !stopping && mySeq == playSeq.get()) {
                    synchronized (pauseLock) {
                        try { pauseLock.wait(100); }
                        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                    }
                }
                if (stopping || mySeq != playSeq.get()) break;
                Header header = first != null ? first : bitstream.readFrame();
                first = null;
                if (header == null) break;
                SampleBuffer buf = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                short[] samples = buf.getBuffer();
                int len = buf.getBufferLength();
                // Two bytes per 16-bit sample, little-endian, to match the PCM_SIGNED
                // little-endian line format.
                byte[] bytes = new byte[len * 2];
                int v = VOLUME.get();
                for (int i = 0; i < len; i++) {
                    // Example: sample 20000 at volume 50 becomes 10000. The clamp guards the
                    // 16-bit range.
                    int s = samples[i] * v / 100;
                    s = Math.max(-32768, Math.min(32767, s));
                    bytes[i * 2]     = (byte)(s & 0xFF);
                    bytes[i * 2 + 1] = (byte)((s >> 8) & 0xFF);
                }
                audioLine.write(bytes, 0, bytes.length);
                // closeFrame() must follow each readFrame() before the next frame can be read.
                bitstream.closeFrame();
            }
            // A superseded worker leaves the field alone: it may already hold the new playback's line.
            SourceDataLine line = audioLine;
            if (line != null && mySeq == playSeq.get()) {
                try { line.drain(); line.close(); } catch (Exception ignored) {}
                audioLine = null;
            }
            playing = false;
            fireStop(mySeq);
            return true;
        } catch (Exception e) {
            LOGGER.warn("[SyvaVex] JLayer direto: {}", e.getMessage());
            stopLine();
            return false;
        }
    }

    private static boolean tryJavax(String url, long mySeq) {
        HttpURLConnection conn = null;
        try {
            conn = openConn(url);
            if (conn == null) return false;
            AudioInputStream ais;
            try {
                ais = AudioSystem.getAudioInputStream(
                        new BufferedInputStream(conn.getInputStream(), 131072));
            } catch (Exception e) { return false; }
            AudioFormat src = ais.getFormat();
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    src.getSampleRate() > 0 ? src.getSampleRate() : 44100f, 16,
                    src.getChannels() > 0 ? src.getChannels() : 2,
                    src.getChannels() > 0 ? src.getChannels() * 2 : 4,
                    src.getSampleRate() > 0 ? src.getSampleRate() : 44100f, false);
            // false lets doPlay move on to ffplay when JavaSound cannot convert this source.
            if (!AudioSystem.isConversionSupported(pcm, src)) return false;
            audioLine = openLine(pcm, 131072);
            if (audioLine == null) return false;
            if (mySeq != playSeq.get()) { stopLine(); return true; }
            playing = true;
            fireConnect(mySeq);
            streamPCM(AudioSystem.getAudioInputStream(pcm, ais), mySeq);
            playing = false;
            fireStop(mySeq);
            return true;
        } catch (Exception e) {
            LOGGER.warn("[SyvaVex] javax: {}", e.getMessage());
            stopLine();
            return false;
        } finally {
            // As in tryMp3: whatever the outcome, the HTTP stream is released.
            if (conn != null) conn.disconnect();
        }
    }

    private static void streamPCM(InputStream src, long mySeq) throws IOException {
        byte[] buf = new byte[16384];
        int n, rest = 0;
        // read() may block up to the stream's read timeout, so a stop takes effect after the
        // current read returns. A partial frame at the end of a read is kept in rest and completed
        // by the next read.
        while (!stopping && mySeq == playSeq.get() && (n = src.read(buf, rest, buf.length - rest)) != -1) {
            while (paused && !stopping && mySeq == playSeq.get()) {
                synchronized (pauseLock) {
                    try { pauseLock.wait(100); }
                    catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                }
            }
            if (stopping || mySeq != playSeq.get()) break;
            SourceDataLine line = audioLine;
            // Only whole frames are scaled and written; the line refuses a partial frame.
            n += rest;
            rest = line != null ? n % line.getFormat().getFrameSize() : n % 4;
            n -= rest;
            // The volume is applied per chunk, so changes are heard within one 16384-byte buffer.
            applyVolumePCM(buf, n);
            // audioLine can be nulled by stopAsync() at any time, so a local copy is taken and
            // checked.
            if (line != null) line.write(buf, 0, n);
            System.arraycopy(buf, n, buf, 0, rest);
        }
        SourceDataLine line = audioLine;
        // A superseded worker leaves the field alone: it may already hold the new playback's line.
        if (line != null && mySeq == playSeq.get()) {
            // drain() lets the tail of the buffer play out before closing on normal EOF.
            try { line.drain(); line.close(); } catch (Exception ignored) {}
            audioLine = null;
        }
    }

    private static void applyVolumePCM(byte[] buf, int len) {
        int v = VOLUME.get();
        // At 100 the samples are unchanged, so the loop is skipped.
        if (v == 100) return;
        // len - 1 keeps i + 1 in range. An odd trailing byte is left untouched.
        for (int i = 0; i < len - 1; i += 2) {
            // Little-endian: low byte unsigned, high byte shifted. Example: bytes 0x00,0x80 give
            // -32768; at volume 50 that becomes -16384.
            int sample = (buf[i] & 0xFF) | (buf[i + 1] << 8);
            if (sample > 32767)  sample -= 65536;
            sample = sample * v / 100;
            if (sample > 32767)  sample = 32767;
            if (sample < -32768) sample = -32768;
            buf[i]     = (byte)(sample & 0xFF);
            buf[i + 1] = (byte)((sample >> 8) & 0xFF);
        }
    }

    private static SourceDataLine openLine(AudioFormat fmt, int bufferSize) {
        try {
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, fmt);
            SourceDataLine l = (SourceDataLine) AudioSystem.getLine(info);
            l.open(fmt, bufferSize);
            // The line is returned already started. Callers that prebuffer must stop it first.
            l.start();
            return l;
        } catch (Exception e) {
            LOGGER.warn("[SyvaVex] openLine: {}", e.getMessage());
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Utilitários
    // ------------------------------------------------------------------

    private static boolean isLocalFile(String url) {
        try {
            File f = new File(url);
            return f.exists() && f.isFile();
        } catch (Exception ignored) { return false; }
    }

    private static String resolveUrl(String url) {
        url = url.trim();
        // Existing local files skip playlist handling and HTTP entirely.
        if (isLocalFile(url)) return url;
        try {
            String lo = url.toLowerCase();
            // .pls is matched anywhere in the URL, for example before a query string. .m3u is
            // matched only at the end.
            if (lo.contains(".pls")) {
                String r = parsePls(url); if (r != null) return r;
            }
            if (!lo.endsWith(".m3u")) return url;
            String r = parseM3u(url); return (r != null) ? r : url;
        } catch (Exception e) { return url; }
    }

    private static String parsePls(String url) throws Exception {
        HttpURLConnection c = openConn(url);
        if (c == null) return null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
            String l;
            while ((l = r.readLine()) != null) {
                String t = l.trim().toLowerCase();
                // The key is matched case-insensitively. The value keeps its original case, taken
                // after the first '='.
                if (t.startsWith("file1=")) return l.substring(l.indexOf('=') + 1).trim();
            }
        }
        return null;
    }

    private static String parseM3u(String url) throws Exception {
        HttpURLConnection c = openConn(url);
        if (c == null) return null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
            String l;
            while ((l = r.readLine()) != null) {
                // The first non-empty, non-comment line wins.
                l = l.trim(); if (!l.isEmpty() && !l.startsWith("#")) return l;
            }
        }
        return null;
    }

    private static HttpURLConnection openConn(String url) {
        try {
            String cur = url;
            // At most 8 hops. After that, null is returned.
            for (int i = 0; i < 8; i++) {
                URL u = new URL(cur);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0");
                c.setRequestProperty("Icy-MetaData", "1");
                // Redirects are handled manually so that relative Location headers and
                // cross-protocol hops are resolved here.
                c.setInstanceFollowRedirects(false);
                c.connect();
                int code = c.getResponseCode();
                // Only 200 and 206 count as success. Any other non-3xx status returns null.
                if (code == 200 || code == 206) return c;
                if (code >= 300 && code < 400) {
                    String loc = c.getHeaderField("Location");
                    c.disconnect();
                    if (loc == null) return null;
                    if (!loc.startsWith("http")) loc = new URL(new URL(cur), loc).toString();
                    cur = loc; continue;
                }
                c.disconnect(); return null;
            }
        } catch (Exception e) { LOGGER.warn("[SyvaVex] conn: {}", e.getMessage()); }
        return null;
    }

    private static String ct(HttpURLConnection c) {
        String s = c.getContentType(); return (s != null) ? s.toLowerCase() : "";
    }

    private static String findExe(String name) {
        // Delega ao FfmpegManager (procura o executável ou baixa).
        return FfmpegManager.findOrDownload(name);
    }

    private static void drain(InputStream is) {
        Thread t = new Thread(() -> {
            // The stream is read to EOF so the child process never blocks on a full pipe. The
            // thread ends when the process closes it.
            try { is.transferTo(OutputStream.nullOutputStream()); }
            catch (Exception ignored) {}
        });
        t.setDaemon(true); t.start();
    }

    private static void stopLine() {
        // The field is cleared before closing so that other threads do not write to a line that is
        // closing.
        SourceDataLine line = audioLine; audioLine = null;
        if (line != null) { try { line.stop(); line.close(); } catch (Exception ignored) {} }
    }

    private static void stopFfmpeg(boolean wait) {
        Process p = ffProcess; ffProcess = null;
        if (p == null) return;
        try {
            p.destroy();
            // With wait, the total blocking time is at most about 1.2 s.
            if (wait) { try { p.waitFor(800, TimeUnit.MILLISECONDS); } catch (Exception ignored) {} }
            if (p.isAlive()) {
                p.destroyForcibly();
                if (wait) { try { p.waitFor(400, TimeUnit.MILLISECONDS); } catch (Exception ignored) {} }
            }
        } catch (Exception ignored) {}
    }

    private static void fireConnect(long mySeq) {
        if (mySeq != playSeq.get()) return;
        if (onConnect != null) onConnect.run();
    }

    private static void fireStop(long mySeq) {
        // A stale sequence does nothing, not even clearing playing, so it cannot disturb the
        // current playback.
        if (mySeq != playSeq.get()) return;
        playing = false;
        // playing is cleared even during a seek. Only the user callback is suppressed, once: a seek
        // that never connects must not leave the flag set for later playbacks.
        if (isSeeking) { isSeeking = false; return; }
        if (onStop != null) onStop.run();
    }
}
