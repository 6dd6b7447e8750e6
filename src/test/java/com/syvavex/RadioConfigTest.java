/*
 * Tests RadioConfig's saving and the rules of its lists against a temporary game directory created
 * once for the class. restart mimics a fresh start: it resets the private loaded flag through
 * reflection and the public statics to their defaults, then calls load. saved calls save again
 * until the file holds a marker. Both tests share the same config file, so each one first deletes
 * or overwrites it.
 */
package com.syvavex;

import com.syvavex.RadioConfig.PodcastEpisodeRecent;
import com.syvavex.RadioConfig.PodcastFav;
import com.syvavex.RadioConfig.YoutubeFav;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 15: what is saved survives a restart; and the rules of the saved lists. */
class RadioConfigTest {
    static Path cfg;

    @BeforeAll
    static void game() throws Exception {
        Path dir = Files.createTempDirectory("syvavex-cfg");
        // Builds the client with dir as its game directory, so that RadioConfig's file lands at
        // cfg.
        new Minecraft(dir.toFile(), null);
        cfg = dir.resolve("syvavex/config.json");
    }

    /** A restart: the statics back to their defaults, then the start's load(). */
    static void restart() throws Exception {
        Field loaded = RadioConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // loaded is private, so reflection clears it; the defaults set below must match those at
        // start-up, or a test would read values left by the previous step.
        loaded.set(null, false);
        RadioConfig.language = null; RadioConfig.volume = 80; RadioConfig.repeat = false;
        RadioConfig.youtubeApiKeys = new ArrayList<>(); RadioConfig.favoriteStations = new ArrayList<>();
        RadioConfig.recentStations = new ArrayList<>(); RadioConfig.customStations = new ArrayList<>();
        RadioConfig.youtubeFavorites = new ArrayList<>(); RadioConfig.youtubeRecents = new ArrayList<>();
        RadioConfig.podcastFavorites = new ArrayList<>(); RadioConfig.podcastRecents = new ArrayList<>();
        RadioConfig.load();
    }

    /** Waits (saving again) until the file holds marker. */
    static void saved(String marker) throws Exception {
        // Up to 100 tries, 50 ms apart, which gives the file about 5 s to hold the marker.
        for (int i = 0; i < 100 && !(Files.exists(cfg) && Files.readString(cfg).contains(marker)); i++) {
            RadioConfig.save();
            Thread.sleep(50);
        }
        assertTrue(Files.readString(cfg).contains(marker));
    }

    @Test
    void everySavedSettingSurvivesARestart() throws Exception {
        Files.deleteIfExists(cfg);
        Files.deleteIfExists(cfg.resolveSibling("youtube_keys.txt"));
        restart();
        // With no config file present, loading writes a new one that holds the placeholder key.
        assertTrue(Files.readString(cfg).contains("COLE_SUA_CHAVE_AQUI"));
        RadioConfig.language = "fr"; RadioConfig.volume = 33; RadioConfig.repeat = true;
        RadioConfig.youtubeApiKeys.add("AIzaMine");
        RadioConfig.toggleFavorite("st-1");
        for (int i = 1; i <= 12; i++) RadioConfig.pushRecent("st-" + i);
        // st-5 is already in the list, so it moves to the front and is not repeated.
        RadioConfig.pushRecent("st-5");
        String id = RadioConfig.addCustomStation("  My FM ", " http://my.fm/live ");
        RadioConfig.addCustomStation("", "http://nameless.fm");
        RadioConfig.toggleYoutubeFavorite(new YoutubeFav("vid00000001", "T", "C", "1:00", "th"));
        RadioConfig.pushYoutubeRecent(new YoutubeFav("vid00000002", "T2", "C2", "", ""));
        RadioConfig.togglePodcastFavorite(new PodcastFav("Pod", "http://feed", "iTunes"));
        RadioConfig.pushPodcastEpisodeRecent(new PodcastEpisodeRecent("Ep", "http://ep.mp3", "Pod"));
        saved("http://ep.mp3");
        // The keys file is written after the save; its comment line, its blank line and the
        // repeated key must all be skipped when it is read.
        Files.writeString(cfg.resolveSibling("youtube_keys.txt"), "# comment\nAIzaFromFile\n\nAIzaMine\n");

        restart();
        assertEquals("fr", RadioConfig.language);
        assertEquals(33, RadioConfig.volume);
        assertTrue(RadioConfig.repeat);
        // The config's keys come first, then the file's new ones, without duplicates.
        assertEquals(List.of("AIzaMine", "AIzaFromFile"), RadioConfig.youtubeApiKeys);
        assertEquals(List.of("st-1"), RadioConfig.favoriteStations);
        // Newest first, capped at 10: the twelve pushes leave st-12 to st-3, and st-5 then moves
        // to the front, so st-1 and st-2 are gone.
        assertEquals(List.of("st-5", "st-12", "st-11", "st-10", "st-9", "st-8", "st-7", "st-6", "st-4", "st-3"), RadioConfig.recentStations);
        assertEquals(2, RadioConfig.customStations.size());
        assertEquals(id, RadioConfig.customStations.get(0).id);
        assertEquals("My FM", RadioConfig.customStations.get(0).name);
        assertEquals("http://my.fm/live", RadioConfig.customStations.get(0).url);
        // The station saved without a name takes its URL as its name, and the name and URL of the
        // first station are trimmed.
        assertEquals("http://nameless.fm", RadioConfig.customStations.get(1).name);
        assertEquals("1:00", RadioConfig.youtubeFavorites.get(0).duration);
        assertEquals("vid00000002", RadioConfig.youtubeRecents.get(0).id);
        assertEquals("iTunes", RadioConfig.podcastFavorites.get(0).source);
        assertEquals("Pod", RadioConfig.podcastRecents.get(0).podcastName);
    }

