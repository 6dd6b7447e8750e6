/*
 * Finds a yt-dlp executable or downloads one, searches for videos, and turns a video id into a
 * direct media URL. Search tries the YouTube Data API first, rotating over configured keys and
 * banning a key for a while when its quota runs out, then falls back to running yt-dlp. Stream
 * resolution runs yt-dlp in a worker thread. A shared sequence counter, the current process and
 * the current thread are all guarded by resolveLock, so only the newest request reports a result
 * and older yt-dlp processes are killed. The binary must be found by findYtdlp, or installed by
 * ensureAsync, before the yt-dlp fallback or any stream resolution can work.
 */
package com.syvavex.audio;

import com.syvavex.RadioConfig;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the flags, the key bans and the resolution slots are shared by all
 * callers and threads in the process.
 */
public class YoutubeSearch {

    private static final Logger LOGGER = LoggerFactory.getLogger("SyvaVex-YT");

    /**
     * ensureAsync picks one of these by the os.name property: names containing "win" get the .exe,
     * names containing "mac" get the macOS build, and any other system gets the Linux file.
     */
    private static final String WIN_URL   = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp.exe";
    private static final String LINUX_URL = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp";
    private static final String MAC_URL   = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp_macos";

    /**
     * Path of the located binary. findYtdlp checks on every call that the file still exists, and
     * clears this field when it is gone.
     */
    private static volatile String  cachedYtdlp = null;
    /**
     * Set before the download thread starts and cleared in its finally block, so ensureAsync calls
     * made while a download runs return without firing either callback.
     */
    private static volatile boolean downloading = false;
    /**
     * These are written by the download thread and polled from other threads, and volatile makes
     * each write visible. progress is -1 when idle or after a failure, and runs from 0 to 100
     * while a download of known size is in progress.
     */
    public  static volatile String  dlStatus    = "Aguardando...";
    public  static volatile boolean ready       = false;
    public  static volatile int     progress    = -1;

    // ── Cancelamento de resolução de stream ──────────────────────────────────
    // Cada chamada a getStreamUrlAsync/getMuxedUrlAsync registra seu processo
    // e thread. cancelPending() mata o processo anterior se ele ainda estiver
    // rodando, para não deixar processos yt-dlp órfãos acumulando.
    private static final Object   resolveLock       = new Object();
    /**
     * Holds only the newest resolution's process and thread. runYtdlpGet stores the process only
     * while its sequence number still matches.
     */
    private static volatile Process   currentResolveProc   = null;
    private static volatile Thread    currentResolveThread = null;
    /** Incrementado a cada chamada; threads antigas checam se ainda são a atual. */
    private static volatile long      resolveSeq           = 0;

    public static boolean isReady()       { return ready; }
    public static boolean isDownloading() { return downloading; }
    public static String  getDlStatus()   { return dlStatus; }

    /**
     * Cancela qualquer resolução de stream em andamento.
     * Mata o processo yt-dlp atual (se ainda vivo) e marca a thread como
     * superada — resultados de chamadas anteriores serão descartados.
     */
    public static void cancelPending() {
        // The lock makes the sequence bump and the clearing of both slots atomic with respect to
        // registration in runYtdlpGet and the workers' finally blocks.
        synchronized (resolveLock) {
            // Bumping first makes every running resolution stale: its mySeq no longer equals
            // resolveSeq, so its result is dropped even if yt-dlp still finishes.
            resolveSeq++;
            // Mata o processo atual imediatamente
            Process p = currentResolveProc;
            if (p != null && p.isAlive()) {
                try { p.destroyForcibly(); } catch (Exception ignored) {}
            }
            currentResolveProc   = null;
            // Interrompe a thread se ela estiver bloqueada em waitFor()
            Thread t = currentResolveThread;
            if (t != null && t.isAlive()) {
                // Interrupting makes a worker that is blocked in waitFor throw
                // InterruptedException. Its catch block then sees a stale sequence and runs no
                // callback.
                try { t.interrupt(); } catch (Exception ignored) {}
            }
            currentResolveThread = null;
        }
    }

