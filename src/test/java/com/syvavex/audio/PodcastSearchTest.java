/*
 * Drives PodcastSearch's two async calls through blocking helpers that turn the onError callback
 * into a null result. It checks an iTunes search with a StandInServer running and without one. It
 * then checks the RSS episode parser against a loopback HttpServer serving a good feed, a 308
 * redirect to it and an HTML page.
 */
package com.syvavex.audio;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.*;

/** Podcasts: the iTunes search and the RSS episodes. */
class PodcastSearchTest {
    /** The results, or null when onError ran. */
    static List<PodcastSearch.PodcastResult> search(String q) throws Exception {
        // Completing with null on error lets callers tell failure (null) from no matches (an empty
        // list); get waits at most 20 s and throws a TimeoutException if neither callback runs.
        CompletableFuture<List<PodcastSearch.PodcastResult>> f = new CompletableFuture<>();
        PodcastSearch.searchITunesAsync(q, f::complete, () -> f.complete(null));
        return f.get(20, TimeUnit.SECONDS);
    }

    /**
     * Same null-on-error contract as search, for a feed URL.
     */
    static List<PodcastSearch.PodcastEpisode> episodes(String url) throws Exception {
        CompletableFuture<List<PodcastSearch.PodcastEpisode>> f = new CompletableFuture<>();
        PodcastSearch.fetchEpisodesAsync(url, f::complete, () -> f.complete(null));
        return f.get(20, TimeUnit.SECONDS);
    }

    @Test
    void searchWithoutMatchesIsEmptyAndWithoutServerFails() throws Exception {
        StandInServer server = new StandInServer(List.of(), 0);
        try {
            // A successful search with no hits must give an empty list rather than onError.
            assertTrue(search("nothing like this").isEmpty());
        } finally {
            server.stop();
        }
        // no server: onError
        assertNull(search("science"));
    }

    @Test
    void episodesKeepFeedOrderSkipItemsWithoutAudioFollowRedirectsAndFailOnBrokenFeeds() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Three items: one enclosure with no type attribute, one item with no enclosure, and one
        // typed audio/mpeg; only the two with an enclosure should come back, in feed order.
        String rss = "<rss><channel><title>P</title>"
                + "<item><title>First</title><enclosure url=\"http://x/1.mp3\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Second</title><enclosure url=\"http://x/2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
        http.createContext("/feed", ex -> {
            byte[] b = rss.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        // a 308, which the JDK does not follow by itself
        http.createContext("/old", ex -> {
            ex.getResponseHeaders().set("Location", "/feed");
            // A length of -1 sends no body, so the client has to follow the Location itself to
            // reach the feed.
            ex.sendResponseHeaders(308, -1);
            ex.close();
        });
        http.createContext("/html", ex -> {
            byte[] b = "<html><body>oops".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        // The server was bound to port 0, so the port the OS picked is read back here.
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            List<PodcastSearch.PodcastEpisode> eps = episodes(base + "/old");
            assertEquals(List.of("First", "Second"), eps.stream().map(e -> e.title).toList());
            assertEquals("http://x/2.mp3", eps.get(1).audioUrl);
            // An HTTP 200 that is not RSS must reach onError, and so must an unmapped path, which
            // HttpServer answers with 404.
            assertNull(episodes(base + "/html"));
            assertNull(episodes(base + "/missing"));
        } finally {
            // stop(0) shuts down without waiting for open exchanges.
            http.stop(0);
        }
    }
}
