package com.syvavex.screen;

import com.syvavex.Lang;
import com.syvavex.RadioConfig;
import com.syvavex.audio.FfmpegManager;
import com.syvavex.audio.PodcastSearch;
import com.syvavex.audio.RadioPlayer;
import com.syvavex.audio.YoutubeSearch;
import com.syvavex.data.LocalMedia;
import com.syvavex.data.RadioData;
import com.syvavex.data.RadioStation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * A non-pausing screen whose drawing and hit tests all derive from one panel rectangle (PX, PY,
 * PW, PH); hit tests repeat the layout arithmetic of the matching draw method, so a change to a
 * draw offset must be copied into its click handler.
 */
public class RadioScreen extends Screen {

    /**
     * Colors are packed as alpha, red, green and blue bytes, as lerp and renderLangPicker take
     * them apart by shifting; the 0xFF top byte makes every one of them opaque.
     */
    private static final int BG_PANEL   = 0xFF141420;
    private static final int BG_HEADER  = 0xFF0E0E1C;
    private static final int BG_SIDEBAR = 0xFF0F0F1A;
    private static final int BG_CONTENT = 0xFF111118;
    private static final int BG_ITEM_A  = 0xFF171724;
    private static final int BG_ITEM_B  = 0xFF131320;
    private static final int BG_HOVER   = 0xFF232340;
    private static final int BG_SEL     = 0xFF1A2F5C;
    private static final int BG_PLAYING = 0xFF122040;
    private static final int BG_PLAYER  = 0xFF0D0D1A;

    /**
     * Accent and text colors; C_YT marks the YouTube tab and its rows, C_GREEN the podcast tab,
     * the save button and the volume fill.
     */
    private static final int C_ACCENT   = 0xFF7C6FFF;
    private static final int C_PINK     = 0xFFFF6B8A;
    private static final int C_GREEN    = 0xFF4ADE80;
    private static final int C_YELLOW   = 0xFFFFD166;
    private static final int C_RED      = 0xFFEF4444;
    private static final int C_WHITE    = 0xFFFFFFFF;
    private static final int C_GRAY     = 0xFF9999BB;
    private static final int C_DIM      = 0xFF55556A;
    private static final int C_BORDER   = 0xFF252540;
    private static final int C_YT       = 0xFFFF3333;

    /**
     * Panel rectangle in screen pixels: left, top, width, height. init and the ALT drag and resize
     * code set it, and the sidebar and list rectangles are derived from it.
     */
    private int PX, PY, PW, PH;
    /**
     * Fixed pixel sizes: the header band, the search strip under it, the player bar at the bottom,
     * one list row, one sidebar row, and the width kept for the favorite star at a row's right
     * end.
     */
    private static final int SIDE_W = 130;
    private static final int HEAD_H = 50;
    private static final int SEARCH_H = 28;
    private static final int PLAYER_H = 96;
    private static final int ITEM_H = 34;
    private static final int TAG_H = 20;
    private static final int STAR_W = 16;

    // sidebar compacta para janelas estreitas
    private int sideW() {
        // Width steps by panel width: under 360 px the sidebar is 70, under 460 it is 90, under
        // 520 it is 110, else 130; e.g. PW 400 gives 90. A PW of 0 or less, before any layout,
        // gives the full 130.
        if (PW <= 0) return SIDE_W;
        if (PW < 360) return 70;
        if (PW < 460) return 90;
        if (PW < 520) return 110;
        return SIDE_W;
    }

    // Posição salva entre reaberturas
    private static int savedPX = -1, savedPY = -1, savedPW = -1, savedPH = -1;

    // ALT + arrastar janela completa
    private boolean altDragging = false;
    /**
     * Mouse position and panel origin when an ALT drag starts; mouseDragged places the panel at
     * this origin plus the total mouse travel, so small per-event steps cannot add up rounding
     * errors.
     */
    private double  altDragStartMX, altDragStartMY;
    private int     altDragStartPX, altDragStartPY;

    // Resize com scroll + ALT
    private static final int RESIZE_STEP = 20;
    /**
     * Smallest panel for init and for ALT+scroll resizing; one scroll notch changes the width by
     * RESIZE_STEP pixels and the height by 70 % of that.
     */
    private static final int MIN_PW = 260, MIN_PH = 200;

    // PIP drag com ALT+LMB
    private boolean pipDragging = false;

    /**
     * Sidebar rectangle and list rectangle below the search strip, both recomputed from the panel
     * by init and recalcLayout; every draw and hit test reads them, so they must be refreshed
     * after any change to PX, PY, PW or PH.
     */
    private int SX, SY, SW, SH;
    private int LX, LY, LW, LH;

    // 0 = Rádios, 1 = Local, 2 = YouTube, 3 = Podcast
    private int activeTab = 0;

    /**
     * The catalog and the filter choices are static, so init loads them only when the catalog is
     * empty and later screens reuse them. buildFilters puts the localized "all" entry first in
     * both lists, which is why selCountry and selLanguage of 0 mean no filter.
     */
    private static List<RadioStation> allStations = new ArrayList<>();
    private static List<String> countries = new ArrayList<>();
    private static List<String> languages = new ArrayList<>();
    /**
     * Result of applyFilter for the radio tab; applyFilter swaps in a new list each time, and the
     * renderer, the scroll range and the click handler all index into it by row.
     */
    private List<RadioStation> filtered   = new ArrayList<>();

    /**
     * Bitrate bands in kbps, matched by index with selBitrate and the bitrate sidebar rows; both
     * ends are inclusive, so 128 falls in band 2 (65-128) and 129 in band 3. The upper bound
     * 999999 leaves band 5 open-ended, and band 0 is never tested.
     */
    private static final int[] BR_MIN = {0, 0,   65,  129, 193, 321};
    private static final int[] BR_MAX = {999999, 64, 128, 192, 320, 999999};

    /**
     * Audio and video files found at the top level of the media folder, rebuilt by loadLocalFiles
     * on every init.
     */
    private List<LocalMedia> localFiles = new ArrayList<>();

    /**
     * Selected row of each radio sidebar group; only the click handlers change them, applyFilter
     * reads them and drawSideGroup highlights them. selSort 0 is relevance, 1 name, 2 bitrate, 3
     * country.
     */
    private int selBitrate = 0, selCountry = 0, selLanguage = 0, selSort = 0;
    /**
     * Search text as last read from the box by tick; on the YouTube and podcast tabs it is the
     * query sent after the typing pause.
     */
    private String query = "";
    private int viewMode = 0;      // 0-2: RadioStation list
    private int ytViewMode  = 0;   // 0 = search, 1 = favorites, 2 = recents
    private int podViewMode = 0;   // 0 = search, 1 = favorites, 2 = recents

    // Modal URL personalizada e YouTube
    private boolean showAddUrl = false;
    /**
     * Fields of the add-URL modal; init creates them hidden, and the open and close methods switch
     * their visibility. addUrlError shows in red under the fields and is cleared on each open and
     * close.
     */
    private EditBox addUrlNameBox, addUrlUrlBox;
    private String addUrlError = "";
    // 0 = RadioStation (nome + URL), 1 = YouTube (só URL/ID)
    private int addUrlMode = 0;

    // Posição das abas no cabeçalho (usada para os cliques)
    private final int[] tabBoxX = new int[4];
    /**
     * Left edge and width of each header tab as drawn in the last frame, so mouseClicked tests
     * exactly where renderHeader put them, including after a switch to short labels.
     */
    private final int[] tabBoxW = new int[4];
    private int tabBoxY = 0;
    /**
     * Set by renderHeader each frame when the panel is narrower than 460 px or the full labels do
     * not fit.
     */
    private boolean compactHeader = false;

    // ── Contagem para adicionar aos Recentes ─────────────────────────────
    // Se o usuário ouvir uma rádio por 60 segundos, ela vai pros Recentes.
    private static String recentTrackUUID = "";
    /**
     * Ticks of play of the current station; tickRecents pushes the station when the count equals
     * the threshold, not when it passes it, so one play is recorded once and not on every later
     * tick.
     */
    private static int    recentTrackTicks = 0;
    private static final int RECENT_THRESHOLD_TICKS = 1200; // 60 segundos
    // nowYt / nowPodEp: rastreiam o conteúdo atual para lembrar no histórico
    private static YoutubeSearch.VideoResult nowYt     = null;
    /**
     * Cleared by stopNow and set by the matching play method; nowPodName keeps the podcast title
     * for the podcast recents entry.
     */
    private static PodcastSearch.PodcastEpisode nowPodEp = null;
    private static String nowPodName = "";

    /**
     * Last YouTube id and podcast audio URL counted by tickRecents, each with its own counter.
     * These counters are reset only when a different item plays, not when playback stops, so a
     * pause keeps the count and playing the same item again continues from it.
     */
    private static String recentYtId      = "";
    private static int    recentYtTicks   = 0;
    private static String recentPodUrl    = "";
    private static int    recentPodTicks  = 0;

    // Scroll animado da sidebar e da lista principal
    private float sideScrollF = 0f;
    /**
     * Scroll in pixels for the sidebar and the list: the T value is the target set by
     * mouseScrolled, the F value eases toward it by a quarter of the gap each tick, and the int
     * copy is what drawing and hit tests use. E.g. a target of 100 from 0 shows 25, 43, 57 and so
     * on over the next ticks.
     */
    private int   sideScrollT = 0;
    private int   sideScroll  = 0;
    private float scrollF = 0f;
    private int   scrollT = 0;
    private int   scrollOff = 0;

    // Conta o tempo de reprodução e registra nos Recentes
    public static void tickRecents() {
        // Reads only static fields. Time is counted only while the stream is connected and not
        // paused, so the bars of a station that fails to connect never add up.
        boolean playing = live && !RadioPlayer.isPaused();

        // ── Radios (áudio/vídeo ao vivo) ─────────────────────────────────────
        if (!nowUUID.isEmpty() && playing) {
            // A new station restarts the count at 1; e.g. station A played 1199 ticks and then B
            // started leaves A unrecorded. When not playing, the else branch resets the count once
            // the uuid changes, which includes a stop, since stopNow empties nowUUID, while a
            // pause keeps it.
            if (!nowUUID.equals(recentTrackUUID)) { recentTrackUUID = nowUUID; recentTrackTicks = 0; }
            recentTrackTicks++;
            if (recentTrackTicks == RECENT_THRESHOLD_TICKS) RadioConfig.pushRecent(nowUUID);
        } else if (!nowUUID.equals(recentTrackUUID)) {
            recentTrackUUID = nowUUID; recentTrackTicks = 0;
        }

        // ── YouTube ──────────────────────────────────────────────────────────
        if (nowYt != null && playing) {
            // The YouTube count has no else branch, so it survives stops; once a count has passed
            // the threshold it cannot equal it again until a different id resets it.
            if (!nowYt.id.equals(recentYtId)) { recentYtId = nowYt.id; recentYtTicks = 0; }
            recentYtTicks++;
            if (recentYtTicks == RECENT_THRESHOLD_TICKS)
                RadioConfig.pushYoutubeRecent(new RadioConfig.YoutubeFav(
                        nowYt.id, nowYt.title, nowYt.channel, nowYt.duration, nowYt.thumb));
        }

        // ── Podcast ──────────────────────────────────────────────────────────
        if (nowPodEp != null && playing) {
            // Podcasts are keyed by their audio URL, and the recents entry stores the episode
            // title, URL and the podcast name kept in nowPodName.
            if (!nowPodEp.audioUrl.equals(recentPodUrl)) { recentPodUrl = nowPodEp.audioUrl; recentPodTicks = 0; }
            recentPodTicks++;
            if (recentPodTicks == RECENT_THRESHOLD_TICKS)
                RadioConfig.pushPodcastEpisodeRecent(new RadioConfig.PodcastEpisodeRecent(
                        nowPodEp.title, nowPodEp.audioUrl, nowPodName));
        }
    }

    /**
     * What is playing, shared by all screen instances so the player bar shows it after the screen
     * is reopened. nowUUID is set only for stations; nowCtr, nowCodec and nowBR feed the station
     * info line. live is volatile because the connect and stop callbacks of the player write it.
     */
    private static String  nowUUID = "", nowName = "", nowCtr = "", nowCodec = "";
    private static int     nowBR = 0;
    private static volatile boolean live = false;
    /**
     * Kind of the current item: the player bar allows seeking when isYoutube or isLocal is set,
     * and isVideo makes pause, resume and seek go to PipManager as well.
     */
    private static boolean isLocal = false, isVideo = false, isYoutube = false;
    /**
     * Set at each init from FfmpegManager.isReady and only read to show the header status line,
     * when the panel is at least 600 px wide.
     */
    private static volatile boolean ffmpegDownloading = false;

    private boolean draggingVol = false;
    /**
     * Volume from 0 to 100, loaded from the config in the constructor and saved on every click and
     * drag step on the volume bar.
     */
    private static int   vol = 80;

    // Seek da faixa atual
    private boolean draggingSeek = false;
    /**
     * Length of the current item in seconds; 0 means unknown, which hides the progress fill and
     * turns off click-to-seek.
     */
    private static double nowDurationSec = 0.0;

    /**
     * Ticks since this screen was created; drives the level bars every fourth tick and the dot and
     * spinner animations.
     */
    private int   tick = 0;
    /**
     * Heights from 0 to 1 of the level bars; tick sets them to random values from 0.2 to 1.0 every
     * fourth tick while playing. drawBarsBig uses all seven, drawBarsSmall the first five.
     */
    private final float[] bh = {0.3f, 0.7f, 1.0f, 0.6f, 0.4f, 0.9f, 0.5f};

    private EditBox searchBox;
    /**
     * Value of the search box at the previous tick, compared each tick to notice edits.
     */
    private String  lastQ = "";

    private boolean showLangPicker = false;
    private float   langAlpha = 0f;
    /**
     * Picker grid: two columns of 150 by 24 px buttons with 8 px gaps. renderLangPicker and
     * mouseClicked both derive the grid from these, so they stay in step.
     */
    private static final int LANG_COLS = 2, LANG_BTN_W = 150, LANG_BTN_H = 24, LANG_GAP = 8;

    // Estado YouTube
    private List<YoutubeSearch.VideoResult> ytResults = new ArrayList<>();
    private String ytStatus    = "";   // "searching","error","empty","ready"
    /**
     * ytLoadingId is the id whose stream URL is being looked up, empty when none, and a second
     * click on it is ignored. ytCooldown counts the ticks left after the last edit before the
     * search is sent, and ytLastQuery stops the same text from being sent twice.
     */
    private String ytLoadingId = "";
    private int    ytCooldown  = 0;
    private String ytLastQuery = "";

    // Estado Podcast
    private List<PodcastSearch.PodcastResult>  podResults    = new ArrayList<>();
    /**
     * podEpisodes belongs to podSelected; while podSelected is set the list shows episodes instead
     * of results. podStatus holds the search states and, for a feed, loading_eps, ep_ready,
     * ep_empty or ep_error. podPlayingEpUrl marks the playing episode row by audio URL.
     */
    private List<PodcastSearch.PodcastEpisode> podEpisodes   = new ArrayList<>();
    private PodcastSearch.PodcastResult        podSelected   = null;
    private String  podStatus    = "";
    private int     podCooldown  = 0;
    private String  podLastQuery = "";
    private String  podPlayingEpUrl = "";

    // Última posição do mouse (para o delta do drag bruto)
    private double lastMX, lastMY;

    // Controle de repetição automática
    private static boolean repeatEnabled = false;
    /**
     * Each play method sets it right after stopNow, which clears it; maybeAutoRepeat runs it when
     * a stream stops while repeat is on.
     */
    private static Runnable lastPlayAction = null; // replay da faixa atual

    /**
     * Bumped by every playYoutube and stopNow call; an async stream answer keeps the value of its
     * own request and is dropped once the counter has moved on, so a late answer cannot start a
     * video after another item was chosen or playback was stopped.
     */
    private int ytRequestSeq = 0;

    // Estado de seek
    private int seekCooldownTicks = 0;
    /**
     * Seek requests waiting for tick: a relative sum from the ten-second buttons and an absolute
     * target from the progress bar, where a negative target means none. E.g. three quick +10
     * clicks leave pendingSeekSeconds at 30 and cause one seek.
     */
    private double pendingSeekSeconds = 0.0;
    private double pendingSeekAbs = -1;

    private static int parseDuration(String s) {
        if (s == null) return 0;
        s = s.trim();
        if (s.isEmpty()) return 0;
        try {
            // Splits on ':' into seconds, minutes:seconds or hours:minutes:seconds; "4:05" gives
            // 245 and "1:02:03" gives 3723. Four or more parts, or any part that is not a whole
            // number, give 0, which the player bar takes as an unknown length.
            String[] p = s.split(":");
            if (p.length == 1) return Integer.parseInt(p[0]);
            if (p.length == 2) return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
            if (p.length == 3) return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
        } catch (Exception ignored) {}
        return 0;
    }

    private static String fmtTime(double sec) {
        if (sec < 0 || Double.isNaN(sec) || Double.isInfinite(sec)) sec = 0;
        // Negative, NaN and infinite input prints as 0:00, and fractions are cut off. 3723.9 gives
        // h 1, m 2, ss 3, printed 1:02:03; 245 prints 4:05 with no hour field.
        int s = (int) sec;
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int ss = s % 60;
        if (h > 0) return String.format("%d:%02d:%02d", h, m, ss);
        return String.format("%d:%02d", m, ss);
    }

    public RadioScreen() {
        super(Component.literal("SyvaVex"));
        // Settings are loaded before anything reads them. A saved language is applied quietly only
        // while Lang reports no choice, and if it still reports none after that, the language
        // picker opens first.
        RadioConfig.load();
        if (RadioConfig.language != null && !Lang.isChosen()) Lang.setQuiet(RadioConfig.language);
        // Volume and repeat come from the config every time a screen is built, and the player gets
        // the volume at once.
        vol = RadioConfig.volume;
        repeatEnabled = RadioConfig.repeat;
        if (!Lang.isChosen()) showLangPicker = true;
        RadioPlayer.setVolume(vol);
    }

