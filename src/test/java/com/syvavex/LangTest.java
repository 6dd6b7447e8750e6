/*
 * Checks that Lang answers in English before any language is chosen, falls back to the key itself,
 * translates and formats arguments in German, and falls back to English for an unknown code.
 */
package com.syvavex;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Lang: English before a choice, fallbacks, formatting. */
class LangTest {
    @Test
    void lookupsFallBackToEnglishAndToTheKeyAndFormatArguments() {
        assertFalse(Lang.isChosen());
        assertEquals("Save", Lang.t("custom_url_save"));
        assertEquals("no_such_key", Lang.t("no_such_key"));
        Lang.setQuiet("de");
        assertEquals("Speichern", Lang.t("custom_url_save"));
        assertEquals("Episoden: Talk", Lang.t("pod_episodes_of", "Talk"));
        Lang.setQuiet("xx");
        assertEquals("Save", Lang.t("custom_url_save"));
        assertTrue(Lang.isChosen());
    }
}
