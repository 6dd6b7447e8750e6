/*
 * Searches podcasts through the iTunes Search API and reads the episodes of an RSS feed, each call
 * on its own daemon thread. A worker hands its result list to onResult, or logs and runs onError
 * on any exception, such as a network, JSON or XML error. Both callbacks run on that worker
 * thread, not the caller's. Both requests go through open, which follows redirects by hand and
 * hands back the body stream. PodcastResult and PodcastEpisode are immutable holders for what the
 * two lookups return.
 */
package com.syvavex.audio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Busca de podcasts na iTunes Search API e leitura dos episódios do feed RSS. */
public class PodcastSearch {

    private static final Logger LOGGER = LoggerFactory.getLogger("SyvaVex-Pod");

    /**
     * source names the catalogue a result came from; the search sets it to "iTunes".
     */
    public static class PodcastResult {
        public final String name, feedUrl, source;
        public PodcastResult(String name, String feedUrl, String source) {
            this.name = name; this.feedUrl = feedUrl; this.source = source;
        }
    }

    public static class PodcastEpisode {
        public final String title, audioUrl;
        public PodcastEpisode(String title, String audioUrl) {
            this.title = title; this.audioUrl = audioUrl;
        }
    }

    public static void searchITunesAsync(String query, Consumer<List<PodcastResult>> onResult, Runnable onError) {
        Thread t = new Thread(() -> {
            try {
                // At most 25 results; the query is URL-encoded as UTF-8, so "tech talk" is sent as
                // "tech+talk".
                String url = "https://itunes.apple.com/search?media=podcast&limit=25&term="
                           + URLEncoder.encode(query, StandardCharsets.UTF_8);
                JsonObject root;
                try (InputStream in = open(url)) {
                    root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                }
                List<PodcastResult> out = new ArrayList<>();
                // A reply without a results array, or with items of the wrong shape, throws here
                // and ends in onError.
                for (JsonElement el : root.getAsJsonArray("results")) {
                    JsonObject o = el.getAsJsonObject();
                    // Resultados sem feed não têm episódios para tocar
                    if (!o.has("feedUrl") || o.get("feedUrl").isJsonNull()) continue;
                    // A result without collectionName keeps an empty name instead of being
                    // dropped.
                    String name = o.has("collectionName") ? o.get("collectionName").getAsString() : "";
                    out.add(new PodcastResult(name, o.get("feedUrl").getAsString(), "iTunes"));
                }
                // The list may be empty when no result carried a feed.
                onResult.accept(out);
            } catch (Exception e) {
                LOGGER.warn("[Pod] Busca falhou: {}", e.getMessage());
                onError.run();
            }
        }, "SyvaVex-Pod-search");
        t.setDaemon(true); t.start();
    }

    public static void fetchEpisodesAsync(String feedUrl, Consumer<List<PodcastEpisode>> onResult, Runnable onError) {
        Thread t = new Thread(() -> {
            try (InputStream in = open(feedUrl)) {
                // The whole feed is parsed into a DOM; getElementsByTagName finds item elements at
                // any depth, in document order.
                NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(in).getElementsByTagName("item");
                List<PodcastEpisode> out = new ArrayList<>();
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    NodeList enc = item.getElementsByTagName("enclosure");
                    // Only the first enclosure counts; its url is trimmed, and an item without one
                    // is skipped.
                    String url = enc.getLength() > 0 ? ((Element) enc.item(0)).getAttribute("url").trim() : "";
                    if (url.isEmpty()) continue;
                    NodeList title = item.getElementsByTagName("title");
                    // An item without a title element is listed under its audio URL.
                    out.add(new PodcastEpisode(title.getLength() > 0 ? title.item(0).getTextContent().trim() : url, url));
                }
                onResult.accept(out);
            } catch (Exception e) {
                LOGGER.warn("[Pod] Feed falhou ({}): {}", feedUrl, e.getMessage());
                onError.run();
            }
        }, "SyvaVex-Pod-feed");
        t.setDaemon(true); t.start();
    }

    /** GET com redirecionamentos, inclusive entre http e https. */
    private static InputStream open(String url) throws IOException {
        // At most 8 requests per open call; a longer redirect chain throws.
        for (int hop = 0; hop < 8; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 SyvaVex/1.0");
            int code = c.getResponseCode();
            // A 3xx reply without a Location header falls through to the non-200 error below.
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                // A relative Location is resolved against the current URL, so "/feed.xml" stays on
                // the same host.
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            if (code != 200) throw new IOException("HTTP " + code);
            // The caller owns the stream and must close it; both callers use try-with-resources.
            return c.getInputStream();
        }
        throw new IOException("Redirecionamentos demais");
    }
}
