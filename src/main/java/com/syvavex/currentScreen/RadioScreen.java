/*
 * Draws and drives a movable, resizable in-game panel that plays internet radio stations, media
 * files from a local folder and YouTube results, with a filter sidebar, a scrolling list and a
 * player bar at the bottom. The constructor loads config and language, method_25426 sizes the
 * panel and loads data, method_25393 runs each tick for animation, debounced searches and queued
 * seeks, and method_25394 draws everything. The mouse and key overrides recompute the same
 * geometry the render methods use, so any layout change must be made in both places. Playback
 * state is held in static fields, so it is shared by every instance and outlives a closed screen.
 * Every play method first calls stopNow and records lastPlayAction for repeat; video runs in
 * PipManager, and a waiter thread hands its audio pipe to RadioPlayer.
 */
package com.syvavex.currentScreen;

import com.syvavex.Lang;
import com.syvavex.RadioConfig;
import com.syvavex.audio.FfmpegManager;
import com.syvavex.audio.RadioPlayer;
import com.syvavex.audio.YoutubeSearch;
import com.syvavex.data.LocalMedia;
import com.syvavex.data.RadioData;
import com.syvavex.data.RadioStation;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * One instance per opening of the panel; instance fields hold layout, scroll and input state,
 * while the static fields below hold the catalog, playback and saved geometry.
 */
public class RadioScreen extends class_437 {

    /**
     * Assigned in method_25426 and used by every text width and crop calculation, so nothing that
     * measures text may run before init.
     */
    private class_327 font;


    /**
     * Colours are 0xAARRGGBB with full alpha; renderLangPicker keeps only the low 24 bits of some
     * of them and puts its own fade alpha on top.
     */
    private static final int BG_PANEL    = 0xFF141420;
    private static final int BG_HEADER   = 0xFF0E0E1C;
    private static final int BG_SIDEBAR  = 0xFF0F0F1A;
    private static final int BG_CONTENT  = 0xFF111118;
    private static final int BG_ITEM_A   = 0xFF171724;
    private static final int BG_ITEM_B   = 0xFF131320;
    private static final int BG_HOVER    = 0xFF232340;
    private static final int BG_SEL      = 0xFF1A2F5C;
    private static final int BG_PLAYING  = 0xFF122040;
    private static final int BG_PLAYER   = 0xFF0D0D1A;
    private static final int C_ACCENT    = 0xFF7C6FFF;
    private static final int C_PINK      = 0xFFFF6B8A;
    private static final int C_GREEN     = 0xFF4ADE80;
    private static final int C_YELLOW    = 0xFFFFD166;
    private static final int C_RED       = 0xFFEF4444;
    private static final int C_WHITE     = 0xFFFFFFFF;
    private static final int C_GRAY      = 0xFF9999BB;
    private static final int C_DIM       = 0xFF55556A;
    private static final int C_BORDER    = 0xFF252540;
    private static final int C_YT        = 0xFFFF3333;


    /**
     * Panel origin and size in screen pixels. They are set in method_25426 and changed by Alt-drag
     * and Alt-scroll, and every such change must be followed by recalcLayout so the sub-rectangles
     * and search box move with them.
     */
    private int PX, PY, PW, PH;


    /**
     * Fixed layout sizes in pixels. The list area is split into rows ITEM_H tall, and both
     * scrolling and click-to-row mapping divide by this value.
     */
    private static final int SIDE_W    = 130;
    private static final int HEAD_H    = 50;
    private static final int SEARCH_H  = 28;
    private static final int PLAYER_H  = 96;
    private static final int ITEM_H    = 34;
    /**
     * Tags are drawn TAG_H - 6 = 14 pixels tall.
     */
    private static final int TAG_H     = 20;


    /**
     * Panel geometry remembered across screen instances; -1 means nothing saved yet. Only
     * recalcLayout writes them, and method_25426 reuses them only while they still fit the window.
     */
    private static int savedPX = -1, savedPY = -1, savedPW = -1, savedPH = -1;


    /**
     * Alt-drag keeps the mouse and panel position from the moment the drag began, so each move
     * computes the origin from the total offset instead of adding up small deltas.
     */
    private boolean altDragging    = false;
    private double  altDragStartMX, altDragStartMY;
    private int     altDragStartPX, altDragStartPY;

    /**
     * Alt-scroll changes the width by RESIZE_STEP pixels per scroll unit; the panel never shrinks
     * below MIN_PW by MIN_PH.
     */
    private static final int RESIZE_STEP = 20;
    private static final int MIN_PW = 420, MIN_PH = 320;


    /**
     * Read by renderAltOverlay to keep the hint visible; cleared on release and through
     * clearPipDragging.
     */
    private boolean pipDragging = false;

    /**
     * Sidebar rectangle (S*) and list rectangle (L*), both derived from the panel rectangle; the
     * list starts below the search strip and both end above the player bar.
     */
    private int SX, SY, SW, SH;
    private int LX, LY, LW, LH;


    /**
     * 0 = radio stations, 1 = local media, 2 = YouTube; the render, click, scroll and filter code
     * all branch on these values.
     */
    private int activeTab = 0;

    /**
     * Loaded once and shared by all instances. In countries and languages, index 0 always holds
     * the localized "all" label, and the sel* indices point into these lists.
     */
    private static List<RadioStation> allStations = new ArrayList<>();
    private static List<String> countries = new ArrayList<>();
    private static List<String> languages = new ArrayList<>();

    /**
     * Output of applyFilter; the radio list renders and hit-tests against this list only.
     */
    private List<RadioStation> filtered = new ArrayList<>();
    /**
     * Parallel inclusive bitrate bounds in kbps, indexed by selBitrate and matching the sidebar
     * labels. Example: selBitrate 2 keeps stations from 65 to 128 kbps. Index 0 is never used as a
     * bound, because applyFilter tests selBitrate > 0 first.
     */
    private static final int[] BR_MIN = {0,   0,  65, 129, 193, 321};
    private static final int[] BR_MAX = {999999,64,128,192, 320, 999999};

    private List<LocalMedia> localFiles = new ArrayList<>();

    /**
     * Selected row in each sidebar group; 0 means no filter for bitrate, country and language, and
     * relevance order for sort.
     */
    private int selBitrate  = 0;
    private int selCountry  = 0;
    private int selLanguage = 0;
    private int selSort     = 0;

    /**
     * Copy of the search box text, taken in method_25393 whenever the text changes.
     */
    private String query = "";

    /**
     * Smooth scrolling: *T is the target set by the wheel, *F eases towards it each tick, and the
     * int offset is what drawing and hit-testing use.
     */
    private float sideScrollF = 0;
    private int   sideScrollT = 0;
    private int   sideScroll  = 0;
    private float scrollF = 0;
    private int   scrollT = 0;
    private int   scrollOff = 0;

    /**
     * Describes what is playing and is static, so it is shared across screen instances. An empty
     * nowName means nothing is playing, which hides the player controls and turns off their click
     * handling; live is volatile so that writes made by player callbacks on other threads are seen
     * here.
     */
    private static String  nowUUID  = "";
    private static String  nowName  = "";
    private static String  nowCtr   = "";
    private static String  nowCodec = "";
    private static int     nowBR    = 0;
    private static volatile boolean live     = false;
    private static boolean isLocal   = false;
    private static boolean isVideo   = false;
    private static boolean isYoutube = false;
    private static volatile boolean ffmpegDownloading = false;

    /**
     * Volume in percent, 0 to 100, pushed to RadioPlayer and saved to RadioConfig on every change.
     */
    private boolean draggingVol = false;
    private static int vol = 80;

    private boolean draggingSeek = false;
    /**
     * Duration of the current item in seconds; while it is 0 the seek bar shows the no-duration
     * text and ignores clicks and drags.
     */
    private static double nowDurationSec = 0; // 0 = desconhecida

    /**
     * Tick counter for the animations. bh holds bar height fractions from 0.2 to 1.0, refreshed
     * every fourth tick while audio is live; drawBarsSmall uses the first five and drawBarsBig all
     * seven.
     */
    private int tick = 0;
    private final float[] bh = {0.3f,0.7f,1f,0.6f,0.4f,0.9f,0.5f};

    /**
     * lastQ is the search box text seen on the previous tick; a difference is how method_25393
     * notices typing.
     */
    private class_342 searchBox;
    private String lastQ = "";

    /**
     * langAlpha fades between 0 and 1 by 0.12 per tick, about nine ticks each way. The LANG_*
     * sizes are shared by renderLangPicker and the click handler, which must compute the same
     * grid.
     */
    private boolean showLangPicker = false;
    private float   langAlpha = 0;
    private static final int LANG_COLS  = 2;
    private static final int LANG_BTN_W = 150;
    private static final int LANG_BTN_H = 24;
    private static final int LANG_GAP   = 8;

    /**
     * ytStatus is one of "", "searching", "ready", "empty" or "error". ytLoadingId is the id being
     * resolved for playback ("" for none), ytCooldown counts down the typing debounce, and
     * ytLastQuery stops the same query from being sent twice.
     */
    private List<YoutubeSearch.VideoResult> ytResults = new ArrayList<>();
    private String ytStatus   = "";
    private String ytLoadingId = "";
    private int    ytCooldown  = 0;
    private String ytLastQuery = "";

    /**
     * Last mouse position seen by a click or drag; handleRawMouseDrag subtracts it to get the drag
     * delta.
     */
    private double lastMX, lastMY;


    /**
     * repeatEnabled is saved to RadioConfig. lastPlayAction re-runs the most recent play call and
     * is cleared by stopNow, so repeat has nothing to replay after a manual stop.
     */
    private static boolean   repeatEnabled   = false;
    private static Runnable  lastPlayAction  = null;


    /**
     * Raised by every playYoutube call and by stopNow. Async callbacks compare the value they
     * captured against it and do nothing if a newer request or a stop came in between.
     */
    private int ytRequestSeq = 0;


    /**
     * Queued seek: a sum of relative steps, and an absolute target where -1 means none;
     * method_25393 applies them once the cooldown reaches zero.
     */
    private int    seekCooldownTicks = 0;
    private double pendingSeekSeconds = 0;
    private double pendingSeekAbs     = -1;

    /**
     * Converts "s", "m:s" or "h:m:s" to whole seconds. Example: "3:25" gives 3*60+25 = 205 and
     * "1:02:03" gives 3723. Null, blank, four or more parts, or any number that fails to parse all
     * give 0, which the rest of the class reads as unknown duration.
     */
    private static int parseDuration(String s) {
        if (s == null) return 0;
        s = s.trim();
        if (s.isEmpty()) return 0;
        try {
            String[] p = s.split(":");
            if (p.length == 1) return Integer.parseInt(p[0]);
            if (p.length == 2) return Integer.parseInt(p[0])*60 + Integer.parseInt(p[1]);
            if (p.length == 3) return Integer.parseInt(p[0])*3600 + Integer.parseInt(p[1])*60 + Integer.parseInt(p[2]);
            return 0;
        } catch (Exception e) { return 0; }
    }

