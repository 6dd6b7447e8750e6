/*
 * Keeps the radio settings and the player's lists (station favorites and recents, custom stream
 * URLs, YouTube and podcast favorites and recents) in public static fields, and persists them to
 * config.json in a "syvavex" folder under the game directory. load() runs once and replaces each
 * field only when its JSON entry is present and well-formed, then appends extra API keys from
 * youtube_keys.txt. Each mutator changes a list and then calls save(), which writes the whole
 * state on a background thread. Overlapping save() calls are folded into one extra write.
 * getYoutubeApiKeys() merges the built-in keys with the user's keys.
 */
package com.syvavex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config simples. Persiste config.json em .minecraft/syvavex/:
 * {
 *   "language": "pt-br",
 *   "volume": 80,
 *   "repeat": false
 * }
 */
public final class RadioConfig {
    /**
     * All log lines are prefixed "[SyvaVex]" by hand, besides using this logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("SyvaVex");
    /**
     * Pretty printing keeps config.json readable for users who edit it by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null means no language was stored, and save() then omits the "language" property entirely.
     */
    public static String language = null;
    /**
     * Kept in 0..100 when read from disk; callers that set it directly are not clamped here.
     */
    public static int volume = 80;
    public static boolean repeat = false;
    /** Lista de chaves Google API (YouTube Data API v3) — uma por linha em
     *  .minecraft/syvavex/youtube_keys.txt OU no array "youtubeApiKeys" do
     *  config.json. */
    public static List<String> youtubeApiKeys = new ArrayList<>();

    // ---- Favoritos e Recentes -----------------------------------------------
    // CopyOnWriteArrayList: a thread de save() percorre as listas enquanto o jogo as altera.
    /** IDs das estações favoritadas pelo jogador (pode incluir ids "custom:uuid-..."). */
    public static List<String> favoriteStations = new CopyOnWriteArrayList<>();
    /** Últimas 10 estações ouvidas (mais recente primeiro). Máximo: {@link #MAX_RECENTS}. */
    public static List<String> recentStations = new CopyOnWriteArrayList<>();
    /** URLs personalizadas adicionadas pelo jogador. */
    public static List<CustomStation> customStations = new CopyOnWriteArrayList<>();
    /** Máximo de itens em "Recentes". */
    public static final int MAX_RECENTS = 10;

    /** Estação com URL personalizada de rádio. */
    public static final class CustomStation {
        /** ID único, gerado como "custom:<uuid>". */
        public String id;
        /** Nome exibido (apelido escolhido pelo jogador). */
        public String name;
        /** URL do stream. */
        public String url;

        public CustomStation() {}
        public CustomStation(String id, String name, String url) {
            this.id = id; this.name = name; this.url = url;
        }
    }

    /** Favorito ou recente do YouTube. */
    public static final class YoutubeFav {
        public String id;
        public String title;
        public String channel;
        public String duration;
        public String thumb;
        public YoutubeFav() {}
        public YoutubeFav(String id, String title, String channel, String duration, String thumb) {
            this.id = id; this.title = title; this.channel = channel;
            this.duration = duration; this.thumb = thumb;
        }
    }

    /** Favorito de podcast (RSS feed inteiro). */
    public static final class PodcastFav {
        /** Nome do podcast. */
        public String name;
        /** URL do feed RSS. */
        public String feedUrl;
        /** Fonte de onde o feed veio. */
        public String source;
        public PodcastFav() {}
        public PodcastFav(String name, String feedUrl, String source) {
            this.name = name; this.feedUrl = feedUrl; this.source = source;
        }
    }

    /** Último episódio de podcast ouvido (recentes, máx 10). */
    public static final class PodcastEpisodeRecent {
        public String title;
        public String audioUrl;
        public String podcastName;
        public PodcastEpisodeRecent() {}
        public PodcastEpisodeRecent(String title, String audioUrl, String podcastName) {
            this.title = title; this.audioUrl = audioUrl; this.podcastName = podcastName;
        }
    }

    /**
     * These four lists are kept most-recent or newest-first at index 0 by the push and toggle
     * helpers below.
     */
    public static List<YoutubeFav> youtubeFavorites = new CopyOnWriteArrayList<>();
    public static List<YoutubeFav> youtubeRecents = new CopyOnWriteArrayList<>();
    public static List<PodcastFav> podcastFavorites = new CopyOnWriteArrayList<>();
    public static List<PodcastEpisodeRecent> podcastRecents = new CopyOnWriteArrayList<>();