    @Test
    void loadDropsPlaceholdersBlankIdsAndClampsTheVolume() throws Exception {
        Files.createDirectories(cfg.getParent());
        Files.deleteIfExists(cfg.resolveSibling("youtube_keys.txt"));
        // Each entry breaks one rule: a volume above 100, the placeholder key and a blank key, a
        // blank favourite, a custom station without a URL, and records missing their id or URL.
        Files.writeString(cfg, "{\"volume\":150,\"youtubeApiKeys\":[\"COLE_SUA_CHAVE_AQUI\",\" \",\"AIzaOk\"],"
                + "\"favoriteStations\":[\"\",\"a\"],\"customStations\":[{\"name\":\"\",\"url\":\"http://u\"},{\"name\":\"x\",\"url\":\"\"}],"
                + "\"youtubeFavorites\":[{\"title\":\"no id\"}],\"podcastRecents\":[{\"title\":\"no url\"}]}");
        restart();
        assertEquals(100, RadioConfig.volume);
        assertEquals(List.of("AIzaOk"), RadioConfig.youtubeApiKeys);
        assertEquals(List.of("a"), RadioConfig.favoriteStations);
        assertEquals(1, RadioConfig.customStations.size());
        // A station loaded without an id gets a generated one with the "custom:" prefix.
        assertTrue(RadioConfig.customStations.get(0).id.startsWith("custom:"));
        assertEquals("http://u", RadioConfig.customStations.get(0).name);
        assertTrue(RadioConfig.youtubeFavorites.isEmpty());
        assertTrue(RadioConfig.podcastRecents.isEmpty());
        // the embedded keys come first, the user's after them, without repeats
        List<String> all = RadioConfig.getYoutubeApiKeys();
        assertEquals("AIzaOk", all.get(all.size() - 1));
        // The first index equal to the last position proves AIzaOk appears only once.
        assertEquals(all.size() - 1, all.indexOf("AIzaOk"));

        // removing a custom station also drops it from favourites and recents
        String id = RadioConfig.customStations.get(0).id;
        RadioConfig.toggleFavorite(id);
        RadioConfig.pushRecent(id);
        RadioConfig.removeCustomStation(id);
        assertFalse(RadioConfig.isFavorite(id));
        assertFalse(RadioConfig.recentStations.contains(id));
        // a second star click removes the favourite again; blank ids are ignored
        RadioConfig.toggleFavorite("a");
        RadioConfig.toggleFavorite(" ");
        assertTrue(RadioConfig.favoriteStations.isEmpty());

        // a change made while the previous save still runs is written too
        RadioConfig.toggleFavorite("first");
        // Issued right away, without waiting for the first write to finish.
        RadioConfig.toggleFavorite("second");
        Game.await(() -> { try { return Files.readString(cfg).contains("second"); } catch (Exception e) { return false; } }, "the second save");

        // one field of the wrong type costs only that field
        Files.writeString(cfg, "{\"volume\":\"loud\",\"favoriteStations\":[\"keep\"]}");
        restart();
        // The unreadable volume falls back to its default of 80, while the favourites in the same
        // file still load.
        assertEquals(80, RadioConfig.volume);
        assertEquals(List.of("keep"), RadioConfig.favoriteStations);
    }
}