    /**
     * Returning false keeps the game running behind the screen, so ticks and playback go on while
     * it is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // Tamanho padrão desejado
        final int DEFAULT_PW = 780, DEFAULT_PH = 540;

        // Restaura posição/tamanho salvo, mas limita ao tamanho atual da tela
        int maxPW = Math.max(MIN_PW, Math.min(width  - 16, DEFAULT_PW));
        // Largest panel that fits: the screen minus 8 px on each side, capped at 780 by 540 and
        // never below the minimum even on a smaller screen. E.g. a 700 by 400 screen gives 684 by
        // 384.
        int maxPH = Math.max(MIN_PH, Math.min(height - 16, DEFAULT_PH));

        // A saved rectangle wins over the default, with its size cut down to what fits now and its
        // origin kept on screen.
        if (savedPW > 0 && savedPH > 0) {
            PW = Math.min(savedPW, maxPW);
            PH = Math.min(savedPH, maxPH);
            PX = savedPX;
            PY = savedPY;
            // Garante que a janela salva não saia da tela atual
            PX = Math.max(0, Math.min(PX, width  - PW));
            PY = Math.max(0, Math.min(PY, height - PH));
            // Recentraliza se o tamanho mudou
            if (PW != savedPW || PH != savedPH) {
                // E.g. a saved width of 780 on a screen now 700 wide gives PW 684; since that
                // differs from the saved 780, the panel is centered instead of kept at its old
                // place.
                PX = (width  - PW) / 2;
                PY = (height - PH) / 2;
            }
        } else {
            PW = maxPW;
            PH = maxPH;
            PX = (width  - PW) / 2;
            PY = (height - PH) / 2;
        }

        int sideWidth = sideW();
        // Same derivation as recalcLayout, but init does not record the rectangle as saved, so a
        // window that was never dragged or resized opens at the default place next time.
        SX = PX; SY = PY + HEAD_H; SW = sideWidth; SH = PH - HEAD_H - PLAYER_H;
        LX = PX + sideWidth; LY = PY + HEAD_H + SEARCH_H;
        LW = PW - sideWidth; LH = PH - HEAD_H - SEARCH_H - PLAYER_H;

        // The box sits 20 px into the list column inside the frame that extractRenderState paints;
        // it is drawn without a border of its own.
        searchBox = new EditBox(this.font, LX + 20, PY + HEAD_H + 7, LW - 30, 14, Component.literal(""));
        searchBox.setMaxLength(120);
        searchBox.setHint(Component.literal(searchHint()));
        searchBox.setBordered(false);
        addRenderableWidget(searchBox);

        // The static catalog is loaded and the filter lists built only while the catalog is empty;
        // later screens reuse both.
        if (allStations.isEmpty()) {
            allStations = RadioData.loadStations();
            buildFilters();
        }
        // Custom stations are merged into the catalog before the first filter runs, so they appear
        // in the first list drawn, and the local list is rescanned at each init.
        syncCustomStations();
        loadLocalFiles();
        applyFilter();

        // Campos do modal URL (criados ocultos)
        addUrlNameBox = new EditBox(this.font, 0, 0, 100, 14, Component.literal(""));
        addUrlNameBox.setMaxLength(64);
        addUrlNameBox.setHint(Component.literal(Lang.t("custom_url_name")));
        addUrlNameBox.setVisible(false);
        addRenderableWidget(addUrlNameBox);
        addUrlUrlBox = new EditBox(this.font, 0, 0, 100, 14, Component.literal(""));
        addUrlUrlBox.setMaxLength(300);
        addUrlUrlBox.setHint(Component.literal(Lang.t("custom_url_url")));
        addUrlUrlBox.setVisible(false);
        addRenderableWidget(addUrlUrlBox);
        // A resize runs init again while the modal is open: the new boxes are shown and placed.
        if (showAddUrl) { if (addUrlMode == 1) openAddYtModal(); else openAddUrlModal(); }
        // Refreshed at each init, since the header status line reads only this flag.
        ffmpegDownloading = !FfmpegManager.isReady();
    }

    /** Recalcula todas as coordenadas derivadas após mudar PX/PY/PW/PH */
    private void recalcLayout() {
        // Besides moving the search box, stores the panel as the rectangle the next init restores,
        // so drags and resizes survive closing the screen.
        int sideWidth = sideW();
        SX = PX; SY = PY + HEAD_H; SW = sideWidth; SH = PH - HEAD_H - PLAYER_H;
        LX = PX + sideWidth; LY = PY + HEAD_H + SEARCH_H;
        LW = PW - sideWidth; LH = PH - HEAD_H - SEARCH_H - PLAYER_H;
        if (searchBox != null) {
            searchBox.setX(LX + 20);
            searchBox.setY(PY + HEAD_H + 7);
            searchBox.setWidth(LW - 30);
        }
        // Salva posição para reabertura
        savedPX = PX; savedPY = PY; savedPW = PW; savedPH = PH;
    }

    private String searchHint() {
        // The hint follows the tab; mouseClicked resets it on a tab change and after a language is
        // picked.
        if (activeTab == 2)  return Lang.t("yt_box_hint");
        if (activeTab == 3)  return Lang.t("pod_box_hint");
        return Lang.t("search_hint");
    }

    /**
     * Lists syvavex/media in the game directory and creates the folder if it is missing. Only
     * top-level files with an audio or video extension are listed, in the order listFiles returns
     * them.
     */
    private void loadLocalFiles() {
        localFiles.clear();
        File dir = new File(Minecraft.getInstance().gameDirectory, "syvavex/media");
        if (!dir.exists()) dir.mkdirs();
        File[] fs = dir.listFiles();
        if (fs == null) return;
        // A file counts as video whenever its name passes isVideoFile, and such a file then plays
        // through the PIP.
        for (File f : fs)
            if (LocalMedia.isAudioFile(f.getName()) || LocalMedia.isVideoFile(f.getName()))
                localFiles.add(new LocalMedia(f.getName(), f.getAbsolutePath(), LocalMedia.isVideoFile(f.getName())));
    }

    private void syncCustomStations() {
        // Each saved custom station is added only when no catalog entry has its id as uuid, so
        // calling this on every init adds nothing twice.
        for (RadioConfig.CustomStation cs : RadioConfig.customStations) {
            boolean exists = false;
            for (RadioStation s : allStations) if (s.uuid.equals(cs.id)) { exists = true; break; }
            if (!exists)
                allStations.add(new RadioStation(cs.id, cs.name, cs.url, "", "", "", "custom", "", 0, 0));
        }
    }

    private void buildFilters() {
        // Countries are used as given, skipping null and blank ones, without duplicates and in
        // String order, so upper case sorts before lower case. The lists hold localized text,
        // which is why mouseClicked rebuilds them after a language change.
        countries.clear(); countries.add(Lang.t("all"));
        allStations.stream().map(s -> s.country).filter(c -> c != null && !c.isBlank())
                .distinct().sorted().forEach(countries::add);
        languages.clear(); languages.add(Lang.t("all"));
        // Languages are split on commas and semicolons and trimmed, so a station listing "english,
        // french" adds two entries.
        allStations.stream().flatMap(s -> Arrays.stream(s.language.split("[,;]")))
                .map(String::trim).filter(l -> !l.isBlank())
                .distinct().sorted().forEach(languages::add);
    }

    private void applyFilter() {
        // Only the radio tab is filtered here; on the other tabs the call only resets the scroll.
        if (activeTab != 0) { scrollT = 0; scrollF = 0; scrollOff = 0; return; }
        String raw = query.trim();
        // The query becomes lower-case words split on whitespace; each word must then occur
        // somewhere in the station's text for the station to pass.
        String[] words = raw.isEmpty() ? new String[0] :
                Arrays.stream(raw.toLowerCase().split("\\s+")).filter(w -> !w.isEmpty()).toArray(String[]::new);
        // Index 0 of each list is the "all" entry, which turns that filter off.
        String ctr  = selCountry  > 0 ? countries.get(selCountry)  : null;
        String lang = selLanguage > 0 ? languages.get(selLanguage) : null;
        int bMin = BR_MIN[selBitrate], bMax = BR_MAX[selBitrate];
        List<RadioStation> res = new ArrayList<>();
        for (RadioStation s : allStations) {
            // The view mode filters first: favorites only, or stations found in the recents list.
            if (viewMode == 1 && !RadioConfig.isFavorite(s.uuid)) continue;
            if (viewMode == 2 && !RadioConfig.recentStations.contains(s.uuid)) continue;
            if (ctr != null && !ctr.equalsIgnoreCase(s.country)) continue;
            // Bands compare inclusively: with selBitrate 2, a 128 kbps station passes and a 129
            // kbps one does not.
            if (selBitrate > 0 && (s.bitrate < bMin || s.bitrate > bMax)) continue;
            // A station passes when one of its comma- or semicolon-separated languages equals the
            // chosen one, ignoring case.
            if (lang != null) {
                if (Arrays.stream(s.language.split("[,;]")).map(String::trim)
                        .noneMatch(l -> l.equalsIgnoreCase(lang))) continue;
            }
            if (words.length > 0) {
                // Each word is a plain substring test on the joined name, country, tags, language
                // and codec, so "rock fm" matches "Rock FM" and "FM Rock" alike, and "fm" also
                // matches inside longer words.
                String hay = (s.name + " " + s.country + " " + s.tags + " " + s.language + " " + s.codec).toLowerCase();
                boolean ok = true;
                for (String w : words) if (!hay.contains(w)) { ok = false; break; }
                if (!ok) continue;
            }
            res.add(s);
        }
        // Recents keep the order of RadioConfig.recentStations whatever the sort choice.
        if (viewMode == 2) {
            res.sort(Comparator.comparingInt(s -> RadioConfig.recentStations.indexOf(s.uuid)));
        } else {
            // Name and country sort ignoring case; bitrate sorts highest first.
            switch (selSort) {
                case 1 -> res.sort(Comparator.comparing(s -> s.name.toLowerCase()));
                case 2 -> res.sort((a, b) -> Integer.compare(b.bitrate, a.bitrate));
                case 3 -> res.sort(Comparator.comparing(s -> s.country.toLowerCase()));
                // Relevance sorts by score only when there are query words; with none, the catalog
                // order stays. List.sort is stable, so stations with equal scores keep catalog
                // order.
                default -> { if (words.length > 0) res.sort((a, b) -> score(b, words) - score(a, words)); }
            }
        }
        // Every new filter result jumps back to the top of the list.
        filtered = res; scrollT = 0; scrollF = 0; scrollOff = 0;
    }

    private int score(RadioStation s, String[] words) {
        int sc = 0;
        String n = s.name.toLowerCase(), t = s.tags.toLowerCase();
        for (String w : words) {
            // Per word: a name prefix adds 20 and any name match 10, so a prefix earns 30; tags
            // add 5 and country 3, and 128 kbps or more adds 2 once. E.g. "jazz" on a 128 kbps
            // station named "Jazz FM" tagged "jazz" scores 20 + 10 + 5 + 2 = 37.
            if (n.startsWith(w)) sc += 20;
            if (n.contains(w))   sc += 10;
            if (t.contains(w))   sc += 5;
            if (s.country.toLowerCase().contains(w)) sc += 3;
        }
        if (s.bitrate >= 128) sc += 2;
        return sc;
    }

    // ── YouTube search / detecção de URL ─────────────────────────────────────

    private void doYtSearch(String q) {
        q = q.trim();
        // Empty text and the query already sent are skipped, so a cooldown that fires again with
        // unchanged text does nothing.
        if (q.isEmpty() || q.equals(ytLastQuery)) return;

        // Detecta URL do YouTube — play direto sem busca
        String vid = extractYoutubeId(q);
        // A pasted link skips the search: one result is built from the id, with the typed text as
        // title and a thumbnail address derived from the id, and playback starts at once.
        if (vid != null) {
            ytLastQuery = q;
            YoutubeSearch.VideoResult vr = new YoutubeSearch.VideoResult(vid, q, "", "",
                    "https://i.ytimg.com/vi/" + vid + "/hqdefault.jpg");
            ytResults = new ArrayList<>();
            ytResults.add(vr);
            ytStatus  = "ready";
            playYoutube(vr);
            return;
        }

        // The status goes to searching and the list is emptied before the request, so the renderer
        // shows the searching message until a callback answers.
        ytLastQuery = q;
        ytStatus = "searching"; ytResults = new ArrayList<>();
        scrollT = 0; scrollF = 0; scrollOff = 0;
        final String fq = q;
        // The callbacks run on the thread chosen by YoutubeSearch and only replace fields. Each
        // search swaps the list for a new one, so the renderer never sees a list that is being
        // changed in place. An answer for an older query is dropped.
        YoutubeSearch.searchAsync(fq, 15,
                r  -> { if (!fq.equals(ytLastQuery)) return; ytResults = r; ytStatus = r.isEmpty() ? "empty" : "ready"; },
                () -> { if (fq.equals(ytLastQuery)) ytStatus = "error"; });
    }

    private static String extractYoutubeId(String s) {
        if (s == null) return null;
        s = s.trim();
        // Only text that looks like a link is examined, so a plain 11-letter search word is never
        // taken for an id; confirmAddUrl accepts bare ids by its own test.
        if (!s.startsWith("http://") && !s.startsWith("https://") &&
            !s.startsWith("www.") && !s.startsWith("youtu.be/") &&
            !s.startsWith("youtube.com/")) return null;
        // Takes the first 11-character id after v=, /embed/, /shorts/, youtu.be/ or /v/; e.g. a
        // watch link with v=abcdefghijk yields abcdefghijk, while an id shorter than 11 characters
        // yields null.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "(?:v=|/embed/|/shorts/|youtu\\.be/|/v/|/watch\\?.*?v=)([A-Za-z0-9_-]{11})").matcher(s);
        return m.find() ? m.group(1) : null;
    }

    // Retorna a lista YT apropriada com base no ytViewMode
    private List<YoutubeSearch.VideoResult> ytEffectiveList() {
        // Favorites and recents are rebuilt from RadioConfig as new result objects on every call,
        // so the renderer, the scroll range and the click handler each get their own copy; the
        // search mode returns the search list itself.
        if (ytViewMode == 1) {
            List<YoutubeSearch.VideoResult> r = new ArrayList<>();
            for (RadioConfig.YoutubeFav f : RadioConfig.youtubeFavorites)
                r.add(new YoutubeSearch.VideoResult(f.id, f.title, f.channel, f.duration, f.thumb));
            return r;
        }
        if (ytViewMode == 2) {
            List<YoutubeSearch.VideoResult> r = new ArrayList<>();
            for (RadioConfig.YoutubeFav f : RadioConfig.youtubeRecents)
                r.add(new YoutubeSearch.VideoResult(f.id, f.title, f.channel, f.duration, f.thumb));
            return r;
        }
        return ytResults;
    }

    // ── Podcast search / detecção de URL ─────────────────────────────────────

    private void doPodSearch(String q) {
        q = q.trim();
        if (q.isEmpty() || q.equals(podLastQuery)) return;

        // Detecta URL de feed RSS — entra direto no feed
        if (q.startsWith("http://") || q.startsWith("https://")) {
            if (q.contains(".xml") || q.contains("/rss") ||
                q.contains("/feed") || q.contains("podcast")) {
                podLastQuery = q;
                PodcastSearch.PodcastResult pr = new PodcastSearch.PodcastResult(q, q, "Custom");
                podResults = new ArrayList<>();
                podResults.add(pr);
                podStatus = "ready";
                selectPodcast(pr);
                return;
            }
        }

        // The selected podcast and its episodes are cleared too, so the results view shows while
        // the search runs.
        podLastQuery = q;
        podStatus = "searching"; podResults = new ArrayList<>();
        podSelected = null; podEpisodes = new ArrayList<>();
        scrollT = 0; scrollF = 0; scrollOff = 0;
        final String fq = q;
        // An answer for an older query is dropped.
        PodcastSearch.searchITunesAsync(fq,
                r  -> { if (!fq.equals(podLastQuery)) return; podResults = r; podStatus = r.isEmpty() ? "empty" : "ready"; },
                () -> { if (fq.equals(podLastQuery)) podStatus = "error"; });
    }

    private List<PodcastSearch.PodcastResult> podEffectiveList() {
        // Only mode 1 has its own list here; the recents view is drawn from
        // RadioConfig.podcastRecents by renderPodcastList, so modes 0 and 2 both return the search
        // results.
        if (podViewMode == 1) {
            List<PodcastSearch.PodcastResult> r = new ArrayList<>();
            for (RadioConfig.PodcastFav f : RadioConfig.podcastFavorites)
                r.add(new PodcastSearch.PodcastResult(f.name, f.feedUrl, f.source));
            return r;
        }
        return podResults;
    }

    private void selectPodcast(PodcastSearch.PodcastResult p) {
        // The episode view scrolls with the same offset as the results, so it is reset to the top.
        podSelected = p; podStatus = "loading_eps"; podEpisodes = new ArrayList<>();
        scrollT = 0; scrollF = 0; scrollOff = 0;
        // A late answer for a podcast that is no longer selected is dropped.
        PodcastSearch.fetchEpisodesAsync(p.feedUrl,
                eps -> { if (podSelected != p) return; podEpisodes = eps; podStatus = eps.isEmpty() ? "ep_empty" : "ep_ready"; },
                ()  -> { if (podSelected == p) podStatus = "ep_error"; });
    }

