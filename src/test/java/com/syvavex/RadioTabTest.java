package com.syvavex;

import com.syvavex.audio.RadioPlayer;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

import static com.syvavex.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 5, 6 and 10: the station list, custom stations and the player bar. */
class RadioTabTest {
    /** The topmost station name in the list. */
    private static String firstRow() {
        // The window x 140–200, y 85–250 covers the station-name column of the list, and the text
        // with the smallest y wins.
        DrawnText best = null;
        for (DrawnText t : Main.lastTexts())
            if (t.x() > 140 && t.x() < 200 && t.y() > 85 && t.y() < 250 && (best == null || t.y() < best.y())) best = t;
        // Returns "" rather than null, so the equals checks inside await keep polling instead of
        // throwing.
        return best == null ? "" : best.text();
    }

    @Test
    void searchFiltersFavouritesCustomStationPlayerBarAndRecents() throws Exception {
        start(List.of(), 0, "{\"language\":\"en\"}");
        tap("F10");
        radio();
        text("Groove Salad (SomaFM)");

        // search with relevance: the name match comes before the tag matches
        clickText(Lang.t("search_hint"));
        type("jazz");
        // The station whose name matches must outrank the stations that only match by tag.
        await(() -> firstRow().equals("Radio Swiss Jazz"), "Radio Swiss Jazz first");
        text("FIP (bas débit)");
        assertNull(find("Groove Salad"));
        // Four BackSpaces remove exactly the four letters of "jazz".
        for (int i = 0; i < 4; i++) xdo("key", "BackSpace");
        text("Groove Salad (SomaFM)");
        // a query typed on another tab does not filter the stations when coming back
        clickText(Lang.t("tab_local"));
        type("jazz");
        clickText(Lang.t("tab_radios"));
        text("Groove Salad (SomaFM)");

        // a bitrate band, then all again
        clickText("<=64k");
        await(() -> find("Groove Salad") == null && find("FIP (bas débit)") != null
                && find("Radio Paradise AAC 64k") != null, "the <=64k band");
        DrawnText bitrate = text(Lang.t("sidebar_bitrate"));
        // The point 17 px below the bitrate heading is the group's first entry, which brings every
        // band back.
        click(bitrate.x() + 10, bitrate.y() + 17);

        // the star makes a favourite, and the favourites view shows only it
        clickStar("Radio Paradise Main Mix");
        await(() -> RadioConfig.favoriteStations.size() == 1, "a favourite");
        clickText(Lang.t("sidebar_favorites"));
        await(() -> find("Groove Salad") == null && find("Radio Paradise Main Mix") != null, "the favourites view");
        clickText(Lang.t("all"));

        // custom station: a URL without http(s):// is refused, a good one is saved, tagged and plays
        clickText(Lang.t("add_custom_url"));
        type("Local FM");
        // Moves the focus from the name field to the URL field.
        click(320, 200);
        type("127.0.0.1:8642/radio.mp3");
        clickText(Lang.t("custom_url_save"));
        text("Invalid URL");
        assertTrue(RadioConfig.customStations.isEmpty());
        for (int i = 0; i < 24; i++) xdo("key", "BackSpace");
        type("http://127.0.0.1:8642/radio.mp3");
        clickText(Lang.t("custom_url_save"));
        await(() -> RadioConfig.customStations.size() == 1, "the custom station saved");
        // Focuses the search box, so the custom station's tag can be checked in the filtered list.
        click(300, 72);
        type("local");
        text(Lang.t("tag_custom"));
        clickText("Local FM");
        await(RadioPlayer::isPlaying, "the custom station playing");
        awaitSound();

        // player bar: pause button and Space, volume bar, 60 s of listening → recents
        clickText(Lang.t("btn_pause"));
        assertTrue(RadioPlayer.isPaused());
        // while the search box has the focus, Space is typed there and leaves the player alone
        tap("space");
        // The typed space ends up in the box text after "local".
        text("local _");
        assertTrue(RadioPlayer.isPaused());
        // Closing and reopening the menu takes the focus off the search box, so the next Space
        // reaches the player.
        tap("F10");
        tap("F10");
        radio();
        tap("space");
        await(() -> !RadioPlayer.isPaused(), "Space resuming");
        DrawnText vol = text("VOL 80%");
        // Clicks 35 px into the bar that starts 150 px left of the label; the await below expects
        // that to set 25.
        click(vol.x() - 150 + 35, vol.y() + 4);
        await(() -> RadioConfig.volume == 25 && RadioPlayer.getVolume() == 25, "volume 25");
        // 1200 ticks at 20 ticks per second is the 60 s that puts a station into recents.
        ticks(1200);
        String id = RadioConfig.customStations.get(0).id;
        assertEquals(List.of(id), RadioConfig.recentStations);
        clickText(Lang.t("tab_recent"));
        await(() -> find("Local FM") != null && find("Groove Salad") == null, "the recents view");

        // repeat on, then Stop: playback ends and repeat is off again
        clickText(Lang.t("btn_repeat_lbl"));
        assertTrue(RadioConfig.repeat);
        clickText(Lang.t("btn_stop_lbl"));
        text(Lang.t("player_hint"));
        assertFalse(RadioConfig.repeat);
        assertFalse(RadioPlayer.isPlaying());

        // ✕ removes the custom station
        clickText("✕");
        await(() -> RadioConfig.customStations.isEmpty() && find("Local FM") == null, "the custom station removed");
        // Removing a custom station also drops it from the recents.
        assertTrue(RadioConfig.recentStations.isEmpty());

        // sort: scrolled to its end, the sidebar shows the sort group above "+ Add URL"
        clearSearch();
        clickText(Lang.t("all"));
        move(60, 200);
        // X button 5 is the wheel down; 20 notches reach the end of the sidebar, and the sleep
        // lets the scroll settle.
        xdo("click", "--repeat", "20", "--delay", "30", "5");
        Thread.sleep(1500);
        clickText(Lang.t("sort_name"));
        // Sorted by name, this is the first bundled station.
        await(() -> firstRow().equals("Deutschlandfunk"), "the list sorted by name");
    }
}