    /**
     * Set before the file is read, so a failed or partial read is never retried in the same
     * session.
     */
    private static volatile boolean loaded = false;
    /**
     * Read and written only inside the class lock (synchronized save() and the worker's finally
     * block); savePending below follows the same rule.
     */
    private static volatile boolean saving = false;
    /** Um save() chamado durante outro: a thread em curso grava de novo ao terminar. */
    private static boolean savePending = false;

    /**
     * Needs the Minecraft client instance to exist. A failure to create the folder is ignored
     * here, so it shows up later as a logged read or write error.
     */
    private static Path dir() {
        Path d = Paths.get(Minecraft.getInstance().gameDirectory.getPath(), "syvavex");
        try { Files.createDirectories(d); } catch (IOException ignored) {}
        return d;
    }

    private static Path file() {
        return dir().resolve("config.json");
    }

    /**
     * Replaces each field as a whole with a freshly built list instead of clearing the old one, so
     * a missing or wrong-typed entry leaves the default or earlier value untouched.
     */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        Path f = file();
        // On first run a template is written but the fields keep their defaults; youtube_keys.txt
        // is still read afterwards.
        if (!Files.exists(f)) {
            LOGGER.info("[SyvaVex] config.json não existe — usando defaults.");
            // Cria arquivo com placeholders pra usuário descobrir um modelo
            createDefaultConfig(f);
        } else {
            try {
                // Any parse error, including a top-level value that is not an object, falls to the
                // catch below and keeps whatever fields were already assigned.
                String txt = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                JsonObject o = JsonParser.parseString(txt).getAsJsonObject();
                if (o.has("language") && o.get("language").isJsonPrimitive()) {
                    language = o.get("language").getAsString();
                }
                if (o.has("volume")) {
                    // Clamped, so 150 becomes 100 and -5 becomes 0. A non-numeric value throws
                    // inside getAsInt, is ignored, and leaves volume at 80.
                    try { volume = Math.max(0, Math.min(100, o.get("volume").getAsInt())); } catch (RuntimeException ignored) {}
                }
                if (o.has("repeat")) {
                    try { repeat = o.get("repeat").getAsBoolean(); } catch (RuntimeException ignored) {}
                }
                if (o.has("youtubeApiKeys") && o.get("youtubeApiKeys").isJsonArray()) {
                    JsonArray arr = o.getAsJsonArray("youtubeApiKeys");
                    List<String> keys = new ArrayList<>();
                    for (JsonElement el : arr) {
                        if (el != null && el.isJsonPrimitive()) {
                            String k = el.getAsString().trim();
                            // Drops the placeholder that createDefaultConfig writes, so an
                            // untouched template yields no user keys.
                            if (!k.isEmpty() && !k.equals("COLE_SUA_CHAVE_AQUI")) keys.add(k);
                        }
                    }
                    youtubeApiKeys = keys;
                }
                if (o.has("favoriteStations") && o.get("favoriteStations").isJsonArray()) {
                    List<String> favs = new CopyOnWriteArrayList<>();
                    for (JsonElement el : o.getAsJsonArray("favoriteStations")) {
                        if (el != null && el.isJsonPrimitive()) {
                            String s = el.getAsString().trim();
                            if (!s.isEmpty()) favs.add(s);
                        }
                    }
                    favoriteStations = favs;
                }
                if (o.has("recentStations") && o.get("recentStations").isJsonArray()) {
                    List<String> rec = new CopyOnWriteArrayList<>();
                    for (JsonElement el : o.getAsJsonArray("recentStations")) {
                        if (el != null && el.isJsonPrimitive()) {
                            String s = el.getAsString().trim();
                            if (!s.isEmpty()) rec.add(s);
                        }
                    }
                    recentStations = rec;
                }
                if (o.has("customStations") && o.get("customStations").isJsonArray()) {
                    List<CustomStation> cs = new CopyOnWriteArrayList<>();
                    for (JsonElement el : o.getAsJsonArray("customStations")) {
                        if (el == null || !el.isJsonObject()) continue;
                        JsonObject co = el.getAsJsonObject();
                        // The id uses the same property name that save() writes, so ids survive a
                        // round trip. Any field that is missing or not a primitive reads as empty.
                        String id   = (co.has("") && co.get("").isJsonPrimitive()) ? co.get("").getAsString() : "";
                        String nm   = (co.has("name") && co.get("name").isJsonPrimitive()) ? co.get("name").getAsString() : "";
                        String url  = (co.has("url")  && co.get("url").isJsonPrimitive())  ? co.get("url").getAsString()   : "";
                        // An entry without a URL cannot be played, so it is dropped rather than
                        // kept half-filled.
                        if (url.isBlank()) continue;
                        // A new random id is generated on every load for such entries, so
                        // favorites or recents that pointed to an older id will no longer match.
                        if (id.isBlank()) id = "custom:" + UUID.randomUUID();
                        // A blank name falls back to the URL. This also covers a station saved
                        // with a null name, which Gson writes as JSON null and which therefore
                        // fails the primitive check above.
                        cs.add(new CustomStation(id, nm.isBlank() ? url : nm, url));
                    }
                    customStations = cs;
                }
                // ---- Favoritos/recentes YouTube e podcast ----
                if (o.has("youtubeFavorites") && o.get("youtubeFavorites").isJsonArray()) {
                    List<YoutubeFav> list = new CopyOnWriteArrayList<>();
                    for (JsonElement el : o.getAsJsonArray("youtubeFavorites")) {
                        YoutubeFav y = parseYtFav(el);
                        if (y != null) list.add(y);
                    }
                    youtubeFavorites = list;
                }
                if (o.has("youtubeRecents") && o.get("youtubeRecents").isJsonArray()) {
                    List<YoutubeFav> list = new CopyOnWriteArrayList<>();
                    for (JsonElement el : o.getAsJsonArray("youtubeRecents")) {
                        YoutubeFav y = parseYtFav(el);
                        if (y != null) list.add(y);
                    }
                    youtubeRecents = list;
                }
                if (o.has("podcastFavorites") && o.get("podcastFavorites").isJsonArray()) {
                    List<PodcastFav> list = new CopyOnWriteArrayList<>();
                    for (JsonElement el : o.getAsJsonArray("podcastFavorites")) {
                        PodcastFav p = parsePodFav(el);
                        if (p != null) list.add(p);
                    }
                    podcastFavorites = list;
                }
                if (o.has("podcastRecents") && o.get("podcastRecents").isJsonArray()) {
                    List<PodcastEpisodeRecent> list = new CopyOnWriteArrayList<>();
                    for (JsonElement el : o.getAsJsonArray("podcastRecents")) {
                        PodcastEpisodeRecent r = parsePodEpRecent(el);
                        if (r != null) list.add(r);
                    }
                    podcastRecents = list;
                }
                LOGGER.info("[SyvaVex] Config carregada (lang={}, vol={}, repeat={}, ytKeys={}).",
                        language, volume, repeat, youtubeApiKeys.size());
            } catch (Exception e) {
                LOGGER.warn("[SyvaVex] Falha ao ler config.json: {}", e.getMessage());
            }
        }