    /**
     * Negative, NaN and infinite input show as 0:00; fractions are dropped. Example: 3723.9 gives
     * "1:02:03" and 65 gives "1:05"; hours appear only when non-zero.
     */
    private static String fmtTime(double sec) {
        if (sec < 0 || Double.isNaN(sec) || Double.isInfinite(sec)) sec = 0;
        int s = (int) sec;
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int ss = s % 60;
        if (h > 0) return String.format("%d:%02d:%02d", h, m, ss);
        return String.format("%d:%02d", m, ss);
    }




    /**
     * Loads the config before anything else. The saved language is applied without notice only if
     * none has been chosen yet; the volume is pushed to the player at once, and the picker is
     * shown if no language is chosen even after that.
     */
    public RadioScreen() {
        super(class_2561.method_43470("SyvaVex"));
        RadioConfig.load();

        if (RadioConfig.language != null && !Lang.isChosen()) {
            Lang.setQuiet(RadioConfig.language);
        }
        vol         = RadioConfig.volume;
        repeatEnabled = RadioConfig.repeat;

        if (!Lang.isChosen()) showLangPicker = true;
        RadioPlayer.setVolume(vol);
    }

    @Override public boolean method_25421() { return false; }

    /**
     * Runs each time the screen is initialized, which is where the font, geometry, search box and
     * lists are set up.
     */
    @Override
    protected void method_25426() {
        font = class_310.method_1551().field_1772;


        // Saved geometry is reused only if it is at least the minimum size and still fits inside
        // the current window; its origin is then clamped so the whole panel stays on screen.
        if (savedPW > 0 && savedPH > 0
                && savedPW <= field_22789 && savedPH <= field_22790
                && savedPW >= MIN_PW && savedPH >= MIN_PH) {
            PW = savedPW;
            PH = savedPH;
            PX = savedPX;
            PY = savedPY;
            PX = Math.max(0, Math.min(PX, field_22789  - PW));
            PY = Math.max(0, Math.min(PY, field_22790 - PH));
        } else {
            // Default size is at most 780x540 with an 8-pixel margin each side, centred. Example:
            // a 1000x600 window gives PW 780, PH 540, PX 110, PY 30.
            PW = Math.min(field_22789  - 16, 780);
            PH = Math.min(field_22790 - 16, 540);
            PX = (field_22789  - PW) / 2;
            PY = (field_22790 - PH) / 2;
        }

        // Same formulas as recalcLayout; this path does not write the saved geometry, so a default
        // layout is remembered only after the first move or resize.
        SX = PX;           SY = PY + HEAD_H;
        SW = SIDE_W;       SH = PH - HEAD_H - PLAYER_H;
        LX = PX + SIDE_W;  LY = PY + HEAD_H + SEARCH_H;
        LW = PW - SIDE_W;  LH = PH - HEAD_H - SEARCH_H - PLAYER_H;

        // The search box sits in the strip just above the list, inset 20 pixels, and accepts up to
        // 120 characters.
        searchBox = new class_342(
                font, LX + 20, PY + HEAD_H + 7, LW - 30, 14, class_2561.method_43470(""));
        searchBox.method_1880(120);
        searchBox.method_1887(searchHint());
        searchBox.method_1858(false);
        method_37063(searchBox);

        // Stations are loaded only while the shared static list is empty, so later openings reuse
        // it; the filter lists are built right after loading because they are derived from it.
        if (allStations.isEmpty()) { allStations = RadioData.loadStations(); buildFilters(); }
        // Local files are re-read on every init, so files added to the folder show up the next
        // time the screen opens.
        loadLocalFiles();
        applyFilter();
        // Takes FfmpegManager's readiness only here; the header status text follows this flag.
        ffmpegDownloading = !FfmpegManager.isReady();
    }


    /**
     * Must match the sub-rectangle formulas in method_25426. It also moves and resizes the search
     * box, and stores the current geometry in the static saved fields for the next screen
     * instance.
     */
    private void recalcLayout() {
        SX = PX;           SY = PY + HEAD_H;
        SW = SIDE_W;       SH = PH - HEAD_H - PLAYER_H;
        LX = PX + SIDE_W;  LY = PY + HEAD_H + SEARCH_H;
        LW = PW - SIDE_W;  LH = PH - HEAD_H - SEARCH_H - PLAYER_H;
        if (searchBox != null) {
            searchBox.method_46421(LX + 20);
            searchBox.method_46419(PY + HEAD_H + 7);
            searchBox.method_25358(LW - 30);
        }

        savedPX = PX; savedPY = PY; savedPW = PW; savedPH = PH;
    }

    /**
     * The YouTube tab has its own hint text; the hint is reset whenever the tab, the language or
     * the box contents change.
     */
    private String searchHint() {
        return activeTab == 2 ? Lang.t("yt_box_hint") : Lang.t("search_hint");
    }