    /**
     * Immutable search hit. duration is an empty string when unknown, and thumb is always built
     * from the id.
     */
    public static class VideoResult {
        public final String id, title, channel, duration, thumb;
        public VideoResult(String id, String title, String channel,
                           String duration, String thumb) {
            this.id = id; this.title = title; this.channel = channel;
            this.duration = duration; this.thumb = thumb;
        }
    }

    // ── Download async ────────────────────────────────────────────────────────

    public static void ensureAsync(Runnable onReady, Runnable onFail) {
        // Fast path: when a binary is already present, onReady runs on the caller's own thread,
        // before this method returns.
        if (findYtdlp() != null) { dlStatus = "yt-dlp pronto!"; ready = true; onReady.run(); return; }
        if (downloading) return;
        downloading = true;
        Thread t = new Thread(() -> {
            try {
                dlStatus = "Baixando yt-dlp..."; progress = 0;
                // This is the same directory findYtdlp searches first, so the downloaded file is
                // found by later lookups.
                Path dir = FfmpegManager.getLibsDir();
                String os    = System.getProperty("os.name","").toLowerCase();
                String url   = os.contains("win") ? WIN_URL : os.contains("mac") ? MAC_URL : LINUX_URL;
                String fname = os.contains("win") ? "yt-dlp.exe" : "yt-dlp";
                Path dest = dir.resolve(fname);
                downloadFile(url, dest);
                // Unix systems need the execute bit before the file can be launched. The boolean
                // result of setExecutable is ignored.
                if (!os.contains("win")) dest.toFile().setExecutable(true);
                // cachedYtdlp is set before onReady runs, so the callback can rely on findYtdlp
                // returning the new path.
                cachedYtdlp = dest.toString(); ready = true;
                dlStatus = "yt-dlp pronto!"; progress = 100;
                LOGGER.info("[YT] yt-dlp instalado: {}", dest);
                onReady.run();
            } catch (Exception e) {
                LOGGER.error("[YT] Falha ao baixar yt-dlp: {}", e.getMessage());
                dlStatus = "Erro yt-dlp: " + e.getMessage(); progress = -1;
                onFail.run();
            } finally { downloading = false; }
        }, "SyvaVex-ytdlp-dl");
        // As a daemon, an unfinished download never keeps the JVM alive at exit.
        t.setDaemon(true); t.start();
    }

    // ── Busca assíncrona de vídeos ───────────────────────────────────────────
    // Preferimos a YouTube Data API v3, com várias chaves em rotação
    // round-robin: se uma bater o limite, marcamos ela como esgotada por um
    // tempo e pulamos para a próxima. Se nenhuma chave estiver configurada ou
    // nenhuma der resultado, a busca cai no yt-dlp.

    // Round-robin: dispersa a carga entre as chaves.
    private static final AtomicInteger keyCursor = new AtomicInteger(0);
    // Chaves temporariamente esgotadas -> epoch ms até quando ficam em quarentena.
    private static final Map<String, Long> bannedKeys = new ConcurrentHashMap<>();
    // 6h de quarentena para uma chave esgotada.
    private static final long KEY_BAN_MS = 6L * 60 * 60 * 1000;

    /** Chaves configuradas e ainda fora da quarentena (esgotadas ficam de fora). */
    private static List<String> availableApiKeys() {
        // With no keys configured, the empty list comes back unchanged, and searchAsync goes
        // straight to yt-dlp.
        List<String> all = RadioConfig.getYoutubeApiKeys();
        if (all.isEmpty()) return all;
        long now = System.currentTimeMillis();
        List<String> ok = new ArrayList<>();
        for (String k : all) {
            Long until = bannedKeys.get(k);
            // A key whose ban time has passed counts as available again. Its map entry stays until
            // it is overwritten or the map is cleared.
            if (until == null || until < now) ok.add(k);
        }
        // Example: if both of two configured keys are banned, the map is cleared and both are
        // returned. The next search then retries the API rather than skipping it, so this method
        // returns an empty list only when no keys are configured.
        if (ok.isEmpty()) { bannedKeys.clear(); ok = new ArrayList<>(all); } // tudo bloqueado -> tenta de novo
        return ok;
    }

