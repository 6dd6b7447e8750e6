/*
 * Drives the real game window with X input to check the radio screen: opening it from the HUD
 * button, F10 or Esc, the language picker on the first open and its saving to config.json, then
 * Alt+drag moving, Alt+scroll resizing and list scrolling. The steps depend on their order, since
 * the picker shows only on the first open and the later checks expect English to be chosen again.
 */
package com.syvavex;

import com.syvavex.screen.RadioScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.Test;

import static com.syvavex.Game.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 3, 4 and 11: opening and closing, the language picker, moving and resizing the window. */
class OpenCloseTest {
    @Test
    void buttonF10AndEscOpenAndClose_languageIsChosenAndSaved_windowMovesResizesAndScrolls() throws Exception {
        Path dir = start();
        tap("Return");
        await(() -> mc().gui.screen() == null, "the world");
        clickText("📻 F10");
        radio();
        // first open: the language picker, and no HUD button over the radio
        text(Lang.t("choose_lang"));
        assertNull(find("📻 F10"));
        clickText("Deutsch");
        await(() -> "de".equals(Lang.getCurrent()), "German chosen");
        // Polled until the file holds the setting; read returns an empty string on any read error,
        // so the wait just continues.
        await(() -> read(dir).contains("\"language\": \"de\""), "the language saved");
        clickText(Lang.t("change_lang_btn"));
        text(Lang.t("choose_lang"));
        clickText("English");
        await(() -> "en".equals(Lang.getCurrent()), "English chosen");

        // The same key toggles the screen: the first press closes it and the second opens it
        // again.
        tap("F10");
        await(() -> mc().gui.screen() == null, "F10 closing the radio");
        tap("F10");
        radio();
        tap("Escape");
        await(() -> mc().gui.screen() == null, "Esc closing the radio");

        // Alt+drag moves the window, Alt+scroll resizes it, both kept on reopening
        tap("F10");
        DrawnText title = text("SyvaVex");
        xdo("keydown", "alt");
        move(300, 200);
        xdo("mousedown", "1");
        Thread.sleep(100);
        // An 8-pixel drag up and to the left in GUI coordinates, with Alt held down.
        move(292, 192);
        xdo("mouseup", "1");
        Thread.sleep(100);
        xdo("click", "5");
        Thread.sleep(300);
        xdo("keyup", "alt");
        Thread.sleep(200);
        DrawnText moved = text("SyvaVex");
        // The drag moves the title by -8 on both axes, and the scroll step then shifts it by +10
        // and +7; a title at (100, 50) ends at (102, 49).
        assertEquals(title.x() - 8 + 10, moved.x());
        assertEquals(title.y() - 8 + 7, moved.y());
        tap("Escape");
        tap("F10");
        radio();
        await(() -> find("SyvaVex") != null && find("SyvaVex").x() == moved.x(), "the same place after reopening");

        // the list scrolls
        DrawnText first = text("Groove Salad");
        move(300, 150);
        xdo("click", "5");
        // Either outcome counts: the first station moved up or scrolled out of view.
        await(() -> find("Groove Salad") == null || find("Groove Salad").y() < first.y(), "the list scrolled");
        assertTrue(mc().gui.screen() instanceof RadioScreen);
    }

    private static String read(Path dir) {
        try { return Files.readString(dir.resolve("syvavex/config.json")); } catch (Exception e) { return ""; }
    }
}
