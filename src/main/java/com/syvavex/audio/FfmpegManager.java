/*
 * Finds the ffmpeg or ffplay executable, first in the mod's libs folder under the game directory
 * and then on the PATH, and downloads a single static ffmpeg build when ffmpeg is missing. lookup
 * stores each found absolute path in a shared concurrent map, and it sets the ready flag once
 * ffmpeg turns up. ensureAsync runs the download on a daemon thread and reports through callbacks,
 * while findOrDownload blocks until the download ends. download is synchronized and checks lookup
 * again first, so a caller queued behind a running download reuses the file it wrote. The download
 * writes the public volatile status and progress fields as it goes, for a UI to poll.
 */
package com.syvavex.audio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acha o ffmpeg (e o ffplay) em config/syvavex/libs/ ou no PATH; se o ffmpeg faltar, baixa um
 * binário estático único para o SO e a CPU. Gêmeo da parte de download do YoutubeSearch.
 */
public class FfmpegManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("SyvaVex");

    /**
     * download appends the platform file name it builds to this base.
     */
    private static final String BASE_URL = "https://github.com/eugeneware/ffmpeg-static/releases/download/b6.0/";

    /**
     * Status text for the UI; download and ensureAsync overwrite it as the download advances.
     */
    public  static volatile String  status      = "Aguardando...";
    /**
     * Percent from 0 to 100 while downloading; -1 before any download and after a failure.
     */
    public  static volatile int     progress    = -1;
    /**
     * Only lookup sets this, once it finds ffmpeg; nothing resets it.
     */
    private static volatile boolean ready       = false;
    /**
     * Stops ensureAsync from starting a second thread; the thread clears it in its finally block,
     * whether the download worked or failed.
     */
    private static volatile boolean downloading = false;
    /**
     * Maps an executable name to its absolute path; an entry counts only while that file still
     * exists.
     */
    private static final Map<String, String> cache = new ConcurrentHashMap<>();

    public static boolean isReady() { return ready; }

    public static Path getLibsDir() {
        // Needs a live Minecraft instance; a failure to create the folder is ignored, so the
        // returned path may not exist.
        Path d = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("syvavex").resolve("libs");
        try { Files.createDirectories(d); } catch (IOException ignored) {}
        return d;
    }

    public static void ensureAsync(Runnable onReady, Runnable onFail) {
        // On this fast path onReady runs on the caller's thread; in every other case the callbacks
        // run on the download thread.
        if (lookup("ffmpeg") != null) { status = "ffmpeg pronto!"; onReady.run(); return; }
        // A call made while a download runs returns at once, and neither of its callbacks runs.
        if (downloading) return;
        downloading = true;
        Thread t = new Thread(() -> {
            try {
                download();
                onReady.run();
            } catch (Exception e) {
                onFail.run();
            } finally { downloading = false; }
        }, "SyvaVex-ffmpeg-dl");
        t.setDaemon(true); t.start();
    }

    /** Caminho absoluto do executável; baixa o ffmpeg se faltar (bloqueia). null se não houver. */
    public static String findOrDownload(String name) {
        String found = lookup(name);
        // Only ffmpeg is ever downloaded; a missing ffplay or any other name returns null.
        if (found != null || !name.equals("ffmpeg")) return found;
        // Blocks the caller until the synchronized download finishes; any exception becomes null.
        try { return download(); } catch (Exception e) { return null; }
    }

    // ── Interno ───────────────────────────────────────────────────────────────

    private static boolean isWindows() { return System.getProperty("os.name", "").toLowerCase().contains("win"); }

    /** 1. pasta libs do mod, 2. PATH; o resultado fica em cache. */
    private static String lookup(String name) {
        String cached = cache.get(name);
        // A cached path whose file has since disappeared falls through to a fresh search.
        if (cached != null && Files.isRegularFile(Path.of(cached))) return cached;
        String fname = isWindows() ? name + ".exe" : name;
        File f = getLibsDir().resolve(fname).toFile();
        if (f.isFile()) {
            // The libs copy only has to be a regular file, so the execute bit is set here, outside
            // Windows.
            if (!isWindows()) f.setExecutable(true);
        } else {
            f = null;
            String path = System.getenv("PATH");
            if (path != null) for (String dir : path.split(File.pathSeparator)) {
                File c = new File(dir, fname);
                // A PATH entry must also be executable; the first directory that matches wins.
                if (c.isFile() && c.canExecute()) { f = c; break; }
            }
        }
        if (f == null) return null;
        if (name.equals("ffmpeg")) ready = true;
        cache.put(name, f.getAbsolutePath());
        return f.getAbsolutePath();
    }

    /** Uma só transferência por vez: quem chega durante o download espera e reaproveita o arquivo. */
    private static synchronized String download() throws Exception {
        // Repeated inside the lock, so a thread that waited on another thread's download returns
        // that file without fetching again.
        String found = lookup("ffmpeg");
        if (found != null) return found;
        try {
            status = "Baixando ffmpeg..."; progress = 0;
            String os   = System.getProperty("os.name", "").toLowerCase();
            String arch = System.getProperty("os.arch", "").toLowerCase();
            // Any arch other than aarch64 or arm64 maps to x64; an os.arch of "amd64" on Linux
            // gives "ffmpeg-linux-x64".
            String cpu  = arch.contains("aarch64") || arch.contains("arm64") ? "arm64" : "x64";
            // The Windows file name is the same for every CPU; on macOS only the cpu suffix
            // varies.
            String file = os.contains("win") ? "ffmpeg-win32-x64"
                        : os.contains("mac") ? "ffmpeg-darwin-" + cpu : "ffmpeg-linux-" + cpu;
            Path dest = getLibsDir().resolve(isWindows() ? "ffmpeg.exe" : "ffmpeg");
            downloadFile(BASE_URL + file, dest);
            LOGGER.info("[SyvaVex] ffmpeg instalado: {}", dest);
            progress = 100;
            // Looked up again so that the new file is cached and ready becomes true.
            found = lookup("ffmpeg");
            status = "ffmpeg pronto!";
            return found;
        } catch (Exception e) {
            LOGGER.error("[SyvaVex] Falha ao baixar ffmpeg: {}", e.getMessage());
            status = "Erro ffmpeg: " + e.getMessage(); progress = -1;
            // Rethrown so that ensureAsync runs onFail and findOrDownload returns null.
            throw e;
        }
    }

    private static void downloadFile(String urlStr, Path dest) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // 15 s to connect and up to 60 s for each read.
        conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 SyvaVex/1.0");
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        // The connection follows redirects itself, so this code belongs to the final reply; any
        // status other than 200 aborts the download.
        if (code != 200) throw new IOException("HTTP " + code);
        // total is -1 when the server sends no Content-Length, which selects the kilobyte status
        // below.
        long total = conn.getContentLengthLong(), done = 0;
        int n;
        // Written beside the target with ".part" added (ffmpeg.exe becomes ffmpeg.exe.part), so
        // lookup never finds a half-written executable.
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        try (InputStream in = new BufferedInputStream(conn.getInputStream(), 65536);
             OutputStream out = new BufferedOutputStream(Files.newOutputStream(part), 65536)) {
            byte[] buf = new byte[32768];
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n); done += n;
                // The product is taken in long arithmetic; 3,000,000 bytes of a 60,000,000-byte
                // total gives progress 5.
                if (total > 0) { progress = (int) (done * 100 / total); status = "Baixando ffmpeg... " + progress + "%"; }
                else status = "Baixando ffmpeg... " + (done / 1024) + "KB";
            }
        }
        // The complete file replaces any older one at the final name.
        Files.move(part, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