        // Arquivo separado .minecraft/syvavex/youtube_keys.txt — 1 chave por linha.
        try {
            // Runs even when config.json was missing or unreadable, and after the JSON keys, so
            // keys from this file come after them in the list.
            Path keysFile = dir().resolve("youtube_keys.txt");
            if (Files.exists(keysFile)) {
                List<String> extra = new ArrayList<>();
                for (String line : Files.readAllLines(keysFile, StandardCharsets.UTF_8)) {
                    String s = line.trim();
                    // Lines starting with "#" are comments. A key already taken from config.json
                    // is skipped, but the check does not look at keys collected earlier in this
                    // same file.
                    if (!s.isEmpty() && !s.startsWith("#") && !youtubeApiKeys.contains(s)) extra.add(s);
                }
                if (!extra.isEmpty()) {
                    // Appends to the current list in place, which after a successful JSON read is
                    // the list built above.
                    youtubeApiKeys.addAll(extra);
                    LOGGER.info("[SyvaVex] {} chaves YT carregadas de youtube_keys.txt", extra.size());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[SyvaVex] Falha ao ler youtube_keys.txt: {}", e.getMessage());
        }
    }

    /**
     * Writes only volume, repeat and a one-element key array holding the placeholder; load()
     * filters the placeholder out. Write errors are silently ignored.
     */
    private static void createDefaultConfig(Path f) {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("volume", volume);
            o.addProperty("repeat", repeat);
            JsonArray arr = new JsonArray();
            arr.add("COLE_SUA_CHAVE_AQUI");
            o.add("youtubeApiKeys", arr);
            Files.write(f, GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
            LOGGER.info("[SyvaVex] config.json criado em {} — adicione suas chaves da YouTube Data API v3 em \"youtubeApiKeys\".", f);
        } catch (Exception ignored) {}
    }

    public static synchronized void save() {
        // While a write is running, further calls only set a flag. For example, ten toggles during
        // one write lead to one more write after it, not ten.
        if (saving) { savePending = true; return; }
        saving = true;
        // The worker reads the static fields when it runs, not when save() was called. So the
        // extra write triggered by savePending picks up every change made in between.
        Thread t = new Thread(() -> {
            try {
                JsonObject o = new JsonObject();
                if (language != null) o.addProperty("language", language);
                o.addProperty("volume", volume);
                o.addProperty("repeat", repeat);
                JsonArray arr = new JsonArray();
                // Blank and null entries are dropped, so they do not come back on the next load.
                for (String k : youtubeApiKeys) if (k != null && !k.isBlank()) arr.add(k);
                o.add("youtubeApiKeys", arr);
                JsonArray favArr = new JsonArray();
                for (String f : favoriteStations) if (f != null && !f.isBlank()) favArr.add(f);
                o.add("favoriteStations", favArr);
                JsonArray recArr = new JsonArray();
                for (String r : recentStations) if (r != null && !r.isBlank()) recArr.add(r);
                o.add("recentStations", recArr);
                JsonArray csArr = new JsonArray();
                for (CustomStation cs : customStations) {
                    // Stations without a URL are skipped, in line with load(), which would drop
                    // them anyway.
                    if (cs == null || cs.url == null || cs.url.isBlank()) continue;
                    JsonObject co = new JsonObject();
                    co.addProperty("",    cs.id);
                    co.addProperty("name", cs.name);
                    co.addProperty("url",  cs.url);
                    csArr.add(co);
                }
                o.add("customStations", csArr);
                // ---- Favoritos/recentes ----
                JsonArray ytFavArr = new JsonArray();
                for (YoutubeFav f : youtubeFavorites) {
                    JsonObject fo = ytFavToJson(f);
                    if (fo != null) ytFavArr.add(fo);
                }
                o.add("youtubeFavorites", ytFavArr);
                JsonArray ytRecArr = new JsonArray();
                for (YoutubeFav f : youtubeRecents) {
                    JsonObject fo = ytFavToJson(f);
                    if (fo != null) ytRecArr.add(fo);
                }
                o.add("youtubeRecents", ytRecArr);
                JsonArray podFavArr = new JsonArray();
                for (PodcastFav p : podcastFavorites) {
                    JsonObject po = podFavToJson(p);
                    if (po != null) podFavArr.add(po);
                }
                o.add("podcastFavorites", podFavArr);
                JsonArray podRecArr = new JsonArray();
                for (PodcastEpisodeRecent r : podcastRecents) {
                    if (r == null || r.audioUrl == null || r.audioUrl.isBlank()) continue;
                    JsonObject ro = new JsonObject();
                    ro.addProperty("title",       r.title == null ? "" : r.title);
                    ro.addProperty("audioUrl",    r.audioUrl);
                    ro.addProperty("podcastName", r.podcastName == null ? "" : r.podcastName);
                    podRecArr.add(ro);
                }
                o.add("podcastRecents", podRecArr);
                // Overwrites the whole file in one call. Entries that load() could not parse were
                // already discarded, so they are lost from disk here.
                Files.write(file(), GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                LOGGER.warn("[SyvaVex] Falha ao salvar config: {}", e.getMessage());
            } finally {
                // Uses the same monitor as synchronized save(), so clearing the flag and checking
                // savePending cannot interleave with a new call.
                synchronized (RadioConfig.class) {
                    saving = false;
                    // The nested save() runs on this worker thread but starts a new thread. The
                    // lock is reentrant because the thread already holds it.
                    if (savePending) { savePending = false; save(); }
                }
            }
        }, "SyvaVex-config-save");
        // As a daemon thread it does not keep the JVM alive, so a write still running at exit may
        // not complete.
        t.setDaemon(true);
        t.start();
    }

    /** Retorna todas as chaves Google YT disponíveis: as embutidas no binário
     *  (EmbeddedKeys) + as do usuário (config.json e youtube_keys.txt).
     *  Ordem: embutidas primeiro, depois as do usuário que ainda não estiverem na lista. */
    public static List<String> getYoutubeApiKeys() {
        // Built fresh on every call, so it reflects the current youtubeApiKeys. The returned view
        // cannot be modified by the caller.
        List<String> merged = new ArrayList<>();
        // Any error thrown while getting the built-in keys, including an Error, is swallowed, and
        // only the user's keys are returned.
        try { merged.addAll(EmbeddedKeys.get()); } catch (Throwable ignored) {}
        for (String k : youtubeApiKeys) {
            // Example: built-in keys contain K2 and the user list is [K1, K1, K2, " "]. The result
            // is the built-in keys followed by a single K1.
            if (k != null && !k.isBlank() && !merged.contains(k)) merged.add(k);
        }
        return Collections.unmodifiableList(merged);
    }

    // ---- Helpers Favoritos / Recentes ---------------------------------------

    public static boolean isFavorite(String stationId) {
        // Exact, case-sensitive match on the stored id string.
        return stationId != null && favoriteStations.contains(stationId);
    }

    /** Alterna favorito e salva. */
    public static void toggleFavorite(String stationId) {
        if (stationId == null || stationId.isBlank()) return;
        // Adds at the end, so favorites keep the order in which they were added, unlike the
        // YouTube and podcast favorites, which are added at the front.
        if (favoriteStations.contains(stationId)) favoriteStations.remove(stationId);
        else favoriteStations.add(stationId);
        save();
    }

    /** Push pra "Recentes" mantendo "MAX_RECENTS" itens, evitando duplicatas. */
    public static void pushRecent(String stationId) {
        if (stationId == null || stationId.isBlank()) return;
        // Removing first moves an existing entry to the top. Example: [A,B,C] with B pushed
        // becomes [B,A,C].
        recentStations.remove(stationId); // remove dup se existir
        recentStations.add(0, stationId);
        while (recentStations.size() > MAX_RECENTS) recentStations.remove(recentStations.size() - 1);
        save();
    }

    /** Adiciona estação personalizada com o nome fornecido. Retorna a `id` criada. */
    public static String addCustomStation(String name, String url) {
        // A random UUID makes the id unique without checking the existing list. The same id is
        // then used in favoriteStations and recentStations.
        String id = "custom:" + UUID.randomUUID();
        String nm = (name == null || name.isBlank()) ? url : name.trim();
        // The url is trimmed here, so it must not be null. Unlike load(), a blank url is not
        // rejected.
        customStations.add(new CustomStation(id, nm, url.trim()));
        save();
        return id;
    }

    public static void removeCustomStation(String id) {
        // Also removes the id from favorites and recents, so no list keeps pointing at a station
        // that no longer exists.
        customStations.removeIf(cs -> cs.id.equals(id));
        favoriteStations.remove(id);
        recentStations.remove(id);
        save();
    }

    // ---- Favoritos / recentes YouTube e podcast -----------------------------

    public static boolean isYoutubeFavorite(String videoId) {
        if (videoId == null || videoId.isBlank()) return false;
        for (YoutubeFav f : youtubeFavorites) if (videoId.equals(f.id)) return true;
        return false;
    }

    /**
     * Matching is by video id only. Toggling a video that is not yet a favorite stores the given
     * object at the front. Toggling one that is already a favorite removes every entry with that
     * id.
     */
    public static void toggleYoutubeFavorite(YoutubeFav v) {
        if (v == null || v.id == null || v.id.isBlank()) return;
        boolean removed = youtubeFavorites.removeIf(f -> v.id.equals(f.id));
        if (!removed) youtubeFavorites.add(0, v);
        save();
    }

    /** Sempre adiciona em recentes do YouTube (top), evitando duplicatas. */
    public static void pushYoutubeRecent(YoutubeFav v) {
        if (v == null || v.id == null || v.id.isBlank()) return;
        // Replaces any older entry with the same id, so fresh title or thumbnail data for the
        // video comes first.
        youtubeRecents.removeIf(f -> v.id.equals(f.id));
        youtubeRecents.add(0, v);
        while (youtubeRecents.size() > MAX_RECENTS) youtubeRecents.remove(youtubeRecents.size() - 1);
        save();
    }

    public static boolean isPodcastFavorite(String feedUrl) {
        if (feedUrl == null || feedUrl.isBlank()) return false;
        for (PodcastFav p : podcastFavorites) if (feedUrl.equals(p.feedUrl)) return true;
        return false;
    }

    /**
     * Podcast favorites are keyed by feed URL. Two entries with different names but the same feed
     * count as one.
     */
    public static void togglePodcastFavorite(PodcastFav p) {
        if (p == null || p.feedUrl == null || p.feedUrl.isBlank()) return;
        boolean removed = podcastFavorites.removeIf(f -> p.feedUrl.equals(f.feedUrl));
        if (!removed) podcastFavorites.add(0, p);
        save();
    }

    public static void pushPodcastEpisodeRecent(PodcastEpisodeRecent r) {
        if (r == null || r.audioUrl == null || r.audioUrl.isBlank()) return;
        // Episodes are keyed by audio URL, so replaying an episode moves it to the top instead of
        // adding a copy.
        podcastRecents.removeIf(f -> r.audioUrl.equals(f.audioUrl));
        podcastRecents.add(0, r);
        while (podcastRecents.size() > MAX_RECENTS) podcastRecents.remove(podcastRecents.size() - 1);
        save();
    }

    // ---- Helpers JSON privados ----------------------------------------------

    private static String jsStr(JsonObject o, String k) {
        // Missing keys, JSON null, arrays and objects all read as ""; a number or boolean reads as
        // its text.
        return (o.has(k) && o.get(k).isJsonPrimitive()) ? o.get(k).getAsString() : "";
    }

    /**
     * Returns null for entries that should be skipped: a value that is not an object, or one
     * without a non-blank id.
     */
    private static YoutubeFav parseYtFav(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        String id = jsStr(o, "");
        if (id.isBlank()) return null;
        return new YoutubeFav(id,
                jsStr(o, "title"),
                jsStr(o, "channel"),
                jsStr(o, "duration"),
                jsStr(o, "thumb"));
    }

    /**
     * The feed URL is the only required field; name and source default to "".
     */
    private static PodcastFav parsePodFav(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        String feed = jsStr(o, "feedUrl");
        if (feed.isBlank()) return null;
        return new PodcastFav(jsStr(o, "name"), feed, jsStr(o, "source"));
    }

    /**
     * The audio URL is the key and the only required field, which matches how
     * pushPodcastEpisodeRecent de-duplicates.
     */
    private static PodcastEpisodeRecent parsePodEpRecent(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        String url = jsStr(o, "audioUrl");
        if (url.isBlank()) return null;
        return new PodcastEpisodeRecent(jsStr(o, "title"), url, jsStr(o, "podcastName"));
    }

    private static JsonObject ytFavToJson(YoutubeFav f) {
        // Null text fields are written as "" rather than JSON null, so on reload they match what
        // jsStr returns for missing fields.
        if (f == null || f.id == null || f.id.isBlank()) return null;
        JsonObject o = new JsonObject();
        o.addProperty("",        f.id);
        o.addProperty("title",   f.title   == null ? "" : f.title);
        o.addProperty("channel", f.channel == null ? "" : f.channel);
        o.addProperty("duration",f.duration== null ? "" : f.duration);
        o.addProperty("thumb",   f.thumb   == null ? "" : f.thumb);
        return o;
    }

    private static JsonObject podFavToJson(PodcastFav p) {
        // Returns null for entries without a feed URL, and the caller in save() skips those.
        if (p == null || p.feedUrl == null || p.feedUrl.isBlank()) return null;
        JsonObject o = new JsonObject();
        o.addProperty("name",    p.name   == null ? "" : p.name);
        o.addProperty("feedUrl", p.feedUrl);
        o.addProperty("source",  p.source == null ? "" : p.source);
        return o;
    }
}