    /**
     * Scans a syvavex/media folder, creating it if absent. A null listing leaves the list empty;
     * only names LocalMedia accepts as audio or video are kept, in the order listFiles returns,
     * which the File API does not define.
     */
    private void loadLocalFiles() {
        localFiles.clear();
        File dir = new File(class_310.method_1551().field_1697, "syvavex/media");
        if (!dir.exists()) dir.mkdirs();
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (LocalMedia.isAudioFile(f.getName()) || LocalMedia.isVideoFile(f.getName()))
                localFiles.add(new LocalMedia(f.getName(), f.getAbsolutePath(),
                        LocalMedia.isVideoFile(f.getName())));
        }
    }

    /**
     * Rebuilds the country and language lists from the catalog, each starting with the localized
     * "all" label. Languages are split on commas and semicolons and trimmed; both lists drop
     * blanks and duplicates and are sorted. It must run again after a language change so that
     * index 0 carries the new label.
     */
    private void buildFilters() {
        countries.clear(); countries.add(Lang.t("all"));
        allStations.stream().map(s -> s.country)
                .filter(c -> c != null && !c.isBlank()).distinct().sorted()
                .forEach(countries::add);
        languages.clear(); languages.add(Lang.t("all"));
        allStations.stream().flatMap(s -> Arrays.stream(s.language.split("[,;]")))
                .map(String::trim).filter(l -> !l.isBlank()).distinct().sorted()
                .forEach(languages::add);
    }

    /**
     * Only the radio tab is filtered; the other tabs just reset scrolling. Results are built into
     * a fresh list and scrolling is reset, so any change of filter returns the view to the top.
     */
    private void applyFilter() {
        if (activeTab != 0) { scrollT = 0; scrollF = 0; scrollOff = 0; return; }
        String raw = query.trim();
        // The query is lowercased and split on whitespace; every word must appear somewhere in the
        // joined name, country, tags, language and codec. Example: "jazz bra" matches a station
        // tagged jazz whose country contains "bra".
        String[] words = raw.isEmpty() ? new String[0]
                : Arrays.stream(raw.toLowerCase().split("\\s+"))
                .filter(w -> !w.isEmpty()).toArray(String[]::new);
        String    ctr  = selCountry  > 0 ? countries.get(selCountry)  : null;
        String    lang = selLanguage > 0 ? languages.get(selLanguage) : null;
        int       bMin = BR_MIN[selBitrate], bMax = BR_MAX[selBitrate];
        List<RadioStation> res = new ArrayList<>();
        for (RadioStation s : allStations) {
            if (ctr  != null && !ctr.equalsIgnoreCase(s.country)) continue;
            // Bitrate bounds are inclusive on both ends.
            if (selBitrate > 0 && (s.bitrate < bMin || s.bitrate > bMax)) continue;
            // A station matches a language if any of its comma- or semicolon-separated entries
            // equals the selection, ignoring case.
            if (lang != null && Arrays.stream(s.language.split("[,;]"))
                    .map(String::trim).noneMatch(l -> l.equalsIgnoreCase(lang))) continue;
            if (words.length > 0) {
                String hay = (s.name + " " + s.country + " " + s.tags
                        + " " + s.language + " " + s.codec).toLowerCase();
                boolean ok = true;
                for (String w : words) if (!hay.contains(w)) { ok = false; break; }
                if (!ok) continue;
            }
            res.add(s);
        }
        switch (selSort) {
            // Sort 1 is by name, 2 by bitrate highest first, 3 by country; relevance (0) reorders
            // only when there are search words and otherwise keeps catalog order.
            case 1 -> res.sort(Comparator.comparing(s -> s.name.toLowerCase()));
            case 2 -> res.sort((a, b) -> Integer.compare(b.bitrate, a.bitrate));
            case 3 -> res.sort(Comparator.comparing(s -> s.country.toLowerCase()));
            default -> { if (words.length > 0)
                res.sort((a, b) -> score(b, words) - score(a, words)); }
        }
        filtered = res; scrollT = 0; scrollF = 0; scrollOff = 0;
    }

    /**
     * Relevance score per search word: name prefix 20, name contains 10 (so a prefix earns both),
     * tags 5, country 3, plus 2 once for 128 kbps or more. Example: "jazz" on name "Jazz FM" with
     * jazz in the tags at 128 kbps scores 20+10+5+2 = 37.
     */
    private int score(RadioStation s, String[] words) {
        int sc = 0;
        String n = s.name.toLowerCase(), t = s.tags.toLowerCase();
        for (String w : words) {
            if (n.startsWith(w))                          sc += 20;
            if (n.contains(w))                            sc += 10;
            if (t.contains(w))                            sc += 5;
            if (s.country.toLowerCase().contains(w))      sc += 3;
        }
        if (s.bitrate >= 128) sc += 2;
        return sc;
    }



    /**
     * Ignores blank queries and a repeat of the last query. It clears old results and scrolling
     * before the async call; the success callback sets "empty" or "ready" and the failure callback
     * sets "error".
     */
    private void doYtSearch(String q) {
        q = q.trim();
        if (q.isEmpty() || q.equals(ytLastQuery)) return;
        ytLastQuery = q; ytStatus = "searching"; ytResults = new ArrayList<>();
        scrollT = 0; scrollF = 0; scrollOff = 0;
        String fq = q;
        YoutubeSearch.searchAsync(fq, 15,
                r -> { ytResults = r; ytStatus = r.isEmpty() ? "empty" : "ready"; },
                () -> { ytStatus = "error"; });
    }

    /**
     * Inicia a reprodução de um YouTube VideoResult.
     *
     * Estratégia de prioridade:
     *  1. getMuxedUrlAsync  → vídeo no PIP, com o áudio lido do pipe do PIP
     *  2. getStreamUrlAsync → só áudio via RadioPlayer seekable (fallback)
     */
    private void playYoutube(YoutubeSearch.VideoResult vr) {
        // A second click on a video that is still resolving is ignored; a click on a different
        // video cancels pending lookups and takes over.
        if (ytLoadingId.equals(vr.id)) return;
        YoutubeSearch.cancelPending();
        ytLoadingId = vr.id;

        // Captured by every callback below; any later playYoutube or stopNow raises the counter
        // and turns these callbacks into no-ops.
        int requestSeq = ++ytRequestSeq;


        YoutubeSearch.getMuxedUrlAsync(vr.id,
                muxedUrl -> {
                    // Drops the result if a newer request or a stop happened, or if the loading
                    // marker was cleared or changed.
                    if (requestSeq != ytRequestSeq || !ytLoadingId.equals(vr.id)) return;
                    ytLoadingId = "";
                    // stopNow clears the now* fields, lastPlayAction and the loading marker, so
                    // the new playback state must be set after this call, not before.
                    stopNow();

                    nowName   = vr.title;
                    isYoutube = true;
                    isLocal   = false;
                    isVideo   = true;
                    live      = false;
                    lastPlayAction = () -> playYoutube(vr);
                    // Duration comes from the search result text; if it cannot be parsed it is 0
                    // and the seek bar shows as unknown.
                    nowDurationSec = parseDuration(vr.duration);
                    RadioPlayer.setKnownDuration(nowDurationSec);


                    PipManager.start(muxedUrl, 0);


                    // The connect callback is the only place live becomes true for muxed playback;
                    // the stop callback may restart the same video through repeat.
                    Runnable onConn = () -> { live = true; RadioHUD.live = true; RadioHUD.nowName = vr.title; };
                    Runnable onStp  = () -> { live = false; maybeAutoRepeat(); };

                    // Polls PipManager every 20 ms for up to 5 seconds for its audio stream,
                    // giving up early if the PIP stops. If no stream shows up in time the video
                    // plays without audio.
                    Thread pipeWaiter = new Thread(() -> {
                        InputStream audio = null;
                        long deadline = System.nanoTime() + 5_000_000_000L;
                        while (audio == null && PipManager.isActive()
                                && System.nanoTime() < deadline) {
                            audio = PipManager.getAudioStream();
                            if (audio == null) {
                                try { Thread.sleep(20); }
                                catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
                            }
                        }
                        if (audio != null && PipManager.isActive())
                            RadioPlayer.playFromPipe(audio, 0, onConn, onStp);
                    }, "SyvaVex-PipeWaiter");
                    // Daemon, so a waiting thread never keeps the JVM alive on exit.
                    pipeWaiter.setDaemon(true);
                    pipeWaiter.start();

                    // Set here as well as in the connect callback so the HUD shows the title while
                    // the stream is still connecting.
                    RadioHUD.nowName = vr.title;
                },
                () -> {
                    // Reached when muxed resolution fails; it falls back to an audio-only stream
                    // for the same id, still guarded by the request counter.
                    if (requestSeq != ytRequestSeq || !ytLoadingId.equals(vr.id)) return;
                    // If the audio-only lookup also fails, only the loading marker is cleared, and
                    // only when this request is still current; playback is left unchanged.
                    YoutubeSearch.getStreamUrlAsync(vr.id,
                            audioUrl -> {
                                if (requestSeq != ytRequestSeq || !ytLoadingId.equals(vr.id)) return;
                                ytLoadingId = "";
                                stopNow();
                                nowName   = vr.title;
                                isYoutube = true;
                                isLocal   = false;
                                isVideo   = false;
                                live      = false;
                                lastPlayAction = () -> playYoutube(vr);
                                nowDurationSec = parseDuration(vr.duration);
                                RadioPlayer.setKnownDuration(nowDurationSec);
                                // Audio-only playback starts at offset 0 and uses the same connect
                                // and repeat callbacks as the muxed path.
                                RadioPlayer.playSeekable(audioUrl, 0,
                                        () -> { live = true; RadioHUD.live = true; RadioHUD.nowName = vr.title; },
                                        () -> { live = false; maybeAutoRepeat(); });
                                RadioHUD.nowName = vr.title;
                            },
                            () -> { if (requestSeq == ytRequestSeq && ytLoadingId.equals(vr.id)) ytLoadingId = ""; });
                });
    }

    /**
     * Runs once per client tick; the easing, debounce and seek cooldown timings below are all
     * counted in ticks.
     */
    @Override
    public void method_25393() {
        tick++;
        // Bars are re-randomised every fourth tick and frozen while paused or not live, so the
        // equaliser effect stops with the audio.
        if (live && !RadioPlayer.isPaused() && tick % 4 == 0)
            for (int i = 0; i < bh.length; i++) bh[i] = 0.2f + (float) Math.random() * 0.8f;
        // Each tick closes 25% of the gap to the target. Example: target 100 from 0 goes 25,
        // 43.75, 57.8, reaching it in about fifteen ticks after truncation.
        scrollF += (scrollT - scrollF) * .25f; scrollOff = (int) scrollF;
        sideScrollF += (sideScrollT - sideScrollF) * .25f; sideScroll = (int) sideScrollF;


        // Seek acumulado: só executa quando o cooldown zera
        if (seekCooldownTicks > 0) {
            seekCooldownTicks--;
            // The relative sum is resolved against the position at firing time, not at click time,
            // and the absolute target is checked afterwards in the same tick.
            if (seekCooldownTicks == 0 && pendingSeekSeconds != 0) {
                double cur = RadioPlayer.getPositionSeconds();
                double next = Math.max(0, cur + pendingSeekSeconds);
                pendingSeekSeconds = 0;
                doSeek(next);
            }
            if (seekCooldownTicks == 0 && pendingSeekAbs >= 0) {
                double tgt = pendingSeekAbs;
                pendingSeekAbs = -1;
                doSeek(tgt);
            }
        }

        // Typing is detected by polling the box text each tick. The radio tab refilters at once,
        // while the YouTube tab restarts a 20-tick debounce on every change, so a search waits
        // about a second after the last keystroke.
        if (searchBox != null) {
            String v = searchBox.method_1882();
            if (!v.equals(lastQ)) {
                lastQ = v; query = v;
                searchBox.method_1887(v.isEmpty() ? searchHint() : "");
                if (activeTab == 0) applyFilter();
                else if (activeTab == 2) ytCooldown = 20;
            }
        }
        if (activeTab == 2 && ytCooldown > 0) {
            ytCooldown--;
            // After the debounce the search runs only when the query is not blank and the YouTube
            // tool reports ready; otherwise it is dropped until the next edit.
            if (ytCooldown == 0 && !query.trim().isEmpty() && YoutubeSearch.isReady())
                doYtSearch(query);
        }
        // The picker keeps fading out after it closes; render and click code treat a non-zero
        // alpha as still on screen.
        if (showLangPicker) langAlpha = Math.min(1f, langAlpha + 0.12f);
        else                langAlpha = Math.max(0f, langAlpha - 0.12f);
    }


    @Override
    public void method_25394(class_332 g, int mx, int my, float pt) {

        // Called first in the frame, before any list row asks ThumbnailCache to draw.
        ThumbnailCache.flushUploads();
        g.method_25294(PX, PY, PX+PW, PY+PH, BG_PANEL);
        renderHeader(g, mx, my);
        renderSidebar(g, mx, my);
        renderContent(g, mx, my);

        // The search box frame is drawn before the superclass call so the box itself is drawn over
        // it.
        int sbx = LX+14, sby = PY+HEAD_H+2, sbw = LW-20, sbh = 22;
        g.method_25294(sbx, sby, sbx+sbw, sby+sbh, 0xFF1A1A2A);
        g.method_25294(sbx,       sby,       sbx+sbw, sby+1,   C_BORDER);
        g.method_25294(sbx,       sby+sbh-1, sbx+sbw, sby+sbh, C_BORDER);
        g.method_25294(sbx,       sby,       sbx+1,   sby+sbh, C_BORDER);
        g.method_25294(sbx+sbw-1, sby,       sbx+sbw, sby+sbh, C_BORDER);
        // The player bar, PIP, language picker and Alt hint come after the superclass call so they
        // are drawn above the widgets, in that order.
        super.method_25394(g, mx, my, pt);
        renderPlayer(g, mx, my);

        // The PIP is drawn only for video playback while PipManager reports it active.
        if (isVideo && PipManager.isActive()) renderPip(g);

        if (showLangPicker || langAlpha > 0.01f) renderLangPicker(g, mx, my);

        renderAltOverlay(g);
    }

    /** Desenha o overlay de info do Alt sobre o painel. */
    private void renderAltOverlay(class_332 g) {
        // Reads both Alt keys straight from GLFW's current context each frame instead of using key
        // events; with no context the hint is skipped.
        long win = GLFW.glfwGetCurrentContext();
        if (win == 0) return;
        boolean altDown = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
        // Stays visible during an Alt-drag even after Alt is let go, until the mouse is released.
        if (!altDown && !altDragging && !pipDragging) return;

        // Overlay semi-transparente no header indicando modo mover
        g.method_25294(PX, PY, PX + PW, PY + HEAD_H, 0xBB0A1A3A);
        // These hint strings are fixed text and do not go through Lang.
        String msg1 = "Alt + arrastar: mover janela  |  Alt + arrastar PIP: mover PIP";
        String msg2 = "Alt + scroll na janela: redimensionar janela  |  Alt + scroll no PIP: redimensionar PIP";
        int cx = PX + PW / 2;
        g.method_51433(font, msg1, cx - font.method_1727(msg1) / 2, PY + 14, 0xFF00D9FF, true);
        g.method_51433(font, msg2, cx - font.method_1727(msg2) / 2, PY + 25, 0xFF7C6FFF, true);
    }

    /**
     * The default spot is the panel's lower right, 8 pixels inside and above the player bar; the
     * same default is computed in getPipScreenRect and isCursorOverPip, which must stay in step
     * with this one.
     */
    private void renderPip(class_332 g) {
        int pw = PipManager.getPipW();
        int ph = PipManager.getPipH();
        int defX = PX + PW - pw - 8;
        int defY = PY + PH - PLAYER_H - ph - 8;
        int px = PipManager.getPipX(defX);
        int py = PipManager.getPipY(defY);

        // A 2-pixel border and a black backing go under the video so the area is visible before
        // the first frame.
        g.method_25294(px - 2, py - 2, px + pw + 2, py + ph + 2, C_BORDER);
        g.method_25294(px, py, px + pw, py + ph, 0xFF000000);
        PipManager.renderInHud(g, px, py, pw, ph);
        if (!PipManager.hasFrame()) {
            String t = Lang.t("video_loading");
            g.method_51433(font, t, px + (pw - font.method_1727(t)) / 2, py + (ph - 8) / 2, C_YELLOW, false);
        }
    }

    private void renderHeader(class_332 g, int mx, int my) {
        g.method_25294(PX, PY, PX+PW, PY+HEAD_H, BG_HEADER);
        g.method_51433(font, "SyvaVex", PX+12, PY+14, C_ACCENT, false);
        // Tabs are placed 70 pixels apart starting 80 pixels in; method_25402 hit-tests the same
        // offsets, so both must change together.
        int tx = PX+80;
        drawTab(g, tx,     PY+12, Lang.t("tab_radios"), activeTab==0, C_ACCENT, mx, my);
        drawTab(g, tx+70,  PY+12, Lang.t("tab_local"),  activeTab==1, C_ACCENT, mx, my);
        drawTab(g, tx+140, PY+12, Lang.t("tab_yt"),     activeTab==2, C_YT, mx, my);
        // The close box spans 16x16 pixels at the top right corner; the language button's width
        // follows its label and it sits just left of the close box.
        boolean hc = inBox(mx, my, PX+PW-20, PY+4, PX+PW-4, PY+20);
        g.method_51433(font, "X", PX+PW-16, PY+6, hc ? C_RED : C_DIM, false);
        String lb  = Lang.t("change_lang_btn");
        int    lbW = font.method_1727(lb)+10;
        int    lbX = PX+PW-22-lbW;
        boolean hl = inBox(mx, my, lbX, PY+4, lbX+lbW, PY+20);
        drawTag(g, lbX, PY+4, lb, hl ? C_WHITE : C_GRAY, hl ? BG_HOVER : BG_ITEM_A);


        // Centred at the top of the header while the FFmpeg download flag set in method_25426 is
        // on.
        if (ffmpegDownloading) {
            String st = Lang.t("ffmpeg_status");
            g.method_51433(font, st, PX + PW / 2 - font.method_1727(st) / 2, PY + 4, C_YELLOW, false);
        }
    }

    private void drawTab(class_332 g, int x, int y, String lbl,
                         boolean active, int ac, int mx, int my) {
        // Tab width is label width plus 20; the active tab gets a 2-pixel underline in its own
        // accent colour.
        int w = font.method_1727(lbl)+20;
        boolean hov = inBox(mx, my, x, y, x+w, y+20);
        if (active) g.method_25294(x, y+18, x+w, y+20, ac);
        g.method_51433(font, lbl, x+10, y+5,
                active ? ac : (hov ? C_GRAY : C_DIM), false);
    }

    private void renderSidebar(class_332 g, int mx, int my) {
        g.method_25294(SX, SY, SX+SW, SY+SH, BG_SIDEBAR);

        // The YouTube sidebar uses fixed vertical steps (10, 18, 52, 26) with no scrolling;
        // handleSidebarClick adds the same steps to find the install button.
        if (activeTab == 2) {
            int sy = SY + 10;
            g.method_51433(font, "▶  YouTube", SX+10, sy, C_YT, false);
            sy += 18;

            g.method_51440(font, class_2561.method_43470(Lang.t("yt_side_desc")), SX+8, sy, SW-16, C_GRAY, false);
            sy += 52;

            boolean ready = YoutubeSearch.isReady();
            boolean dling = YoutubeSearch.isDownloading();
            String  st    = ready ? Lang.t("yt_ready")
                    : dling ? YoutubeSearch.getDlStatus()
                    : Lang.t("yt_missing");
            g.method_51440(font, class_2561.method_43470(st), SX+8, sy, SW-16,
                    ready ? C_GREEN : C_YELLOW, false);
            sy += 26;
            // The install button is shown only when the tool is neither ready nor downloading, the
            // same condition the click handler checks.
            if (!ready && !dling) {
                int bx = SX+8, bw = SW-16;
                boolean hb = inBox(mx, my, bx, sy, bx+bw, sy+20);
                g.method_25294(bx, sy, bx+bw, sy+20, hb ? BG_HOVER : BG_SEL);
                g.method_25294(bx, sy, bx+1, sy+20, C_YT);
                g.method_25294(bx, sy, bx+bw, sy+1, C_YT);
                String btn = Lang.t("yt_install_btn");
                g.method_51433(font, btn, bx+(bw-font.method_1727(btn))/2, sy+6, C_WHITE, false);
            }
            return;
        }

        if (activeTab == 1) {
            g.method_51440(font, class_2561.method_43470(Lang.t("media_hint")), SX+10, SY+20, SW-20, C_DIM, false);
            return;
        }
        // The four filter groups are drawn between the paired calls on the sidebar rectangle and
        // shifted up by sideScroll.
        g.method_44379(SX, SY, SX+SW, SY+SH);
        int sy = SY+6-sideScroll;
        sy = drawSideGroup(g, sy, Lang.t("sidebar_bitrate"), mx, my);
        sy = drawSideGroup(g, sy, Lang.t("sidebar_country"), mx, my);
        sy = drawSideGroup(g, sy, Lang.t("sidebar_lang"),    mx, my);
        drawSideGroup(g, sy, Lang.t("sidebar_sort"), mx, my);
        g.method_44380();
    }

    /**
     * The item list is chosen by comparing the title with the localized group titles, so callers
     * must pass exactly those Lang strings. Layout is a 13-pixel title, 20-pixel rows and 8 pixels
     * after, and handleSGClick repeats these sizes; the return value is the top of the next group.
     */
    private int drawSideGroup(class_332 g, int y, String title, int mx, int my) {
        g.method_51433(font, title, SX+8, y, C_DIM, false); y += 13;
        List<String> items; int current;
        if (title.equals(Lang.t("sidebar_bitrate"))) {
            items   = Arrays.asList(Lang.t("br_all"),"<=64k","65-128k","129-192k","193-320k","320k+");
            current = selBitrate;
        } else if (title.equals(Lang.t("sidebar_country"))) {
            items = countries; current = selCountry;
        } else if (title.equals(Lang.t("sidebar_lang"))) {
            items = languages; current = selLanguage;
        } else {
            items = Arrays.asList(Lang.t("sort_relevance"),Lang.t("sort_name"),
                    Lang.t("sort_bitrate"),Lang.t("sort_country"));
            current = selSort;
        }
        for (int i = 0; i < items.size(); i++) {
            boolean sel = current == i;
            // The hover area starts at SX+2 while the highlight starts at SX+4; both stop 6 pixels
            // short of the right edge.
            boolean hov = inBox(mx, my, SX+2, y, SX+SW-6, y+20-1);
            if (sel)      g.method_25294(SX+4, y, SX+SW-6, y+20-1, BG_SEL);
            else if (hov) g.method_25294(SX+4, y, SX+SW-6, y+20-1, BG_HOVER);
            g.method_51433(font, cropPx(items.get(i), SW-20), SX+10, y+4,
                    sel ? C_WHITE : C_GRAY, false);
            y += 20;
        }
        return y + 8;
    }

    private void renderContent(class_332 g, int mx, int my) {
        g.method_25294(LX, PY+HEAD_H, LX+LW, PY+HEAD_H+SEARCH_H, BG_CONTENT);
        g.method_25294(LX, LY, LX+LW, LY+LH, BG_CONTENT);
        if      (activeTab == 0) renderRadioList(g, mx, my);
        else if (activeTab == 1) renderLocalList(g, mx, my);
        else                     renderYtList(g, mx, my);
    }

    private void renderRadioList(class_332 g, int mx, int my) {
        g.method_44379(LX, LY, LX+LW, LY+LH);
        for (int i = 0; i < filtered.size(); i++) {
            // Rows scrolled fully out of the list are skipped. Example: with scrollOff 50, row 0
            // at LY-50 ends at LY-16 and is skipped, while row 1 at LY-16 is drawn partly over the
            // top edge.
            int iy = LY + i*ITEM_H - scrollOff;
            if (iy+ITEM_H < LY || iy > LY+LH) continue;
            RadioStation s = filtered.get(i);
            boolean hov = inBox(mx, my, LX, iy, LX+LW, iy+ITEM_H);
            // The playing station is found by UUID, so a row stays marked even when the filter or
            // sort moves it.
            boolean pl  = nowUUID.equals(s.uuid);
            g.method_25294(LX, iy, LX+LW, iy+ITEM_H,
                    pl ? BG_PLAYING : (hov ? BG_HOVER : (i%2==0 ? BG_ITEM_A : BG_ITEM_B)));
            if (pl) g.method_25294(LX, iy, LX+2, iy+ITEM_H, C_ACCENT);
            g.method_51433(font, cropPx(s.name, LW-180), LX+10, iy+6, C_WHITE, false);
            g.method_51433(font, s.country+" | "+s.language, LX+10, iy+19, C_DIM, false);
            if (pl) drawBarsSmall(g, LX+LW-30, iy+10);
        }
        g.method_44380();
        drawScrollbar(g, filtered.size()*ITEM_H);
    }

    private void renderLocalList(class_332 g, int mx, int my) {
        g.method_44379(LX, LY, LX+LW, LY+LH);
        for (int i = 0; i < localFiles.size(); i++) {
            int iy = LY + i*ITEM_H - scrollOff;
            if (iy+ITEM_H < LY || iy > LY+LH) continue;
            LocalMedia m = localFiles.get(i);
            boolean hov = inBox(mx, my, LX, iy, LX+LW, iy+ITEM_H);
            // Local rows are marked as playing by file name, and only while local playback is
            // active.
            boolean pl  = isLocal && nowName.equals(m.name);
            g.method_25294(LX, iy, LX+LW, iy+ITEM_H,
                    pl ? BG_PLAYING : (hov ? BG_HOVER : (i%2==0 ? BG_ITEM_A : BG_ITEM_B)));
            if (pl) g.method_25294(LX, iy, LX+2, iy+ITEM_H, m.isVideo ? C_YELLOW : C_ACCENT);
            g.method_51433(font, cropPx(m.name, LW-80), LX+10, iy+13, pl ? C_WHITE : C_GRAY, false);
            drawTag(g, LX+LW-58, iy+10,
                    m.isVideo ? Lang.t("tag_video") : Lang.t("tag_audio"),
                    m.isVideo ? C_YELLOW : C_GREEN, 0xFF202020);
        }
        g.method_44380();
        drawScrollbar(g, localFiles.size()*ITEM_H);
    }

    /**
     * Content depends on state in this priority: searching, error, empty, tool not ready, no
     * results yet, and only then the result rows.
     */
    private void renderYtList(class_332 g, int mx, int my) {
        g.method_44379(LX, LY, LX+LW, LY+LH);


        // The thumbnail is 48x27 inside a 3-pixel pad, and the text starts at 3+48+6 = 57 pixels
        // from the list edge.
        final int TW      = 48;
        final int TH      = 27;
        final int TPAD    = 3;
        final int TEXT_OFF = TPAD + TW + 6;

        if ("searching".equals(ytStatus)) {
            String msg = Lang.t("yt_searching") + ".".repeat(1 + (tick / 6) % 3);
            g.method_51433(font, msg, LX+LW/2-font.method_1727(msg)/2, LY+LH/2-4, C_YELLOW, false);
        } else if ("error".equals(ytStatus)) {
            g.method_51433(font, Lang.t("yt_error"), LX+14, LY+LH/2-4, C_RED, false);
        } else if ("empty".equals(ytStatus)) {
            g.method_51433(font, Lang.t("yt_empty"), LX+14, LY+LH/2-4, C_GRAY, false);
        } else if (!YoutubeSearch.isReady()) {
            // While the tool is downloading its status line replaces the first install line.
            String l1 = YoutubeSearch.isDownloading() ? YoutubeSearch.getDlStatus() : Lang.t("yt_install_l1");
            String l2 = Lang.t("yt_install_l2");
            g.method_51433(font, l1, LX+LW/2-font.method_1727(l1)/2, LY+LH/2-12, C_YELLOW, false);
            g.method_51433(font, l2, LX+LW/2-font.method_1727(l2)/2, LY+LH/2+4, C_GRAY, false);
        } else if (ytResults.isEmpty()) {
            g.method_51433(font, "▶", LX+LW/2-font.method_1727("▶")/2, LY+LH/2-20, C_YT, false);
            String msg = Lang.t("yt_type_search");
            g.method_51433(font, msg, LX+LW/2-font.method_1727(msg)/2, LY+LH/2-4, C_DIM, false);
        } else {
            for (int i = 0; i < ytResults.size(); i++) {
                int iy = LY + i*ITEM_H - scrollOff;
                if (iy+ITEM_H < LY || iy > LY+LH) continue;
                YoutubeSearch.VideoResult vr = ytResults.get(i);

                boolean hov     = inBox(mx, my, LX, iy, LX+LW, iy+ITEM_H);
                // A YouTube row is marked as playing by title match, so two results with the same
                // title are both marked.
                boolean pl      = isYoutube && nowName.equals(vr.title);
                boolean loading = ytLoadingId.equals(vr.id) && !vr.id.isEmpty();


                g.method_25294(LX, iy, LX+LW, iy+ITEM_H,
                        pl ? BG_PLAYING : (hov ? BG_HOVER : (i%2==0 ? BG_ITEM_A : BG_ITEM_B)));
                if (pl)  g.method_25294(LX, iy, LX+2, iy+ITEM_H, C_YT);

                // ── Miniatura ─────────────────────────────────────────────
                int thumbY = iy + TPAD;
                int thumbX = LX + TPAD;

                // Short-circuits: an empty id or thumbnail URL skips the cache, and a row counts
                // as ready only if the request reports ready and the render call succeeds.
                boolean thumbReady = !vr.id.isEmpty()
                        && !vr.thumb.isEmpty()
                        && ThumbnailCache.request(vr.id, vr.thumb)
                        && ThumbnailCache.render(g, vr.id, thumbX, thumbY, TW, TH);

                // The placeholder keeps the row layout while a thumbnail loads; its centre shows a
                // spinner while this row's stream is resolving and a play mark otherwise.
                if (!thumbReady) {

                    g.method_25294(thumbX, thumbY, thumbX+TW, thumbY+TH, BG_PLAYER);

                    g.method_25294(thumbX,       thumbY,       thumbX+TW, thumbY+1,    C_BORDER);
                    g.method_25294(thumbX,       thumbY+TH-1,  thumbX+TW, thumbY+TH,   C_BORDER);
                    g.method_25294(thumbX,       thumbY,       thumbX+1,   thumbY+TH,  C_BORDER);
                    g.method_25294(thumbX+TW-1,  thumbY,       thumbX+TW,  thumbY+TH,  C_BORDER);

                    if (loading) {
                        // The spinner steps through four characters, one per tick.
                        char sp = "|/-\\".charAt(tick % 4);
                        g.method_51433(font, String.valueOf(sp),
                                thumbX + TW/2 - 3, thumbY + TH/2 - 4, C_YELLOW, false);
                    } else {
                        g.method_51433(font, "▶",
                                thumbX + TW/2 - 3, thumbY + TH/2 - 4,
                                hov ? C_YT : C_DIM, false);
                    }
                } else if (pl) {

                    // On a playing row with a thumbnail, the thumbnail is darkened and the small
                    // bars drawn on top of it.
                    g.method_25294(thumbX, thumbY, thumbX+TW, thumbY+TH, 0x55000000);
                    drawBarsSmall(g, thumbX + TW/2 - 7, thumbY + TH/2 - 7);
                }

                int tx        = LX + TEXT_OFF;
                // Title colour priority: playing, then resolving (yellow), then hover, then plain.
                int titleCol  = pl ? C_WHITE : (loading ? C_YELLOW : (hov ? C_WHITE : C_GRAY));
                g.method_51433(font, cropPx(vr.title, LW - TEXT_OFF - 70), tx, iy+6,  titleCol, false);

                // The duration is appended to the channel name only when the result has one.
                String sub = vr.channel + (vr.duration.isEmpty() ? "" : " "+vr.duration);
                g.method_51433(font, cropPx(sub, LW - TEXT_OFF - 50), tx, iy+19, C_DIM, false);

                drawTag(g, LX+LW-32, iy+10, "YT", C_YT, 0xFF200010);
            }
        }
        g.method_44380();
        drawScrollbar(g, ytResults.size()*ITEM_H);
    }

    private void drawScrollbar(class_332 g, int totalH) {
        // No scrollbar when the content fits. The thumb is proportional with a minimum of 16
        // pixels. Example: LH 300, content 900 gives a 100-pixel thumb, and scrollOff 300 places
        // it at LY + 300*200/600 = LY+100.
        if (totalH <= LH) return;
        int thumbH = Math.max(16, LH*LH/totalH);
        int by  = LY + scrollOff*(LH-thumbH)/Math.max(1, totalH-LH);
        g.method_25294(LX+LW-3, LY,   LX+LW, LY+LH, 0xFF0A0A14);
        g.method_25294(LX+LW-3, by,   LX+LW, by+thumbH, C_ACCENT);
    }

    private void renderPlayer(class_332 g, int mx, int my) {
        // A 1-pixel gradient line runs along the top of the player bar, with one colour step per
        // pixel column.
        int py = PY+PH-PLAYER_H;
        for (int i = 0; i < PW; i++)
            g.method_25294(PX+i, py, PX+i+1, py+1, lerp(C_ACCENT, C_PINK, (float)i/PW));
        g.method_25294(PX, py+1, PX+PW, PY+PH, BG_PLAYER);

        // With nothing playing only a hint is shown; method_25402 checks the same empty name
        // before testing any player control.
        if (nowName.isEmpty()) {
            String h = Lang.t("player_hint");
            g.method_51433(font, h, PX+PW/2-font.method_1727(h)/2, py+PLAYER_H/2-3, C_DIM, false);
            return;
        }

        drawBarsBig(g, PX+8, py+8);

        boolean paused = RadioPlayer.isPaused();
        // Leaves room for the controls on the right by cropping the name to PW-300 pixels before
        // adding the paused label.
        String dispName = cropPx(nowName, PW-300) + (paused ? "  ["+Lang.t("paused_label")+"]" : "");
        int nameColor = paused ? C_YELLOW : C_WHITE;

        g.method_51433(font, dispName, PX+58, py+10, nameColor, false);


        // Radio streams show country, codec and bitrate; YouTube and local items show a fixed
        // label instead.
        String info = isYoutube ? Lang.t("info_youtube")
                : isLocal   ? (isVideo ? Lang.t("info_local_vid") : Lang.t("info_local_aud"))
                : nowCtr+" | "+nowCodec+" | "+nowBR+"kbps";
        g.method_51433(font, info, PX+58, py+22, isYoutube ? C_YT : C_GRAY, false);


        int btnH  = 18;
        int btnY  = py + (PLAYER_H - btnH) / 2 + 4;

        // Seeking and the -10/+10 buttons work only for YouTube and local items; a radio stream
        // shows the buttons dimmed and ignores clicks.
        boolean canSeek = isYoutube || isLocal;


        // Buttons are laid out right to left from this point: +10, pause, -10, stop, repeat, with
        // 8-pixel gaps. Widths follow the label text, so a longer translation moves every button
        // to its left, and method_25402 rebuilds the same chain to hit-test them.
        int centerX = PX + PW - 10;


        String plusLbl = "+10";
        int plusW = font.method_1727(plusLbl) + 14;
        int plusX = centerX - plusW;
        boolean hPlus = canSeek && inBox(mx, my, plusX, btnY, plusX+plusW, btnY+btnH);
        g.method_25294(plusX, btnY, plusX+plusW, btnY+btnH, hPlus ? BG_HOVER : 0xFF0A0A28);
        g.method_25294(plusX, btnY, plusX+plusW, btnY+1, C_ACCENT);
        g.method_51433(font, plusLbl, plusX+7, btnY+5, canSeek ? C_WHITE : C_DIM, false);


        // The pause button width depends on whether its label reads pause or resume, which shifts
        // the buttons to its left when the state changes.
        String pLbl = paused ? Lang.t("btn_resume") : Lang.t("btn_pause");
        int pW = font.method_1727(pLbl) + 14;
        int pX = plusX - pW - 8;
        boolean hP = inBox(mx, my, pX, btnY, pX+pW, btnY+btnH);
        int pBd = paused ? C_GREEN : C_ACCENT;
        g.method_25294(pX, btnY, pX+pW, btnY+btnH, hP ? BG_HOVER : (paused ? 0xFF1A2800 : 0xFF0A0A28));
        g.method_25294(pX, btnY, pX+pW, btnY+1, pBd);
        g.method_51433(font, pLbl, pX+7, btnY+5, paused ? C_GREEN : C_WHITE, false);


        String minusLbl = "-10";
        int minusW = font.method_1727(minusLbl) + 14;
        int minusX = pX - minusW - 8;
        boolean hMinus = canSeek && inBox(mx, my, minusX, btnY, minusX+minusW, btnY+btnH);
        g.method_25294(minusX, btnY, minusX+minusW, btnY+btnH, hMinus ? BG_HOVER : 0xFF0A0A28);
        g.method_25294(minusX, btnY, minusX+minusW, btnY+1, C_ACCENT);
        g.method_51433(font, minusLbl, minusX+7, btnY+5, canSeek ? C_WHITE : C_DIM, false);


        String stopLbl = Lang.t("btn_stop_lbl");
        int stopW = font.method_1727(stopLbl) + 14;
        int stopX = minusX - stopW - 8;
        boolean hStop = inBox(mx, my, stopX, btnY, stopX+stopW, btnY+btnH);
        g.method_25294(stopX, btnY, stopX+stopW, btnY+btnH, hStop ? BG_HOVER : 0xFF280A0A);
        g.method_25294(stopX, btnY, stopX+stopW, btnY+1, C_RED);
        g.method_51433(font, stopLbl, stopX+7, btnY+5, C_WHITE, false);


        String repLbl = Lang.t("btn_repeat_lbl");
        int repW = font.method_1727(repLbl) + 14;
        int repX = stopX - repW - 8;
        boolean hRep = inBox(mx, my, repX, btnY, repX+repW, btnY+btnH);
        int repBg = repeatEnabled ? 0xFF0A2820 : 0xFF0A0A28;
        int repBd = repeatEnabled ? C_GREEN    : C_ACCENT;
        g.method_25294(repX, btnY, repX+repW, btnY+btnH, hRep ? BG_HOVER : repBg);
        g.method_25294(repX, btnY, repX+repW, btnY+1, repBd);
        g.method_51433(font, repLbl, repX+7, btnY+5, repeatEnabled ? C_GREEN : C_WHITE, false);


        int barX = PX + 12;
        int barY = py + 66;
        int barW = PW - 24;
        int barH = 6;


        g.method_25294(barX-1, barY-1, barX+barW+1, barY+barH+1, C_BORDER);
        g.method_25294(barX, barY, barX+barW, barY+barH, 0xFF15151F);


        // The fill fraction is clamped to 0..1 even if the reported position passes the duration.
        // Example: position 30 of 120 seconds on a 600-pixel bar fills 150 pixels, with the handle
        // drawn at that point.
        double pos = canSeek ? RadioPlayer.getPositionSeconds() : 0;
        double dur = nowDurationSec; // 0 = desconhecida
        if (canSeek && dur > 0) {
            double frac = Math.max(0, Math.min(1, pos / dur));
            int fw = (int) Math.round(barW * frac);
            g.method_25294(barX, barY, barX+fw, barY+barH, C_ACCENT);
            int hx = barX + fw;
            g.method_25294(hx-2, barY-3, hx+2, barY+barH+3, C_WHITE);
        } else if (canSeek) {

            String unkDur = Lang.t("no_duration");
            g.method_51433(font, unkDur, barX + 4, barY - 1, C_DIM, false);
        }

        // Radio streams show "--:--" for both times, and an unknown duration shows it on the
        // right.
        String tpos = canSeek ? fmtTime(pos) : "--:--";
        String tdur = (canSeek && dur > 0) ? fmtTime(dur) : "--:--";
        g.method_51433(font, tpos, barX, barY + 10, C_GRAY, false);
        g.method_51433(font, tdur, barX + barW - font.method_1727(tdur), barY + 10, C_GRAY, false);


        // The volume bar is a fixed 140 pixels. Example: volume 80 fills 140*80/100 = 112 pixels.
        int vbX = PX + 12, vbY = py + 84, vbW = 140, vbH = 6;
        g.method_25294(vbX-1, vbY-1, vbX+vbW+1, vbY+vbH+1, C_BORDER);
        g.method_25294(vbX, vbY, vbX+vbW, vbY+vbH, 0xFF15151F);
        int vfw = vbW * vol / 100;
        g.method_25294(vbX, vbY, vbX+vfw, vbY+vbH, C_GREEN);
        int vhx = vbX + vfw;
        g.method_25294(vhx-2, vbY-3, vhx+2, vbY+vbH+3, C_WHITE);
        g.method_51433(font, "VOL "+vol+"%", vbX+vbW+10, vbY-1, C_GRAY, false);
    }

    private void renderLangPicker(class_332 g, int mx, int my) {
        // The backdrop alpha goes up to 204 of 255; it is drawn even while fading out, but the
        // panel is skipped once a closing fade drops below 0.05.
        int al = (int)(langAlpha * 204);
        g.method_25294(0, 0, field_22789, field_22790, al << 24);
        if (!showLangPicker && langAlpha < .05f) return;
        // Languages are laid out in the key order of Lang.AVAILABLE, two per row.
        List<String> codes = new ArrayList<>(Lang.AVAILABLE.keySet());
        int rows   = (int) Math.ceil(codes.size() / (double) LANG_COLS);
        // Example: five languages give 3 rows, a panel 2*150+8+16 = 324 pixels wide and 60+3*32+8
        // = 164 tall, centred in the window; the click handler repeats this arithmetic.
        int panelW = LANG_COLS * LANG_BTN_W + (LANG_COLS-1) * LANG_GAP + 16;
        int panelH = 60 + rows*(LANG_BTN_H+LANG_GAP) + 8;
        int px = (field_22789-panelW)/2, py = (field_22790-panelH)/2;
        int pa = (int)(langAlpha * 255);
        // Fading replaces the alpha byte of each colour with the picker alpha, so the whole panel
        // fades together.
        g.method_25294(px-2, py-2, px+panelW+2, py+panelH+2, (pa<<24)|(C_ACCENT&0x00FFFFFF));
        g.method_25294(px, py, px+panelW, py+panelH, (pa<<24)|0x141420);
        String t1 = Lang.t("choose_lang"), t2 = Lang.t("choose_sub");
        g.method_51433(font, t1, px+(panelW-font.method_1727(t1))/2, py+14, pa<<24|(C_WHITE&0x00FFFFFF), false);
        g.method_51433(font, t2, px+(panelW-font.method_1727(t2))/2, py+28, pa<<24|(C_DIM&0x00FFFFFF), false);
        int sY = py+48;
        for (int i = 0; i < codes.size(); i++) {
            int col=i%LANG_COLS, row=i/LANG_COLS;
            int bx=px+8+col*(LANG_BTN_W+LANG_GAP), by=sY+row*(LANG_BTN_H+LANG_GAP);
            String code=codes.get(i), name=Lang.AVAILABLE.get(code);
            boolean hov=inBox(mx,my,bx,by,bx+LANG_BTN_W,by+LANG_BTN_H);
            boolean sel=code.equals(Lang.getCurrent());
            g.method_25294(bx,by,bx+LANG_BTN_W,by+LANG_BTN_H,
                    pa<<24|((sel?BG_SEL:(hov?BG_HOVER:BG_ITEM_A))&0x00FFFFFF));
            int bd=pa<<24|((sel?C_ACCENT:(hov?C_GRAY:C_BORDER))&0x00FFFFFF);
            g.method_25294(bx,by,bx+LANG_BTN_W,by+1,bd);
            g.method_25294(bx,by+LANG_BTN_H-1,bx+LANG_BTN_W,by+LANG_BTN_H,bd);
            g.method_25294(bx,by,bx+1,by+LANG_BTN_H,bd);
            g.method_25294(bx+LANG_BTN_W-1,by,bx+LANG_BTN_W,by+LANG_BTN_H,bd);
            g.method_51433(font,name,
                    bx+(LANG_BTN_W-font.method_1727(name))/2,by+8,
                    pa<<24|((sel||hov?C_WHITE:C_GRAY)&0x00FFFFFF),false);
        }
    }



    private void drawBarsSmall(class_332 g, int x, int y) {
        boolean p = RadioPlayer.isPaused();
        for (int i = 0; i < 5; i++) {
            // Five bars, 3 pixels wide at a 4-pixel pitch and bottom-aligned in 14 pixels; live
            // and unpaused heights run from 4 to 14, otherwise a flat 3.
            int h = live&&!p ? (int)(bh[i]*12)+2 : 3;
            g.method_25294(x+i*4, y+(14-h), x+i*4+3, y+14, lerp(C_ACCENT, C_PINK, i/4f));
        }
    }

    private void drawBarsBig(class_332 g, int x, int y) {
        boolean p = RadioPlayer.isPaused();
        for (int i = 0; i < bh.length; i++) {
            // Seven bars, 5 pixels wide at a 7-pixel pitch inside 36 pixels; live heights run from
            // 9 to 32, otherwise 4.
            int h = live&&!p ? (int)(bh[i]*28)+4 : 4;
            g.method_25294(x+i*7, y+(36-h), x+i*7+5, y+36, lerp(C_ACCENT, C_PINK, i/6f));
        }
    }

    /**
     * Tag width is text plus 6 pixels of padding; x is the left edge, so callers place long labels
     * by hand.
     */
    private void drawTag(class_332 g, int x, int y, String txt, int tc, int bg) {
        int w = font.method_1727(txt)+6;
        g.method_25294(x, y, x+w, y+TAG_H-6, bg);
        g.method_51433(font, txt, x+3, y+3, tc, false);
    }

    private static int lerp(int a, int b, float t) {
        t = class_3532.method_15363(t, 0f, 1f);
        // Blends each colour channel on its own and forces full alpha. Example: red channel at t
        // 0.5 between 0x7C (124) and 0xFF (255) gives 124 + 131*0.5 = 189 after truncation.
        return 0xFF000000
                |((int)((a>>16&0xFF)+((b>>16&0xFF)-(a>>16&0xFF))*t))<<16
                |((int)((a>>8&0xFF)+((b>>8&0xFF)-(a>>8&0xFF))*t))<<8
                |((int)((a&0xFF)+((b&0xFF)-(a&0xFF))*t));
    }

    /**
     * Half-open: the left and top edges are inside, the right and bottom edges are not.
     */
    private boolean inBox(int mx,int my,int x1,int y1,int x2,int y2){
        return mx>=x1&&mx<x2&&my>=y1&&my<y2;
    }

    private String cropPx(String s, int maxPx) {
        // Removes one character at a time until the text plus "..." fits, keeping at least one
        // character, so a very narrow limit can still yield text wider than maxPx.
        if (font.method_1727(s)<=maxPx)return s;
        while (s.length()>1 && font.method_1727(s+"...")>maxPx) s=s.substring(0,s.length()-1);
        return s+"...";
    }



    private void togglePause() {
        // Pauses or resumes the audio player and, for video, the PIP too, so picture and sound
        // stay in the same state.
        if (nowName.isEmpty()) return;
        if (RadioPlayer.isPaused()) {
            RadioPlayer.resume();
            if (isVideo) PipManager.resume();
        } else {
            RadioPlayer.pause();
            if (isVideo) PipManager.pause();
        }
    }

    /**
     * Executa um seek para o ponto 'seconds'.
     * Com vídeo no PIP: reposiciona o PIP e religa o áudio a partir do novo pipe.
     * Caso contrário: delega ao RadioPlayer.seekTo.
     */
    private void doSeek(double seconds) {
        if (isVideo && PipManager.isActive()) {

            // The duration is captured up front and applied again after the audio restarts, both
            // right away and on connect, so the progress bar keeps its length across the pipe
            // change.
            double dur = nowDurationSec;
            PipManager.seekTo(seconds);
            // Waits for the PIP's new audio stream the same way starting playback does: 20 ms
            // polls for up to 5 seconds while the PIP is active.
            Thread pipeWaiter = new Thread(() -> {
                InputStream audio = null;
                long deadline = System.nanoTime() + 5_000_000_000L;
                while (audio == null && PipManager.isActive()
                        && System.nanoTime() < deadline) {
                    audio = PipManager.getAudioStream();
                    if (audio == null) {
                        try { Thread.sleep(20); }
                        catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
                    }
                }
                if (audio != null && PipManager.isActive()) {
                    final double keepDur = dur;
                    // The seek target is passed as the starting offset so the reported position
                    // continues from the new point instead of zero.
                    RadioPlayer.playFromPipe(audio, seconds,
                            () -> { live = true; RadioPlayer.setKnownDuration(keepDur); },
                            () -> { live = false; maybeAutoRepeat(); });
                    RadioPlayer.setKnownDuration(keepDur);
                }
            }, "SyvaVex-SeekPipe");
            pipeWaiter.setDaemon(true);
            pipeWaiter.start();
        } else {

            RadioPlayer.seekTo(seconds);
        }
    }

    /** Aplica um deslocamento aditivo. Resolve o ponto-base no tick, não no clique. */
    private void seekRel(int deltaSeconds) {
        // Radio streams cannot seek, so the request is dropped.
        if (!isYoutube && !isLocal) return;

        // Each click adds to the sum and restarts the 8-tick cooldown. Example: three +10 clicks
        // in quick succession turn into one +30 seek, measured from the position when the cooldown
        // runs out.
        pendingSeekSeconds += deltaSeconds;
        seekCooldownTicks = 8;
    }

    private void playRadio(RadioStation s) {
        // Stops whatever is playing, which also clears the state that the next lines set again.
        stopNow();
        nowUUID=s.uuid; nowName=s.name; nowCtr=s.country; nowCodec=s.codec; nowBR=s.bitrate;
        isLocal=false; isVideo=false; isYoutube=false; live=false;
        lastPlayAction = () -> playRadio(s);
        // Streams have no known length, so the seek bar stays in the unknown state.
        nowDurationSec = 0; RadioPlayer.setKnownDuration(0);
        // live turns true only when the stream connects; the stop callback may restart the station
        // through repeat.
        RadioPlayer.play(s.url,
                () -> { live = true; RadioHUD.live = true; RadioHUD.nowName = s.name; },
                () -> { live = false; maybeAutoRepeat(); });
        RadioHUD.nowName=s.name;
    }

    private void playLocal(LocalMedia m) {
        stopNow();
        // Unlike radio and YouTube, local playback is marked live immediately instead of waiting
        // for a connect callback.
        nowName=m.name; isLocal=true; isVideo=m.isVideo; isYoutube=false; live=true;
        lastPlayAction = () -> playLocal(m);
        nowDurationSec = 0; RadioPlayer.setKnownDuration(0);


        // Probes the duration in the background and applies it on the client thread.
        RadioPlayer.probeDurationAsync(m.path, d ->
                class_310.method_1551().execute(() -> {
                    // Only while this file is still the one playing.
                    if (d > 0 && isLocal && m.name.equals(nowName)) { nowDurationSec = d; RadioPlayer.setKnownDuration(d); }
                }));
        if (m.isVideo) {
            // Video files go through the PIP, and their audio is read from its pipe like a muxed
            // YouTube stream; audio files go straight to the seekable player.
            PipManager.start(m.path, 0);
            Runnable onStp = () -> { live = false; maybeAutoRepeat(); };
            Thread pipeWaiter = new Thread(() -> {
                InputStream audio = null;
                long deadline = System.nanoTime() + 5_000_000_000L;
                while (audio == null && PipManager.isActive()
                        && System.nanoTime() < deadline) {
                    audio = PipManager.getAudioStream();
                    if (audio == null) {
                        try { Thread.sleep(20); }
                        catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
                    }
                }
                // Gives up quietly if the stream never appears or the PIP stopped meanwhile; the
                // empty connect callback is there because live is already true.
                if (audio != null && PipManager.isActive())

                    RadioPlayer.playFromPipe(audio, 0,
                            () -> { },
                            onStp);
            }, "SyvaVex-PipeWaiter-Local");
            pipeWaiter.setDaemon(true);
            pipeWaiter.start();
        } else {
            RadioPlayer.playSeekable(m.path, 0,
                    () -> { }, () -> { live = false; maybeAutoRepeat(); });
        }
        // The HUD is marked live right away, matching the live flag set above.
        RadioHUD.nowName = m.name;
        RadioHUD.live = true;
    }

    /**
     * Called from the stop callbacks of every play path. It captures the action at call time and
     * queues it on the client executor instead of running it inside the callback.
     */
    private void maybeAutoRepeat() {
        if (!repeatEnabled || lastPlayAction == null) return;
        Runnable a = lastPlayAction;

        class_310.method_1551().execute(a);
    }

    private void stopNow() {
        // Raising the counter makes every in-flight YouTube callback from an earlier request do
        // nothing.
        ytRequestSeq++;
        YoutubeSearch.cancelPending();
        // Stops both the audio player and the PIP, whichever kind of item was playing.
        RadioPlayer.stop(); PipManager.stop();
        nowUUID=""; nowName=""; live=false;
        isLocal=false; isVideo=false; isYoutube=false;
        // The HUD is cleared as well, so it stops showing the old title even with the panel
        // closed.
        ytLoadingId = ""; nowDurationSec = 0; RadioPlayer.setKnownDuration(0);
        RadioHUD.nowName = ""; RadioHUD.live = false;
        // O repeat fica como o jogador deixou (e salvou); só a última ação é limpa
        lastPlayAction = null;
    }

    /**
     * Returns true when the click was used. On the YouTube tab every sidebar click is used, even
     * off the button; on the local tab it returns false so later handlers still see the click.
     */
    private boolean handleSidebarClick(int x, int y) {
        if (!inBox(x, y, SX, SY, SX+SW, SY+SH)) return false;
        if (activeTab == 2) {
            if (!YoutubeSearch.isReady() && !YoutubeSearch.isDownloading()) {

                int bx = SX + 8;
                int bw = SW - 16;
                // SY + 106 matches the steps renderSidebar takes down to the install button.
                int sy = SY + 10 + 18 + 52 + 26;
                if (inBox(x, y, bx, sy, bx+bw, sy+20))
                    YoutubeSearch.ensureAsync(() -> {}, () -> {});
            }
            return true;
        }
        if (activeTab != 0) return false;
        // The groups are checked in the same order and at the same offsets drawSideGroup uses.
        // Integer.MIN_VALUE is a sentinel meaning a row in that group was hit and the click is
        // used.
        int sy = SY+6-sideScroll;
        sy = handleSGClick(x, y, sy, Arrays.asList(Lang.t("br_all"),"<=64k","65-128k","129-192k","193-320k","320k+"),selBitrate,v->selBitrate=v);
        if (sy==Integer.MIN_VALUE)return true;
        sy = handleSGClick(x, y, sy, countries,  selCountry,  v->selCountry=v);
        if (sy==Integer.MIN_VALUE)return true;
        sy = handleSGClick(x, y, sy, languages,  selLanguage, v->selLanguage=v);
        if (sy==Integer.MIN_VALUE)return true;
        handleSGClick(x, y, sy, Arrays.asList(Lang.t("sort_relevance"),Lang.t("sort_name"),Lang.t("sort_bitrate"),Lang.t("sort_country")),selSort,v->selSort=v);
        return true;
    }

    /**
     * Rows start 13 pixels below the group top and are 20 pixels tall. Clicking the row already
     * selected does not refilter. Otherwise it returns startY + 13 + rows*20 + 8, the next group's
     * top, as drawSideGroup does.
     */
    private int handleSGClick(int x,int y,int startY,List<String> items,int cur,IntConsumer set){
        int iy=startY+13;
        for(int i=0;i<items.size();i++){
            int y1=iy+i*20;
            if(inBox(x,y,SX+2,y1,SX+SW-6,y1+20-1)){if(cur!=i){set.accept(i);applyFilter();}return Integer.MIN_VALUE;}
        }
        return iy+items.size()*20+8;
    }

    /**
     * These raw entry points pass input from outside straight into the screen's own handlers, so
     * it follows the same code paths as normal events.
     */
    public void handleRawMouseClick(double mx, double my, int btn) {
        method_25402(new class_11909(mx, my, new class_11910(btn, 0)), false);
    }
    /**
     * The drag delta is taken from the position stored by the last click or drag.
     */
    public void handleRawMouseDrag(double mx, double my, int btn) {
        method_25403(new class_11909(mx, my, new class_11910(btn, 0)), mx - lastMX, my - lastMY);
    }
    /**
     * Ends all drags just as method_25406 does.
     */
    public void handleRawMouseRelease() {
        draggingVol = false; draggingSeek = false;
        altDragging = false; pipDragging = false;
    }
    public void handleRawScroll(double mx, double my, double dy) {
        method_25401(mx, my, 0, dy);
    }
    public void handleRawKey(int key) {
        method_25404(new class_11908(key, 0, 0));
    }




    /**
     * Clicks are checked in priority order: Alt-drag, language picker, tabs, close, language
     * button, sidebar, player controls, list rows, then the superclass.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = click.comp_4798(), my = click.comp_4799();
        int x=(int)mx, y=(int)my;
        lastMX=mx; lastMY=my;

        // Alt with the left button down starts moving the panel. Over the PIP the click is used
        // and does nothing else, so it neither moves the panel nor reaches anything under the PIP.
        if (isAltDown()) {
            long win = GLFW.glfwGetCurrentContext();
            boolean leftBtn = win != 0 && GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            if (leftBtn) {

                if (isVideo && PipManager.isActive() && isCursorOverPip(x, y)) {

                    return true;
                }

                altDragging     = true;
                altDragStartMX  = mx;    altDragStartMY  = my;
                altDragStartPX  = PX;    altDragStartPY  = PY;
                return true;
            }
        }


        // The picker is modal: while it is shown or still fading it takes every click, and during
        // the closing fade clicks do nothing.
        if (showLangPicker || langAlpha > 0.01f) {
            if (!showLangPicker) return true;
            List<String> codes=new ArrayList<>(Lang.AVAILABLE.keySet());
            int rows=(int) Math.ceil(codes.size()/(double)LANG_COLS);
            // Recomputes the grid from the same constants as renderLangPicker, so a button's hit
            // area matches where it is drawn.
            int startY=(field_22790-(60+rows*(LANG_BTN_H+LANG_GAP)+8))/2+48;
            int px=(field_22789-(LANG_COLS*LANG_BTN_W+(LANG_COLS-1)*LANG_GAP+16))/2;
            for (int i=0;i<codes.size();i++){
                int bx=px+8+(i%LANG_COLS)*(LANG_BTN_W+LANG_GAP);
                int by=startY+(i/LANG_COLS)*(LANG_BTN_H+LANG_GAP);
                if(inBox(x,y,bx,by,bx+LANG_BTN_W,by+LANG_BTN_H)){
                    Lang.set(codes.get(i)); showLangPicker=false;
                    if (searchBox != null) searchBox.method_1887(searchHint());
                    // Rebuilds the filter lists after switching language so the localized "all"
                    // entry at index 0 changes too.
                    buildFilters(); applyFilter(); return true;
                }
            }
            return true;
        }

        // Abas
        if (y>=PY+12&&y<=PY+32) {
            // The tab band runs from y PY+12 to PY+32 inclusive; switching tabs clears the search
            // text, YouTube results and scroll position.
            int tx=PX+80;
            if(x>=tx&&x<tx+font.method_1727(Lang.t("tab_radios"))+20){if(activeTab!=0){activeTab=0;clearSearch();applyFilter();}return true;}
            if(x>=tx+70&&x<tx+70+font.method_1727(Lang.t("tab_local"))+20){if(activeTab!=1){activeTab=1;applyFilter();clearSearch();}return true;}
            // The YouTube tab's hit width is measured from the fixed word "YouTube", not from the
            // localized tab label drawn in renderHeader.
            if(x>=tx+140&&x<tx+140+font.method_1727("YouTube")+20){if(activeTab!=2){activeTab=2;applyFilter();clearSearch();}return true;}
        }
        // X fechar
        if(inBox(x,y,PX+PW-20,PY+4,PX+PW-4,PY+20)){this.method_25419();return true;}
        // Botão idioma
        String lb=Lang.t("change_lang_btn"); int lbW=font.method_1727(lb)+10, lbX=PX+PW-22-lbW;
        // Reopening the picker restarts its fade from zero.
        if(inBox(x,y,lbX,PY+4,lbX+lbW,PY+20)){showLangPicker=true;langAlpha=0;return true;}

        if (handleSidebarClick(x,y))return true;
        // Player controls exist only while something is playing; their positions are rebuilt from
        // the same text widths renderPlayer uses.
        if (!nowName.isEmpty()) {
            int py   = PY + PH - PLAYER_H;
            int btnH = 18;
            int btnY = py + (PLAYER_H - btnH) / 2 + 4;
            boolean canSeek = isYoutube || isLocal;
            int centerX = PX + PW - 10;


            int plusW    = font.method_1727("+10") + 14;
            int plusX    = centerX - plusW;
            int pW       = font.method_1727(RadioPlayer.isPaused() ? Lang.t("btn_resume") : Lang.t("btn_pause")) + 14;
            int pX       = plusX - pW - 8;
            int minusW   = font.method_1727("-10") + 14;
            int minusX   = pX - minusW - 8;
            int stopW2   = font.method_1727(Lang.t("btn_stop_lbl")) + 14;
            int stopX2   = minusX - stopW2 - 8;
            int repW2    = font.method_1727(Lang.t("btn_repeat_lbl")) + 14;
            int repX2    = stopX2 - repW2 - 8;

            // Toggling repeat saves the config right away; the flag is static, so it survives
            // reopening the screen.
            if (inBox(x, y, repX2, btnY, repX2+repW2, btnY+btnH)) {
                repeatEnabled = !repeatEnabled;
                RadioConfig.repeat = repeatEnabled;
                RadioConfig.save();
                return true;
            }

            // Stop uses stopNow, which clears lastPlayAction, so a stopped item is not restarted
            // by repeat.
            if (inBox(x, y, stopX2, btnY, stopX2+stopW2, btnY+btnH)) {
                stopNow();
                return true;
            }

            if (canSeek && inBox(x, y, minusX, btnY, minusX+minusW, btnY+btnH)) {
                seekRel(-10); return true;
            }

            if (inBox(x, y, pX, btnY, pX+pW, btnY+btnH)) {
                togglePause(); return true;
            }

            if (canSeek && inBox(x, y, plusX, btnY, plusX+plusW, btnY+btnH)) {
                seekRel(+10); return true;
            }


            int barX = PX + 12;
            int barY = py + 66;
            int barW = PW - 24;
            int barH = 6;
            // The bar's hit area extends 2 pixels to each side and 4 above and below. Example: a
            // click 150 pixels along a 600-pixel bar of a 120-second item queues an absolute seek
            // to 30 seconds.
            if (canSeek && nowDurationSec > 0 && inBox(x, y, barX-2, barY-4, barX+barW+2, barY+barH+4)) {
                double frac = (double)(x - barX) / Math.max(1, barW);
                frac = Math.max(0, Math.min(1, frac));

                // A bar click replaces any queued relative steps and fires after a 6-tick delay,
                // so one click followed by a drag leads to a single seek.
                pendingSeekAbs = frac * nowDurationSec;
                pendingSeekSeconds = 0;
                seekCooldownTicks = 6;
                draggingSeek = true;
                return true;
            }

            int vbX = PX + 12;
            int vbY = py + 84;
            int vbW = 140;
            int vbH = 6;
            if (inBox(x, y, vbX-2, vbY-4, vbX+vbW+2, vbY+vbH+4)) {
                // Example: clicking 70 pixels into the 140-pixel bar sets 50%. Clicks in the
                // padding outside the bar are clamped to 0 or 100.
                int nv = (x - vbX) * 100 / Math.max(1, vbW);
                vol = Math.max(0, Math.min(100, nv));
                RadioPlayer.setVolume(vol);
                // The config is saved on every volume change, including each step of a drag.
                RadioConfig.volume = vol; RadioConfig.save();
                draggingVol = true;
                return true;
            }
        }


        if(inBox(x,y,LX,LY,LX+LW,LY+LH)) {
            // Maps the click to a row by adding the scroll offset. Example: y = LY+40 with
            // scrollOff 20 gives (40+20)/34 = row 1.
            int idx=(y-LY+scrollOff)/ITEM_H;
            if(activeTab==0&&idx>=0&&idx<filtered.size())   {playRadio(filtered.get(idx));return true;}
            if(activeTab==1&&idx>=0&&idx<localFiles.size()) {playLocal(localFiles.get(idx));return true;}
            if(activeTab==2&&idx>=0&&idx<ytResults.size())  {playYoutube(ytResults.get(idx));return true;}
        }
        // Clicks that hit nothing above, including those in the list past the last row, go to the
        // superclass, which lets the search box take focus.
        return super.method_25402(click, doubled);
    }

    private void clearSearch() {
        query=""; lastQ="";
        if(searchBox!=null){searchBox.method_1852("");searchBox.method_1887(searchHint());}
        // Clearing ytLastQuery lets the same query be searched again after a tab switch.
        ytLastQuery=""; ytResults=new ArrayList<>(); ytStatus=""; scrollT=0; scrollF=0; scrollOff=0;
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        double mx = click.comp_4798(), my = click.comp_4799();
        int x=(int)mx, y=(int)my;
        lastMX=mx; lastMY=my;


        // New origin is the start origin plus the total mouse offset, clamped so the panel stays
        // fully inside the window; recalcLayout then moves the sub-areas and saves the position.
        if (altDragging) {
            int nx = altDragStartPX + (int)(mx - altDragStartMX);
            int ny = altDragStartPY + (int)(my - altDragStartMY);

            PX = Math.max(0, Math.min(nx, field_22789  - PW));
            PY = Math.max(0, Math.min(ny, field_22790 - PH));
            recalcLayout();
            return true;
        }

        // Volume dragging uses only the x position, so it continues even when the cursor leaves
        // the bar vertically.
        if(draggingVol){
            int vbX=PX+12;int vbW=140;
            int nv=(x-vbX)*100/Math.max(1,vbW);
            vol=Math.max(0,Math.min(100,nv));
            RadioPlayer.setVolume(vol);RadioConfig.volume=vol;RadioConfig.save();return true;
        }
        // Each drag step replaces the absolute target and restarts the cooldown, so the seek fires
        // 6 ticks after the mouse stops moving.
        if(draggingSeek&&nowDurationSec>0){
            int barX=PX+12, barW=PW-24;
            double frac=(double)(x-barX)/Math.max(1,barW);
            frac=Math.max(0,Math.min(1,frac));
            pendingSeekAbs=frac*nowDurationSec;
            pendingSeekSeconds=0; seekCooldownTicks=6; return true;
        }
        // Drags that are not handled here go to the superclass, for example a selection drag in
        // the search box.
        return super.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        draggingVol=false; draggingSeek=false;
        altDragging=false; pipDragging=false;
        // Always reports the release as used, whatever was under the cursor.
        return true;
    }

    @Override
    public boolean method_25401(double mx, double my, double scrollX, double amount) {
        int x=(int)mx, y=(int)my;


        // Alt plus wheel resizes the PIP when over it, otherwise the panel; neither case scrolls
        // the lists.
        if (isAltDown()) {
            if (isVideo && PipManager.isActive() && isCursorOverPip(x, y)) {

                // Only the whole part of the scroll amount is passed, so fractional smooth-scroll
                // steps below 1 give 0.
                PipManager.resizePip((int) amount);
            } else {

                // Width changes by 20 pixels per wheel unit and height by 70% of that, each
                // clamped between the minimum and the window size.
                int delta = (int)(amount * RESIZE_STEP);

                int newPW = Math.max(MIN_PW, Math.min(PW + delta, field_22789));
                int newPH = Math.max(MIN_PH, Math.min(PH + (int)(delta * 0.7f), field_22790));


                // Half the size change is applied to the origin so the panel grows or shrinks
                // around its centre. Example: one unit from 780x540 gives 800x554 and moves the
                // origin 10 left and 7 up before clamping.
                PX += (PW - newPW) / 2;
                PY += (PH - newPH) / 2;
                PW = newPW;
                PH = newPH;
                PX = Math.max(0, Math.min(PX, field_22789  - PW));
                PY = Math.max(0, Math.min(PY, field_22790 - PH));
                recalcLayout();
            }
            return true;
        }

        // One wheel unit scrolls two rows (68 pixels), clamped to 0 through content height minus
        // view height.
        if(inBox(x,y,LX,LY,LX+LW,LY+LH)){
            int total=activeTab==0?filtered.size()*ITEM_H:activeTab==1?localFiles.size()*ITEM_H:ytResults.size()*ITEM_H;
            scrollT=class_3532.method_15340((int)(scrollT-amount*ITEM_H*2),0,Math.max(0,total-LH));return true;
        }
        if(inBox(x,y,SX,SY,SX+SW,SY+SH)){
            // Estimates the sidebar content height from the fixed six bitrate and four sort rows,
            // the country and language lists, and padding for titles and gaps.
            int tot=52+(6+countries.size()+languages.size()+4)*20+32;
            sideScrollT=class_3532.method_15340((int)(sideScrollT-amount*20*2),0,Math.max(0,tot-SH));return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int keyCode = input.comp_4795();
        // Key 256 is GLFW's Escape: it closes the picker first if shown, and only otherwise closes
        // the screen.
        if(keyCode==256){
            if(showLangPicker){showLangPicker=false;return true;}
            this.method_25419();return true;
        }
        // Key 32 is GLFW's Space; while something is playing it toggles pause before the search
        // box sees the key, even if the box has focus.
        if(keyCode==32&&!nowName.isEmpty()){togglePause();return true;}
        // Other keys reach the search box only while it has focus.
        if(searchBox!=null&&searchBox.method_25370())return searchBox.method_25404(input);
        return super.method_25404(input);
    }



    public void clearPipDragging() {
        pipDragging = false;
    }

    /**
     * One array reused on every call; callers get the same instance each time, and its contents
     * are overwritten by the next call.
     */
    private final int[] _pipRect = new int[4];

    /**
     * Returns {x, y, width, height} of the PIP in screen pixels, using the same default spot as
     * renderPip.
     */
    public int[] getPipScreenRect() {
        int pw = PipManager.getPipW();
        int ph = PipManager.getPipH();
        int defX = PX + PW - pw - 8;
        int defY = PY + PH - PLAYER_H - ph - 8;
        _pipRect[0] = PipManager.getPipX(defX);
        _pipRect[1] = PipManager.getPipY(defY);
        _pipRect[2] = pw;
        _pipRect[3] = ph;
        return _pipRect;
    }

    // Retorna true se o cursor está sobre a janela PIP
    private boolean isCursorOverPip(int x, int y) {
        int pw = PipManager.getPipW();
        int ph = PipManager.getPipH();
        int defX = PX + PW - pw - 8;
        int defY = PY + PH - PLAYER_H - ph - 8;
        int ppx = PipManager.getPipX(defX);
        int ppy = PipManager.getPipY(defY);
        // Unlike inBox, both the right and bottom edges count as inside.
        return x >= ppx && x <= ppx + pw && y >= ppy && y <= ppy + ph;
    }

    // Retorna true se qualquer tecla Alt está pressionada
    private boolean isAltDown() {
        // No current GLFW context counts as Alt not held.
        long win = GLFW.glfwGetCurrentContext();
        if (win == 0) return false;
        return GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_ALT)  == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
    }
}