    private void playPodcastEpisode(PodcastSearch.PodcastEpisode ep) {
        // stopNow clears nowPodName and lastPlayAction, so both are set again after it. Without a
        // selected podcast (the recents click sets nowPodName first), the name is kept from before.
        String podName = podSelected != null ? podSelected.name : nowPodName;
        stopNow();
        // Podcasts play as remote audio, not local and not video, so the seek controls stay off;
        // live stays false until the connect callback runs.
        nowName = ep.title; isLocal = false; isVideo = false; isYoutube = false; live = false;
        // stopNow does not clear podPlayingEpUrl, so the list marks an episode as playing only
        // while live is also true.
        podPlayingEpUrl = ep.audioUrl;
        // Guarda referência para o sistema de recentes
        nowPodEp = ep;
        nowPodName = podName;

        // Captures this episode, so repeat plays it again from the start.
        lastPlayAction = () -> playPodcastEpisode(ep);

        // The length is reset before the probe; RadioPlayer gets the same value through
        // setKnownDuration.
        nowDurationSec = 0.0;
        RadioPlayer.setKnownDuration(0.0);

        // Resolve duração para exibir o tempo total.
        RadioPlayer.probeDurationAsync(ep.audioUrl, d -> {
            // The probe answer is handed to the client thread through Minecraft.execute before any
            // field is touched.
            Minecraft.getInstance().execute(() -> {
                // Only while this episode is still the one playing.
                if (d > 0.0 && nowPodEp == ep) {
                    nowDurationSec = d;
                    RadioPlayer.setKnownDuration(d);
                }
            });
        });

        // Starts at second 0; the connect callback marks the screen and the HUD live, the stop
        // callback clears live and may replay.
        RadioPlayer.playSeekable(ep.audioUrl, 0.0,
                () -> { live = true;  RadioHUD.live = true;  RadioHUD.nowName = ep.title; },
                () -> { live = false; maybeAutoRepeat(); });
        // The HUD title is set at once, before the stream connects.
        RadioHUD.nowName = ep.title;
    }
    private void playYoutube(YoutubeSearch.VideoResult vr) {
        if (ytLoadingId.equals(vr.id)) return; // já está carregando este mesmo
        // A new click cancels any pending lookup and takes a new sequence number; the callbacks
        // compare it with ytRequestSeq and also check ytLoadingId, so only the newest request,
        // with no stop since, can start playback.
        YoutubeSearch.cancelPending();
        ytLoadingId = vr.id;
        int requestSeq = ++ytRequestSeq;

        // Tenta vídeo muxed primeiro
        YoutubeSearch.getMuxedUrlAsync(vr.id,
                muxedUrl -> {
                    // A combined video and audio URL plays as video in the PIP. stopNow runs only
                    // here, once the URL is known, so whatever played before keeps playing during
                    // the lookup.
                    if (requestSeq != ytRequestSeq || !ytLoadingId.equals(vr.id)) return;
                    ytLoadingId = "";
                    stopNow();
                    nowName = vr.title; nowYt = vr; isYoutube = true; isLocal = false; isVideo = true; live = false;
                    lastPlayAction = () -> playYoutube(vr);
                    // The length comes from the result's duration text, e.g. "3:25" gives 205
                    // seconds; an empty text gives 0, unknown.
                    nowDurationSec = parseDuration(vr.duration);
                    RadioPlayer.setKnownDuration(nowDurationSec);
                    // PipManager is started first; its audio stream is fed to RadioPlayer below,
                    // so picture and sound come from the same PIP source.
                    PipManager.start(muxedUrl, 0.0);
                    final Runnable onConn = () -> {
                        live = true;
                        RadioHUD.live = true;
                        RadioHUD.nowName = vr.title;
                    };
                    final Runnable onStp = () -> {
                        live = false;
                        maybeAutoRepeat();
                    };
                    // The audio stream may not exist right after start, so a separate thread polls
                    // every 20 ms for up to 5 seconds and gives up once the PIP is no longer
                    // active; the client thread is never blocked. When no stream appears in time,
                    // RadioPlayer is not started.
                    Thread pipeWaiter = new Thread(() -> {
                        long deadline = System.nanoTime() + 5_000_000_000L;
                        java.io.InputStream audio = null;
                        while (audio == null && PipManager.isActive() && System.nanoTime() < deadline) {
                            audio = PipManager.getAudioStream();
                            if (audio == null) {
                                try { Thread.sleep(20); } catch (InterruptedException ie) {
                                    Thread.currentThread().interrupt(); return; }
                            }
                        }
                        if (audio != null && PipManager.isActive()) {
                            RadioPlayer.playFromPipe(audio, 0.0, onConn, onStp);
                        }
                    }, "SyvaVex-PipeWaiter");
                    // A daemon thread cannot keep the game process from exiting.
                    pipeWaiter.setDaemon(true);
                    pipeWaiter.start();
                    RadioHUD.nowName = vr.title;
                },
                ()   -> {
                    // With no combined stream, an audio-only URL is tried under the same staleness
                    // checks, and plays through playSeekable without a PIP.
                    if (requestSeq != ytRequestSeq || !ytLoadingId.equals(vr.id)) return;
                    // Fallback: só audio
                    YoutubeSearch.getStreamUrlAsync(vr.id,
                            url -> {
                        if (requestSeq != ytRequestSeq || !ytLoadingId.equals(vr.id)) return;
                        ytLoadingId = "";
                        stopNow();
                        nowName = vr.title; nowYt = vr; isYoutube = true; isLocal = false; isVideo = false; live = false;
                        lastPlayAction = () -> playYoutube(vr);
                        nowDurationSec = parseDuration(vr.duration);
                        RadioPlayer.setKnownDuration(nowDurationSec);
                        RadioPlayer.playSeekable(url, 0.0,
                                () -> {
                                    live = true;
                                    RadioHUD.live = true;
                                    RadioHUD.nowName = vr.title;
                                },
                                () -> { live = false; maybeAutoRepeat(); });
                        RadioHUD.nowName = vr.title;
                    },
                            () -> {
                        // When both lookups fail, only the loading mark is cleared; what played
                        // before keeps playing.
                        if (requestSeq == ytRequestSeq && ytLoadingId.equals(vr.id)) ytLoadingId = "";
                    });
                });
    }

    // ── Tick ─────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        tick++;
        // Every fourth tick while playing, the level bars get new random heights; when paused or
        // stopped the draw methods show them flat.
        if (live && !RadioPlayer.isPaused() && tick % 4 == 0)
            for (int i = 0; i < bh.length; i++) bh[i] = 0.2f + (float)Math.random() * 0.8f;

        // Animação de scroll da lista principal
        scrollF += (scrollT - scrollF) * 0.25f;
        scrollOff = (int) scrollF;

        // Animação de scroll da sidebar
        sideScrollF += (sideScrollT - sideScrollF) * 0.25f;
        sideScroll = (int) sideScrollF;

        // Seek da faixa atual (aplica com cooldown)
        if (seekCooldownTicks > 0) {
            // Each click restarts the countdown, so one seek runs after the clicks stop. A
            // relative seek adds the sum to the position read at that moment and never goes below
            // 0; e.g. at 15 s, two -10 clicks give 15 - 20 = -5, clamped to 0.
            seekCooldownTicks--;
            if (seekCooldownTicks == 0 && pendingSeekSeconds != 0.0) {
                double cur = RadioPlayer.getPositionSeconds();
                double next = Math.max(0.0, cur + pendingSeekSeconds);
                pendingSeekSeconds = 0.0;
                doSeek(next);
            }
            // A bar click or drag sets an absolute target and zeroes the relative sum; if a
            // ten-second click came after it, both are pending, and the relative seek runs first
            // with the absolute one right after.
            if (seekCooldownTicks == 0 && pendingSeekAbs >= 0.0) {
                double tgt = pendingSeekAbs;
                pendingSeekAbs = -1;
                doSeek(tgt);
            }
        }

        // Edits are found by comparing the box value each tick. Radios refilter at once; YouTube
        // and podcasts wait 20 ticks after the last edit, since each edit restarts the count.
        if (searchBox != null) {
            String v = searchBox.getValue();
            if (!v.equals(lastQ)) {
                lastQ = v; query = v;
                if (activeTab == 0) {
                    applyFilter();
                } else if (activeTab == 2) {
                    ytCooldown = 20;
                } else if (activeTab == 3) {
                    podCooldown = 20;
                }
            }
        }
        if (activeTab == 2 && ytCooldown > 0) {
            ytCooldown--;
            // While YoutubeSearch reports not ready, the countdown still runs out, so nothing is
            // sent until the text changes again.
            if (ytCooldown == 0 && !query.trim().isEmpty() && YoutubeSearch.isReady()) doYtSearch(query);
        }
        if (activeTab == 3 && podCooldown > 0) {
            podCooldown--;
            if (podCooldown == 0 && !query.trim().isEmpty()) doPodSearch(query);
        }

