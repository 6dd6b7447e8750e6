/*
 * Walks the podcast tab from start to end with a local test server that has no API keys:
 * searching, starring a result, opening its feed, playing an episode, the recents and favourites
 * filters, going back to the results, and opening a feed from a pasted RSS URL. The steps run in
 * order, and each depends on the screen state the one before it left.
 */
package com.syvavex;

import com.syvavex.audio.RadioPlayer;
import com.syvavex.screen.RadioHUD;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.syvavex.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/** Job 9: the podcast tab. */
class PodcastTabTest {
    @Test
    void searchEpisodesPlayFavouritesRecentsBackAndPastedFeed() throws Exception {
        start(List.of(), 0, "{\"language\":\"en\"}");
        tap("F10");
        radio();
        clickText(Lang.t("tab_podcast"));
        click(300, 72);
        type("tech");
        text("Tech Talk Weekly");
        // The row's source label is matched only by its first letters.
        text("iTu");
        clickStar("Tech Talk Weekly");
        await(() -> RadioConfig.podcastFavorites.size() == 1, "the favourite");

        clickText("Tech Talk Weekly");
        text("Episode 1: Compilers");
        text("Episode 3: Audio");
        clickText("Episode 2: Networks");
        awaitSound();
        assertEquals("Episode 2: Networks", RadioHUD.nowName);
        await(RadioPlayer::isPlaying, "the episode playing");
        // The recents entry is checked only after 1200 rounds of end-of-tick listeners have run
        // with the episode playing.
        ticks(1200);
        assertEquals("Episode 2: Networks", RadioConfig.podcastRecents.get(0).title);
        assertEquals("Tech Talk Weekly", RadioConfig.podcastRecents.get(0).podcastName);

        clickText(Lang.t("pod_back"));
        await(() -> find("Episode 1: Compilers") == null && find("Tech Talk Weekly") != null, "back to the results");
        clickText(Lang.t("tab_recent"));
        text("Episode 2: Networks");
        clickText(Lang.t("sidebar_favorites"));
        text("Tech Talk Weekly");
        clickText(Lang.t("all"));

        // a pasted RSS URL opens the feed
        clearSearch();
        // A feed URL typed into the search box opens the feed directly instead of being searched.
        type("http://127.0.0.1:8642/feed/science.xml");
        text("Black holes explained");
        text("The deep ocean");
    }
}