    /** Rotaciona entre as chaves disponíveis (round-robin). */
    private static String nextApiKey(List<String> keys) {
        if (keys.isEmpty()) return null;
        // floorMod keeps the index non-negative after the shared counter wraps to negative values.
        // Example: cursor 7 with 3 keys gives index 1, and the counter becomes 8.
        int idx = Math.floorMod(keyCursor.getAndIncrement(), keys.size());
        return keys.get(idx);
    }

    /**
     * Both callbacks run on the search thread, not on the caller's thread.
     */
    public static void searchAsync(String query, int maxResults,
                                   Consumer<List<VideoResult>> onResult, Runnable onError) {
        Thread t = new Thread(() -> {
            try {
                List<String> keys = availableApiKeys();
                if (!keys.isEmpty()) {
                    // Tenta cada chave disponível até uma dar certo; se uma
                    // estourar a quota, bane ela e segue para a próxima.
                    for (int i = 0; i < keys.size(); i++) {
                        // Each attempt advances the shared cursor, so concurrent searches
                        // interleave their picks from the same counter.
                        String key = nextApiKey(keys);
                        try {
                            List<VideoResult> r = searchViaApi(query, maxResults, key);
                            // The first successful API reply is delivered even if it holds no
                            // videos. An empty list does not trigger the yt-dlp fallback.
                            onResult.accept(r); return;
                        } catch (QuotaException qe) {
                            LOGGER.warn("[YT] Chave esgotou quota: ...{}", tail(key));
                            // The ban lasts KEY_BAN_MS from now, which is six hours.
                            bannedKeys.put(key, System.currentTimeMillis() + KEY_BAN_MS);
                            // The list is re-read so the banned key drops out, and the loop bound
                            // then uses the new size.
                            keys = availableApiKeys();
                            if (keys.isEmpty()) break; // todas esgotadas -> cai pro yt-dlp
                        } catch (Exception ex) {
                            // Network or non-quota HTTP errors leave the key unbanned. The loop
                            // simply moves on to the next pick.
                            LOGGER.warn("[YT] API v3 falhou: {}", ex.getMessage());
                            // erro não-quota (rede/HTTP): tenta a próxima chave
                        }
                    }
                }
                // Reached when no keys are configured or when no API attempt returned.
                String ytdlp = findYtdlp();
                if (ytdlp == null) { onError.run(); return; }
                onResult.accept(search(ytdlp, query, maxResults));
            } catch (Exception e) {
                LOGGER.error("[YT] Busca falhou: {}", e.getMessage());
                onError.run();
            }
        }, "SyvaVex-YT-search");
        t.setDaemon(true); t.start();
    }

    /**
     * Only the last six characters of a key are logged. A string shorter than six characters is
     * returned whole.
     */
    private static String tail(String s) { return s.length() < 6 ? s : s.substring(s.length() - 6); }

    /** Sinaliza que a chave bateu o limite diário (403 quotaExceeded). */
    private static class QuotaException extends Exception {
        QuotaException(String m) { super(m); }
    }