        // The picker fades in or out by 0.12 per tick, about nine ticks for a full fade.
        if (showLangPicker) langAlpha = Math.min(1f, langAlpha + 0.12f);
        else               langAlpha = Math.max(0f, langAlpha - 0.12f);
    }

    // ── Render ───────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Processa as thumbnails pendentes deste frame
        ThumbnailCache.flushUploads();

        // Draw order is stacking order: panel, header, sidebar, list, search frame and modal
        // backdrop, then the widgets through super, then the player bar, PIP, picker, modal
        // buttons and ALT hints on top.
        g.fill(PX, PY, PX + PW, PY + PH, BG_PANEL);
        renderHeader(g, mx, my);
        renderSidebar(g, mx, my);
        renderContent(g, mx, my);

        // Caixa de pesquisa pintada antes dos widgets
        int sbx = LX + 14, sby = PY + HEAD_H + 2, sbw = LW - 20, sbh = SEARCH_H - 6;
        g.fill(sbx, sby, sbx + sbw, sby + sbh, 0xFF1A1A2A);
        g.fill(sbx,         sby,         sbx + sbw, sby + 1, C_BORDER);
        g.fill(sbx,         sby+sbh-1,   sbx + sbw, sby + sbh, C_BORDER);
        g.fill(sbx,         sby,         sbx + 1,   sby + sbh, C_BORDER);
        g.fill(sbx+sbw-1,   sby,         sbx + sbw, sby + sbh, C_BORDER);

        // Modal URL customizada — pinta FUNDO antes dos widgets, LABELS depois
        if (showAddUrl) renderAddUrlModalBg(g, mx, my);

        super.extractRenderState(g, mx, my, pt);

        // The player bar is painted after the widgets, so nothing from the widget pass covers it.
        renderPlayer(g, mx, my);

        // Video PIP
        if (isVideo && PipManager.isActive())
            renderPip(g);

        // Picker de idioma
        if (showLangPicker || langAlpha > 0.01f) renderLangPicker(g, mx, my);

        // Modal labels + botões AQUI (após widgets, ficam por cima)
        if (showAddUrl) renderAddUrlModalFg(g, mx, my);

        // Overlay ALT por ÚLTIMO para ficar POR CIMA de tudo (picker, player, etc.)
        renderAltOverlay(g);
    }

    // Parte 1: fundo do modal (pintado ANTES dos widgets)
    private void renderAddUrlModalBg(GuiGraphicsExtractor g, int mx, int my) {
        // Dims the whole screen, then draws a 280 by 120 box centered on the screen, not on the
        // panel; positionAddUrlBoxes and mouseClicked use the same centering.
        g.fill(0, 0, width, height, 0xAA000000);

        int pw = 280, ph = 120;
        int px = (width - pw) / 2, py = (height - ph) / 2;
        // A 2 px frame in the color of the mode: YouTube red or the accent.
        g.fill(px - 2, py - 2, px + pw + 2, py + ph + 2, addUrlMode == 1 ? C_YT : C_ACCENT);
        g.fill(px, py, px + pw, py + ph, BG_PANEL);

        String title = addUrlMode == 1 ? "Adicionar Link do YouTube"
                                       : Lang.t("custom_url_title");
        g.text(font, title, px + (pw - font.width(title)) / 2, py + 8, C_WHITE, false);

        if (addUrlMode == 1) {
            // Modo YouTube: só campo de URL
            g.text(font, "URL ou ID do vídeo do YouTube", px + 12, py + 32, C_DIM, false);
            // The field frames at py+43 to py+59 and py+73 to py+89 surround the EditBoxes that
            // positionAddUrlBoxes places at py+44 and py+74.
            g.fill(px + 12, py + 43, px + pw - 12, py + 59, 0xFF1A1A2A);
            g.fill(px + 12, py + 43, px + pw - 12, py + 44, C_BORDER);
            g.fill(px + 12, py + 58, px + pw - 12, py + 59, C_BORDER);
        } else {
            // Modo RadioStation: nome + URL
            g.text(font, Lang.t("custom_url_name"), px + 12, py + 32, C_DIM, false);
            g.fill(px + 12, py + 43, px + pw - 12, py + 59, 0xFF1A1A2A);
            g.fill(px + 12, py + 43, px + pw - 12, py + 44, C_BORDER);
            g.fill(px + 12, py + 58, px + pw - 12, py + 59, C_BORDER);
            g.text(font, Lang.t("custom_url_url"), px + 12, py + 62, C_DIM, false);
            g.fill(px + 12, py + 73, px + pw - 12, py + 89, 0xFF1A1A2A);
            g.fill(px + 12, py + 73, px + pw - 12, py + 74, C_BORDER);
            g.fill(px + 12, py + 88, px + pw - 12, py + 89, C_BORDER);
        }

    }

    // Parte 2: botões e texto de erro (pintados DEPOIS dos widgets para ficar por cima)
    private void renderAddUrlModalFg(GuiGraphicsExtractor g, int mx, int my) {
        int pw = 280, ph = 120;
        int px = (width - pw) / 2, py = (height - ph) / 2;

        // The error text wraps within the box from py+92, above the buttons.
        if (!addUrlError.isEmpty())
            g.textWithWordWrap(font, Component.literal(addUrlError),
                    px + 12, py + 92, pw - 24, C_RED);

        String saveLbl   = Lang.t("custom_url_save");
        String cancelLbl = Lang.t("custom_url_cancel");
        int btnH = 18;
        int saveW   = font.width(saveLbl)   + 16;
        int cancelW = font.width(cancelLbl) + 16;
        // Buttons are laid out from the box's right edge: Save 12 px in, Cancel 8 px to its left,
        // both 18 px high and 8 px above the bottom; mouseClicked repeats this arithmetic for its
        // hit tests.
        int saveX   = px + pw - 12 - saveW;
        int btnY    = py + ph - btnH - 8;
        int cancelX = saveX - 8 - cancelW;

        boolean hSave   = inBox(mx, my, saveX,   btnY, saveX   + saveW,   btnY + btnH);
        boolean hCancel = inBox(mx, my, cancelX, btnY, cancelX + cancelW, btnY + btnH);

        g.fill(saveX,   btnY, saveX   + saveW,   btnY + btnH, hSave   ? BG_HOVER : 0xFF0A2820);
        g.fill(saveX,   btnY, saveX   + saveW,   btnY + 1, C_GREEN);
        g.text(font, saveLbl,   saveX   + 8, btnY + 5, C_GREEN, false);
        g.fill(cancelX, btnY, cancelX + cancelW, btnY + btnH, hCancel ? BG_HOVER : 0xFF280A0A);
        g.fill(cancelX, btnY, cancelX + cancelW, btnY + 1, C_RED);
        g.text(font, cancelLbl, cancelX + 8, btnY + 5, C_RED,   false);
    }

    // ── ALT overlay — aparece enquanto ALT está pressionado ──────────────────
    private void renderAltOverlay(GuiGraphicsExtractor g) {
        // Detecção DIRETA pelo GLFW — não depende de nenhuma flag
        long win = GLFW.glfwGetCurrentContext();
        // ALT is read straight from GLFW each frame, so the hints show as soon as ALT goes down,
        // and they stay during a drag even after ALT is released.
        if (win == 0) return;
        boolean altDown = (GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS)
                       || (GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS);
        if (!altDown && !altDragging && !pipDragging) return;

        // Barra no topo da janela
        g.fill(PX, PY, PX + PW, PY + HEAD_H, 0xBB0A1A3A);
        String msg1 = "Alt + arrastar: mover janela  |  Alt + arrastar PIP: mover PIP";
        String msg2 = "Alt + scroll na janela: redimensionar janela  |  Alt + scroll no PIP: redimensionar PIP";
        int cx = PX + PW / 2;
        g.text(font, msg1, cx - font.width(msg1) / 2, PY + 14, 0xFF00D9FF, true);
        g.text(font, msg2, cx - font.width(msg2) / 2, PY + 25, C_ACCENT, true);
    }

    // ── PIP rendering ────────────────────────────────────────────────────────
    private void renderPip(GuiGraphicsExtractor g) {
        int pw = PipManager.getPipW();
        int ph = PipManager.getPipH();
        // The default place is the panel's lower right corner above the player bar with 8 px
        // margins; getPipX and getPipY get this default and return the position used.
        // getPipScreenRect and isCursorOverPip compute the same rectangle.
        int defX = PX + PW - pw - 8;
        int defY = PY + PH - PLAYER_H - ph - 8;
        int px = PipManager.getPipX(defX);
        int py = PipManager.getPipY(defY);
        g.fill(px - 2, py - 2, px + pw + 2, py + ph + 2, C_BORDER);
        g.fill(px, py, px + pw, py + ph, 0xFF000000);
        // Desenha o quadro de vídeo dentro da moldura
        PipManager.renderInHud(g, px, py, pw, ph);
        // Until a frame exists, a loading text is centered over the black box.
        if (!PipManager.hasFrame()) {
            String t = Lang.t("video_loading");
            g.text(font, t, px + (pw - font.width(t)) / 2, py + (ph - 8) / 2, C_YELLOW, false);
        }
    }

    // ── Header ───────────────────────────────────────────────────────────────

    private void renderHeader(GuiGraphicsExtractor g, int mx, int my) {
        g.fill(PX, PY, PX + PW, PY + HEAD_H, BG_HEADER);

        // The title shows from 520 px of panel width, the language button from 360, and short tab
        // labels are used below 460.
        boolean showTitle = PW >= 520;
        boolean showLang  = PW >= 360;
        compactHeader = PW < 460;

        if (showTitle)
            g.text(font, "SyvaVex", PX + 12, PY + 14, C_ACCENT, false);

        String[] full  = { Lang.t("tab_radios"), Lang.t("tab_local"), Lang.t("tab_yt"), Lang.t("tab_podcast") };
        String[] icons = { "RAD", "FILE", "YT", "POD" };
        int[]    colors = { C_ACCENT, C_ACCENT, C_YT, C_GREEN };
        String[] labels = compactHeader ? icons : full;

        // Room kept free on the right: 24 px for the close button and, when shown, the language
        // button with 16 px more.
        int rightReserve = 24;
        if (showLang) rightReserve += font.width(Lang.t("change_lang_btn")) + 16;
        int tx = showTitle ? PX + 80 : PX + 8;
        int maxTabRight = PX + PW - rightReserve;

        int[] tw = new int[4];
        int totalW = 0;
        for (int i = 0; i < 4; i++) {
            tw[i]  = font.width(labels[i]) + (compactHeader ? 10 : 20);
            totalW += tw[i];
        }
        int gap = compactHeader ? 4 : 8;
        int wanted = totalW + gap * 3;
        int available = maxTabRight - tx;
        // If the full labels overrun the free width, the header switches to short labels and 4 px
        // gaps for this frame. E.g. four labels 60 px wide with three 8 px gaps need 264 px; with
        // 250 available the short labels are used.
        if (wanted > available && !compactHeader) {
            compactHeader = true;
            labels = icons;
            totalW = 0;
            for (int i = 0; i < 4; i++) {
                tw[i]  = font.width(labels[i]) + 10;
                totalW += tw[i];
            }
            gap = 4;
        }

        int cur = tx;
        tabBoxY = PY + 12;
        for (int i = 0; i < 4; i++) {
            // The boxes are stored for mouseClicked, which tests the same x ranges and y from
            // tabBoxY to tabBoxY + 20.
            tabBoxX[i] = cur;
            tabBoxW[i] = tw[i];
            drawTab(g, cur, tabBoxY, labels[i], activeTab == i, colors[i], mx, my, tw[i]);
            cur += tw[i] + gap;
        }

        // Close button box, 16 px square near the top right corner; mouseClicked tests the same
        // box.
        boolean hc = inBox(mx, my, PX + PW - 20, PY + 4, PX + PW - 4, PY + 20);
        g.text(font, "X", PX + PW - 16, PY + 6, hc ? C_RED : C_DIM, false);

        if (showLang) {
            String lb = Lang.t("change_lang_btn");
            // The language button sits left of the close button; mouseClicked applies the same
            // width rule and box.
            int lbW = font.width(lb) + 10, lbX = PX + PW - 22 - lbW;
            boolean hl = inBox(mx, my, lbX, PY + 4, lbX + lbW, PY + 20);
            drawTag(g, lbX, PY + 4, lb, hl ? C_WHITE : C_GRAY, hl ? BG_HOVER : BG_ITEM_A);
        }

        if (ffmpegDownloading && PW >= 600) {
            String st = Lang.t("ffmpeg_status");
            g.text(font, st, PX + PW / 2 - font.width(st) / 2, PY + 4, C_YELLOW, false);
        }
    }

    private void drawTab(GuiGraphicsExtractor g, int x, int y,
                         String lbl, boolean active, int ac, int mx, int my, int w) {
        boolean hov = inBox(mx, my, x, y, x + w, y + 20);
        // Only the active tab gets a 2 px underline in its color; hover only lightens the label.
        if (active) g.fill(x, y + 18, x + w, y + 20, ac);
        int pad = (w - font.width(lbl)) / 2;
        g.text(font, lbl, x + pad, y + 5, active ? ac : hov ? C_GRAY : C_DIM, false);
    }

    // ── Sidebar ───────────────────────────────────────────────────────────────

    private void renderSidebar(GuiGraphicsExtractor g, int mx, int my) {
        g.fill(SX, SY, SX + SW, SY + SH, BG_SIDEBAR);

        // Sidebar de podcast
        if (activeTab == 3) {
            // Podcast sidebar: a title, the three view rows, then a back button while a podcast is
            // selected. handleSidebarClick counts the same offsets: 10 + 22 px, rows every 22 px,
            // then 6 px.
            int sy = SY + 10;
            g.text(font, Lang.t("pod_side_title"), SX + 10, sy, C_GREEN, false);
            sy += 22;
            // ViewModeGroup de podcast
            sy = drawMediaViewModeGroup(g, sy, mx, my, podViewMode, C_GREEN);
            sy += 6;
            if (podSelected != null) {
                int bx = SX + 8, bw = SW - 16;
                boolean hb = inBox(mx, my, bx, sy, bx + bw, sy + 20);
                g.fill(bx, sy, bx + bw, sy + 20, hb ? BG_HOVER : BG_SEL);
                g.fill(bx, sy, bx + 1, sy + 20, C_GREEN);
                g.fill(bx, sy, bx + bw, sy + 1, C_GREEN);
                String btn = Lang.t("pod_back");
                g.text(font, btn, bx + (bw - font.width(btn)) / 2, sy + 6, C_WHITE, false);
            }
            return;
        }

        // Sidebar do YouTube
        if (activeTab == 2) {
            int sy = SY + 10;
            g.text(font, "▶  YouTube", SX + 10, sy, C_YT, false);
            sy += 22;
            sy = drawMediaViewModeGroup(g, sy, mx, my, ytViewMode, C_YT);
            sy += 6;
            // The status shows YoutubeSearch's download text while downloading, else the ready or
            // missing message.
            boolean ready   = YoutubeSearch.isReady();
            boolean dling   = YoutubeSearch.isDownloading();
            String  st      = ready ? Lang.t("yt_ready")
                            : dling  ? YoutubeSearch.getDlStatus()
                            :          Lang.t("yt_missing");
            // The status text can wrap to two lines, so the install button is placed 26 px lower.
            // The click handler counts the same 6 + 26 px.
            g.textWithWordWrap(font, Component.literal(st), SX + 8, sy, SW - 16,
                    ready ? C_GREEN : C_YELLOW);
            sy += 26;
            // The install button appears only when YoutubeSearch is neither ready nor downloading.
            if (!ready && !dling) {
                int bx = SX + 8, bw = SW - 16;
                boolean hb = inBox(mx, my, bx, sy, bx + bw, sy + 20);
                g.fill(bx, sy, bx + bw, sy + 20, hb ? BG_HOVER : BG_SEL);
                g.fill(bx, sy, bx + 1, sy + 20, C_YT);
                g.fill(bx, sy, bx + bw, sy + 1, C_YT);
                String btn = Lang.t("yt_install_btn");
                g.text(font, btn, bx + (bw - font.width(btn)) / 2, sy + 6, C_WHITE, false);
            }
            // Campo YT Link no fundo da sidebar (igual ao botão +URL da aba RadioStation)
            int abx = SX + 6, abw = SW - 12, abh = 18;
            // The add-link button is pinned 4 px above the sidebar's bottom; handleSidebarClick
            // tests it before the view rows.
            int aby = SY + SH - abh - 4;
            boolean hAdd = inBox(mx, my, abx, aby, abx + abw, aby + abh);
            g.fill(abx, aby, abx + abw, aby + abh, hAdd ? BG_HOVER : BG_SEL);
            g.fill(abx, aby, abx + abw, aby + 1, C_YT);
            // Sidebars under 110 px wide get the shorter label.
            String addLbl = SW < 110 ? "+ Link" : "+ YouTube Link";
            g.text(font, addLbl, abx + (abw - font.width(addLbl)) / 2, aby + 5, hAdd ? C_WHITE : C_GRAY, false);
            return;
        }

        // Sidebar de Local
        if (activeTab == 1) {
            g.textWithWordWrap(font, Component.literal(Lang.t("media_hint")),
                    SX + 10, SY + 20, SW - 20, C_DIM);
            return;
        }

        // Sidebar de RadioStation — scrollável com scissor
        g.enableScissor(SX, SY, SX + SW, SY + SH);
        int sy = SY + 6 - sideScroll;
        // Each draw call returns the y after its group, where the next group starts.
        sy = drawViewModeGroup(g, sy, mx, my);
        sy = drawSideGroup(g, sy, Lang.t("sidebar_bitrate"),  mx, my);
        sy = drawSideGroup(g, sy, Lang.t("sidebar_country"),  mx, my);
        sy = drawSideGroup(g, sy, Lang.t("sidebar_lang"),     mx, my);
        sy = drawSideGroup(g, sy, Lang.t("sidebar_sort"),     mx, my);
        g.disableScissor();

        // Botão +URL fixo na base da sidebar
        int abx = SX + 6, abw = SW - 12, abh = 18;
        // Drawn after the scissor is released and at a fixed place, so it stays put while the
        // groups scroll beneath it.
        int aby = SY + SH - abh - 4;
        boolean hAdd = inBox(mx, my, abx, aby, abx + abw, aby + abh);
        g.fill(abx, aby, abx + abw, aby + abh, hAdd ? BG_HOVER : BG_SEL);
        g.fill(abx, aby, abx + abw, aby + 1, C_ACCENT);
        String addLbl = Lang.t("add_custom_url");
        g.text(font, addLbl, abx + (abw - font.width(addLbl)) / 2, aby + 5, hAdd ? C_WHITE : C_GRAY, false);
    }

    private int drawViewModeGroup(GuiGraphicsExtractor g, int y, int mx, int my) {
        // The view rows have no title, unlike drawSideGroup; handleSidebarClick shifts their start
        // by 13 px to match.
        List<String> items = Arrays.asList(Lang.t("all"), Lang.t("sidebar_favorites"), Lang.t("tab_recent"));
        for (int i = 0; i < items.size(); i++) {
            boolean sel = viewMode == i, hov = inBox(mx, my, SX + 2, y, SX + SW - 6, y + TAG_H - 1);
            if      (sel) g.fill(SX + 4, y, SX + SW - 6, y + TAG_H - 1, BG_SEL);
            else if (hov) g.fill(SX + 4, y, SX + SW - 6, y + TAG_H - 1, BG_HOVER);
            // Favorites and recents get a star or clock symbol before the label.
            String lbl = i == 1 ? "★ " + items.get(i) : i == 2 ? "⏰ " + items.get(i) : items.get(i);
            g.text(font, cropPx(lbl, SW - 20), SX + 10, y + 4, sel ? C_WHITE : C_GRAY, false);
            y += TAG_H;
        }
        // Returns the y below the last row plus 8 px of spacing.
        return y + 8;
    }

    // ViewModeGroup estilizado para YouTube e Podcast
    private int drawMediaViewModeGroup(GuiGraphicsExtractor g, int y, int mx, int my,
                                         int current, int accent) {
        // Rows 20 px high every 22 px, the selected one with a 2 px stripe in the accent color;
        // the YouTube and podcast click handlers use the same pitch.
        String[] items = { Lang.t("all"), "★ " + Lang.t("sidebar_favorites"), "⏰ " + Lang.t("tab_recent") };
        for (int i = 0; i < items.length; i++) {
            boolean sel = current == i;
            boolean hov = inBox(mx, my, SX + 8, y, SX + SW - 8, y + 20);
            int bg = sel ? BG_SEL : (hov ? BG_HOVER : 0xFF0A0A14);
            g.fill(SX + 8, y, SX + SW - 8, y + 20, bg);
            if (sel) g.fill(SX + 8, y, SX + 10, y + 20, accent);
            g.text(font, cropPx(items[i], SW - 24), SX + 14, y + 6,
                   sel ? C_WHITE : C_GRAY, false);
            y += 22;
        }
        return y;
    }

    private int drawSideGroup(GuiGraphicsExtractor g, int y, String title, int mx, int my) {
        g.text(font, title, SX + 8, y, C_DIM, false); y += 13;
        List<String> items; int current;
        // The group is picked by comparing the title with the localized group titles, so
        // renderSidebar must pass exactly those strings; any other title gets the sort group.
        if      (title.equals(Lang.t("sidebar_bitrate"))) {
            items   = Arrays.asList(Lang.t("br_all"), "<=64k", "65-128k", "129-192k", "193-320k", "320k+");
            current = selBitrate;
        } else if (title.equals(Lang.t("sidebar_country"))) {
            items = countries; current = selCountry;
        } else if (title.equals(Lang.t("sidebar_lang"))) {
            items = languages; current = selLanguage;
        } else {
            items   = Arrays.asList(Lang.t("sort_relevance"), Lang.t("sort_name"),
                                     Lang.t("sort_bitrate"),  Lang.t("sort_country"));
            current = selSort;
        }
        // Rows are TAG_H apart below a 13 px title, the layout handleSGClick assumes.
        for (int i = 0; i < items.size(); i++) {
            boolean sel = current == i, hov = inBox(mx, my, SX + 2, y, SX + SW - 6, y + TAG_H - 1);
            if      (sel) g.fill(SX + 4, y, SX + SW - 6, y + TAG_H - 1, BG_SEL);
            else if (hov) g.fill(SX + 4, y, SX + SW - 6, y + TAG_H - 1, BG_HOVER);
            g.text(font, cropPx(items.get(i), SW - 20), SX + 10, y + 4, sel ? C_WHITE : C_GRAY, false);
            y += TAG_H;
        }
        return y + 8;
    }

    // ── Conteúdo ────────────────────────────────────────────────────────────

    private void renderContent(GuiGraphicsExtractor g, int mx, int my) {
        // Área de busca: SEMPRE pintada (dentro ou fora do modal)
        // A borda+caixa é pintada DEPOIS, em extractRenderState
        g.fill(LX, PY + HEAD_H, LX + LW, PY + HEAD_H + SEARCH_H, BG_CONTENT);
        // Fundo da área de conteúdo
        g.fill(LX, LY, LX + LW, LY + LH, BG_CONTENT);
        // Any tab other than 0, 1 and 2 draws the podcast list.
        if      (activeTab == 0) renderRadioList(g, mx, my);
        else if (activeTab == 1) renderLocalList(g, mx, my);
        else if (activeTab == 2) renderYtList(g, mx, my);
        else                     renderPodcastList(g, mx, my);
    }

    private void renderRadioList(GuiGraphicsExtractor g, int mx, int my) {
        g.enableScissor(LX, LY, LX + LW, LY + LH);
        // Favorites and recents show a help text when empty; the all view draws no rows when the
        // filter leaves no station.
        if (filtered.isEmpty() && viewMode != 0) {
            String key   = viewMode == 1 ? "no_favorites" : "no_recents";
            // Translations mark line breaks with the two characters backslash and n, which this
            // pattern splits on.
            String[] lines = Lang.t(key).split("\\\\n");
            int ty = LY + LH / 2 - 12;
            for (String line : lines) {
                g.text(font, line, LX + LW / 2 - font.width(line) / 2, ty, C_GRAY, false);
                ty += 12;
            }
            g.disableScissor();
            return;
        }
        for (int i = 0; i < filtered.size(); i++) {
            // Rows start at LY and move up by the scroll offset; rows wholly outside the list are
            // skipped and the scissor clips the partly visible ones.
            int iy = LY + i * ITEM_H - scrollOff;
            if (iy + ITEM_H < LY || iy > LY + LH) continue;
            RadioStation s = filtered.get(i);
            boolean hov = inBox(mx, my, LX, iy, LX + LW, iy + ITEM_H);
            boolean playing = nowUUID.equals(s.uuid);
            g.fill(LX, iy, LX + LW, iy + ITEM_H,
                    playing ? BG_PLAYING : hov ? BG_HOVER : (i % 2 == 0 ? BG_ITEM_A : BG_ITEM_B));
            if (playing) g.fill(LX, iy, LX + 2, iy + ITEM_H, C_ACCENT);
            boolean isFav = RadioConfig.isFavorite(s.uuid);
            // The star sits at the right end; its hover and click box spans the full row height
            // from 2 px left of it.
            int starX = LX + LW - STAR_W, starY = iy + 12;
            boolean hovStar = inBox(mx, my, starX - 2, iy, starX + STAR_W, iy + ITEM_H);
            String star  = isFav ? "★" : "☆";
            int starColor = isFav ? C_YELLOW : hovStar ? C_GRAY : C_DIM;
            g.text(font, star, starX, starY, starColor, false);

            // Custom stations are recognized by the custom: prefix of their uuid; they show their
            // URL instead of country and language, plus a tag and a remove mark.
            boolean isCustom = s.uuid.startsWith("custom:");
            String customTag = Lang.t("tag_custom");
            // The name gets the row width minus 180 px, minus room for the tag and remove mark on
            // custom rows.
            int nameMaxW = LW - 180 - (isCustom ? font.width(customTag) + font.width("✕") + 24 : 0);
            g.text(font, cropPx(s.name, nameMaxW), LX + 10, iy + 6, C_WHITE, false);
            String subLine = isCustom ? cropPx(s.url, LW - 180) : s.country + " | " + s.language;
            g.text(font, subLine, LX + 10, iy + 19, C_DIM, false);
            if (isCustom) {
                int tagW = font.width(customTag) + 6;
                // Placed from the right: star, 8 px, tag, 2 px, remove mark; mouseClicked repeats
                // this to find the mark.
                int tagX = LX + LW - STAR_W - tagW - 8;
                drawTag(g, tagX, iy + 10, customTag, C_ACCENT, 0xFF1A1430);
                int xW = font.width("✕") + 8, xX = tagX - xW - 2;
                boolean hovX = inBox(mx, my, xX, iy, xX + xW, iy + ITEM_H);
                g.text(font, "✕", xX + 4, starY, hovX ? C_RED : C_DIM, false);
            }
            if (playing) drawBarsSmall(g, LX + LW - STAR_W - 32, iy + 10);
        }
        g.disableScissor();
        // The scroll range is one row per filtered station.
        drawScrollbar(g, filtered.size() * ITEM_H);
    }

    private void renderLocalList(GuiGraphicsExtractor g, int mx, int my) {
        g.enableScissor(LX, LY, LX + LW, LY + LH);
        for (int i = 0; i < localFiles.size(); i++) {
            int iy = LY + i * ITEM_H - scrollOff;
            if (iy + ITEM_H < LY || iy > LY + LH) continue;
            LocalMedia m = localFiles.get(i);
            boolean hov = inBox(mx, my, LX, iy, LX + LW, iy + ITEM_H);
            // A local row counts as playing when a local item plays under the same file name.
            boolean playing = isLocal && nowName.equals(m.name);
            g.fill(LX, iy, LX + LW, iy + ITEM_H,
                    playing ? BG_PLAYING : hov ? BG_HOVER : (i % 2 == 0 ? BG_ITEM_A : BG_ITEM_B));
            if (playing) g.fill(LX, iy, LX + 2, iy + ITEM_H, m.isVideo ? C_YELLOW : C_ACCENT);
            g.text(font, cropPx(m.name, LW - 80), LX + 10, iy + 13, playing ? C_WHITE : C_GRAY, false);
            drawTag(g, LX + LW - 58, iy + 10,
                    m.isVideo ? Lang.t("tag_video") : Lang.t("tag_audio"),
                    m.isVideo ? C_YELLOW : C_GREEN, 0xFF202020);
        }
        g.disableScissor();
        drawScrollbar(g, localFiles.size() * ITEM_H);
    }

    // ── Lista do YouTube ─────────────────────────────────────────────────────

    private void renderYtList(GuiGraphicsExtractor g, int mx, int my) {
        g.enableScissor(LX, LY, LX + LW, LY + LH);
        // The status messages apply only to the search view; favorites and recents go straight to
        // their lists.
        List<YoutubeSearch.VideoResult> list = ytEffectiveList();

        // Estados de carregamento / instalação
        if      (ytViewMode == 0 && "searching".equals(ytStatus)) {
            String msg = Lang.t("yt_searching") + ".".repeat(1 + (tick / 6) % 3);
            g.text(font, msg, LX + LW / 2 - font.width(msg) / 2, LY + LH / 2 - 4, C_YELLOW, false);
        } else if (ytViewMode == 0 && "error".equals(ytStatus)) {
            g.text(font, Lang.t("yt_error"),  LX + 14, LY + LH / 2 - 4, C_RED,  false);
        } else if (ytViewMode == 0 && "empty".equals(ytStatus)) {
            g.text(font, Lang.t("yt_empty"),  LX + 14, LY + LH / 2 - 4, C_GRAY, false);
        } else if (ytViewMode == 0 && !YoutubeSearch.isReady()) {
            // Without the YouTube tool, the search view shows install hints or the download
            // progress instead of results.
            String l1 = YoutubeSearch.isDownloading() ? YoutubeSearch.getDlStatus() : Lang.t("yt_install_l1");
            String l2 = Lang.t("yt_install_l2");
            g.text(font, l1, LX + LW / 2 - font.width(l1) / 2, LY + LH / 2 - 12, C_YELLOW, false);
            g.text(font, l2, LX + LW / 2 - font.width(l2) / 2, LY + LH / 2 +  4, C_GRAY,   false);
        } else if (list.isEmpty()) {
            String key   = ytViewMode == 1 ? "no_yt_favorites"
                         : ytViewMode == 2 ? "no_yt_recents" : "yt_type_search";
            String[] lines = Lang.t(key).split("\\\\n");
            int ty = LY + LH / 2 - lines.length * 6;
            if (ytViewMode == 0) {
                g.text(font, "▶", LX + LW / 2 - font.width("▶") / 2, ty - 16, C_YT, false);
            }
            for (String line : lines) {
                g.text(font, line, LX + LW / 2 - font.width(line) / 2, ty, C_DIM, false);
                ty += 12;
            }
        } else {
            // Thumbnail size comes from ThumbnailCache; the text starts after the thumbnail, 3 px
            // padding on each side and 3 px more.
            final int TW = ThumbnailCache.TH_W, TH = ThumbnailCache.TH_H, TPAD = 3, TEXT_OFF = TW + TPAD * 2 + 3;
            for (int i = 0; i < list.size(); i++) {
                int iy = LY + i * ITEM_H - scrollOff;
                if (iy + ITEM_H < LY || iy > LY + LH) continue;

                YoutubeSearch.VideoResult vr = list.get(i);
                boolean hov = inBox(mx, my, LX, iy, LX + LW, iy + ITEM_H);
                boolean playing = isYoutube && nowYt != null && nowYt.id.equals(vr.id);
                boolean loading = ytLoadingId.equals(vr.id) && !vr.id.isEmpty();

                g.fill(LX, iy, LX + LW, iy + ITEM_H,
                        playing ? BG_PLAYING : hov ? BG_HOVER : (i % 2 == 0 ? BG_ITEM_A : BG_ITEM_B));
                if (playing) g.fill(LX, iy, LX + 2, iy + ITEM_H, C_YT);

                // ── Thumbnail ────────────────────────────────────────────────
                int thumbY = iy + TPAD, thumbX = LX + TPAD;
                // The && chain stops at the first false step: rows without id or thumbnail address
                // never call request, and render is called only after request returned true; any
                // false step draws the placeholder.
                boolean thumbReady = !vr.id.isEmpty()
                        && !vr.thumb.isEmpty()
                        && ThumbnailCache.request(vr.id, vr.thumb)
                        && ThumbnailCache.render(g, vr.id, thumbX, thumbY, TW, TH);

                if (!thumbReady) {
                    // Placeholder com borda quando thumbnail ainda não chegou
                    g.fill(thumbX, thumbY, thumbX + TW, thumbY + TH, BG_PLAYER);
                    g.fill(thumbX, thumbY,              thumbX + TW, thumbY + 1,       C_BORDER);
                    g.fill(thumbX, thumbY + TH - 1,     thumbX + TW, thumbY + TH,      C_BORDER);
                    g.fill(thumbX, thumbY,              thumbX + 1,  thumbY + TH,      C_BORDER);
                    g.fill(thumbX + TW - 1, thumbY,     thumbX + TW, thumbY + TH,      C_BORDER);
                    // While this row's stream URL is being looked up, the placeholder shows a
                    // spinner cycling |, /, - and \ once per tick.
                    if (loading) {
                        g.text(font, String.valueOf("|/-\\".charAt(tick % 4)),
                                thumbX + TW / 2 - 3, thumbY + TH / 2 - 4, C_YELLOW, false);
                    } else {
                        g.text(font, "▶", thumbX + TW / 2 - 3, thumbY + TH / 2 - 4,
                                hov ? C_YT : C_DIM, false);
                    }
                } else if (playing) {
                    // Overlay semi-transparente tocando
                    g.fill(thumbX, thumbY, thumbX + TW, thumbY + TH, 0x55000000);
                    drawBarsSmall(g, thumbX + TW / 2 - 7, thumbY + TH / 2 - 7);
                }

                // ── Favorito ─────────────────────────────────────────────────
                boolean isFav = RadioConfig.isYoutubeFavorite(vr.id);
                int starX = LX + LW - STAR_W, starY = iy + 12;
                boolean hovStar = inBox(mx, my, starX - 2, iy, starX + STAR_W, iy + ITEM_H);
                String star = isFav ? "★" : "☆";
                g.text(font, star, starX, starY, isFav ? C_YELLOW : hovStar ? C_GRAY : C_DIM, false);

                // ── Título e canal ───────────────────────────────────────────
                int nc = playing ? C_WHITE : loading ? C_YELLOW : hov ? C_WHITE : C_GRAY;
                // Title color: white when playing or hovered, yellow while loading, gray
                // otherwise; title and channel line leave 90 px on the right for the tag and star.
                g.text(font, cropPx(vr.title, LW - TEXT_OFF - 90), LX + TEXT_OFF, iy + 6, nc, false);
                String sub = vr.channel + (vr.duration.isEmpty() ? "" : "  " + vr.duration);
                g.text(font, cropPx(sub, LW - TEXT_OFF - 90), LX + TEXT_OFF, iy + 19, C_DIM, false);

                drawTag(g, LX + LW - STAR_W - 32, iy + 10, "YT", C_YT, 0xFF200010);
            }
        }
        g.disableScissor();
        drawScrollbar(g, list.size() * ITEM_H);
    }

    private void renderPodcastList(GuiGraphicsExtractor g, int mx, int my) {
        g.enableScissor(LX, LY, LX + LW, LY + LH);

        // Aba Recentes: lista episódios ouvidos (visível quando nenhum podcast selecionado)
        if (podViewMode == 2 && podSelected == null) {
            // Recents view with no podcast selected: rows come from RadioConfig.podcastRecents,
            // and a click plays the entry from its saved audio URL.
            List<RadioConfig.PodcastEpisodeRecent> recents = RadioConfig.podcastRecents;
            if (recents.isEmpty()) {
                String[] lines = Lang.t("no_pod_recents").split("\\\\n");
                int ty = LY + LH / 2 - lines.length * 6;
                for (String line : lines) {
                    g.text(font, line, LX + LW / 2 - font.width(line) / 2, ty, C_DIM, false);
                    ty += 12;
                }
            } else {
                for (int i = 0; i < recents.size(); i++) {
                    int iy = LY + i * ITEM_H - scrollOff;
                    if (iy + ITEM_H < LY || iy > LY + LH) continue;
                    RadioConfig.PodcastEpisodeRecent r = recents.get(i);
                    boolean hov     = inBox(mx, my, LX, iy, LX + LW, iy + ITEM_H);
                    // Marked as playing by URL only while live, since podPlayingEpUrl outlives a
                    // stop.
                    boolean playing = r.audioUrl.equals(podPlayingEpUrl) && live;
                    g.fill(LX, iy, LX + LW, iy + ITEM_H,
                            playing ? BG_PLAYING : hov ? BG_HOVER : (i % 2 == 0 ? BG_ITEM_A : BG_ITEM_B));
                    if (playing) g.fill(LX, iy, LX + 2, iy + ITEM_H, C_GREEN);
                    g.text(font, cropPx(r.title, LW - 80), LX + 10, iy + 6,
                            playing ? C_WHITE : (hov ? C_WHITE : C_GRAY), false);
                    g.text(font, cropPx(r.podcastName, LW - 80), LX + 10, iy + 19, C_DIM, false);
                    drawTag(g, LX + LW - 32, iy + 10, Lang.t("pod_tag_ep"), C_GREEN, 0xFF0A1F0A);
                }
            }
            g.disableScissor();
            drawScrollbar(g, recents.size() * ITEM_H);
            return;
        }

        // With a podcast selected, its loading state or episodes show under an 18 px header line
        // in any view mode other than the recents case above.
        if (podSelected != null) {
            if ("loading_eps".equals(podStatus)) {
                String msg = Lang.t("pod_loading_eps") + ".".repeat(1 + (tick / 6) % 3);
                g.text(font, msg, LX + LW / 2 - font.width(msg) / 2, LY + LH / 2 - 4, C_YELLOW, false);
            } else if ("ep_error".equals(podStatus)) {
                g.text(font, Lang.t("pod_ep_error"), LX + 14, LY + LH / 2 - 4, C_RED, false);
            } else if ("ep_empty".equals(podStatus)) {
                g.text(font, Lang.t("pod_ep_empty"), LX + 14, LY + LH / 2 - 4, C_GRAY, false);
            } else {
                String header = Lang.t("pod_episodes_of", cropPx(podSelected.name, LW - 40));
                g.text(font, header, LX + 10, LY + 4, C_GREEN, false);
                int listY = LY + 18;
                for (int i = 0; i < podEpisodes.size(); i++) {
                    int iy = listY + i * ITEM_H - scrollOff;
                    // Episodes start at LY + 18; rows that end above that line are skipped and the
                    // scissor hides what is past the bottom.
                    if (iy + ITEM_H < listY || iy > LY + LH) continue;
                    PodcastSearch.PodcastEpisode ep = podEpisodes.get(i);
                    boolean hov = inBox(mx, my, LX, iy, LX + LW, iy + ITEM_H);
                    boolean playing = ep.audioUrl.equals(podPlayingEpUrl) && live;
                    g.fill(LX, iy, LX + LW, iy + ITEM_H,
                            playing ? BG_PLAYING : hov ? BG_HOVER : (i % 2 == 0 ? BG_ITEM_A : BG_ITEM_B));
                    if (playing) g.fill(LX, iy, LX + 2, iy + ITEM_H, C_GREEN);
                    g.text(font, cropPx(ep.title, LW - 80), LX + 10, iy + 6,
                            playing ? C_WHITE : (hov ? C_WHITE : C_GRAY), false);
                    drawTag(g, LX + LW - 32, iy + 10, Lang.t("pod_tag_ep"), C_GREEN, 0xFF0A1F0A);
                    if (playing) drawBarsSmall(g, LX + LW - 52, iy + 10);
                }
                g.disableScissor();
                // Scrollbar
                int totalEpH = podEpisodes.size() * ITEM_H;
                // The episode list uses its own scrollbar in the podcast color. mouseScrolled
                // counts the 18 px of the header in the list's height, so the last row can be
                // scrolled into view.
                if (totalEpH > LH) {
                    // E.g. LH 300 and 20 episodes, 680 px in all: the thumb is max(16, 90000 /
                    // 680) = 132 px and moves over the other 168 px as scrollOff goes from 0 to
                    // 380.
                    int thumbH = Math.max(16, (LH * LH) / totalEpH);
                    int by     = LY + (scrollOff * (LH - thumbH)) / Math.max(1, totalEpH - LH);
                    g.fill(LX + LW - 3, LY, LX + LW, LY + LH, 0xFF0A0A14);
                    g.fill(LX + LW - 3, by, LX + LW, by + thumbH, C_GREEN);
                }
                return;
            }
            // Loading, error and empty states end here after releasing the scissor.
            g.disableScissor();
            return;
        }

        List<PodcastSearch.PodcastResult> list = podEffectiveList();
        if (podViewMode == 0 && "searching".equals(podStatus)) {
            String msg = Lang.t("pod_searching") + ".".repeat(1 + (tick / 6) % 3);
            g.text(font, msg, LX + LW / 2 - font.width(msg) / 2, LY + LH / 2 - 4, C_YELLOW, false);
        } else if (podViewMode == 0 && "error".equals(podStatus)) {
            g.text(font, Lang.t("pod_error"), LX + 14, LY + LH / 2 - 4, C_RED, false);
        } else if (podViewMode == 0 && "empty".equals(podStatus)) {
            g.text(font, Lang.t("pod_empty"), LX + 14, LY + LH / 2 - 4, C_GRAY, false);
        } else if (list.isEmpty()) {
            String key   = podViewMode == 1 ? "no_pod_favorites" : "pod_type_search";
            String[] lines = Lang.t(key).split("\\\\n");
            int ty = LY + LH / 2 - lines.length * 6;
            if (podViewMode == 0)
                g.text(font, "♪", LX + LW / 2 - font.width("♪") / 2, ty - 16, C_GREEN, false);
            for (String line : lines) {
                g.text(font, line, LX + LW / 2 - font.width(line) / 2, ty, C_DIM, false);
                ty += 12;
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                int iy = LY + i * ITEM_H - scrollOff;
                if (iy + ITEM_H < LY || iy > LY + LH) continue;
                PodcastSearch.PodcastResult p = list.get(i);
                boolean hov = inBox(mx, my, LX, iy, LX + LW, iy + ITEM_H);
                // Result rows have no playing state; only episode rows do.
                g.fill(LX, iy, LX + LW, iy + ITEM_H, hov ? BG_HOVER : (i % 2 == 0 ? BG_ITEM_A : BG_ITEM_B));
                boolean isFav   = RadioConfig.isPodcastFavorite(p.feedUrl);
                int starX = LX + LW - STAR_W, starY = iy + 12;
                boolean hovStar = inBox(mx, my, starX - 2, iy, starX + STAR_W, iy + ITEM_H);
                String star = isFav ? "★" : "☆";
                g.text(font, star, starX, starY, isFav ? C_YELLOW : hovStar ? C_GRAY : C_DIM, false);
                g.text(font, cropPx(p.name, LW - STAR_W - 50), LX + 10, iy + 6, hov ? C_WHITE : C_GRAY, false);
                g.text(font, "RSS ▶", LX + 10, iy + 19, C_DIM, false);
                // Source tag: PI for PodcastIndex results, URL for feeds pasted into the search
                // box, iTu for anything else.
                String srcLabel = "PodcastIndex".equals(p.source) ? "PI" : "Custom".equals(p.source) ? "URL" : "iTu";
                drawTag(g, LX + LW - STAR_W - 38, iy + 10, srcLabel, C_GREEN, 0xFF0A1F0A);
            }
        }
        g.disableScissor();
        drawScrollbar(g, list.size() * ITEM_H);
    }

    private void drawScrollbar(GuiGraphicsExtractor g, int totalH) {
        // Nothing is drawn when all rows fit. The thumb shows the visible share, at least 16 px;
        // e.g. LH 300 and totalH 900 give a 100 px thumb, which at scrollOff 300 sits 100 px down.
        if (totalH <= LH) return;
        int thumbH = Math.max(16, (LH * LH) / totalH);
        int by     = LY + (scrollOff * (LH - thumbH)) / Math.max(1, totalH - LH);
        g.fill(LX + LW - 3, LY, LX + LW, LY + LH, 0xFF0A0A14);
        g.fill(LX + LW - 3, by,    LX + LW, by + thumbH, C_ACCENT);
    }

    // ── Player ──────────────────────────────────────────────────────────────

    private void renderPlayer(GuiGraphicsExtractor g, int mx, int my) {
        int py = PY + PH - PLAYER_H;
        // The top edge is a 1 px gradient from accent to pink, one fill per pixel column.
        for (int i = 0; i < PW; i++)
            g.fill(PX + i, py, PX + i + 1, py + 1, lerp(C_ACCENT, C_PINK, (float) i / PW));
        g.fill(PX, py + 1, PX + PW, PY + PH, BG_PLAYER);

        // With nothing loaded only a hint is drawn; mouseClicked skips the player controls in the
        // same case.
        if (nowName.isEmpty()) {
            String h = Lang.t("player_hint");
            g.text(font, h, PX + PW / 2 - font.width(h) / 2, py + PLAYER_H / 2 - 3, C_DIM, false);
            return;
        }

        drawBarsBig(g, PX + 8, py + 8);

        boolean paused = RadioPlayer.isPaused();
        // The name leaves 300 px for the controls on the right and gets a paused mark when paused.
        String dispName = cropPx(nowName, PW - 300) + (paused ? "  [" + Lang.t("paused_label") + "]" : "");
        g.text(font, dispName, PX + 58, py + 10, paused ? C_YELLOW : C_WHITE, false);

        // Stations show country, codec and bitrate; YouTube and local items show a fixed label.
        String info = isYoutube ? Lang.t("info_youtube")
                    : isLocal  ? isVideo ? Lang.t("info_local_vid") : Lang.t("info_local_aud")
                    : nowCtr + " | " + nowCodec + " | " + nowBR + "kbps";
        g.text(font, info, PX + 58, py + 22, isYoutube ? C_YT : C_GRAY, false);

        // Buttons are centered in the bar and moved 4 px down; centerX is the right end the row is
        // built from.
        int btnH = 18, btnY = py + (PLAYER_H - btnH) / 2 + 4, centerX = PX + PW - 10;

        // Botoes da direita -> esquerda: +10 | pause | -10 | stop | repeat
        // (seek apenas para YouTube e mídia local)
        boolean canSeek = isYoutube || isLocal;

        // Buttons are built right to left, each 14 px wider than its label with 8 px gaps;
        // mouseClicked recomputes these x positions, taking the pause label for the current paused
        // state.
        String plusLbl = "+10";
        int plusW = font.width(plusLbl) + 14, plusX = centerX - plusW;
        // The seek buttons are still drawn when seeking is off, with dim labels and no hover.
        boolean hPlus = canSeek && inBox(mx, my, plusX, btnY, plusX + plusW, btnY + btnH);
        g.fill(plusX, btnY, plusX + plusW, btnY + btnH, hPlus ? BG_HOVER : 0xFF0A0A28);
        g.fill(plusX, btnY, plusX + plusW, btnY + 1, C_ACCENT);
        g.text(font, plusLbl, plusX + 7, btnY + 5, canSeek ? C_WHITE : C_DIM, false);

        String pLbl = paused ? Lang.t("btn_resume") : Lang.t("btn_pause");
        int pW = font.width(pLbl) + 14, pX = plusX - pW - 8;
        boolean hP = inBox(mx, my, pX, btnY, pX + pW, btnY + btnH);
        int bBd = paused ? C_GREEN : C_ACCENT;
        g.fill(pX, btnY, pX + pW, btnY + btnH,
                hP ? BG_HOVER : (paused ? 0xFF1A2800 : 0xFF0A0A28));
        g.fill(pX, btnY, pX + pW, btnY + 1, bBd);
        g.text(font, pLbl, pX + 7, btnY + 5, paused ? C_GREEN : C_WHITE, false);

        String minusLbl = "-10";
        int minusW = font.width(minusLbl) + 14, minusX = pX - minusW - 8;
        boolean hMinus = canSeek && inBox(mx, my, minusX, btnY, minusX + minusW, btnY + btnH);
        g.fill(minusX, btnY, minusX + minusW, btnY + btnH, hMinus ? BG_HOVER : 0xFF0A0A28);
        g.fill(minusX, btnY, minusX + minusW, btnY + 1, C_ACCENT);
        g.text(font, minusLbl, minusX + 7, btnY + 5, canSeek ? C_WHITE : C_DIM, false);

        String stopLbl = Lang.t("btn_stop_lbl");
        int stopW = font.width(stopLbl) + 14, stopX = minusX - stopW - 8;
        boolean hStop = inBox(mx, my, stopX, btnY, stopX + stopW, btnY + btnH);
        g.fill(stopX, btnY, stopX + stopW, btnY + btnH, hStop ? BG_HOVER : 0xFF280A0A);
        g.fill(stopX, btnY, stopX + stopW, btnY + 1, C_RED);
        g.text(font, stopLbl, stopX + 7, btnY + 5, C_WHITE, false);

        String repLbl = Lang.t("btn_repeat_lbl");
        int repW = font.width(repLbl) + 14, repX = stopX - repW - 8;
        boolean hRep = inBox(mx, my, repX, btnY, repX + repW, btnY + btnH);
        int repBg = repeatEnabled ? 0xFF0A2820 : 0xFF0A0A28;
        int repBd = repeatEnabled ? C_GREEN : C_ACCENT;
        g.fill(repX, btnY, repX + repW, btnY + btnH, hRep ? BG_HOVER : repBg);
        g.fill(repX, btnY, repX + repW, btnY + 1, repBd);
        g.text(font, repLbl, repX + 7, btnY + 5, repeatEnabled ? C_GREEN : C_WHITE, false);

        // Barra de progresso + seek (only if duration known)
        int barX = PX + 12, barY = py + 66, barW = PW - 24, barH = 6;
        g.fill(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, C_BORDER);
        g.fill(barX, barY, barX + barW, barY + barH, 0xFF15151F);

        // The position is read only for seekable items. The fill is the played share clamped to
        // 0..1; e.g. 90 s of 360 s on a 476 px bar fills 119 px.
        double pos = (canSeek ? RadioPlayer.getPositionSeconds() : 0.0);
        double dur = nowDurationSec;
        if (canSeek && dur > 0.0) {
            double frac = Math.max(0.0, Math.min(1.0, pos / dur));
            int fw = (int) Math.round(barW * frac);
            g.fill(barX, barY, barX + fw, barY + barH, C_ACCENT);
            int hx = barX + fw;
            g.fill(hx - 2, barY - 3, hx + 2, barY + barH + 3, C_WHITE);
        } else if (canSeek) {
            // Seekable with unknown length: a text replaces the fill.
            g.text(font, Lang.t("no_duration"), barX + 4, barY - 1, C_DIM, false);
        }

        String tpos = canSeek ? fmtTime(pos) : "--:--";
        String tdur = (canSeek && dur > 0.0) ? fmtTime(dur) : "--:--";
        g.text(font, tpos, barX, barY + 10, C_GRAY, false);
        g.text(font, tdur, barX + barW - font.width(tdur), barY + 10, C_GRAY, false);

        // Volume
        int vbX = PX + 12, vbY = py + 84, vbW = 140, vbH = 6;
        g.fill(vbX - 1, vbY - 1, vbX + vbW + 1, vbY + vbH + 1, C_BORDER);
        g.fill(vbX, vbY, vbX + vbW, vbY + vbH, 0xFF15151F);
        // Volume fill is 140 px times vol / 100, so 80 % fills 112 px.
        int vfw = vbW * vol / 100;
        g.fill(vbX, vbY, vbX + vfw, vbY + vbH, C_GREEN);
        int vhx = vbX + vfw;
        g.fill(vhx - 2, vbY - 3, vhx + 2, vbY + vbH + 3, C_WHITE);
        g.text(font, "VOL " + vol + "%", vbX + vbW + 10, vbY - 1, C_GRAY, false);
    }

    // ── Seletor de idioma ────────────────────────────────────────────────────

    private void renderLangPicker(GuiGraphicsExtractor g, int mx, int my) {
        // The backdrop darkens with langAlpha, up to an alpha of 204.
        int al = (int)(langAlpha * 204);
        g.fill(0, 0, width, height, al << 24);
        // Once the picker is closing and nearly faded, only the backdrop is drawn.
        if (!showLangPicker && langAlpha < 0.05f) return;
        // Codes keep the iteration order of Lang.AVAILABLE, which mouseClicked also uses to map a
        // button back to its code.
        List<String> codes = new ArrayList<>(Lang.AVAILABLE.keySet());
        int rows = (int) Math.ceil(codes.size() / (double) LANG_COLS);
        int panelW = LANG_COLS * (LANG_BTN_W + LANG_GAP) + LANG_GAP;
        int panelH = 60 + rows * (LANG_BTN_H + LANG_GAP) + LANG_GAP;
        int px = (width - panelW) / 2, py = (height - panelH) / 2;
        int pa = (int)(langAlpha * 255);
        // Each color keeps its red, green and blue bytes and takes the fade as its alpha byte, so
        // the whole panel fades together.
        g.fill(px - 2, py - 2, px + panelW + 2, py + panelH + 2, (pa << 24) | 0x7C6FFF);
        g.fill(px, py, px + panelW, py + panelH, (pa << 24) | 0x141420);
        String t1 = Lang.t("choose_lang"), t2 = Lang.t("choose_sub");
        g.text(font, t1, px + (panelW - font.width(t1)) / 2, py + 14, (pa << 24) | 0xFFFFFF, false);
        g.text(font, t2, px + (panelW - font.width(t2)) / 2, py + 28, (pa << 24) | 0x55556A, false);
        int sY = py + 48;
        for (int i = 0; i < codes.size(); i++) {
            int col = i % LANG_COLS, row = i / LANG_COLS;
            int bx = px + LANG_GAP + col * (LANG_BTN_W + LANG_GAP);
            int by = sY + row * (LANG_BTN_H + LANG_GAP);
            String code = codes.get(i), name = Lang.AVAILABLE.get(code);
            boolean hov = inBox(mx, my, bx, by, bx + LANG_BTN_W, by + LANG_BTN_H);
            boolean sel = code.equals(Lang.getCurrent());
            // Masking with 0xFFFFFF drops the color's own alpha before the fade alpha is put in,
            // since & binds before |.
            g.fill(bx, by, bx + LANG_BTN_W, by + LANG_BTN_H,
                    (pa << 24) | (sel ? BG_SEL : hov ? BG_HOVER : BG_ITEM_A) & 0xFFFFFF);
            int bd = (pa << 24) | (sel ? C_ACCENT : hov ? C_GRAY : C_BORDER) & 0xFFFFFF;
            g.fill(bx, by, bx + LANG_BTN_W, by + 1, bd);
            g.fill(bx, by + LANG_BTN_H - 1, bx + LANG_BTN_W, by + LANG_BTN_H, bd);
            g.fill(bx, by, bx + 1, by + LANG_BTN_H, bd);
            g.fill(bx + LANG_BTN_W - 1, by, bx + LANG_BTN_W, by + LANG_BTN_H, bd);
            g.text(font, name, bx + (LANG_BTN_W - font.width(name)) / 2, by + 8,
                    (pa << 24) | (sel || hov ? 0xFFFFFF : C_GRAY) & 0xFFFFFF, false);
        }
    }

    // ── Utilitários ─────────────────────────────────────────────────────────

    private void drawBarsSmall(GuiGraphicsExtractor g, int x, int y) {
        boolean p = RadioPlayer.isPaused();
        for (int i = 0; i < 5; i++) {
            // Five bars 3 px wide every 4 px, up to 14 px high; flat at 3 px when not live or
            // paused.
            int h = live && !p ? (int)(bh[i] * 12) + 2 : 3;
            g.fill(x + i * 4, y + (14 - h), x + i * 4 + 3, y + 14, lerp(C_ACCENT, C_PINK, i / 4f));
        }
    }

    private void drawBarsBig(GuiGraphicsExtractor g, int x, int y) {
        boolean p = RadioPlayer.isPaused();
        for (int i = 0; i < bh.length; i++) {
            // Seven bars 5 px wide every 7 px, from 4 to 32 px high in a 36 px box.
            int h = live && !p ? (int)(bh[i] * 28) + 4 : 4;
            g.fill(x + i * 7, y + (36 - h), x + i * 7 + 5, y + 36, lerp(C_ACCENT, C_PINK, i / 6f));
        }
    }

    private void drawTag(GuiGraphicsExtractor g, int x, int y, String txt, int tc, int bg) {
        // A 14 px high box with 3 px of padding on each side of the text.
        int w = font.width(txt) + 6;
        g.fill(x, y, x + w, y + 14, bg);
        g.text(font, txt, x + 3, y + 3, tc, false);
    }

    private static int lerp(int a, int b, float t) {
        // Blends red, green and blue linearly and forces full alpha, with t clamped to 0..1. E.g.
        // halfway between red 124 and 255 gives 124 + 131 × 0.5 = 189.
        t = Mth.clamp(t, 0, 1);
        return 0xFF000000
            | (int)(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t) << 16
            | (int)(((a >> 8)  & 0xFF) + (((b >> 8)  & 0xFF) - ((a >> 8)  & 0xFF)) * t) << 8
            | (int)((a & 0xFF)         + ((b & 0xFF)        - (a & 0xFF))        * t);
    }

    private boolean inBox(int mx, int my, int x1, int y1, int x2, int y2) {
        // Half-open box: the right and bottom edges fall outside, so boxes that touch never both
        // match.
        return mx >= x1 && mx < x2 && my >= y1 && my < y2;
    }

    private String cropPx(String s, int maxPx) {
        // Drops one character at a time until the text plus ... fits; at least one character is
        // kept, so a very small maxPx can still be exceeded.
        if (font.width(s) <= maxPx) return s;
        while (s.length() > 1 && font.width(s + "...") > maxPx) s = s.substring(0, s.length() - 1);
        return s + "...";
    }

    // ── Ações do player ──────────────────────────────────────────────────────

    private void togglePause() {
        // Nothing happens with no item loaded; for video the PIP pauses and resumes along with the
        // audio.
        if (nowName.isEmpty()) return;
        if (RadioPlayer.isPaused()) {
            RadioPlayer.resume();
            if (isVideo) PipManager.resume();
        } else {
            RadioPlayer.pause();
            if (isVideo) PipManager.pause();
        }
    }

    private void doSeek(double seconds) {
        // For video, PipManager.seekTo is asked for the target, then the new audio stream is
        // waited for as in playYoutube and fed to RadioPlayer from that second.
        if (isVideo && PipManager.isActive()) {
            // The length is captured now and reapplied after playFromPipe and on connect, so the
            // bar keeps its total through the seek.
            final double dur = nowDurationSec;
            PipManager.seekTo(seconds);
            Thread pipeWaiter = new Thread(() -> {
                long deadline = System.nanoTime() + 5_000_000_000L;
                java.io.InputStream audio = null;
                while (audio == null && PipManager.isActive() && System.nanoTime() < deadline) {
                    audio = PipManager.getAudioStream();
                    if (audio == null) {
                        try { Thread.sleep(20); } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt(); return; }
                    }
                }
                if (audio != null && PipManager.isActive()) {
                    RadioPlayer.playFromPipe(audio, seconds,
                        () -> { live = true; RadioPlayer.setKnownDuration(dur); },
                        () -> { live = false; maybeAutoRepeat(); });
                    RadioPlayer.setKnownDuration(dur);
                }
            }, "SyvaVex-SeekPipe");
            pipeWaiter.setDaemon(true);
            pipeWaiter.start();
        } else {
            // Audio-only items seek inside RadioPlayer.
            RadioPlayer.seekTo(seconds);
        }
    }

    private void seekRel(int deltaSeconds) {
        // Only for YT/local media
        if (!(isYoutube || isLocal)) return;
        // Adds to the pending sum and restarts an 8-tick wait; tick applies the sum once the
        // clicks stop.
        pendingSeekSeconds += deltaSeconds;
        seekCooldownTicks = 8; // coalesce rapid clicks
    }

    private void playRadio(RadioStation s) {
        // stopNow comes first because it clears every now-playing field; the station's fields are
        // set after it.
        stopNow();
        nowUUID = s.uuid; nowName = s.name; nowCtr = s.country;
        nowCodec = s.codec; nowBR = s.bitrate;
        isLocal = false; isVideo = false; isYoutube = false; live = false;
        lastPlayAction = () -> playRadio(s);

        // Stations have no known length, and seeking stays off for them.
        nowDurationSec = 0.0;
        RadioPlayer.setKnownDuration(0.0);
        // Uses play, not playSeekable; the connect callback marks the screen and HUD live.
        RadioPlayer.play(s.url,
                () -> { live = true;  RadioHUD.live = true;  RadioHUD.nowName = s.name; },
                () -> { live = false; maybeAutoRepeat(); });
        RadioHUD.nowName = s.name;
        // NÃO adiciona aos recentes agora — só após 60s (tratado em tickRecents)
    }

    private void playLocal(LocalMedia m) {
        stopNow();
        // Local items count as live at once, without waiting for a connect callback, so the level
        // bars move from the start.
        nowName = m.name; isLocal = true; isVideo = m.isVideo; isYoutube = false; live = true;
        lastPlayAction = () -> playLocal(m);

        nowDurationSec = 0.0;
        RadioPlayer.setKnownDuration(0.0);

        // Resolve duração para permitir seek e mostrar o total.
        RadioPlayer.probeDurationAsync(m.path, d -> {
            Minecraft.getInstance().execute(() -> {
                // Only while this file is still the one playing.
                if (d > 0.0 && isLocal && m.name.equals(nowName)) {
                    nowDurationSec = d;
                    RadioPlayer.setKnownDuration(d);
                }
            });
        });

        // Videos go through the PIP with the same audio-stream wait as YouTube; audio files play
        // directly and can seek.
        if (m.isVideo) {
            PipManager.start(m.path, 0.0);
            final Runnable onStp = () -> { live = false; maybeAutoRepeat(); };
            Thread pipeWaiter = new Thread(() -> {
                long deadline = System.nanoTime() + 5_000_000_000L;
                java.io.InputStream audio = null;
                while (audio == null && PipManager.isActive() && System.nanoTime() < deadline) {
                    audio = PipManager.getAudioStream();
                    if (audio == null) {
                        try { Thread.sleep(20); } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt(); return; }
                    }
                }
                if (audio != null && PipManager.isActive()) {
                    // The connect callback is empty because live was already set.
                    RadioPlayer.playFromPipe(audio, 0.0, () -> {}, onStp);
                }
            }, "SyvaVex-PipeWaiter-Local");
            pipeWaiter.setDaemon(true);
            pipeWaiter.start();
        } else {
            // Áudio local: usa playSeekable
            RadioPlayer.playSeekable(m.path, 0.0, () -> {},
                    () -> { live = false; maybeAutoRepeat(); });
        }
        RadioHUD.nowName = m.name;
        // The HUD is marked live here too, since no connect callback does it for local items.
        RadioHUD.live    = true;
    }

    private void maybeAutoRepeat() {
        // Called from stop callbacks; the replay is handed to the client thread through
        // Minecraft.execute.
        if (!repeatEnabled || lastPlayAction == null) return;
        // The action is copied before queueing, since the play call inside clears the field.
        Runnable a = lastPlayAction;
        Minecraft.getInstance().execute(() -> {
            a.run();
            // playXxx sempre chama stopNow() que zera lastPlayAction —
            // restauramos aqui para que o próximo avanço funcione.
            lastPlayAction = a;
        });
    }

    private void stopNow() {
        // Bumping ytRequestSeq first makes any pending YouTube answer stale, so it cannot start
        // after this stop. Clears the now-playing fields, the known length, the HUD and
        // lastPlayAction, but not podPlayingEpUrl or the volume.
        ytRequestSeq++;
        YoutubeSearch.cancelPending();
        RadioPlayer.stop(); PipManager.stop();
        nowUUID = ""; nowName = ""; live = false;
        nowYt = null; nowPodEp = null; nowPodName = "";
        isLocal = false; isVideo = false; isYoutube = false; ytLoadingId = "";
        nowDurationSec = 0.0;
        RadioPlayer.setKnownDuration(0.0);
        RadioHUD.nowName = ""; RadioHUD.live = false;
        lastPlayAction = null;
    }

    private void stopNowAndClearRepeat() {
        // Used by the Stop button and when the playing custom station is removed: repeat is turned
        // off and saved.
        stopNow();
        repeatEnabled = false;
        RadioConfig.repeat = false;
        RadioConfig.save();
    }

    // ── Modal URL personalizada / YouTube Link ────────────────────────────────

    /** Abre modal no modo RadioStation (Nome + URL). */
    private void openAddUrlModal() {
        // The search box is hidden while the modal is open, both fields start empty and the name
        // field gets the focus.
        showAddUrl  = true;
        addUrlMode  = 0;
        addUrlError = "";
        if (searchBox != null) searchBox.setVisible(false);
        if (addUrlNameBox != null) { addUrlNameBox.setValue(""); addUrlNameBox.setVisible(true); }
        if (addUrlUrlBox  != null) { addUrlUrlBox.setValue(""); addUrlUrlBox.setVisible(true);  }
        positionAddUrlBoxes();
        if (addUrlNameBox != null) setFocused(addUrlNameBox);
    }

    /** Abre modal no modo YouTube Link (só URL, detecta ID automaticamente). */
    private void openAddYtModal() {
        showAddUrl  = true;
        addUrlMode  = 1;
        addUrlError = "";
        if (searchBox != null) searchBox.setVisible(false);
        // Esconde o campo de nome (não usado no modo YT)
        if (addUrlNameBox != null) { addUrlNameBox.setValue(""); addUrlNameBox.setVisible(false); }
        if (addUrlUrlBox  != null) { addUrlUrlBox.setValue("");  addUrlUrlBox.setVisible(true);  }
        // Only the URL box is placed in this mode.
        positionAddUrlBoxes();
        if (addUrlUrlBox  != null) setFocused(addUrlUrlBox);
    }

    private void closeAddUrlModal() {
        // Focus returns to the search box, which shows again.
        showAddUrl = false;
        addUrlError = "";
        if (searchBox     != null) searchBox.setVisible(true);
        if (addUrlNameBox != null) addUrlNameBox.setVisible(false);
        if (addUrlUrlBox  != null) addUrlUrlBox.setVisible(false);
        setFocused(searchBox);
    }

    private void positionAddUrlBoxes() {
        // The same 280 by 120 box centered on the screen as the modal painters; fields are 24 px
        // narrower than the box.
        int pw = 280, px = (width - pw) / 2, py = (height - 120) / 2;
        if (addUrlMode == 1) {
            // Modo YouTube: apenas campo de URL em py+44
            if (addUrlUrlBox  != null) { addUrlUrlBox.setX(px + 12); addUrlUrlBox.setY(py + 44); addUrlUrlBox.setWidth(pw - 24); }
        } else {
            // Modo RadioStation: Nome em py+44, URL em py+74
            if (addUrlNameBox != null) { addUrlNameBox.setX(px + 12); addUrlNameBox.setY(py + 44); addUrlNameBox.setWidth(pw - 24); }
            if (addUrlUrlBox  != null) { addUrlUrlBox.setX(px + 12);  addUrlUrlBox.setY(py + 74);  addUrlUrlBox.setWidth(pw - 24);  }
        }
    }

    /** Confirma o modal. Retorna true se fechou com sucesso. */
    private boolean confirmAddUrl() {
        // Empty when the box does not exist, which then fails the checks below.
        String url  = addUrlUrlBox  != null ? addUrlUrlBox.getValue().trim()  : "";

        if (addUrlMode == 1) {
            // Modo YouTube: aceita URL completa ou ID de 11 chars
            String vid = extractYoutubeId(url);
            // A bare 11-character id of letters, digits, _ or - is accepted too; a full link goes
            // through extractYoutubeId instead.
            if (vid == null && url.matches("[A-Za-z0-9_-]{11}")) vid = url; // ID nu
            if (vid == null) { addUrlError = Lang.t("custom_url_error"); return false; }

            // With no search data, the title is built from the id and the thumbnail address is
            // derived from it.
            YoutubeSearch.VideoResult vr = new YoutubeSearch.VideoResult(vid,
                    "YouTube: " + vid, "", "",
                    "https://i.ytimg.com/vi/" + vid + "/mqdefault.jpg");
            // The modal closes before playback starts.
            closeAddUrlModal();
            playYoutube(vr);
            return true;
        }

        // Modo RadioStation: Nome + URL customizada
        String name = addUrlNameBox != null ? addUrlNameBox.getValue().trim() : "";
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            addUrlError = Lang.t("custom_url_error"); return false;
        }
        // RadioConfig returns the new id; a blank name shows the URL as the station name in the
        // list.
        String id = RadioConfig.addCustomStation(name, url);
        allStations.add(new RadioStation(id, name.isBlank() ? url : name,
                url, "", "", "", "custom", "", 0, 0));
        if (activeTab == 0) applyFilter();
        closeAddUrlModal();
        return true;
    }

    private boolean handleSidebarClick(int x, int y) {
        // Returns false only for clicks outside the sidebar or on the local tab, so they reach the
        // rest of mouseClicked; inside the YouTube and podcast sidebars every click is taken.
        if (!inBox(x, y, SX, SY, SX + SW, SY + SH)) return false;

        if (activeTab == 3) {
            // Offsets follow renderSidebar's podcast layout: 10 px top, 22 px title, 22 px per
            // view row.
            int sy = SY + 10 + 22;
            // Botões de modo: Todos / ★ / ⏰
            for (int i = 0; i < 3; i++) {
                if (inBox(x, y, SX + 8, sy, SX + SW - 8, sy + 20)) {
                    if (podViewMode != i) { podViewMode = i; scrollT = 0; scrollF = 0; scrollOff = 0; }
                    return true;
                }
                sy += 22;
            }
            sy += 6;
            if (podSelected != null) {
                int bx = SX + 8, bw = SW - 16;
                if (inBox(x, y, bx, sy, bx + bw, sy + 20)) {
                    podSelected = null; podEpisodes = new ArrayList<>();
                    // Going back shows the results again; the status is ready only when results
                    // exist.
                    podStatus = podResults.isEmpty() ? "" : "ready";
                    scrollT = 0; scrollF = 0; scrollOff = 0;
                    return true;
                }
            }
            return true;
        }

        if (activeTab == 2) {
            // Campo YouTube Link na base
            int abx = SX + 6, abw = SW - 12, abh = 18;
            int aby = SY + SH - abh - 4;
            // The pinned add-link button is tested first, so it wins over any row under it.
            if (inBox(x, y, abx, aby, abx + abw, aby + abh)) { openAddYtModal(); return true; }

            int sy = SY + 10 + 22;
            for (int i = 0; i < 3; i++) {
                if (inBox(x, y, SX + 8, sy, SX + SW - 8, sy + 20)) {
                    if (ytViewMode != i) { ytViewMode = i; scrollT = 0; scrollF = 0; scrollOff = 0; }
                    return true;
                }
                sy += 22;
            }
            // Must follow the layout in renderSidebar: the 6 px gap after the view group, then the
            // 26 px of the status above the install button.
            sy += 32; // espaco do status + wrap estimado
            if (!YoutubeSearch.isReady() && !YoutubeSearch.isDownloading()) {
                int bx = SX + 8, bw = SW - 16;
                if (inBox(x, y, bx, sy, bx + bw, sy + 20)) {
                    // Starts the tool download with empty callbacks; the sidebar reads
                    // YoutubeSearch's state each frame to show progress.
                    YoutubeSearch.ensureAsync(() -> {}, () -> {});
                    return true;
                }
            }
            return true;
        }

        // The local tab has no sidebar controls.
        if (activeTab != 0) return false;

        // Botão +URL sempre fixo na base da sidebar
        int abx = SX + 6, abw = SW - 12, abh = 18;
        int aby = SY + SH - abh - 4;
        // The pinned +URL button is tested first, then the scrolled groups shifted by sideScroll.
        if (inBox(x, y, abx, aby, abx + abw, aby + abh)) {
            openAddUrlModal();
            return true;
        }

        // Sidebar scrollável — clicks ajustados para o scroll acumulado
        int sy = SY + 6 - sideScroll;
        // Integer.MIN_VALUE is the marker for "click used". The view-mode group reuses
        // handleSGClick, which already called applyFilter, so this applyFilter runs a second time.
        // The view-mode group is drawn without a title, so its items start 13 px higher than
        // handleSGClick assumes.
        sy = handleSGClick(x, y, sy - 13,
                Arrays.asList(Lang.t("all"), Lang.t("sidebar_favorites"), Lang.t("tab_recent")),
                viewMode, v -> viewMode = v);
        if (sy == Integer.MIN_VALUE) { applyFilter(); return true; }

        // Each group starts where the previous one ended, matching drawSideGroup's 13 px title,
        // rows and 8 px gap.
        sy = handleSGClick(x, y, sy,
                Arrays.asList(Lang.t("br_all"), "<=64k", "65-128k", "129-192k", "193-320k", "320k+"),
                selBitrate, v -> selBitrate = v);
        if (sy == Integer.MIN_VALUE) return true;

        sy = handleSGClick(x, y, sy, countries, selCountry, v -> selCountry = v);
        if (sy == Integer.MIN_VALUE) return true;

        sy = handleSGClick(x, y, sy, languages, selLanguage, v -> selLanguage = v);
        if (sy == Integer.MIN_VALUE) return true;

        handleSGClick(x, y, sy,
                Arrays.asList(Lang.t("sort_relevance"), Lang.t("sort_name"),
                              Lang.t("sort_bitrate"),   Lang.t("sort_country")),
                selSort, v -> selSort = v);
        // A click on a title, a gap or below the last group is still taken by the sidebar.
        return true;
    }

    private int handleSGClick(int x, int y, int startY, List<String> items,
                               int cur, java.util.function.IntConsumer set) {
        // Returns Integer.MIN_VALUE when a row was hit, selecting and refiltering only if it
        // changed, else the y where the next group's title starts. E.g. startY 100 with six rows:
        // rows from 113, next group at 113 + 120 + 8 = 241.
        int iy = startY + 13;
        for (int i = 0; i < items.size(); i++) {
            int y1 = iy + i * TAG_H;
            if (inBox(x, y, SX + 2, y1, SX + SW - 6, y1 + TAG_H - 1)) {
                if (cur != i) { set.accept(i); applyFilter(); }
                return Integer.MIN_VALUE;
            }
        }
        return iy + items.size() * TAG_H + 8;
    }

    // ── Eventos ──────────────────────────────────────────────────────────────

    // ── Entradas brutas repassadas aos handlers normais ──────────────────────
    public void handleRawMouseClick(double mx, double my, int btn) {
        // Lets other code feed raw mouse values into the normal handlers; the event is built with
        // 0 in its second field and isDbl false.
        mouseClicked(new net.minecraft.client.input.MouseButtonEvent(mx, my,
                new net.minecraft.client.input.MouseButtonInfo(btn, 0)), false);
    }
    public void handleRawMouseDrag(double mx, double my, int btn) {
        // The drag delta is taken from the last position stored by mouseClicked or mouseDragged.
        mouseDragged(new net.minecraft.client.input.MouseButtonEvent(mx, my,
                new net.minecraft.client.input.MouseButtonInfo(btn, 0)), mx - lastMX, my - lastMY);
    }
    public void handleRawMouseRelease() {
        // Clears every drag like mouseReleased, without calling super.
        draggingVol = false; draggingSeek = false;
        altDragging = false; pipDragging = false;
    }
    public void handleRawScroll(double mx, double my, double dy) {
        mouseScrolled(mx, my, 0, dy);
    }
    public void handleRawKey(int key) {
        // The key event is built with 0 in its two other fields.
        keyPressed(new net.minecraft.client.input.KeyEvent(key, 0, 0));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent ev, boolean isDbl) {
        int x = (int) ev.x(), y = (int) ev.y();

        // Stored so handleRawMouseDrag can compute its delta.
        lastMX = ev.x();
        lastMY = ev.y();

        // Modal aberto: cliques só controlam o modal
        if (showAddUrl) {
            // With the modal open, the button layout of renderAddUrlModalFg is recomputed for hit
            // tests, and every click is consumed so nothing behind the modal reacts.
            int pw = 280, ph = 120;
            int px = (width - pw) / 2, py = (height - ph) / 2;
            String saveLbl   = Lang.t("custom_url_save");
            String cancelLbl = Lang.t("custom_url_cancel");
            int btnH = 18;
            int saveW   = font.width(saveLbl)   + 16;
            int cancelW = font.width(cancelLbl) + 16;
            int saveX   = px + pw - 12 - saveW;
            int btnY    = py + ph - btnH - 8;
            int cancelX = saveX - 8 - cancelW;
            if (inBox(x, y, saveX,   btnY, saveX   + saveW,   btnY + btnH)) { confirmAddUrl(); return true; }
            if (inBox(x, y, cancelX, btnY, cancelX + cancelW, btnY + btnH)) { closeAddUrlModal(); return true; }
            // Foca no EditBox clicado
            if (addUrlNameBox != null && addUrlNameBox.mouseClicked(ev, isDbl)) {
                setFocused(addUrlNameBox); return true;
            }
            if (addUrlUrlBox != null && addUrlUrlBox.mouseClicked(ev, isDbl)) {
                setFocused(addUrlUrlBox); return true;
            }
            return true; // bloqueia tudo enquanto modal aberto
        }

        // ALT + clique esquerdo → inicia drag da janela, exceto sobre o PIP

        if (isAltDown()) {
            // The left button is read from GLFW the same way as ALT, so an ALT click with another
            // button goes on to the normal handling.
            long glfwWin = GLFW.glfwGetCurrentContext();
            boolean leftBtn = glfwWin != 0L && GLFW.glfwGetMouseButton(glfwWin, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;

            // Over the PIP the click is consumed without moving the window.
            if (leftBtn) {
                // ALT + clique esquerdo
                if (isVideo && PipManager.isActive() && isCursorOverPip(x, y)) {
                    // Dentro do PIP — não arrasta a janela
                    return true;
                }
                // Fora do PIP — arrasta janela
                altDragging = true;
                altDragStartMX = ev.x();
                altDragStartMY = ev.y();
                altDragStartPX = PX;
                altDragStartPY = PY;
                return true;
            }
        }

        // Picker de idioma aberto: bloqueia tudo menos os botões de idioma
        if (showLangPicker || langAlpha > 0.01f) {
            // While the picker fades out, clicks are swallowed until the fade ends.
            if (!showLangPicker) return true; // aguarda fecho da animação
            // The grid is recomputed exactly as renderLangPicker draws it.
            List<String> codes = new ArrayList<>(Lang.AVAILABLE.keySet());
            int rows = (int) Math.ceil(codes.size() / (double) LANG_COLS);
            int panelW = LANG_COLS * (LANG_BTN_W + LANG_GAP) + LANG_GAP;
            int panelH = 60 + rows * (LANG_BTN_H + LANG_GAP) + LANG_GAP;
            int startY = (height - panelH) / 2 + 48;
            int px = (width - panelW) / 2;
            for (int i = 0; i < codes.size(); i++) {
                int bx = px + LANG_GAP + (i % LANG_COLS) * (LANG_BTN_W + LANG_GAP);
                int by = startY + (i / LANG_COLS) * (LANG_BTN_H + LANG_GAP);
                if (inBox(x, y, bx, by, bx + LANG_BTN_W, by + LANG_BTN_H)) {
                    // A new language rebuilds the filter lists, whose first entry is the localized
                    // "all", and refreshes the hint and the radio list.
                    Lang.set(codes.get(i)); showLangPicker = false;
                    if (searchBox != null) searchBox.setHint(Component.literal(searchHint()));
                    buildFilters(); applyFilter();
                    return true;
                }
            }
            return true;
        }

        // Tabs
        if (y >= tabBoxY && y <= tabBoxY + 20) {
            // Uses the boxes from the last frame; y includes the bottom edge at tabBoxY + 20.
            // Changing tab clears every search state before applyFilter resets the scroll.
            for (int i = 0; i < 4; i++) {
                if (x >= tabBoxX[i] && x < tabBoxX[i] + tabBoxW[i]) {
                    if (activeTab != i) { activeTab = i; clearSearch(); applyFilter(); }
                    return true;
                }
            }
        }
        // Botão X
        if (inBox(x, y, PX + PW - 20, PY + 4, PX + PW - 4, PY + 20)) { onClose(); return true; }
        // Botão idioma
        if (PW >= 360) {
            // Same width rule and box as renderHeader draws.
            String lb = Lang.t("change_lang_btn");
            int lbW = font.width(lb) + 10, lbX = PX + PW - 22 - lbW;
            if (inBox(x, y, lbX, PY + 4, lbX + lbW, PY + 20)) {
                showLangPicker = true; langAlpha = 0f; return true;
            }
        }
        // Sidebar
        if (handleSidebarClick(x, y)) return true;

        // Player
        if (!nowName.isEmpty()) {
            // Positions follow renderPlayer's right-to-left layout; the pause width depends on the
            // label for the current paused state.
            int py = PY + PH - PLAYER_H, btnH = 18, btnY = py + (PLAYER_H - btnH) / 2 + 4;
            boolean canSeek = isYoutube || isLocal;
            int centerX = PX + PW - 10;

            // +10 botão
            int plusW = font.width("+10") + 14, plusX = centerX - plusW;
            // pause botão
            int pW = font.width(RadioPlayer.isPaused() ? Lang.t("btn_resume") : Lang.t("btn_pause")) + 14;
            int pX = plusX - pW - 8;
            // -10 botão
            int minusW = font.width("-10") + 14, minusX = pX - minusW - 8;
            // stop botão
            int stopW = font.width(Lang.t("btn_stop_lbl")) + 14, stopX = minusX - stopW - 8;
            // repeat botão
            int repW = font.width(Lang.t("btn_repeat_lbl")) + 14, repX = stopX - repW - 8;

            // 1. Repetir
            if (inBox(x, y, repX, btnY, repX + repW, btnY + btnH)) {
                // Repeat is saved to the config at once.
                repeatEnabled = !repeatEnabled;
                RadioConfig.repeat = repeatEnabled;
                RadioConfig.save();
                return true;
            }
            // 2. Stop
            if (inBox(x, y, stopX, btnY, stopX + stopW, btnY + btnH)) { stopNowAndClearRepeat(); return true; }
            // 3. -10
            if (canSeek && inBox(x, y, minusX, btnY, minusX + minusW, btnY + btnH)) { seekRel(-10); return true; }
            // 4. pause
            if (inBox(x, y, pX, btnY, pX + pW, btnY + btnH)) { togglePause(); return true; }
            // 5. +10
            if (canSeek && inBox(x, y, plusX, btnY, plusX + plusW, btnY + btnH)) { seekRel(10); return true; }

            // Barra de progresso: clicar para pular (seek)
            int barX = PX + 12, barY = py + 66, barW = PW - 24, barH = 6;
            // A bar click sets an absolute target and starts a 6-tick wait; the hit box is 2 px
            // wider and 4 px taller on each side than the bar. E.g. a click three quarters along a
            // 200 s item targets 150 s.
            if (canSeek && nowDurationSec > 0.0 && inBox(x, y, barX - 2, barY - 4, barX + barW + 2, barY + barH + 4)) {
                double frac = (double) (x - barX) / Math.max(1, barW);
                frac = Math.max(0.0, Math.min(1.0, frac));
                pendingSeekAbs = frac * nowDurationSec;
                pendingSeekSeconds = 0;
                seekCooldownTicks = 6;
                // Further drag steps move the same target, and mouseDragged restarts the wait each
                // time.
                draggingSeek = true;
                return true;
            }

            // Barra de volume
            int vbX = PX + 12, vbY = py + 84, vbW = 140, vbH = 6;
            if (inBox(x, y, vbX - 2, vbY - 4, vbX + vbW + 2, vbY + vbH + 4)) {
                // Positions past either end give values outside 0..100, which are clamped; e.g. 70
                // px into the 140 px bar gives 50 %.
                int nv = (x - vbX) * 100 / Math.max(1, vbW);
                vol = Math.max(0, Math.min(100, nv));
                RadioPlayer.setVolume(vol);
                // The config is saved on every click and drag step.
                RadioConfig.volume = vol; RadioConfig.save();
                draggingVol = true; return true;
            }
        }

        // Lista principal
        if (inBox(x, y, LX, LY, LX + LW, LY + LH)) {
            // Row under the cursor is (y - LY + scrollOff) / 34; e.g. 20 px into the list with 50
            // px scrolled gives row 2.
            int idx = (y - LY + scrollOff) / ITEM_H;

            if (activeTab == 0 && idx >= 0 && idx < filtered.size()) {
                RadioStation s = filtered.get(idx);
                int iy = LY + idx * ITEM_H - scrollOff;
                // Favorito
                int starX = LX + LW - STAR_W;
                // The star zone spans the full row height and is tested before the remove mark and
                // before playing.
                if (inBox(x, y, starX - 2, iy, starX + STAR_W, iy + ITEM_H)) {
                    RadioConfig.toggleFavorite(s.uuid);
                    // In the favorites view the list is refiltered so an unstarred station leaves
                    // it.
                    if (viewMode == 1) applyFilter();
                    return true;
                }
                // Remover customizada
                if (s.uuid.startsWith("custom:")) {
                    String customTag = Lang.t("tag_custom");
                    int tagW = font.width(customTag) + 6, tagX = LX + LW - STAR_W - tagW - 8;
                    int xW = font.width("✕") + 8, xX = tagX - xW - 2;
                    if (inBox(x, y, xX, iy, xX + xW, iy + ITEM_H)) {
                        // Removing the playing station stops it first and turns repeat off.
                        if (nowUUID.equals(s.uuid)) stopNowAndClearRepeat();
                        RadioConfig.removeCustomStation(s.uuid);
                        allStations.removeIf(st -> st.uuid.equals(s.uuid));
                        applyFilter();
                        return true;
                    }
                }
                playRadio(s);
                return true;
            }

            if (activeTab == 1 && idx >= 0 && idx < localFiles.size()) {
                // Local rows have no extra buttons, so any click plays the file.
                playLocal(localFiles.get(idx));
                return true;
            }

            if (activeTab == 2) {
                List<YoutubeSearch.VideoResult> ytList = ytEffectiveList();
                if (idx >= 0 && idx < ytList.size()) {
                    YoutubeSearch.VideoResult vr = ytList.get(idx);
                    int iy = LY + idx * ITEM_H - scrollOff;
                    int starX = LX + LW - STAR_W;
                    // Botão de favorito
                    if (inBox(x, y, starX - 2, iy, starX + STAR_W, iy + ITEM_H)) {
                        // The favorite entry is built from the row's current data.
                        RadioConfig.toggleYoutubeFavorite(new RadioConfig.YoutubeFav(
                                vr.id, vr.title, vr.channel, vr.duration, vr.thumb));
                        return true;
                    }
                    // Play
                    playYoutube(vr);
                    return true;
                }
            }

            if (activeTab == 3) {
                // For a recents row the podcast name is set first, so playPodcastEpisode, with no
                // podcast selected, keeps it for the new play.
                if (podViewMode == 2 && podSelected == null) {
                    // Recentes: toca episódio salvo
                    List<RadioConfig.PodcastEpisodeRecent> recents = RadioConfig.podcastRecents;
                    if (idx >= 0 && idx < recents.size()) {
                        RadioConfig.PodcastEpisodeRecent r = recents.get(idx);
                        PodcastSearch.PodcastEpisode ep =
                                new PodcastSearch.PodcastEpisode(r.title, r.audioUrl);
                        nowPodName = r.podcastName;
                        playPodcastEpisode(ep);
                        return true;
                    }
                } else if (podSelected != null && "ep_ready".equals(podStatus)) {
                    // Clicou em um episódio de um podcast selecionado
                    // floorDiv: a click on the header line above the first row is no row.
                    int epIdx = Math.floorDiv(y - (LY + 18) + scrollOff, ITEM_H);
                    // E.g. 10 px above the first episode row gives floorDiv(-10, 34) = -1, which
                    // matches no row, where plain division would give row 0.
                    if (epIdx >= 0 && epIdx < podEpisodes.size()) {
                        playPodcastEpisode(podEpisodes.get(epIdx));
                        return true;
                    }
                } else if (podSelected == null) {
                    List<PodcastSearch.PodcastResult> podList = podEffectiveList();
                    if (idx >= 0 && idx < podList.size()) {
                        PodcastSearch.PodcastResult p = podList.get(idx);
                        int iy = LY + idx * ITEM_H - scrollOff;
                        int starX = LX + LW - STAR_W;
                        if (inBox(x, y, starX - 2, iy, starX + STAR_W, iy + ITEM_H)) {
                            RadioConfig.togglePodcastFavorite(new RadioConfig.PodcastFav(p.name, p.feedUrl, p.source));
                            return true;
                        }
                        // Any other click on a result row opens its episode list.
                        selectPodcast(p);
                        return true;
                    }
                }
            }
        }
        // Clicks not used here go to the widgets, such as the search box.
        return super.mouseClicked(ev, isDbl);
    }

    private void clearSearch() {
        // Called on each tab change: the query, both search states and any selected podcast are
        // reset, and the hint follows the new tab. podPlayingEpUrl is cleared too, so no episode
        // row looks playing in a fresh list.
        query = ""; lastQ = "";
        if (searchBox != null) {
            searchBox.setValue("");
            searchBox.setHint(Component.literal(searchHint()));
        }
        ytLastQuery = ""; ytResults = new ArrayList<>(); ytStatus = "";
        podLastQuery = ""; podResults = new ArrayList<>(); podEpisodes = new ArrayList<>();
        podSelected = null; podStatus = ""; podPlayingEpUrl = "";
        scrollT = 0; scrollF = 0; scrollOff = 0;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent ev, double dx, double dy) {
        int x = (int) ev.x(), y = (int) ev.y();

        lastMX = ev.x();
        lastMY = ev.y();

        // Drag da janela pelo ALT
        if (altDragging) {
            // E.g. dragging from x 300 to x 350 with the panel at 100 moves it to 150, then it is
            // kept inside the screen.
            int nx = altDragStartPX + (int)(ev.x() - altDragStartMX);
            int ny = altDragStartPY + (int)(ev.y() - altDragStartMY);
            PX = Math.max(0, Math.min(nx, width  - PW));
            PY = Math.max(0, Math.min(ny, height - PH));
            // recalcLayout also saves the new place for the next opening.
            recalcLayout();
            return true;
        }

        if (draggingVol) {
            int vbX = PX + 12, vbW = 140;
            int nv = (x - vbX) * 100 / Math.max(1, vbW);
            vol = Math.max(0, Math.min(100, nv));
            RadioPlayer.setVolume(vol); RadioConfig.volume = vol; RadioConfig.save();
            return true;
        }
        // Drag da barra de seek: atualiza fração (aplica após o cooldown)
        if (draggingSeek && nowDurationSec > 0.0) {
            // Each drag step moves the target and restarts the 6-tick wait, so the seek runs once
            // the drag pauses.
            int barX = PX + 12, barW = PW - 24;
            double frac = (double) (x - barX) / Math.max(1, barW);
            frac = Math.max(0.0, Math.min(1.0, frac));
            pendingSeekAbs = frac * nowDurationSec;
            pendingSeekSeconds = 0;
            seekCooldownTicks = 6;
            return true;
        }
        return super.mouseDragged(ev, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent ev) {
        // Every drag mode ends on any release.
        draggingVol = false;
        draggingSeek = false;
        altDragging = false;
        pipDragging = false;
        return super.mouseReleased(ev);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Com modal aberto: bloqueia scroll no conteúdo de fundo
        if (showAddUrl) return true;

        int x = (int) mx, y = (int) my;

        // ALT + scroll = redimensiona a janela (centro fixo)
        if (isAltDown()) {
            // ALT + scroll sobre o PIP: redimensiona o PIP em vez da janela
            if (isVideo && PipManager.isActive() && isCursorOverPip(x, y)) {
                // The PIP is resized by the whole notches of dy.
                PipManager.resizePip((int) dy);
            } else {
                // One notch changes the width by 20 px and the height by 14 px around the panel's
                // center, within the minimum and the screen. E.g. 400 by 300 and one notch up
                // gives 420 by 314, with the origin moved 10 left and 7 up.
                int delta  = (int)(dy * RESIZE_STEP);
                int newPW  = Math.max(MIN_PW, Math.min(PW + delta, width));
                int newPH  = Math.max(MIN_PH, Math.min(PH + (int)(delta * 0.7f), height));
                PX += (PW - newPW) / 2;
                PY += (PH - newPH) / 2;
                PW  = newPW;
                PH  = newPH;
                // Then the panel is moved back inside the screen.
                PX  = Math.max(0, Math.min(PX, width  - PW));
                PY  = Math.max(0, Math.min(PY, height - PH));
                recalcLayout();
            }
            return true;
        }

        if (inBox(x, y, LX, LY, LX + LW, LY + LH)) {
            // Scroll range per view: its rows times 34 px, plus the 18 px header for episodes; the
            // target is kept between 0 and total - LH.
            int total;
            if      (activeTab == 0) total = filtered.size()      * ITEM_H;
            else if (activeTab == 1) total = localFiles.size()    * ITEM_H;
            else if (activeTab == 2) total = ytEffectiveList().size() * ITEM_H;
            else if (podViewMode == 2 && podSelected == null) total = RadioConfig.podcastRecents.size() * ITEM_H;
            else if (podSelected != null) total = podEpisodes.size()   * ITEM_H + 18;
            else                     total = podEffectiveList().size() * ITEM_H;
            // One notch moves the target by two rows; e.g. dy -1 from 0 gives 68.
            scrollT = Mth.clamp((int)(scrollT - dy * ITEM_H * 2), 0, Math.max(0, total - LH));
            return true;
        }
        if (inBox(x, y, SX, SY, SX + SW, SY + SH)) {
            // Height of the sidebar content: 6 px at the top, 52 px of headers, one row for each
            // item of the five groups (3 views, 6 for bitrate, 4 for sort), 8 px after each group,
            // and the 18 px of the "+ Add URL" button drawn over the bottom, so that the last row
            // ends above it. This must follow renderSidebar when groups change.
            int tot = 6 + 52 + (3 + 6 + countries.size() + languages.size() + 4) * TAG_H + 8 * 5 + 18;
            // Two rows, 40 px, per notch; the target is clamped and tick eases the shown offset
            // toward it.
            sideScrollT = Mth.clamp((int)(sideScrollT - dy * TAG_H * 2), 0, Math.max(0, tot - SH));
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent ev) {
        int key = ev.key();

        // Modal aberto: ESC fecha, Enter confirma, outras teclas vão para os EditBox
        if (showAddUrl) {
            // With the modal open, ESC closes it, Enter confirms, other keys go only to the
            // focused field, and every key is consumed.
            if (key == GLFW.GLFW_KEY_ESCAPE) { closeAddUrlModal(); return true; }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { confirmAddUrl(); return true; }
            // Deixa EditBox processar teclas
            if (addUrlNameBox != null && addUrlNameBox.isFocused()) {
                if (addUrlNameBox.keyPressed(ev)) return true;
            }
            if (addUrlUrlBox  != null && addUrlUrlBox.isFocused()) {
                if (addUrlUrlBox.keyPressed(ev)) return true;
            }
            return true; // bloqueia tudo enquanto modal aberto
        }

        // ESC first closes the picker; otherwise it closes the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (showLangPicker) { showLangPicker = false; return true; }
            onClose(); return true;
        }
        // Space toggles pause when something is loaded, unless the search box has the focus:
        // then it is typed into the search.
        if (key == GLFW.GLFW_KEY_SPACE && !nowName.isEmpty() && !(searchBox != null && searchBox.isFocused())) { togglePause(); return true; }
        return super.keyPressed(ev);
    }

    /** Encerra o drag do PIP. */
    public void clearPipDragging() {
        // Public so other code can end a PIP drag; the screen itself clears it on every release.
        pipDragging = false;
    }

    /**
     * One array is reused, so each getPipScreenRect call overwrites the values returned by the one
     * before.
     */
    private final int[] _pipRect = new int[4];
    /** Retorna [x, y, w, h] do PIP na tela atual. */
    public int[] getPipScreenRect() {
        // Same default corner and PipManager lookup as renderPip.
        int pw = PipManager.getPipW(), ph = PipManager.getPipH();
        int defX = PX + PW - pw - 8;
        int defY = PY + PH - PLAYER_H - ph - 8;
        _pipRect[0] = PipManager.getPipX(defX);
        _pipRect[1] = PipManager.getPipY(defY);
        _pipRect[2] = pw;
        _pipRect[3] = ph;
        return _pipRect;
    }

    private boolean isCursorOverPip(int x, int y) {
        int pw = PipManager.getPipW();
        int ph = PipManager.getPipH();
        int defX = PX + PW - pw - 8;
        int defY = PY + PH - PLAYER_H - ph - 8;
        int ppx = PipManager.getPipX(defX);
        int ppy = PipManager.getPipY(defY);
        // Unlike inBox, the right and bottom edges count as inside.
        return x >= ppx && x <= ppx + pw && y >= ppy && y <= ppy + ph;
    }

    private boolean isAltDown() {
        long win = GLFW.glfwGetCurrentContext();
        // With no current GLFW context, ALT counts as up.
        if (win == 0L) return false;
        return GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_ALT)  == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
    }
}
