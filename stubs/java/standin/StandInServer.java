// Stand-in for the servers that can't be reached here, answering from stubs/catalogue.tsv:
//  HTTPS 127.0.0.1:443 (the JVM maps the fixed host names here with -Djdk.net.hosts.file):
//    YouTube Data API v3 /youtube/v3/search and /youtube/v3/videos (keys, per-key quota),
//    i.ytimg.com thumbnails, the iTunes Search API, the GitHub release downloads of yt-dlp and ffmpeg;
//  HTTP 127.0.0.1:PORT: the media (with Range), the podcasts' RSS feeds, an endless MP3 radio stream.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final int PORT = Catalogue.PORT;

    private final Catalogue cat = new Catalogue();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final int quota;
    private final HttpServer http;
    private final HttpsServer https;

    /** keys: the API keys that exist, each allowed quota requests. */
    public StandInServer(List<String> keys, int quota) throws Exception {
        for (String k : keys) requests.put(k, 0);
        this.quota = quota;
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, PORT), 0);
        http.createContext("/", this::plain);
        http.setExecutor(Executors.newCachedThreadPool());
        https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(cat.stubs.resolve("run/server.p12").toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::secure);
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
    }

    public void stop() { http.stop(0); https.stop(0); }

    /** How many API requests a key has made, the refused ones included. */
    public int requests(String key) { return requests.getOrDefault(key, 0); }

    /** Args: [--keys k1,k2] [--quota N]. */
    public static void main(String[] args) throws Exception {
        String keys = "AIzaStandInKey1,AIzaStandInKey2";
        int quota = 100;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--keys")) keys = args[i + 1];
            if (args[i].equals("--quota")) quota = Integer.parseInt(args[i + 1]);
        }
        new StandInServer(List.of(keys.split(",")), quota);
        System.out.println("[stand-in] serving: https 127.0.0.1:443, http 127.0.0.1:" + PORT + ", keys " + keys + " (quota " + quota + ")");
    }

    // ── HTTPS: the fixed hosts ───────────────────────────────────────────────

    private void secure(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        try {
            if (path.startsWith("/youtube/v3/")) youtube(ex, path.substring(12), q);
            else if (path.equals("/search")) itunes(ex, q);
            else if (path.startsWith("/vi/")) {
                String[] p = path.split("/");
                // Any thumbnail name starting with hq gets the _hq file, and every other name,
                // default.jpg and maxresdefault.jpg among them, gets the _mq file, whereas
                // i.ytimg.com serves a different size for each of those names.
                send(ex, 200, "image/jpeg", cat.stubs.resolve("run/thumbs/" + p[2] + (p[3].startsWith("hq") ? "_hq.jpg" : "_mq.jpg")));
            } else if (path.matches("/yt-dlp/yt-dlp/releases/latest/download/yt-dlp(\\.exe|_macos)?"))
                send(ex, 200, "application/octet-stream", cat.stubs.resolve("bin/yt-dlp"));
            else if (path.matches("/eugeneware/ffmpeg-static/releases/download/b6\\.0/ffmpeg-(linux-(x64|arm64)|darwin-(x64|arm64)|win32-x64)")) {
                // "an ffmpeg" that runs the one of this machine
                send(ex, 200, "application/octet-stream", ("#!/bin/sh\nexec " + which("ffmpeg") + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
            } else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 404, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String which(String exe) {
        for (String dir : System.getenv("PATH").split(":"))
            if (Files.isExecutable(Path.of(dir, exe))) return Path.of(dir, exe).toString();
        return exe;
    }

    private void youtube(HttpExchange ex, String api, Map<String, String> q) throws IOException {
        String key = q.getOrDefault("key", "");
        // Each call to either endpoint adds one to the key's count, refused calls included, and
        // the key is refused once that count passes quota; the YouTube Data API instead charges
        // quota units by method, 100 for a search and 1 for a videos list, against a daily
        // allowance.
        Integer used = requests.computeIfPresent(key, (k, n) -> n + 1);
        if (used == null) { json(ex, 400, error(400, "API key not valid. Please pass a valid API key.", "badRequest")); return; }
        if (used > quota) { json(ex, 403, error(403, "The request cannot be completed because you have exceeded your quota.", "quotaExceeded")); return; }
        JsonArray items = new JsonArray();
        if (api.equals("search")) {
            int max = Integer.parseInt(q.getOrDefault("maxResults", "5"));
            for (Catalogue.Video v : cat.videos) {
                // Only videos are returned here, with just the title and channel in the snippet;
                // the real search can also return channels and playlists unless type=video is
                // asked, and its snippet also carries thumbnails, a description and a publication
                // time.
                if (items.size() >= max || !Catalogue.matches(q.getOrDefault("q", ""), v.title(), v.channel())) continue;
                JsonObject it = new JsonObject(), id = new JsonObject(), sn = new JsonObject();
                id.addProperty("kind", "youtube#video");
                id.addProperty("videoId", v.id());
                sn.addProperty("title", v.title());
                sn.addProperty("channelTitle", v.channel());
                it.add("id", id);
                it.add("snippet", sn);
                items.add(it);
            }
        } else if (api.equals("videos")) {
            for (String id : q.getOrDefault("id", "").split(",")) {
                Catalogue.Video v = cat.video(id);
                if (v == null) continue;
                JsonObject it = new JsonObject(), cd = new JsonObject();
                int s = v.seconds();
                cd.addProperty("duration", "PT" + (s >= 3600 ? s / 3600 + "H" : "") + (s % 3600 >= 60 ? s % 3600 / 60 + "M" : "") + (s % 60 > 0 ? s % 60 + "S" : ""));
                it.addProperty("id", id);
                it.add("contentDetails", cd);
                items.add(it);
            }
        }
        JsonObject root = new JsonObject();
        root.add("items", items);
        json(ex, 200, root);
    }

    private static JsonObject error(int code, String msg, String reason) {
        JsonObject e = new JsonObject(), r = new JsonObject(), root = new JsonObject();
        JsonArray errs = new JsonArray();
        r.addProperty("reason", reason);
        errs.add(r);
        e.addProperty("code", code);
        e.addProperty("message", msg);
        e.add("errors", errs);
        root.add("error", e);
        return root;
    }

    private void itunes(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonArray results = new JsonArray();
        for (Catalogue.Podcast p : cat.podcasts) {
            // Only a search with media=podcast finds anything here, while the iTunes Search API
            // searches all media kinds when media is left out; each result also carries only the
            // name, artist and feed URL.
            if (!"podcast".equals(q.get("media")) || !Catalogue.matches(q.getOrDefault("term", ""), p.name(), p.artist())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("collectionName", p.name());
            o.addProperty("artistName", p.artist());
            o.addProperty("feedUrl", "http://127.0.0.1:" + PORT + "/feed/" + p.id() + ".xml");
            results.add(o);
        }
        JsonObject root = new JsonObject();
        root.addProperty("resultCount", results.size());
        root.add("results", results);
        json(ex, 200, root);
    }

    // ── HTTP: media, feeds, radio ────────────────────────────────────────────

    private void plain(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/media/")) media(ex, cat.media(path.substring(7).replace("/", "")));
            else if (path.startsWith("/feed/")) feed(ex, cat.podcast(path.substring(6).replace(".xml", "")));
            else if (path.equals("/radio.mp3")) radio(ex);
            else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ex.close();
        }
    }

    private void media(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) { send(ex, 404, "text/plain", new byte[0]); return; }
        byte[] all = Files.readAllBytes(file);
        String type = file.toString().endsWith(".mp3") ? "audio/mpeg" : file.toString().endsWith(".m4a") ? "audio/mp4" : "video/mp4";
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            int start = Integer.parseInt(r[0]);
            int end = r[1].isEmpty() ? all.length - 1 : Math.min(all.length - 1, Integer.parseInt(r[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
            byte[] part = java.util.Arrays.copyOfRange(all, start, end + 1);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, all);
    }

    private void feed(HttpExchange ex, Catalogue.Podcast p) throws IOException {
        if (p == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
                .append(p.name()).append("</title>\n");
        for (Catalogue.Episode e : p.episodes())
            sb.append("<item><title>").append(e.title()).append("</title><enclosure url=\"http://127.0.0.1:").append(PORT)
              .append("/media/").append(e.file()).append("\" type=\"audio/mpeg\"/></item>\n");
        send(ex, 200, "application/rss+xml", sb.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The radio MP3 over and over, until the listener goes away. */
    private void radio(HttpExchange ex) throws IOException {
        byte[] mp3 = Files.readAllBytes(cat.media("radio.mp3"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) out.write(mp3);
        }
    }

    // ── Utilities ───────────────────────────────────────────────────────────

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, Path file) throws IOException {
        send(ex, code, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