    /**
     * Busca via YouTube Data API v3 (search.list + videos.list para duração).
     * Lança {@link QuotaException} se a chave esgotou; outros erros em Exception genérica.
     */
    private static List<VideoResult> searchViaApi(String query, int max, String apiKey)
            throws Exception {
        // The query is URL-encoded, and max is clamped to the API's 1–50 range. Example: 0 becomes
        // 1, and 80 becomes 50.
        String q = java.net.URLEncoder.encode(query, "UTF-8");
        int mx = Math.max(1, Math.min(50, max));
        String url = "https://www.googleapis.com/youtube/v3/search"
                   + "?part=snippet&type=video&maxResults=" + mx + "&q=" + q
                   + "&key=" + apiKey;

        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                new java.net.URL(url).openConnection();
        conn.setConnectTimeout(10000); conn.setReadTimeout(15000);
        conn.setRequestProperty("Accept", "application/json");

        int code = conn.getResponseCode();
        // For a non-2xx status the error stream is read, so the quota reason in the body can be
        // inspected below.
        InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder sb = new StringBuilder();
        try (java.io.BufferedReader br = new java.io.BufferedReader(
                new java.io.InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8))) {
            String line; while ((line = br.readLine()) != null) sb.append(line);
        }
        String body = sb.toString();

        // 403 com reason "quotaExceeded"/"dailyLimitExceeded" = esgotou a quota desta chave.
        if (code == 403 && (body.contains("quotaExceeded") || body.contains("dailyLimitExceeded"))) {
            throw new QuotaException("quotaExceeded");
        }
        if (!(code >= 200 && code < 300)) throw new Exception("HTTP " + code);

        com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(body).getAsJsonObject();
        // A reply with no "items" field produces an empty result list rather than an error.
        com.google.gson.JsonArray items = root.has("items")
                ? root.getAsJsonArray("items") : new com.google.gson.JsonArray();

        List<VideoResult> out = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (com.google.gson.JsonElement el : items) {
            com.google.gson.JsonObject it = el.getAsJsonObject();
            com.google.gson.JsonObject idObj = it.getAsJsonObject("id");
            // Entries without a videoId are skipped.
            if (idObj == null || !idObj.has("videoId")) continue;
            String id = idObj.get("videoId").getAsString();
            com.google.gson.JsonObject sn = it.getAsJsonObject("snippet");
            String title = sn != null && sn.has("title") ? sn.get("title").getAsString() : "";
            String channel = sn != null && sn.has("channelTitle") ? sn.get("channelTitle").getAsString() : "";
            // The thumbnail URL is built from the id instead of being read from the snippet.
            String thumb = "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg";
            // Duration is left empty here and filled in by the second request below.
            out.add(new VideoResult(id, title, channel, "", thumb));
            ids.add(id);
        }

        // Resolve durações em uma segunda chamada (videos.list).
        if (!ids.isEmpty()) {
            try {
                // All ids go in one comma-separated request, and the clamp above caps them at 50.
                String dUrl = "https://www.googleapis.com/youtube/v3/videos"
                        + "?part=contentDetails&id=" + String.join(",", ids)
                        + "&key=" + apiKey;
                java.net.HttpURLConnection dc = (java.net.HttpURLConnection)
                        new java.net.URL(dUrl).openConnection();
                dc.setConnectTimeout(8000); dc.setReadTimeout(12000);
                // A failed duration lookup is not fatal: the search results come back without
                // durations.
                if (dc.getResponseCode() < 200 || dc.getResponseCode() >= 300) return out;
                StringBuilder db = new StringBuilder();
                try (java.io.BufferedReader br = new java.io.BufferedReader(
                        new java.io.InputStreamReader(dc.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                    String l; while ((l = br.readLine()) != null) db.append(l);
                }
                com.google.gson.JsonObject dr = com.google.gson.JsonParser.parseString(db.toString()).getAsJsonObject();
                com.google.gson.JsonArray dItems = dr.has("items")
                        ? dr.getAsJsonArray("items") : new com.google.gson.JsonArray();
                Map<String,String> durMap = new HashMap<>();
                for (com.google.gson.JsonElement de : dItems) {
                    com.google.gson.JsonObject di = de.getAsJsonObject();
                    String vid = di.get("id").getAsString();
                    com.google.gson.JsonObject cd = di.getAsJsonObject("contentDetails");
                    if (cd != null && cd.has("duration")) {
                        durMap.put(vid, isoToMmSs(cd.get("duration").getAsString()));
                    }
                }
                // The results are rebuilt because VideoResult fields are final. Search order is
                // kept, and ids missing from the duration reply get "".
                List<VideoResult> withDur = new ArrayList<>();
                for (VideoResult v : out) {
                    withDur.add(new VideoResult(v.id, v.title, v.channel,
                            durMap.getOrDefault(v.id, ""), v.thumb));
                }
                return withDur;
            } catch (Exception e) { return out; } // sem duração, mas resultado válido
        }
        return out;
    }

    /** Converte duração ISO-8601 (PT#H#M#S) em "m:ss" / "h:mm:ss". */
    private static String isoToMmSs(String iso) {
        if (iso == null) return "";
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(iso);
        if (!m.matches()) return "";
        int h = m.group(1) != null ? Integer.parseInt(m.group(1)) : 0;
        int mn = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
        int s = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
        return h > 0 ? String.format("%d:%02d:%02d", h, mn, s)
                     : String.format("%d:%02d", mn, s);
    }

    /**
     * The "ytsearchN:" prefix asks yt-dlp for up to N results. --print writes one line per video,
     * with fields separated by "|||".
     */
    private static List<VideoResult> search(String ytdlp, String query, int max)
            throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            ytdlp, "ytsearch" + max + ":" + query,
            "--flat-playlist","--no-playlist",
            "--print","%(id)s|||%(title)s|||%(channel)s|||%(duration_string)s",
            "--no-warnings","--socket-timeout","15"
        ));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(false);
        Process proc = pb.start();
        // stderr is consumed on its own thread, so a full error pipe cannot stall yt-dlp while
        // stdout is being read.
        drain(proc.getErrorStream());

        List<VideoResult> results = new ArrayList<>();
        try (var br = new java.io.BufferedReader(
                new java.io.InputStreamReader(proc.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a missing duration yields "" and
                // the line is not dropped.
                String[] parts = line.split("\\|\\|\\|", -1);
                if (parts.length >= 2) {
                    String id    = parts[0].trim();
                    String title = parts.length>1 ? parts[1].trim() : "";
                    String ch    = parts.length>2 ? parts[2].trim() : "";
                    String dur   = parts.length>3 ? parts[3].trim() : "";
                    String thumb = "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg";
                    // Lines whose id is empty or the literal "NA" are skipped.
                    if (!id.isEmpty() && !id.equals("NA"))
                        results.add(new VideoResult(id,title,ch,dur,thumb));
                }
            }
        }
        // This waits up to 30 seconds after stdout ends. The timeout result is ignored, and the
        // results are returned either way.
        proc.waitFor(30, TimeUnit.SECONDS);
        return results;
    }

    // ── Extração de stream ────────────────────────────────────────────────────

    public static void getStreamUrlAsync(String videoId, Consumer<String> onUrl, Runnable onError) {
        // When the binary is missing, onError runs on the caller's thread and no worker starts.
        String ytdlp = findYtdlp();
        if (ytdlp == null) { onError.run(); return; }
        // Cancela qualquer resolução anterior antes de iniciar a nova,
        // para que não fiquem dois processos yt-dlp rodando ao mesmo tempo.
        cancelPending();
        final long mySeq;
        // The sequence is bumped a second time, after cancelPending. Example: resolveSeq 4 becomes
        // 5 in cancelPending, and this call then owns 6.
        synchronized (resolveLock) { mySeq = ++resolveSeq; }
        Thread t = new Thread(() -> {
            try {
                String url = extractStreamUrl(ytdlp, videoId, mySeq);
                // Descarta resultado se uma nova resolução já começou
                if (mySeq != resolveSeq) return;
                if (url != null && !url.isBlank()) onUrl.accept(url.trim());
                else onError.run();
            } catch (Exception e) {
                if (mySeq == resolveSeq) {
                    LOGGER.error("[YT] getStreamUrl falhou: {}", e.getMessage());
                    onError.run();
                }
            } finally {
                synchronized (resolveLock) {
                    // Only the current owner clears the slots, so a stale thread that finishes
                    // late cannot wipe out a newer request's process or thread.
                    if (mySeq == resolveSeq) { currentResolveProc = null; currentResolveThread = null; }
                }
            }
        }, "SyvaVex-YT-resolve");
        t.setDaemon(true);
        // The thread is registered before it starts, so cancelPending can interrupt it even before
        // its process is registered.
        synchronized (resolveLock) { currentResolveThread = t; }
        t.start();
    }

    /**
     * Mirrors getStreamUrlAsync with a different format selector. Both share one sequence counter,
     * so starting either one cancels a pending call of the other.
     */
    public static void getMuxedUrlAsync(String videoId, Consumer<String> onUrl, Runnable onError) {
        String ytdlp = findYtdlp();
        if (ytdlp == null) { onError.run(); return; }
        cancelPending();
        final long mySeq;
        synchronized (resolveLock) { mySeq = ++resolveSeq; }
        Thread t = new Thread(() -> {
            try {
                String url = extractMuxedUrl(ytdlp, videoId, mySeq);
                if (mySeq != resolveSeq) return;
                if (url != null && !url.isBlank()) onUrl.accept(url.trim());
                else onError.run();
            } catch (Exception e) {
                if (mySeq == resolveSeq) {
                    LOGGER.error("[YT] getMuxedUrl falhou: {}", e.getMessage());
                    onError.run();
                }
            } finally {
                synchronized (resolveLock) {
                    if (mySeq == resolveSeq) { currentResolveProc = null; currentResolveThread = null; }
                }
            }
        }, "SyvaVex-YT-muxed");
        t.setDaemon(true);
        synchronized (resolveLock) { currentResolveThread = t; }
        t.start();
    }

    /**
     * yt-dlp tries the slash-separated alternatives in order and takes the first that exists.
     */
    private static String extractStreamUrl(String ytdlp, String videoId, long mySeq) throws Exception {
        // Prefere AUDIO-ONLY (formatos "bestaudio*"): webm primeiro, m4a como
        // fallback. Sem bestaudio cai num formato progressivo.
        return runYtdlpGet(ytdlp, videoId,
                "bestaudio[ext=webm]/bestaudio[ext=m4a]/bestaudio/best", mySeq);
    }

    /**
     * The height limit applies only to the first two choices. Later ones accept any resolution,
     * and the last accepts audio alone.
     */
    private static String extractMuxedUrl(String ytdlp, String videoId, long mySeq) throws Exception {
        // Stream combinado (vídeo+áudio), preferindo mp4 até 720p; por último
        // aceita só áudio.
        return runYtdlpGet(ytdlp, videoId,
                "best[ext=mp4][height<=720]/best[height<=720]/best[ext=mp4]/best/bestaudio", mySeq);
    }

    /**
     * -g prints direct media URLs instead of downloading. A mySeq of zero or less skips
     * registration, so the process cannot be cancelled; both callers pass a positive sequence.
     */
    private static String runYtdlpGet(String ytdlp, String videoId, String fmt, long mySeq)
            throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            ytdlp, "-g", "-f", fmt,
            "--no-playlist", "--no-warnings", "--no-cache-dir",
            "--force-ipv4", "--geo-bypass",
            "--socket-timeout", "15", "--retries", "3", "--extractor-retries", "3",
            "https://www.youtube.com/watch?v=" + videoId
        ));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(false);
        Process proc = pb.start();
        if (mySeq > 0) {
            // Registra o processo para ser cancelável por cancelPending()
            synchronized (resolveLock) {
                // This check closes the gap in which cancelPending runs after pb.start() but
                // before registration. In that case the new process is killed and null is
                // returned.
                if (mySeq == resolveSeq) currentResolveProc = proc;
                else { proc.destroyForcibly(); return null; } // cancelado antes de começar
            }
        }
        drain(proc.getErrorStream());

        String url = null;
        try (var br = new java.io.BufferedReader(
                new java.io.InputStreamReader(proc.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("http://") || line.startsWith("https://")) { url = line; break; }
            }
        } catch (java.io.IOException ignored) {}

        // After 25 seconds the process is killed and null is returned, even if a URL was already
        // read.
        boolean done = proc.waitFor(25, TimeUnit.SECONDS);
        if (!done) { try { proc.destroyForcibly(); } catch (Exception ignored) {} return null; }
        return url;
    }

    // ── Utilitários ───────────────────────────────────────────────────────────

    public static String findYtdlp() {
        // The cached path is reused only while it is still a regular file on disk.
        if (cachedYtdlp != null && Files.isRegularFile(Path.of(cachedYtdlp))) return cachedYtdlp;
        cachedYtdlp = null;
        String os = System.getProperty("os.name","").toLowerCase();
        String fname = os.contains("win") ? "yt-dlp.exe" : "yt-dlp";
        // 1. Cache local do mod
        Path local = FfmpegManager.getLibsDir().resolve(fname);
        // A copy in the libs directory wins over anything on PATH.
        if (Files.isRegularFile(local)) {
            if (!os.contains("win")) local.toFile().setExecutable(true);
            cachedYtdlp = local.toString(); return cachedYtdlp;
        }
        // 2. PATH do sistema
        String path = System.getenv("PATH");
        if (path != null) {
            // On Windows, each PATH directory is checked for yt-dlp.exe first and then for the
            // bare name.
            String[] exts = os.contains("win") ? new String[]{".exe",""} : new String[]{""};
            for (String dir : path.split(File.pathSeparator))
                for (String ext : exts) {
                    File f = new File(dir, "yt-dlp" + ext);
                    // A file is accepted only if it exists and is executable. The first matching
                    // PATH entry wins.
                    if (f.isFile() && f.canExecute()) { cachedYtdlp = f.getAbsolutePath(); return cachedYtdlp; }
                }
        }
        return null;
    }

    /**
     * 3xx responses are followed by hand through the Location header, resending the timeouts and
     * User-Agent on each hop. A redirect with no Location header fails with IOException.
     */
    private static void downloadFile(String urlStr, Path dest) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent","Mozilla/5.0 SyvaVex/1.0");
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        while (code >= 300 && code < 400) {
            String loc = conn.getHeaderField("Location");
            conn.disconnect();
            if (loc == null) throw new IOException("Sem Location no redirect");
            conn = (HttpURLConnection) new URL(loc).openConnection();
            conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent","Mozilla/5.0 SyvaVex/1.0");
            conn.setInstanceFollowRedirects(true);
            code = conn.getResponseCode();
        }
        // getContentLengthLong returns -1 when the length is unknown. In that case the status
        // shows kilobytes received instead of a percentage.
        long total = conn.getContentLengthLong(), done = 0, n;
        // Written beside dest and moved in place only when whole, so a broken download never
        // stands as the installed yt-dlp.
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        try (InputStream in = new BufferedInputStream(conn.getInputStream(), 65536);
             OutputStream out = new BufferedOutputStream(Files.newOutputStream(part), 65536)) {
            byte[] buf = new byte[32768];
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, (int)n); done += n;
                // Example: 5,242,880 of 10,485,760 bytes gives progress 50 and the status
                // "Baixando yt-dlp... 50%".
                if (total > 0) { progress = (int)(done*100/total); dlStatus = "Baixando yt-dlp... " + progress + "%"; }
                else dlStatus = "Baixando yt-dlp... " + (done/1024) + "KB";
            }
        }
        // REPLACE_EXISTING lets a new download overwrite an older binary at dest.
        Files.move(part, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reads the stream to its end on a daemon thread and discards the bytes. Errors are ignored,
     * and the thread ends when the stream closes.
     */
    private static void drain(InputStream is) {
        Thread t = new Thread(() -> { try { is.transferTo(OutputStream.nullOutputStream()); } catch (Exception ignored) {} });
        t.setDaemon(true); t.start();
    }
}
