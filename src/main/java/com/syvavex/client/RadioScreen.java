/*
 * Runs the in-game media player panel, with four tabs for radio stations, local media files,
 * YouTube search and podcast search, a filter sidebar, a scrolling result list and a player bar.
 * Click, key and wheel handlers change selection state and call playRadio, playLocal, playYoutube
 * or playPodcastEpisode. Each of these starts with stopNow, records the now-playing fields shared
 * with RadioHUD plus a lastPlayAction used for repeat, and hands playback to RadioPlayer and, for
 * video, to PipManager. The per-tick method drives the debounced searches, eased scrolling and
 * deferred seeks, while render and click code recompute the same geometry from the layout fields
 * that recalcLayout derives. Static fields keep the station lists, now-playing state, volume,
 * repeat flag and panel rectangle across screen instances.
 */
package com.syvavex.client;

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
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Async callbacks assign fields such as podResults, ytResults and live as whole values, swapping
 * in a new list reference rather than editing the list the render loop is iterating.
 */
public class RadioScreen extends GuiScreen {

    // ── PALETA ──
    private static final int BG_PANEL=0xFF141420, BG_HEADER=0xFF0E0E1C;
    /**
     * Colours are ARGB ints with a full 0xFF alpha byte; renderLangPicker removes that byte with &
     * 0xFFFFFF and ORs in its own fading alpha instead.
     */
    private static final int BG_SIDEBAR=0xFF0F0F1A, BG_CONTENT=0xFF111118;
    private static final int BG_ITEM_A=0xFF171724, BG_ITEM_B=0xFF131320;
    private static final int BG_HOVER=0xFF232340, BG_SEL=0xFF1A2F5C;
    private static final int BG_PLAYING=0xFF122040, BG_PLAYER=0xFF0D0D1A;
    private static final int C_ACCENT=0xFF7C6FFF, C_GREEN=0xFF4ADE80;
    private static final int C_YELLOW=0xFFFFD166, C_RED=0xFFEF4444;
    private static final int C_WHITE=0xFFFFFFFF, C_GRAY=0xFF9999BB;
    private static final int C_DIM=0xFF55556A, C_BORDER=0xFF252540;
    private static final int C_YT=0xFFFF3333, C_PINK=0xFFFF6B8A;

    /**
     * Sizes are in scaled screen pixels; sidebar rows use ITEM_H-14, which is 20, both when drawn
     * and when hit-tested.
     */
    private static final int SIDE_W=130, HEAD_H=50, SEARCH_H=28, PLAYER_H=96, ITEM_H=34, TAG_H=20;
    /**
     * Panel (P), sidebar (S) and list (L) rectangles, all derived by recalcLayout; for example
     * PW=780 and PH=540 give LW=650, LH=540-50-28-96=366 and SH=540-50-96=394.
     */
    private int PX,PY,PW,PH,SX,SY,SW,SH,LX,LY,LW,LH;

    // ── TABS: 0=Radios 1=Local 2=YouTube 3=Podcast ──
    private int activeTab = 0;

    // ── ESTADO RADIOS ──
    private static List<RadioStation> allStations = new ArrayList<>();
    /**
     * Index 0 of both lists is the localized "all" entry, so selCountry or selLanguage equal to 0
     * means no filter on that field.
     */
    private static List<String> countries = new ArrayList<>();
    private static List<String> languages = new ArrayList<>();
    /**
     * filtered is rebuilt by applyFilter from the static allStations; localFiles is rescanned
     * every time the screen is set up.
     */
    private List<RadioStation> filtered = new ArrayList<>();
    private List<LocalMedia>   localFiles = new ArrayList<>();

    /**
     * Parallel arrays indexed by selBitrate, in the same order as the six bitrate labels in the
     * sidebar; bounds are inclusive, so selBitrate 2 keeps stations from 65 to 128 kbps.
     */
    private static final int[] BR_MIN = {0, 0, 65, 129, 193, 321};
    private static final int[] BR_MAX = {999999, 64, 128, 192, 320, 999999};
    /**
     * selSort 0 keeps load order, 1 sorts by name, 2 by bitrate descending, 3 by country.
     */
    private int selBitrate=0, selCountry=0, selLanguage=0, selSort=0;
    private String query="";
    /**
     * scrollT is the target offset, scrollF eases toward it each tick and scrollOff is its integer
     * value used by both rendering and click hit-testing; every tab shares these, so each tab or
     * view change resets them.
     */
    private float scrollF=0; private int scrollT=0, scrollOff=0;
    /**
     * Same easing scheme for the sidebar filter groups, which only scroll on the radio tab.
     */
    private float sideScrollF=0; private int sideScrollT=0, sideScroll=0;

    // ── ESTADO PLAYER ──
    private static String nowUUID="", nowName="", nowCtr="", nowCodec="";
    private static int nowBR=0;
    /**
     * live is set by playback connect callbacks and cleared by stop callbacks; isYoutube and
     * isLocal decide whether seek controls work, and isVideo decides whether the PiP is drawn and
     * paused.
     */
    private static boolean live=false, isLocal=false, isVideo=false, isYoutube=false;
    /**
     * Set by a press on the volume or seek slider, consumed while dragging and cleared on release.
     */
    private boolean draggingVol=false, draggingSeek=false;
    /**
     * Volumen 0..100. Es static para conservarse entre instancias de la
     * pantalla; el constructor lo carga desde RadioConfig.
     */
    private static int vol = 80;
    /**
     * A value of 0 means the duration is unknown, which hides the seek fill and makes slider
     * clicks do nothing.
     */
    private static double nowDurationSec = 0;

    // ── PIP ──
    // arrastrable con click izquierdo, redimensionable con rueda
    private boolean pipDragging=false;
    /**
     * Offset from the pointer to the PiP's top-left corner at press time, so dragging keeps the
     * grabbed point under the cursor.
     */
    private int pipDragOffX=0, pipDragOffY=0;

    // ── YT ──
    private List<YoutubeSearch.VideoResult> ytResults = new ArrayList<>();
    /**
     * ytStatus is "", "searching", "ready", "empty" or "error"; ytLoadingId is the id of the video
     * whose stream URL is being resolved, empty when none.
     */
    private String ytStatus="", ytLoadingId="";
    /**
     * ytCooldown counts ticks since the last edit before a search fires; ytLastQuery is the last
     * query sent, used to skip repeats and to drop answers for older queries.
     */
    private int ytCooldown=0; private String ytLastQuery="";

    // ── PODCAST ──
    /** Resultados de búsqueda de podcasts. */
    private List<PodcastSearch.PodcastResult>   podResults   = new ArrayList<>();
    /** Episodios del podcast seleccionado. */
    private List<PodcastSearch.PodcastEpisode>  podEpisodes  = new ArrayList<>();
    /** Podcast expandido actualmente (null = mostrando resultados de búsqueda). */
    private PodcastSearch.PodcastResult               podSelected = null;
    private String  podStatus = "";     // "" | "searching" | "ready" | "error" | "empty" | "loading_eps" | "ep_ready" | "ep_error" | "ep_empty"
    /**
     * Debounce counter and last query for podcast search, working like ytCooldown and ytLastQuery.
     */
    private int     podCooldown = 0;
    private String  podLastQuery = "";
    /** URL del episodio actualmente sonando; vacío si no hay podcast en curso. */
    private String  podPlayingEpUrl = "";

    /**
     * Tick counter driving the dot, spinner and bar animations.
     */
    private int tick=0;
    /**
     * Bar heights as fractions of full height; all seven feed the big player bars and the first
     * five the small list bars.
     */
    private final float[] bh = {.3f,.7f,1f,.6f,.4f,.9f,.5f};
    private GuiTextField searchBox;
    /**
     * Last search box text seen by the tick, used to notice edits by comparing strings rather than
     * handling key events.
     */
    private String lastQ="";

    // ── IDIOMA ──
    private boolean showLangPicker=false;
    /**
     * Fade level from 0 to 1, stepped by 0.12 per tick, so a full fade takes about 9 ticks.
     */
    private float langAlpha=0f;
    /**
     * Language picker grid: two columns of 150x24 buttons with 8 px gaps.
     */
    private static final int LANG_COLS=2, LANG_BTN_W=150, LANG_BTN_H=24, LANG_GAP=8;

    /**
     * Reads saved preferences each time the screen is created and pushes the stored volume
     * straight to RadioPlayer.
     */
    public RadioScreen()
    {
        // Carga las preferencias guardadas cada vez que se crea la pantalla.
        RadioConfig.load();
        // The saved language is only applied when no language has been chosen yet, so a choice
        // made this session wins.
        if (RadioConfig.language != null && !Lang.isChosen()) Lang.setQuiet(RadioConfig.language);
        vol = RadioConfig.volume;
        repeatEnabled = RadioConfig.repeat;
        // With no chosen language the picker opens first and blocks every other click until a
        // language is picked.
        if(!Lang.isChosen()) showLangPicker=true;
        RadioPlayer.setVolume(vol);
    }

    @Override
    public boolean func_73868_f() { return false; } // no pausa el juego

    /**
     * Sets up the panel: a saved rectangle is reused only if it fits the current screen and is at
     * least MIN_PW x MIN_PH; otherwise a centred default is used.
     */
    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        // The saved position is clamped so the whole panel stays on screen when the window has
        // shrunk since it was saved.
        if (savedPW > 0 && savedPH > 0 && savedPW <= this.field_146294_l
            && savedPH <= this.field_146295_m && savedPW >= MIN_PW && savedPH >= MIN_PH) {
            PW = savedPW; PH = savedPH;
            PX = Math.max(0, Math.min(savedPX, this.field_146294_l - PW));
            PY = Math.max(0, Math.min(savedPY, this.field_146295_m - PH));
        } else {
            // Default size leaves an 8 px margin per side, capped at 780x540; for an 854x480
            // screen this gives PW=780, PH=464, PX=37, PY=8.
            PW = Math.min(this.field_146294_l - 16, 780);
            PH = Math.min(this.field_146295_m - 16, 540);
            PX = (this.field_146294_l - PW) / 2;
            PY = (this.field_146295_m - PH) / 2;
        }
        recalcLayout();

        // The search box is built after recalcLayout because it needs LX and LW; later layout
        // changes move it inside recalcLayout.
        searchBox = new GuiTextField(0, this.field_146289_q, LX + 20, PY + HEAD_H + 7, LW - 30, 14);
        // Caps the search text at 120 characters.
        searchBox.func_146203_f(120);
        searchBox.func_146185_a(false);

        // Stations are loaded only the first time; allStations is static, so later screens reuse
        // the list and its filters.
        if (allStations.isEmpty()) { allStations = RadioData.loadStations(); buildFilters(); }
        loadLocalFiles();
        // Runs after loading so the radio list is populated on open; it also resets scroll.
        applyFilter();
    }

    // ── LAYOUT ──

    private static final int MIN_PW = 420, MIN_PH = 320;
    /**
     * The static saved rectangle is rewritten by every recalcLayout call, so the next screen
     * reopens at the last layout; -1 means nothing saved yet.
     */
    private static int savedPX = -1, savedPY = -1, savedPW = -1, savedPH = -1;

    /**
     * Derives the sidebar and list rectangles from the panel rectangle; the sidebar and list both
     * end where the player bar begins.
     */
    private void recalcLayout() {
        SX=PX; SY=PY+HEAD_H; SW=SIDE_W; SH=PH-HEAD_H-PLAYER_H;
        // The list starts below the search strip, so LH is SEARCH_H shorter than SH.
        LX=PX+SIDE_W; LY=PY+HEAD_H+SEARCH_H; LW=PW-SIDE_W; LH=PH-HEAD_H-SEARCH_H-PLAYER_H;
        if (searchBox != null) {
            searchBox.field_146209_f = LX + 20;
            searchBox.field_146210_g = PY + HEAD_H + 7;
            searchBox.field_146218_h = LW - 30;
        }
        // Saving here means any change to PX..PH must go through this method to persist.
        savedPX = PX; savedPY = PY; savedPW = PW; savedPH = PH;
    }

    // ── INIT INTERNO ──

    private void loadLocalFiles() {
        localFiles.clear();
        // Media is read from a syvavex/media folder under the game directory, created on first
        // use.
        File dir = new File(Minecraft.func_71410_x().field_71412_D,"syvavex/media");
        if(!dir.exists()) dir.mkdirs();
        // listFiles can return null, for example when the path is not a directory; only audio and
        // video names are kept, in the order listFiles returns them.
        File[] fs = dir.listFiles();
        if(fs!=null) for(File f:fs)
            if(LocalMedia.isAudioFile(f.getName())||LocalMedia.isVideoFile(f.getName()))
                localFiles.add(new LocalMedia(f.getName(),f.getAbsolutePath(),LocalMedia.isVideoFile(f.getName())));
    }

    /**
     * Rebuilds the country and language choices: the localized "all" first, then unique values
     * sorted by TreeSet's case-sensitive natural order. It runs again after a language change so
     * the "all" label is retranslated.
     */
    private void buildFilters() {
        countries.clear(); countries.add(Lang.t("all"));
        Set<String> ctrs=new TreeSet<>();
        for(RadioStation s:allStations) if(s.country!=null&&!s.country.isEmpty()) ctrs.add(s.country);
        countries.addAll(ctrs);
        languages.clear(); languages.add(Lang.t("all"));
        Set<String> langs=new TreeSet<>();
        // A language field such as "english, spanish" is split on commas or semicolons and
        // trimmed, giving two separate entries.
        for(RadioStation s:allStations) for(String l:s.language.split("[,;]")){l=l.trim();if(!l.isEmpty())langs.add(l);}
        languages.addAll(langs);
    }

    /**
     * Only the radio tab has a filtered list; other tabs just reset scrolling.
     */
    private void applyFilter() {
        if(activeTab!=0){scrollT=0;scrollF=0;scrollOff=0;return;}
        // Words are lowercased and split on whitespace, and a station must contain every word
        // somewhere in its combined text; "jazz fr" matches a station tagged jazz whose country
        // contains "fr".
        String raw=query.trim(); String[] words=raw.isEmpty()?new String[0]:raw.toLowerCase().split("\\s+");
        // Index 0 maps to null, meaning the country filter is off.
        String ctr=selCountry>0?countries.get(selCountry):null;
        String lang=selLanguage>0?languages.get(selLanguage):null;
        int bMin=BR_MIN[selBitrate],bMax=BR_MAX[selBitrate];
        List<RadioStation> res=new ArrayList<>();
        for(RadioStation s:allStations){
            // Country is matched case-insensitively against the whole field.
            if(ctr!=null&&!ctr.equalsIgnoreCase(s.country)) continue;
            // selBitrate 0 skips the range test entirely, even though its bounds would accept
            // nearly everything anyway.
            if(selBitrate>0&&(s.bitrate<bMin||s.bitrate>bMax)) continue;
            // The station passes only if one of its comma- or semicolon-separated languages equals
            // the chosen one, ignoring case.
            if(lang!=null){boolean f=false;for(String l:s.language.split("[,;]"))if(l.trim().equalsIgnoreCase(lang)){f=true;break;}if(!f)continue;}
            if(words.length>0){
                // The haystack joins name, country, tags, language and codec, so a word can match
                // any of them.
                String hay=(s.name+" "+s.country+" "+s.tags+" "+s.language+" "+s.codec).toLowerCase();
                boolean ok=true;for(String w:words)if(!hay.contains(w)){ok=false;break;}
                if(!ok)continue;
            }
            res.add(s);
        }
        // Collections.sort is stable, so stations that tie on the chosen key keep their load
        // order.
        if(selSort==1) Collections.sort(res,new Comparator<RadioStation>(){public int compare(RadioStation a,RadioStation b){return a.name.compareToIgnoreCase(b.name);}});
        else if(selSort==2) Collections.sort(res,new Comparator<RadioStation>(){public int compare(RadioStation a,RadioStation b){return Integer.compare(b.bitrate,a.bitrate);}});
        else if(selSort==3) Collections.sort(res,new Comparator<RadioStation>(){public int compare(RadioStation a,RadioStation b){return a.country.compareToIgnoreCase(b.country);}});
        // Scroll resets because the old offset may lie past the end of the new list.
        filtered=res; scrollT=0; scrollF=0; scrollOff=0;
    }

    // ── TICK ──

    @Override
    public void func_73876_c() {
        // Runs once per game tick and advances every time-based piece of the screen: bar
        // animation, scroll easing, deferred seeks, search debouncing and the language fade.
        tick++;
        // Bars get new random heights between 0.2 and 1.0 every fourth tick, only while audio is
        // live and not paused.
        if(live&&!RadioPlayer.isPaused()&&tick%4==0) for(int i=0;i<bh.length;i++) bh[i]=0.2f+(float)Math.random()*0.8f;

        // Each tick closes 25% of the gap to the target; from 0 toward 68 scrollF goes 17, 29.75,
        // 39.3, and scrollOff truncates each to an int.
        scrollF+=(scrollT-scrollF)*0.25f; scrollOff=(int)scrollF;
        sideScrollF+=(sideScrollT-sideScrollF)*0.25f; sideScroll=(int)sideScrollF;

        // Seek con cooldown
        if(seekCooldownTicks>0) {
            // A seek fires only when the countdown reaches zero, so rapid clicks or drag moves
            // merge into one seek.
            seekCooldownTicks--;
            if(seekCooldownTicks==0&&pendingSeekSeconds!=0.0) {
                // The relative seek is taken from the current position and clamped at 0; two +10
                // clicks within 8 ticks at 30 s give a single seek to 50 s.
                double next=Math.max(0,RadioPlayer.getPositionSeconds()+pendingSeekSeconds);
                pendingSeekSeconds=0.0;
                doSeek(next);
            }
            // Seek absoluto arrastrado
            if(seekCooldownTicks==0&&pendingSeekAbs>=0) {
                // The pending target is cleared before seeking so the same absolute seek cannot
                // fire twice.
                double tgt=pendingSeekAbs; pendingSeekAbs=-1;
                doSeek(tgt);
            }
        }

        if(searchBox!=null){
            // The box text is polled every tick; a change updates query and restarts the debounce
            // for the active tab.
            String v=searchBox.func_146179_b();
            if(!v.equals(lastQ)){ lastQ=v; query=v;
                // Radio filtering is local and runs at once, while YouTube and podcast searches
                // wait 20 quiet ticks; each new keystroke resets the wait.
                if(activeTab==0) applyFilter();
                else if(activeTab==2) ytCooldown=20;
                else if(activeTab==3) podCooldown=20;
            }
        }
        if(activeTab==2) {
            boolean nowReady=YoutubeSearch.isReady();
            // When YouTube support becomes ready while this tab is open, ytLastQuery is cleared so
            // doYtSearch does not skip the query typed before install finished.
            if(nowReady && !wasYtReady) {
                // Recién instalado: repetir la búsqueda pendiente
                if(!query.trim().isEmpty()) { ytLastQuery=""; doYtSearch(query); }
            }
            wasYtReady=nowReady;
            // The search runs when the countdown hits zero, only if there is text and YouTube
            // support is ready.
            if(ytCooldown>0){ ytCooldown--; if(ytCooldown==0&&!query.trim().isEmpty()&&YoutubeSearch.isReady()) doYtSearch(query); }
        }
        // Podcast search has no readiness check and fires straight after the 20-tick wait.
        if(activeTab==3 && podCooldown>0){ podCooldown--; if(podCooldown==0&&!query.trim().isEmpty()) doPodSearch(query); }

        // The fade keeps running after the picker closes so the overlay can fade out.
        if(showLangPicker) langAlpha=Math.min(1f,langAlpha+0.12f);
        else langAlpha=Math.max(0f,langAlpha-0.12f);

        // Sube las miniaturas descargadas en background desde el hilo del juego.
        ThumbnailCache.flushUploads();
    }

    /**
     * Readiness on the previous tick, used to spot the moment YouTube support becomes ready.
     */
    private boolean wasYtReady = false;
    /**
     * Zero means no seek is pending; seekRel arms it with 8 and the seek slider with 6.
     */
    private int seekCooldownTicks=0;
    private double pendingSeekSeconds=0; // segundos acumulados por seek rapido
    private double pendingSeekAbs=-1; // posicion absoluta pendiente; -1 = ninguna

    // ── RENDER ──

    @Override
    public void func_73863_a(int mx,int my,float pt) {
        // Draws the panel back to front: background, header, sidebar, list, search frame, player,
        // then the language overlay and the PiP, which must come last to sit on top.
        ScaledResolution sr=new ScaledResolution(field_146297_k);
        // PipManager gets the current scaled screen size each frame so its default geometry
        // follows window resizes.
        PipManager.updateDefault(sr.func_78326_a(),sr.func_78328_b());

        func_73734_a(PX,PY,PX+PW,PY+PH,BG_PANEL);
        renderHeader(mx,my);
        renderSidebar(mx,my);
        renderContent(mx,my);

        // The search box frame spans the list column; its y matches the text box set up in
        // recalcLayout.
        int sbx=LX+14,sby=PY+HEAD_H+2,sbw=LW-20,sbh=SEARCH_H-6;
        func_73734_a(sbx,sby,sbx+sbw,sby+sbh,0xFF1A1A2A);
        func_73734_a(sbx,sby,sbx+sbw,sby+1,C_BORDER); func_73734_a(sbx,sby+sbh-1,sbx+sbw,sby+sbh,C_BORDER);
        func_73734_a(sbx,sby,sbx+1,sby+sbh,C_BORDER);  func_73734_a(sbx+sbw-1,sby,sbx+sbw,sby+sbh,C_BORDER);
        if(searchBox!=null) searchBox.func_146194_f();

        renderPlayer(mx,my);
        // The picker keeps rendering during its fade-out, while langAlpha is still above 0.01.
        if(showLangPicker||langAlpha>0.01f) renderLangPicker(mx,my);
        // Ventana movible/redimensionable sobre el juego
        if(isVideo && PipManager.isActive()) renderPip();

    }

    private void renderPip() {
        // Default PiP spot is the panel's bottom-right corner just above the player bar;
        // PipManager returns the user-chosen position or this default, and the click and wheel
        // handlers compute the same defaults.
        int pw = PipManager.getPipW(), ph = PipManager.getPipH();
        int defX = PX + PW - pw - 8;
        int defY = PY + PH - PLAYER_H - ph - 8;
        int px = PipManager.getPipX(defX);
        int py = PipManager.getPipY(defY);
        // Borde
        func_73734_a(px-2, py-2, px+pw+2, py+ph+2, 0xFF252540);
        // Fondo
        func_73734_a(px, py, px+pw, py+ph, 0xFF000000);
        // Frame de video
        PipManager.renderInScreen(px, py, pw, ph);
        // Placeholder mientras carga primer frame
        if(!PipManager.hasFrame()) {
            // A loading label is centred in the PiP until the first video frame arrives.
            String t = Lang.t("video_loading");
            func_73731_b(this.field_146289_q, t,
                px + (pw - this.field_146289_q.func_78256_a(t))/2,
                py + (ph-8)/2, 0xFFFFD166);
        }

    }

    // ── HEADER ──

    private void renderHeader(int mx,int my) {
        // Header with title, four tabs, language button and close box.
        func_73734_a(PX,PY,PX+PW,PY+HEAD_H,BG_HEADER);
        func_73731_b(field_146289_q,"SyvaVex",PX+12,PY+14,C_ACCENT);

        // Tabs sit 70 px apart starting at PX+80; the click handler tests the same offsets, so
        // moving a tab here needs the same change there.
        int tx=PX+80;
        drawTab(tx,         PY+12, Lang.t("tab_radios"),  activeTab==0,C_ACCENT,mx,my);
        drawTab(tx+70,      PY+12, Lang.t("tab_local"),   activeTab==1,C_ACCENT,mx,my);
        drawTab(tx+70+70,   PY+12, Lang.t("tab_yt"),      activeTab==2,C_YT,    mx,my);
        drawTab(tx+70+70+70,PY+12, Lang.t("tab_podcast"), activeTab==3,C_GREEN, mx,my);

        // The close box is hit-tested with these same coordinates in the click handler.
        boolean hc=inBox(mx,my,PX+PW-20,PY+4,PX+PW-4,PY+20);
        func_73731_b(field_146289_q,"X",PX+PW-16,PY+6,hc?C_RED:C_DIM);

        // The language button is sized to its translated label and placed just left of the close
        // box.
        String lb=Lang.t("change_lang_btn"); int lbW=field_146289_q.func_78256_a(lb)+10,lbX=PX+PW-22-lbW;
        boolean hl=inBox(mx,my,lbX,PY+4,lbX+lbW,PY+20);
        drawTag(lbX,PY+4,lb,hl?C_WHITE:C_GRAY,hl?BG_HOVER:BG_ITEM_A);

        // Shows the ffmpeg status centred at the top until FfmpegManager reports ready.
        if(!FfmpegManager.isReady()){String st=Lang.t("ffmpeg_status");func_73731_b(field_146289_q,st,PX+PW/2-field_146289_q.func_78256_a(st)/2,PY+4,C_YELLOW);}
    }

    /**
     * Tab width is label width plus 20; the active tab gets a 2 px underline in its own accent
     * colour.
     */
    private void drawTab(int x,int y,String lbl,boolean active,int ac,int mx,int my){
        int w=field_146289_q.func_78256_a(lbl)+20;
        boolean hov=inBox(mx,my,x,y,x+w,y+20);
        if(active) func_73734_a(x,y+18,x+w,y+20,ac);
        func_73731_b(field_146289_q,lbl,x+10,y+5,active?ac:hov?C_GRAY:C_DIM);
    }

    // ── SIDEBAR ──

    private void renderSidebar(int mx,int my){
        // The sidebar content depends on the tab: podcast help with a back button, YouTube install
        // state, a local hint, or the radio filter groups.
        func_73734_a(SX,SY,SX+SW,SY+SH,BG_SIDEBAR);
        // The back button's y, SY+10+18+52, is repeated in handleSidebarClick; it is drawn only
        // while a podcast is selected.
        if(activeTab==3){
            int sy=SY+10;
            func_73731_b(field_146289_q,Lang.t("pod_side_title"),SX+10,sy,C_GREEN); sy+=18;
            drawWordWrap(Lang.t("pod_side_desc"),SX+8,sy,SW-16,C_GRAY); sy+=52;
            if(podSelected!=null){
                int bx=SX+8,bw=SW-16;
                boolean hb=inBox(mx,my,bx,sy,bx+bw,sy+20);
                func_73734_a(bx,sy,bx+bw,sy+20,hb?BG_HOVER:BG_SEL);
                func_73734_a(bx,sy,bx+1,sy+20,C_GREEN);
                func_73734_a(bx,sy,bx+bw,sy+1,C_GREEN);
                String btn=Lang.t("pod_back");
                func_73731_b(field_146289_q,btn,bx+(bw-field_146289_q.func_78256_a(btn))/2,sy+6,C_WHITE);
            }
            return;
        }
        // The install button sits 26 px lower than the podcast back button, at SY+10+18+52+26, and
        // is shown only when YouTube support is neither ready nor downloading.
        if(activeTab==2){
            int sy=SY+10;
            func_73731_b(field_146289_q,"\u25B6  YouTube",SX+10,sy,C_YT); sy+=18;
            drawWordWrap(Lang.t("yt_side_desc"),SX+8,sy,SW-16,C_GRAY); sy+=52;
            boolean ready=YoutubeSearch.isReady();
            boolean dling=YoutubeSearch.isDownloading();
            String st=ready?Lang.t("yt_ready"):dling?YoutubeSearch.getDlStatus():Lang.t("yt_missing");
            drawWordWrap(st,SX+8,sy,SW-16,ready?C_GREEN:C_YELLOW); sy+=26;
            if(!ready&&!dling){
                int bx=SX+8,bw=SW-16;
                boolean hb=inBox(mx,my,bx,sy,bx+bw,sy+20);
                func_73734_a(bx,sy,bx+bw,sy+20,hb?BG_HOVER:BG_SEL);
                func_73734_a(bx,sy,bx+1,sy+20,C_YT);
                func_73734_a(bx,sy,bx+bw,sy+1,C_YT);
                String btn=Lang.t("yt_install_btn");
                func_73731_b(field_146289_q,btn,bx+(bw-field_146289_q.func_78256_a(btn))/2,sy+6,C_WHITE);
            }
            return;
        }
        // The local tab has no filters, so its sidebar is just a wrapped hint.
        if(activeTab==1){ drawWordWrap(Lang.t("media_hint"),SX+10,SY+20,SW-20,C_DIM); return; }

        // Clipping keeps scrolled filter groups inside the sidebar; sideScroll moves every group
        // up together.
        GL11.glEnable(GL11.GL_SCISSOR_TEST); scissorBox(SX,SY,SW,SH);
        int sy=SY+6-sideScroll;
        // These labels must stay in the same order as BR_MIN and BR_MAX, since the clicked index
        // is used as selBitrate.
        sy=drawSideGroup(sy,Lang.t("sidebar_bitrate"), java.util.Arrays.asList(Lang.t("br_all"),"<=64k","65-128k","129-192k","193-320k","320k+"),selBitrate,mx,my);
        sy=drawSideGroup(sy,Lang.t("sidebar_country"), countries,selCountry,mx,my);
        sy=drawSideGroup(sy,Lang.t("sidebar_lang"),   languages,selLanguage,mx,my);
        drawSideGroup(sy,Lang.t("sidebar_sort"), java.util.Arrays.asList(Lang.t("sort_relevance"),Lang.t("sort_name"),Lang.t("sort_bitrate"),Lang.t("sort_country")),selSort,mx,my);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * Draws a title 13 px tall followed by 20 px rows, highlighting the current row, and returns
     * the y where the next group starts after an 8 px gap; handleSGClick and findClick repeat this
     * spacing.
     */
    private int drawSideGroup(int y,String title,List<String> items,int current,int mx,int my){
        func_73731_b(field_146289_q,title,SX+8,y,C_DIM); y+=13;
        for(int i=0;i<items.size();i++){
            boolean sel=current==i; boolean hov=inBox(mx,my,SX+2,y,SX+SW-6,y+ITEM_H-14);
            if(sel) func_73734_a(SX+4,y,SX+SW-6,y+ITEM_H-14,BG_SEL);
            else if(hov) func_73734_a(SX+4,y,SX+SW-6,y+ITEM_H-14,BG_HOVER);
            // Labels are cropped to the sidebar width minus 20 px.
            func_73731_b(field_146289_q,cropPx(items.get(i),SW-20),SX+10,y+4,sel?C_WHITE:C_GRAY);
            y+=ITEM_H-14;
        }
        return y+8;
    }

    // ── CONTENT ──

    private void renderContent(int mx,int my){
        // Paints the search strip and list backgrounds, then draws the list for the active tab.
        func_73734_a(LX,PY+HEAD_H,LX+LW,PY+HEAD_H+SEARCH_H,BG_CONTENT);
        func_73734_a(LX,LY,LX+LW,LY+LH,BG_CONTENT);
        if(activeTab==0) renderRadioList(mx,my);
        else if(activeTab==1) renderLocalList(mx,my);
        else if(activeTab==2) renderYtList(mx,my);
        else renderPodcastList(mx,my);
    }

    /**
     * Rows are ITEM_H tall at LY+i*ITEM_H-scrollOff, and rows wholly outside the list area are
     * skipped; with scrollOff 68, row 2 starts exactly at LY.
     */
    private void renderRadioList(int mx,int my){
        GL11.glEnable(GL11.GL_SCISSOR_TEST); scissorBox(LX,LY,LW,LH);
        for(int i=0;i<filtered.size();i++){
            int iy=LY+i*ITEM_H-scrollOff; if(iy+ITEM_H<LY||iy>LY+LH) continue;
            RadioStation s=filtered.get(i); boolean hov=inBox(mx,my,LX,iy,LX+LW,iy+ITEM_H);
            // The playing station is found by URL, so two stations sharing a URL would both
            // highlight.
            boolean playing=nowUUID.equals(s.url);
            func_73734_a(LX,iy,LX+LW,iy+ITEM_H,playing?BG_PLAYING:hov?BG_HOVER:(i%2==0?BG_ITEM_A:BG_ITEM_B));
            if(playing) func_73734_a(LX,iy,LX+2,iy+ITEM_H,C_ACCENT);
            func_73731_b(field_146289_q,cropPx(s.name,LW-180),LX+10,iy+6,C_WHITE);
            func_73731_b(field_146289_q,s.country+" | "+s.language,LX+10,iy+19,C_DIM);
            if(playing) drawBarsSmall(LX+LW-30,iy+10);
        }
        // The scrollbar is drawn after clipping ends, from the full list height.
        GL11.glDisable(GL11.GL_SCISSOR_TEST); drawScrollbar(filtered.size()*ITEM_H);
    }

    private void renderLocalList(int mx,int my){
        GL11.glEnable(GL11.GL_SCISSOR_TEST); scissorBox(LX,LY,LW,LH);
        for(int i=0;i<localFiles.size();i++){
            int iy=LY+i*ITEM_H-scrollOff; if(iy+ITEM_H<LY||iy>LY+LH) continue;
            LocalMedia m=localFiles.get(i); boolean hov=inBox(mx,my,LX,iy,LX+LW,iy+ITEM_H);
            // Local rows count as playing by file name while isLocal is set.
            boolean playing=isLocal&&nowName.equals(m.name);
            func_73734_a(LX,iy,LX+LW,iy+ITEM_H,playing?BG_PLAYING:hov?BG_HOVER:(i%2==0?BG_ITEM_A:BG_ITEM_B));
            if(playing) func_73734_a(LX,iy,LX+2,iy+ITEM_H,m.isVideo?C_YELLOW:C_ACCENT);
            func_73731_b(field_146289_q,cropPx(m.name,LW-80),LX+10,iy+13,playing?C_WHITE:C_GRAY);
            drawTag(LX+LW-58,iy+10,m.isVideo?Lang.t("tag_video"):Lang.t("tag_audio"),m.isVideo?C_YELLOW:C_GREEN,0xFF202020);
        }
        GL11.glDisable(GL11.GL_SCISSOR_TEST); drawScrollbar(localFiles.size()*ITEM_H);
    }

    // Dimensiones y padding de las miniaturas de YouTube
    private static final int TW=48, TH=27, TPAD=3;
    /**
     * Text starts 57 px in, to the right of the 48 px thumbnail and its padding.
     */
    private static final int TEXT_OFF=TPAD+TW+6; // posición x del texto

    private void renderYtList(int mx,int my){
        GL11.glEnable(GL11.GL_SCISSOR_TEST); scissorBox(LX,LY,LW,LH);
        // (tick/6)%3 runs 0 to 2, so the message shows one to three dots, changing every 6 ticks.
        if("searching".equals(ytStatus)){String msg=Lang.t("yt_searching")+"...".substring(0,1+(tick/6)%3);func_73731_b(field_146289_q,msg,LX+LW/2-field_146289_q.func_78256_a(msg)/2,LY+LH/2-4,C_YELLOW);}
        else if("error".equals(ytStatus)){func_73731_b(field_146289_q,Lang.t("yt_error"),LX+14,LY+LH/2-4,C_RED);}
        else if("empty".equals(ytStatus)){func_73731_b(field_146289_q,Lang.t("yt_empty"),LX+14,LY+LH/2-4,C_GRAY);}
        else if(!YoutubeSearch.isReady()){
            String l1=YoutubeSearch.isDownloading()?YoutubeSearch.getDlStatus():Lang.t("yt_install_l1");
            String l2=Lang.t("yt_install_l2");
            func_73731_b(field_146289_q,l1,LX+LW/2-field_146289_q.func_78256_a(l1)/2,LY+LH/2-12,C_YELLOW);
            func_73731_b(field_146289_q,l2,LX+LW/2-field_146289_q.func_78256_a(l2)/2,LY+LH/2+4,C_GRAY);
        }
        else if(ytResults.isEmpty()){
            String msg=Lang.t("yt_type_search");
            func_73731_b(field_146289_q,"\u25B6",LX+LW/2-field_146289_q.func_78256_a("\u25B6")/2,LY+LH/2-20,C_YT);
            func_73731_b(field_146289_q,msg,LX+LW/2-field_146289_q.func_78256_a(msg)/2,LY+LH/2-4,C_DIM);
        }
        else{
            for(int i=0;i<ytResults.size();i++){
                int iy=LY+i*ITEM_H-scrollOff; if(iy+ITEM_H<LY||iy>LY+LH) continue;
                YoutubeSearch.VideoResult vr=ytResults.get(i);
                boolean hov=inBox(mx,my,LX,iy,LX+LW,iy+ITEM_H);
                boolean playing=isYoutube&&nowName.equals(vr.title);
                // A row is loading while its id is the one being resolved; empty ids never count.
                boolean loading=ytLoadingId.equals(vr.id)&&!vr.id.isEmpty();
                func_73734_a(LX,iy,LX+LW,iy+ITEM_H,playing?BG_PLAYING:hov?BG_HOVER:(i%2==0?BG_ITEM_A:BG_ITEM_B));
                if(playing) func_73734_a(LX,iy,LX+2,iy+ITEM_H,C_YT);

                // ── Miniatura real de YouTube (cacheada en background) ──
                int thumbY=iy+TPAD, thumbX=LX+TPAD;
                boolean tReady=false;
                // A thumbnail is drawn only after ThumbnailCache.request returns true and render
                // succeeds; otherwise the placeholder box below is drawn.
                if(!vr.id.isEmpty() && !vr.thumb.isEmpty() && ThumbnailCache.request(vr.id, vr.thumb)) {
                    tReady=ThumbnailCache.render(vr.id,thumbX,thumbY,TW,TH);
                }
                if(!tReady) {
                    // Fallback: caja oscura con ▶
                    func_73734_a(thumbX,thumbY,thumbX+TW,thumbY+TH,0xFF0D0D1A);
                    func_73734_a(thumbX,thumbY,thumbX+TW,thumbY+1,   C_BORDER);
                    func_73734_a(thumbX,thumbY+TH-1,thumbX+TW,thumbY+TH,C_BORDER);
                    func_73734_a(thumbX,thumbY,thumbX+1,thumbY+TH,   C_BORDER);
                    func_73734_a(thumbX+TW-1,thumbY,thumbX+TW,thumbY+TH,C_BORDER);
                    // The spinner character changes each tick, cycling through four symbols.
                    if(loading){String spin=String.valueOf("|/-\\".charAt(tick%4));func_73731_b(field_146289_q,spin,thumbX+TW/2-3,thumbY+TH/2-4,C_YELLOW);}
                    else        func_73731_b(field_146289_q,"▶",thumbX+TW/2-3,thumbY+TH/2-4,hov?C_YT:C_DIM);
                }

                // ── Texto ──
                int nc=playing?C_WHITE:loading?C_YELLOW:hov?C_WHITE:C_GRAY;
                // Title colour priority: playing, then loading, then hover, else gray.
                func_73731_b(field_146289_q,cropPx(vr.title,LW-TEXT_OFF-70),LX+TEXT_OFF,iy+6,nc);
                // The subtitle adds the duration only when the result provides one.
                String sub=vr.channel+(vr.duration.isEmpty()?""    :" "+vr.duration);
                func_73731_b(field_146289_q,cropPx(sub,LW-TEXT_OFF-50),LX+TEXT_OFF,iy+19,C_DIM);
                drawTag(LX+LW-32,iy+10,"YT",C_YT,0xFF200010);
            }
        }
        GL11.glDisable(GL11.GL_SCISSOR_TEST); drawScrollbar(ytResults.size()*ITEM_H);
    }

    /**
     * Lista de podcasts encontrados. Al seleccionar uno, cambia a vista de
     * episodios dentro de la misma lista, con un boton "volver" en la sidebar.
     */
    private void renderPodcastList(int mx,int my){
        // Shows either the search results or, once a podcast is selected, its episode list in the
        // same area.
        GL11.glEnable(GL11.GL_SCISSOR_TEST); scissorBox(LX,LY,LW,LH);

        // A non-null podSelected means the episode view; the sidebar back button sets it back to
        // null.
        if(podSelected!=null){
            // -- vista de episodios de UN podcast --
            if("loading_eps".equals(podStatus)){
                String dots="...".substring(0,1+(tick/6)%3);
                String msg=Lang.t("pod_loading_eps")+dots;
                func_73731_b(field_146289_q,msg,LX+LW/2-field_146289_q.func_78256_a(msg)/2,LY+LH/2-4,C_YELLOW);
            } else if("ep_error".equals(podStatus)){
                func_73731_b(field_146289_q,Lang.t("pod_ep_error"),LX+14,LY+LH/2-4,C_RED);
            } else if("ep_empty".equals(podStatus)){
                func_73731_b(field_146289_q,Lang.t("pod_ep_empty"),LX+14,LY+LH/2-4,C_GRAY);
            } else {
                // Header con nombre del podcast
                String header="Episodios: "+cropPx(podSelected.name,LW-40);
                func_73731_b(field_146289_q,header,LX+10,LY+4,C_GREEN);
                // The click handler uses the same LY+18 origin to map clicks to episodes.
                int listY=LY+18;
                for(int i=0;i<podEpisodes.size();i++){
                    int iy=listY+i*ITEM_H-scrollOff; if(iy+ITEM_H<listY||iy>LY+LH) continue;
                    PodcastSearch.PodcastEpisode ep=podEpisodes.get(i);
                    boolean hov=inBox(mx,my,LX,iy,LX+LW,iy+ITEM_H);
                    // An episode is shown as playing only when its URL is the current one and the
                    // connect callback has set live.
                    boolean playing=ep.audioUrl.equals(podPlayingEpUrl)&&live;
                    func_73734_a(LX,iy,LX+LW,iy+ITEM_H,playing?BG_PLAYING:hov?BG_HOVER:(i%2==0?BG_ITEM_A:BG_ITEM_B));
                    if(playing) func_73734_a(LX,iy,LX+2,iy+ITEM_H,C_GREEN);
                    func_73731_b(field_146289_q,cropPx(ep.title,LW-80),LX+10,iy+6,playing?C_WHITE:hov?C_WHITE:C_GRAY);
                    drawTag(LX+LW-32,iy+10,Lang.t("pod_tag_ep"),C_GREEN,0xFF0A1F0A);
                    if(playing) drawBarsSmall(LX+LW-52,iy+10);
                }
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
                int totalEpH=podEpisodes.size()*ITEM_H;
                // The episode scrollbar uses the same formula as drawScrollbar but in green and
                // from the episode list height.
                if(totalEpH>LH){
                    int thumbH=Math.max(16,LH*LH/totalEpH);
                    int by=LY+scrollOff*(LH-thumbH)/Math.max(1,totalEpH-LH);
                    func_73734_a(LX+LW-3,LY,LX+LW,LY+LH,0xFF0A0A14);
                    func_73734_a(LX+LW-3,by,LX+LW,by+thumbH,C_GREEN);
                }
                return;
            }
            // Loading, error and empty episode states end here without a scrollbar.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            return;
        } else {
            // -- vista de resultados de búsqueda --
            if("searching".equals(podStatus)){
                String dots="...".substring(0,1+(tick/6)%3);
                String msg=Lang.t("pod_searching")+dots;
                func_73731_b(field_146289_q,msg,LX+LW/2-field_146289_q.func_78256_a(msg)/2,LY+LH/2-4,C_YELLOW);
            } else if("error".equals(podStatus)){
                func_73731_b(field_146289_q,Lang.t("pod_error"),LX+14,LY+LH/2-4,C_RED);
            } else if("empty".equals(podStatus)){
                func_73731_b(field_146289_q,Lang.t("pod_empty"),LX+14,LY+LH/2-4,C_GRAY);
            } else if(podResults.isEmpty()){
                func_73731_b(field_146289_q,"\u266A",LX+LW/2-field_146289_q.func_78256_a("\u266A")/2,LY+LH/2-20,C_GREEN);
                String msg=Lang.t("pod_type_search");
                func_73731_b(field_146289_q,msg,LX+LW/2-field_146289_q.func_78256_a(msg)/2,LY+LH/2-4,C_DIM);
            } else {
                for(int i=0;i<podResults.size();i++){
                    int iy=LY+i*ITEM_H-scrollOff; if(iy+ITEM_H<LY||iy>LY+LH) continue;
                    PodcastSearch.PodcastResult p=podResults.get(i);
                    boolean hov=inBox(mx,my,LX,iy,LX+LW,iy+ITEM_H);
                    func_73734_a(LX,iy,LX+LW,iy+ITEM_H,hov?BG_HOVER:(i%2==0?BG_ITEM_A:BG_ITEM_B));
                    func_73731_b(field_146289_q,cropPx(p.name,LW-80),LX+10,iy+6,hov?C_WHITE:C_GRAY);
                    func_73731_b(field_146289_q,"RSS \u25BA",LX+10,iy+19,C_DIM);
                    // A two-letter label marks PodcastIndex results; any other source is labelled
                    // iTunes.
                    String srcLabel=p.source.equals("PodcastIndex")?"PI":"iTu";
                    drawTag(LX+LW-38,iy+10,srcLabel,C_GREEN,0xFF0A1F0A);
                }
            }
        }
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        drawScrollbar(podResults.size()*ITEM_H);
    }

    /**
     * Thumb height is LH squared over the total, at least 16; with LH=366 and total 1020 it is
     * 131, and at scrollOff 327 of the maximum 654 the thumb top is LY+327*235/654=LY+117.
     */
    private void drawScrollbar(int totalH){
        if(totalH<=LH) return;
        int thumbH=Math.max(16,LH*LH/totalH);
        int by=LY+scrollOff*(LH-thumbH)/Math.max(1,totalH-LH);
        func_73734_a(LX+LW-3,LY,LX+LW,LY+LH,0xFF0A0A14);
        func_73734_a(LX+LW-3,by,LX+LW,by+thumbH,C_ACCENT);
    }

    // ── PLAYER ──

    private void renderPlayer(int mx,int my){
        // Player bar with animated bars, title, control buttons, seek slider with times and volume
        // slider; only a hint appears when nothing is playing.
        int playerY=PY+PH-PLAYER_H;

        // Barra gradiente
        for(int i=0;i<PW;i++) func_73734_a(PX+i,playerY,PX+i+1,playerY+1,lerp(0xFF7C6FFF,0xFFFF6B8A,(float)i/PW));
        // Fondo
        func_73734_a(PX,playerY+1,PX+PW,PY+PH,BG_PLAYER);

        // An empty nowName means nothing is playing; stopNow sets it so.
        if(nowName.isEmpty()){
            String h=Lang.t("player_hint"); func_73731_b(field_146289_q,h,PX+PW/2-field_146289_q.func_78256_a(h)/2,playerY+48-3,C_DIM); return;
        }

        // ══════════════════════════════════════════════════════════
        // FILA 1 — barras + titulo + botones + slider seek + posicion
        // ══════════════════════════════════════════════════════════

        // Barras animadas grandes
        drawBarsBig(PX+8,playerY+8);

        // Titulo
        boolean paused=RadioPlayer.isPaused();
        // The title is cropped to PW-300 to keep clear of the buttons on the right.
        String dispName=cropPx(nowName,PW-300)+(paused?"  ["+Lang.t("paused_label")+"]":"");
        func_73731_b(field_146289_q,dispName,PX+58,playerY+10,paused?C_YELLOW:C_WHITE);
        // Radio shows country, codec and bitrate; YouTube and local files show a fixed localized
        // label instead.
        String info=isYoutube?Lang.t("info_youtube") : isLocal?(isVideo?Lang.t("info_local_vid"):Lang.t("info_local_aud")) :nowCtr+" | "+nowCodec+" | "+nowBR+"kbps";
        func_73731_b(field_146289_q,info,PX+58,playerY+22,isYoutube?C_YT:C_DIM);

        // Botones - lado derecho fila 1
        // Orden de derecha a izquierda: +10 | PLAY/PAUSE | -10 | STOP | REPEAT
        int btnH=18, btnY=playerY+(PLAYER_H-btnH)/2+4;
        // Buttons are placed right to left from this edge, each its label width plus 14 with 8 px
        // gaps; the click handler recomputes the exact same chain.
        int centerX=PX+PW-10; // borde derecho del area de botones
        // Seeking is offered for YouTube and local media only; radio and podcast playback leave
        // both flags false.
        boolean canSeek=isYoutube||isLocal;

        // +10
        int plusW=field_146289_q.func_78256_a("+10")+14, plusX=centerX-plusW;
        // The seek buttons only react to hover when seeking is possible, and look dimmed
        // otherwise.
        boolean hPlus=canSeek&&inBox(mx,my,plusX,btnY,plusX+plusW,btnY+btnH);
        func_73734_a(plusX,btnY,plusX+plusW,btnY+btnH,hPlus?BG_HOVER:0xFF0A0A28);
        func_73734_a(plusX,btnY,plusX+plusW,btnY+1,C_ACCENT);
        func_73731_b(field_146289_q,"+10",plusX+7,btnY+5,canSeek?C_WHITE:C_DIM);

        // PAUSA/REANUDAR
        String pLbl=paused?Lang.t("btn_resume"):Lang.t("btn_pause");
        // The pause button width follows its label, so the -10, stop and repeat buttons shift when
        // the label changes; the click handler reads the pause state at click time for that
        // reason.
        int pW=field_146289_q.func_78256_a(pLbl)+14, pX=plusX-pW-8;
        boolean hP=inBox(mx,my,pX,btnY,pX+pW,btnY+btnH);
        func_73734_a(pX,btnY,pX+pW,btnY+btnH,hP?BG_HOVER:paused?0xFF1A2800:0xFF0A0A28);
        func_73734_a(pX,btnY,pX+pW,btnY+1,paused?C_GREEN:C_ACCENT);
        func_73731_b(field_146289_q,pLbl,pX+7,btnY+5,paused?C_GREEN:C_WHITE);

        // -10
        int minusW=field_146289_q.func_78256_a("-10")+14, minusX=pX-minusW-8;
        boolean hMinus=canSeek&&inBox(mx,my,minusX,btnY,minusX+minusW,btnY+btnH);
        func_73734_a(minusX,btnY,minusX+minusW,btnY+btnH,hMinus?BG_HOVER:0xFF0A0A28);
        func_73734_a(minusX,btnY,minusX+minusW,btnY+1,C_ACCENT);
        func_73731_b(field_146289_q,"-10",minusX+7,btnY+5,canSeek?C_WHITE:C_DIM);

        // STOP
        int stopW=field_146289_q.func_78256_a(Lang.t("btn_stop_lbl"))+14, stopX=minusX-stopW-8;
        boolean hStop=inBox(mx,my,stopX,btnY,stopX+stopW,btnY+btnH);
        func_73734_a(stopX,btnY,stopX+stopW,btnY+btnH,hStop?BG_HOVER:0xFF280A0A);
        func_73734_a(stopX,btnY,stopX+stopW,btnY+1,C_RED);
        func_73731_b(field_146289_q,Lang.t("btn_stop_lbl"),stopX+7,btnY+5,C_WHITE);

        // REPETIR
        int repW=field_146289_q.func_78256_a(Lang.t("btn_repeat_lbl"))+14, repX=stopX-repW-8;
        boolean hRep=inBox(mx,my,repX,btnY,repX+repW,btnY+btnH);
        func_73734_a(repX,btnY,repX+repW,btnY+btnH,hRep?BG_HOVER:repeatEnabled?0xFF0A2820:0xFF0A0A28);
        func_73734_a(repX,btnY,repX+repW,btnY+1,repeatEnabled?C_GREEN:C_ACCENT);
        func_73731_b(field_146289_q,Lang.t("btn_repeat_lbl"),repX+7,btnY+5,repeatEnabled?C_GREEN:C_WHITE);

        // ── SLIDER DE SEEK (fila 1, ocupa todo el ancho) ──
        // X=PX+12, Y=playerY+66, ancho=PW-24, altura visual=6
        int barX=PX+12, barY=playerY+66, barW=PW-24, barH=6;
        // Seek bar spanning the player width minus 24 px at playerY+66; the click handler uses the
        // same box with a few pixels of slack.
        func_73734_a(barX-1,barY-1,barX+barW+1,barY+barH+1,C_BORDER);
        func_73734_a(barX,barY,barX+barW,barY+barH,0xFF15151F);
        // Position is read only when seekable; otherwise the display shows placeholders.
        double pos=canSeek?RadioPlayer.getPositionSeconds():0;
        double dur=nowDurationSec;
        if(canSeek&&dur>0){
            // Progress is clamped to 0..1; at 90 s of 360 s with barW 756 the fill is 189 px.
            double frac=Math.max(0,Math.min(1.0,pos/dur));
            int fw=(int)(barW*frac);
            func_73734_a(barX,barY,barX+fw,barY+barH,C_ACCENT);
            // Thumb grande y visible
            func_73734_a(barX+fw-2,barY-3,barX+fw+2,barY+barH+3,C_WHITE);
        } else if(canSeek){
            // Sin duracion conocida aun - NO ocultar
            func_73731_b(field_146289_q,Lang.t("no_duration"),barX+4,barY-1,C_DIM);
        }
        // ── TIEMPO ACTUAL / TOTAL (fila 1) ──
        String tpos=canSeek?fmtTime(pos):"--:--";
        // The total reads --:-- until a duration is known.
        String tdur=(canSeek&&dur>0)?fmtTime(dur):"--:--";
        func_73731_b(field_146289_q,tpos,barX,barY+10,C_GRAY);
        func_73731_b(field_146289_q,tdur,barX+barW-field_146289_q.func_78256_a(tdur),barY+10,C_GRAY);

        // ══════════════════════════════════════════════════════════
        // FILA 2 — control de volumen
        // ══════════════════════════════════════════════════════════

        // Slider de volumen
        int vbX=PX+12, vbY=playerY+84, vbW=140, vbH=6;
        // Volume slider 140 px wide at playerY+84; the drag handler repeats its x origin and width
        // as literals.
        func_73734_a(vbX-1,vbY-1,vbX+vbW+1,vbY+vbH+1,C_BORDER);
        func_73734_a(vbX,vbY,vbX+vbW,vbY+vbH,0xFF15151F);
        // Fill width is 140*vol/100, so volume 80 fills 112 px.
        int vfw=vbW*vol/100;
        func_73734_a(vbX,vbY,vbX+vfw,vbY+vbH,C_GREEN);
        func_73734_a(vbX+vfw-2,vbY-3,vbX+vfw+2,vbY+vbH+3,C_WHITE);
        func_73731_b(field_146289_q,"VOL "+vol+"%",vbX+vbW+10,vbY-1,C_GRAY);
    }

    // ── PICKER DE IDIOMA ──

    private void renderLangPicker(int mx,int my){
        // The dim overlay's alpha rises to 0xCC with the fade.
        int al=(int)(langAlpha*0xCC);
        func_73734_a(0,0,this.field_146294_l,this.field_146295_m,al<<24);
        // During fade-out only the overlay is drawn once langAlpha drops below 0.05.
        if(!showLangPicker&&langAlpha<0.05f) return;

        // Language order follows Lang.AVAILABLE's key order; the click handler rebuilds the same
        // list so indexes line up.
        List<String> codes=new ArrayList<>(Lang.AVAILABLE.keySet());
        int rows=(int)Math.ceil(codes.size()/(double)LANG_COLS);
        // With five languages there are 3 rows, so the panel is 2*158+8=324 wide and 60+3*32+8=164
        // tall.
        int panelW=LANG_COLS*(LANG_BTN_W+LANG_GAP)+LANG_GAP, panelH=60+rows*(LANG_BTN_H+LANG_GAP)+8;
        int px=(this.field_146294_l-panelW)/2, py=(this.field_146295_m-panelH)/2;
        int pa=(int)(langAlpha*255);

        // Each colour keeps only its RGB and gets the fade alpha, so the whole panel fades as one.
        func_73734_a(px-2,py-2,px+panelW+2,py+panelH+2,(pa<<24)|0x7C6FFF);
        func_73734_a(px,py,px+panelW,py+panelH,(pa<<24)|0x141420);
        String t1=Lang.t("choose_lang"),t2=Lang.t("choose_sub");
        func_73731_b(field_146289_q,t1,px+(panelW-field_146289_q.func_78256_a(t1))/2,py+14,(pa<<24)|0xFFFFFF);
        func_73731_b(field_146289_q,t2,px+(panelW-field_146289_q.func_78256_a(t2))/2,py+28,(pa<<24)|0x55556A);

        int sY=py+48;
        for(int i=0;i<codes.size();i++){
            int col=i%LANG_COLS,row=i/LANG_COLS,bx=px+LANG_GAP+col*(LANG_BTN_W+LANG_GAP),by=sY+row*(LANG_BTN_H+LANG_GAP);
            String code=codes.get(i), name=Lang.AVAILABLE.get(code);
            boolean hov=inBox(mx,my,bx,by,bx+LANG_BTN_W,by+LANG_BTN_H), sel=code.equals(Lang.getCurrent());
            // & binds tighter than |, so the chosen colour loses its alpha before the fade alpha
            // is ORed in.
            func_73734_a(bx,by,bx+LANG_BTN_W,by+LANG_BTN_H,(pa<<24)|(sel?BG_SEL:hov?BG_HOVER:BG_ITEM_A)&0xFFFFFF);
            int bd=(pa<<24)|(sel?C_ACCENT:hov?C_GRAY:C_BORDER)&0xFFFFFF;
            func_73734_a(bx,by,bx+LANG_BTN_W,by+1,bd);       func_73734_a(bx,by+LANG_BTN_H-1,bx+LANG_BTN_W,by+LANG_BTN_H,bd);
            func_73734_a(bx,by,bx+1,by+LANG_BTN_H,bd);       func_73734_a(bx+LANG_BTN_W-1,by,bx+LANG_BTN_W,by+LANG_BTN_H,bd);
            func_73731_b(field_146289_q,name,bx+(LANG_BTN_W-field_146289_q.func_78256_a(name))/2,by+8,(pa<<24)|(sel||hov?0xFFFFFF:C_GRAY)&0xFFFFFF);
        }
    }

    // ── INPUT ──

    @Override
    protected void func_73864_a(int x,int y,int btn) throws IOException {
        // The search box sees every click first, which lets it take or drop focus regardless of
        // what else the click hits.
        if(searchBox!=null) searchBox.func_146192_a(x,y,btn);

        // With video showing, a left press inside the PiP starts dragging it and goes no further.
        if(this.isVideo && com.syvavex.client.PipManager.isActive() && btn==0) {
            int pw=com.syvavex.client.PipManager.getPipW(), ph=com.syvavex.client.PipManager.getPipH();
            int defX=PX+PW-pw-8;
            int defY=PY+PH-PLAYER_H-ph-8;
            int pipX=com.syvavex.client.PipManager.getPipX(defX);
            int pipY=com.syvavex.client.PipManager.getPipY(defY);
            if(inBox(x,y,pipX,pipY,pipX+pw,pipY+ph)) {
                pipDragging=true;
                pipDragOffX=x-pipX;
                pipDragOffY=y-pipY;
                return;
            }
        }

        // While the picker is open or fading, it takes all clicks; during fade-out clicks are
        // ignored completely.
        if(showLangPicker||langAlpha>0.01f){
            if(!showLangPicker) return;
            List<String> codes=new ArrayList<>(Lang.AVAILABLE.keySet());
            int rows=(int)Math.ceil(codes.size()/(double)LANG_COLS), panelW=LANG_COLS*(LANG_BTN_W+LANG_GAP)+LANG_GAP;
            // sY repeats the renderLangPicker arithmetic, panel top plus 48.
            int sY=(this.field_146295_m-(60+rows*(LANG_BTN_H+LANG_GAP)+8))/2+48, px=(this.field_146294_l-panelW)/2;
            for(int i=0;i<codes.size();i++){
                int bx=px+LANG_GAP+(i%LANG_COLS)*(LANG_BTN_W+LANG_GAP),by=sY+(i/LANG_COLS)*(LANG_BTN_H+LANG_GAP);
                // Picking a language rebuilds filters so the "all" entries are retranslated, then
                // reapplies the current selections.
                if(inBox(x,y,bx,by,bx+LANG_BTN_W,by+LANG_BTN_H)){Lang.set(codes.get(i));showLangPicker=false;buildFilters();applyFilter();return;}
            }
            return;
        }

        // Botones header
        if(inBox(x,y,PX+PW-20,PY+4,PX+PW-4,PY+20)){field_146297_k.func_147108_a(null);return;}
        {String lb=Lang.t("change_lang_btn");int lbW=field_146289_q.func_78256_a(lb)+10,lbX=PX+PW-22-lbW;
         if(inBox(x,y,lbX,PY+4,lbX+lbW,PY+20)){showLangPicker=true;langAlpha=0;return;}}

        // Tabs header
        if(y>=PY+12&&y<=PY+32){
            int tx=PX+80;
            // Switching to radio clears the search and refilters the full list; other tabs only
            // reset scroll and clear search state.
            if(x>=tx&&x<tx+field_146289_q.func_78256_a(Lang.t("tab_radios"))+20)           {if(activeTab!=0){activeTab=0;clearSearch();applyFilter();}return;}
            if(x>=tx+70&&x<tx+70+field_146289_q.func_78256_a(Lang.t("tab_local"))+20)      {if(activeTab!=1){activeTab=1;applyFilter();clearSearch();}return;}
            if(x>=tx+140&&x<tx+140+field_146289_q.func_78256_a(Lang.t("tab_yt"))+20)       {if(activeTab!=2){activeTab=2;applyFilter();clearSearch();}return;}
            if(x>=tx+210&&x<tx+210+field_146289_q.func_78256_a(Lang.t("tab_podcast"))+20) {if(activeTab!=3){activeTab=3;applyFilter();clearSearch();}return;}
        }

        // Sidebar
        if(handleSidebarClick(x,y)) return;

        // Player
        if(!nowName.isEmpty()){
            // Player button geometry is recomputed exactly as in renderPlayer, since button
            // positions depend on label widths.
            int playerY=PY+PH-PLAYER_H, btnH=18, btnY=playerY+(PLAYER_H-btnH)/2+4;
            boolean canSeek=isYoutube||isLocal;
            int centerX=PX+PW-10;

            // Recalcular posiciones igual que en renderPlayer
            int plusW=field_146289_q.func_78256_a("+10")+14, plusX=centerX-plusW;
            String pLbl=RadioPlayer.isPaused()?Lang.t("btn_resume"):Lang.t("btn_pause");
            int pW=field_146289_q.func_78256_a(pLbl)+14, pX=plusX-pW-8;
            int minusW=field_146289_q.func_78256_a("-10")+14, minusX=pX-minusW-8;
            int stopW=field_146289_q.func_78256_a(Lang.t("btn_stop_lbl"))+14, stopX=minusX-stopW-8;
            int repW=field_146289_q.func_78256_a(Lang.t("btn_repeat_lbl"))+14, repX=stopX-repW-8;

            // Repeat is saved to config at once so it survives restarts.
            if(inBox(x,y,repX,btnY,repX+repW,btnY+btnH)){repeatEnabled=!repeatEnabled;RadioConfig.repeat=repeatEnabled;RadioConfig.save();return;}
            if(inBox(x,y,stopX,btnY,stopX+stopW,btnY+btnH)){stopNow();return;}
            // The seek buttons ignore clicks when the media is not seekable.
            if(canSeek&&inBox(x,y,minusX,btnY,minusX+minusW,btnY+btnH)){seekRel(-10);return;}
            if(inBox(x,y,pX,btnY,pX+pW,btnY+btnH)){togglePause();return;}
            if(canSeek&&inBox(x,y,plusX,btnY,plusX+plusW,btnY+btnH)){seekRel(10);return;}

            int barX=PX+12,barY=playerY+66,barW=PW-24,barH=6;
            // A slider click stores an absolute target and arms a 6-tick delay; dragging keeps
            // re-arming it, so the seek fires once the pointer rests. Clicking 378 px into a 756
            // px bar on a 360 s track targets 180 s.
            if(canSeek&&nowDurationSec>0&&inBox(x,y,barX-2,barY-4,barX+barW+2,barY+barH+4)){double frac=(double)(x-barX)/Math.max(1,barW);frac=Math.max(0,Math.min(1,frac));pendingSeekAbs=frac*nowDurationSec;pendingSeekSeconds=0;seekCooldownTicks=6;draggingSeek=true;return;}

            int vbX=PX+12,vbY=playerY+84,vbW=140,vbH=6;
            // Volume is the pointer's share of the 140 px bar clamped to 0..100; 70 px in gives
            // 50, saved to config on every change.
            if(inBox(x,y,vbX-2,vbY-4,vbX+vbW+2,vbY+vbH+4)){vol=Math.max(0,Math.min(100,(x-vbX)*100/Math.max(1,vbW)));RadioPlayer.setVolume(vol);RadioConfig.volume=vol;RadioConfig.save();draggingVol=true;return;}
        }

        // Lista
        if(inBox(x,y,LX,LY,LX+LW,LY+LH)){
            // Maps a click to a row through the scroll offset; y=LY+10 with scrollOff 68 gives
            // (10+68)/34=2.
            int idx=(y-LY+scrollOff)/ITEM_H;
            if(activeTab==0&&idx>=0&&idx<filtered.size())  playRadio(filtered.get(idx));
            else if(activeTab==1&&idx>=0&&idx<localFiles.size()) playLocal(localFiles.get(idx));
            else if(activeTab==2&&idx>=0&&idx<ytResults.size())  playYoutube(ytResults.get(idx));
            else if(activeTab==3){
                // Episode clicks are taken only after the episodes have loaded.
                if(podSelected!=null && "ep_ready".equals(podStatus)){
                    // vista episodios — calcular índice relativo al listY=LY+18
                    int listY=LY+18;
                    // At y=LY+5 with no scroll, 5-18 is -13, and floorDiv gives -1 where plain
                    // division would give 0 and play the first episode.
                    int epIdx=Math.floorDiv(y-listY+scrollOff,ITEM_H); // the header line above is no row
                    if(epIdx>=0&&epIdx<podEpisodes.size()) playPodcastEpisode(podEpisodes.get(epIdx));
                } else if(podSelected==null){
                    // Search results start at LY with no header, matching the results view.
                    int idx2=(y-LY+scrollOff)/ITEM_H;
                    if(idx2>=0&&idx2<podResults.size()) selectPodcast(podResults.get(idx2));
                }
            }

        }
    }

    @Override
    protected void func_146273_a(int x,int y,int btn,long time){
        // While the PiP is being dragged it takes all drag movement.
        if(pipDragging) {
            com.syvavex.client.PipManager.movePip(x-pipDragOffX, y-pipDragOffY);
            return;
        }
        // Repeats the volume slider mapping from the click handler with its literal x origin and
        // 140 px width.
        if(draggingVol){vol=Math.max(0,Math.min(100,(x-(PX+12))*100/Math.max(1,140)));RadioPlayer.setVolume(vol);RadioConfig.volume=vol;RadioConfig.save();}
        // Each drag step replaces the target and restarts the 6-tick delay, so only the last
        // position is sought.
        if(draggingSeek&&nowDurationSec>0){double frac=(double)(x-(PX+12))/Math.max(1,PW-24);pendingSeekAbs=Math.max(0,Math.min(1,frac))*nowDurationSec;pendingSeekSeconds=0;seekCooldownTicks=6;}
    }

    /**
     * Any release ends every drag, whichever button started it.
     */
    @Override
    protected void func_146286_b(int x,int y,int btn){draggingVol=false;draggingSeek=false;pipDragging=false;}

    @Override
    public void func_146274_d() throws IOException{
        // The superclass handling runs first, then this method handles the wheel.
        super.func_146274_d();
        int wheel=org.lwjgl.input.Mouse.getEventDWheel();
        if(wheel==0) return;
        // Converts raw pointer coordinates to scaled screen coordinates and flips y, as the raw
        // origin is bottom-left; with a 1708 px display and an 854 px screen, raw x 400 becomes
        // 200.
        int mx=org.lwjgl.input.Mouse.getEventX()*this.field_146294_l/this.field_146297_k.field_71443_c;
        int my=this.field_146295_m-org.lwjgl.input.Mouse.getEventY()*this.field_146295_m/this.field_146297_k.field_71440_d-1;
        // Wheel up gives -1, scrolling toward the top.
        int dir=wheel>0?-1:1;

        // Rueda sobre el PiP de video -> resizear, no scrollear la lista
        if(isVideo && com.syvavex.client.PipManager.isActive()) {
            int pw=com.syvavex.client.PipManager.getPipW(), ph=com.syvavex.client.PipManager.getPipH();
            int defX=PX+PW-pw-8;
            int defY=PY+PH-PLAYER_H-ph-8;
            if(com.syvavex.client.PipManager.isOverPip(mx,my,defX,defY)) {
                com.syvavex.client.PipManager.resizePip(-dir);
                return;
            }
        }

        // Lista
        if(inBox(mx,my,LX,LY,LX+LW,LY+LH)){
            // Scroll range depends on the active tab, and for podcasts on whether episodes or
            // results are shown.
            int total=activeTab==0? filtered.size()*ITEM_H
                :activeTab==1? localFiles.size()*ITEM_H
                :activeTab==2? ytResults.size()*ITEM_H
                :podSelected!=null? podEpisodes.size()*ITEM_H
                :podResults.size()*ITEM_H;
            // Each notch moves two rows, 68 px, clamped to 0 through total minus LH.
            scrollT=Math.max(0,Math.min(scrollT+dir*ITEM_H*2,Math.max(0,total-LH)));
        }

        // Sidebar
        if(inBox(mx,my,SX,SY,SX+SW,SY+SH)){
            // Estimates the filter height as 52 plus 20 px per row across 6 bitrate, all country,
            // all language and 4 sort rows, plus 32; with 10 countries and 8 languages that is
            // 52+560+32=644.
            int tot=52+(6+countries.size()+languages.size()+4)*(ITEM_H-14)+32;
            sideScrollT=Math.max(0,Math.min(sideScrollT+dir*(ITEM_H-14)*2,Math.max(0,tot-SH)));
        }
    }

    @Override
    protected void func_73869_a(char c,int key) throws IOException{
        // Escape (LWJGL key 1) closes the language picker if open, else closes the screen.
        if(key==1){if(showLangPicker){showLangPicker=false;return;}this.field_146297_k.func_147108_a(null);return;}
        if(key==57&&!nowName.isEmpty()){togglePause();return;} // space
        // Keys not handled above go to the search box.
        if(searchBox!=null) searchBox.func_146201_a(c,key);
    }

    // ── HELPERS SIDEBAR ──

    private boolean handleSidebarClick(int x,int y){
        // Returns true when the sidebar consumed the click, which stops the click handler.
        if(!inBox(x,y,SX,SY,SX+SW,SY+SH)) return false;
        // Boton podcast: volver atras
        if(activeTab==3){
            if(podSelected!=null){
                int bx=SX+8,bw=SW-16,sy=SY+10+18+52;
                if(inBox(x,y,bx,sy,bx+bw,sy+20)){
                    podSelected=null; podEpisodes=new ArrayList<>();
                    // Going back restores "ready" when results exist, otherwise the empty state,
                    // and resets scroll.
                    podStatus=podResults.isEmpty()?"":"ready";
                    scrollT=0;scrollF=0;scrollOff=0;
                }
            }
            return true;
        }
        // Boton de instalacion para YouTube
        if(activeTab==2){
            if(!YoutubeSearch.isReady()&&!YoutubeSearch.isDownloading()){
                int bx=SX+8,bw=SW-16,sy=SY+10+18+52+26;
                if(inBox(x,y,bx,sy,bx+bw,sy+20)){
                    // Install is started with empty callbacks; the tick notices completion by
                    // polling YoutubeSearch.isReady.
                    YoutubeSearch.ensureAsync(new Runnable(){public void run(){}},new Runnable(){public void run(){}});
                }
            }
            return true;
        }
        // The local tab has nothing to click in the sidebar, so the click carries on to the player
        // and list.
        if(activeTab!=0) return false;
        int sy=SY+6-sideScroll;
        List<String> brItems=java.util.Arrays.asList(Lang.t("br_all"),"<=64k","65-128k","129-192k","193-320k","320k+");
        // handleSGClick returns -1 for a hit, otherwise the next group's start y, so groups are
        // checked in drawing order.
        int r=handleSGClick(x,y,sy,brItems,selBitrate);
        if(r==-1){selBitrate=findClick(x,y,sy,brItems);applyFilter();return true;}sy=r;
        r=handleSGClick(x,y,sy,countries,selCountry);
        if(r==-1){selCountry=findClick(x,y,sy,countries);applyFilter();return true;}sy=r;
        r=handleSGClick(x,y,sy,languages,selLanguage);
        if(r==-1){selLanguage=findClick(x,y,sy,languages);applyFilter();return true;}sy=r;
        List<String> sortItems=java.util.Arrays.asList(Lang.t("sort_relevance"),Lang.t("sort_name"),Lang.t("sort_bitrate"),Lang.t("sort_country"));
        r=handleSGClick(x,y,sy,sortItems,selSort);
        if(r==-1){selSort=findClick(x,y,sy,sortItems);applyFilter();return true;}
        return false;
    }

    private int handleSGClick(int x,int y,int startY,List<String> items,int cur){
        // Uses the same title height, row height and gap as drawSideGroup so hit boxes match the
        // drawn rows.
        int iy=startY+13;
        for(int i=0;i<items.size();i++){int y1=iy+i*(ITEM_H-14);if(inBox(x,y,SX+2,y1,SX+SW-6,y1+ITEM_H-14)) return -1;}
        return iy+items.size()*(ITEM_H-14)+8;
    }
    private int findClick(int x,int y,int startY,List<String> items){
        int iy=startY+13;
        for(int i=0;i<items.size();i++){int y1=iy+i*(ITEM_H-14);if(inBox(x,y,SX+2,y1,SX+SW-6,y1+ITEM_H-14)) return i;}
        // With no row hit it falls back to index 0, the "all" or default entry.
        return 0;
    }

    // ── PODCAST SEARCH & PLAYBACK ──

    /**
     * Lanza la búsqueda de podcasts en background y actualiza podResults.
     * Se llama desde el tick cuando el usuario terminó de escribir.
     */
    private void doPodSearch(String q){
        // Blank queries and a repeat of the last query are ignored, so a debounce that fires on
        // unchanged text sends nothing.
        q=q.trim();
        if(q.isEmpty()||q.equals(podLastQuery)) return;
        podLastQuery=q; podStatus="searching"; podResults=new ArrayList<>();
        podSelected=null; podEpisodes=new ArrayList<>();
        scrollT=0;scrollF=0;scrollOff=0;
        final String fq=q;
        // Results come from searchITunesAsync; the error callback likewise changes status only if
        // its query is still current.
        PodcastSearch.searchITunesAsync(q,
            new PodcastSearch.Consumer<List<PodcastSearch.PodcastResult>>(){
                public void accept(List<PodcastSearch.PodcastResult> r){
                    // The result callback runs after the search; an empty list shows "empty"
                    // instead of a blank list. An answer for an older query is dropped.
                    if(!fq.equals(podLastQuery)) return;
                    podResults=r; podStatus=r.isEmpty()?"empty":"ready";
                }
            },
            new Runnable(){public void run(){if(fq.equals(podLastQuery)) podStatus="error";}});
    }
    /**
     * Carga en background los episodios del podcast seleccionado.
     */
    private void selectPodcast(PodcastSearch.PodcastResult p){
        // Episodes are fetched from the podcast's feed URL; the callbacks compare podSelected by
        // identity, so any newer selection or a back click makes late answers drop.
        podSelected=p; podStatus="loading_eps"; podEpisodes=new ArrayList<>();
        scrollT=0;scrollF=0;scrollOff=0;
        PodcastSearch.fetchEpisodesAsync(p.feedUrl,
            new PodcastSearch.Consumer<List<PodcastSearch.PodcastEpisode>>(){
                public void accept(List<PodcastSearch.PodcastEpisode> eps){
                    // A late answer for a podcast that is no longer selected is dropped.
                    if(podSelected!=p) return;
                    podEpisodes=eps; podStatus=eps.isEmpty()?"ep_empty":"ep_ready";
                }
            },
            new Runnable(){public void run(){if(podSelected==p) podStatus="ep_error";}});
    }

    /**
     * Reproduce un episodio directamente desde su URL de audio.
     */
    private void playPodcastEpisode(PodcastSearch.PodcastEpisode ep){
        // stopNow clears lastPlayAction, so it is set again below for repeat to replay this
        // episode.
        stopNow();
        nowName=ep.title; isLocal=false; isVideo=false; isYoutube=false; live=false;
        podPlayingEpUrl=ep.audioUrl;
        lastPlayAction=new Runnable(){public void run(){playPodcastEpisode(ep);}};
        nowDurationSec=0;
        RadioPlayer.setKnownDuration(0);
        // Duration is probed separately because the episode has none listed; until then the player
        // shows no total.
        RadioPlayer.probeDurationAsync(ep.audioUrl,new RadioPlayer.DoubleConsumer(){
            // Only while this episode is still the one playing.
            public void accept(double d){if(d>0&&ep.audioUrl.equals(podPlayingEpUrl)){nowDurationSec=d;RadioPlayer.setKnownDuration(d);}}
        });
        // When playback stops, maybeAutoRepeat reruns this method through lastPlayAction if repeat
        // is on.
        RadioPlayer.playSeekable(ep.audioUrl,0,
            new Runnable(){public void run(){live=true;RadioHUD.live=true;RadioHUD.nowName=ep.title;}},
            new Runnable(){public void run(){live=false;maybeAutoRepeat();}});
        RadioHUD.nowName=ep.title;
    }

    // ── YOUTUBE ──

    private void doYtSearch(String q){
        // Requests up to 15 results; an unchanged query is ignored.
        q=q.trim();
        if(q.isEmpty()||q.equals(ytLastQuery)) return;
        ytLastQuery=q; ytStatus="searching"; ytResults=new ArrayList<>();
        scrollT=0;scrollF=0;scrollOff=0;
        final String fq=q;
        YoutubeSearch.searchAsync(fq,15,
         new YoutubeSearch.Consumer<List<YoutubeSearch.VideoResult>>(){
            // An answer for an older query is dropped.
            public void accept(List<YoutubeSearch.VideoResult> r){if(!fq.equals(ytLastQuery)) return;ytResults=r;ytStatus=r.isEmpty()?"empty":"ready";}
         },
         new Runnable(){public void run(){if(fq.equals(ytLastQuery)) ytStatus="error";}});
    }
    /** Contador para descartar requests YT anteriores si se cliquea otro ítem. */
    private int ytRequestSeq = 0;

    /**
     * Tries a combined video+audio URL first and falls back to audio-only; ytRequestSeq, bumped
     * here and in stopNow, lets each callback tell whether its request is still the latest.
     */
    private void playYoutube(final YoutubeSearch.VideoResult vr){
        if(ytLoadingId.equals(vr.id)) return; // ya se está resolviendo este

        // Cancelar cualquier request anterior antes de empezar uno nuevo
        YoutubeSearch.cancelPending();
        ytLoadingId = vr.id;
        // Any later playYoutube or stopNow changes ytRequestSeq, so callbacks holding this value
        // become no-ops.
        final int requestSeq = ++ytRequestSeq;

        // ── Intento 1: video+audio (video en el PiP, audio por pipe a RadioPlayer) ──
        YoutubeSearch.getMuxedUrlAsync(vr.id, new YoutubeSearch.Consumer<String>(){
            public void accept(final String url){
                // Drops the answer if another request has started or the loading id has changed.
                if(requestSeq!=ytRequestSeq||!ytLoadingId.equals(vr.id)) return;
                ytLoadingId="";
                // stopNow bumps ytRequestSeq, so nothing further from this request is accepted
                // after this point.
                stopNow();

                nowName    = vr.title;
                isYoutube  = true;
                isLocal    = false;
                isVideo    = true;
                live       = false;
                lastPlayAction = new Runnable(){public void run(){playYoutube(vr);}};
                // Duration comes from the listed text; 0 when missing or malformed.
                nowDurationSec = parseDuration(vr.duration);
                RadioPlayer.setKnownDuration(nowDurationSec);

                // Video en el PiP
                PipManager.start(url, 0);

                final Runnable onConn=new Runnable(){public void run(){
                    live=true; RadioHUD.live=true; RadioHUD.nowName=vr.title;
                }};
                final Runnable onStp=new Runnable(){public void run(){
                    live=false; maybeAutoRepeat();
                }};

                // Espera en un hilo aparte a que el pipe de audio esté listo
                // (hasta 5 s) y arranca el audio.
                Thread pipeWaiter = new Thread(new Runnable(){public void run(){
                    // Polls for the PiP's audio pipe every 20 ms for up to 5 s, about 250 tries;
                    // if the PiP stops or time runs out, audio never starts and live stays false.
                    long deadline = System.nanoTime() + 5_000_000_000L;
                    InputStream audio = null;
                    while(audio==null && PipManager.isActive() && System.nanoTime()<deadline){
                        audio = PipManager.getAudioStream();
                        if(audio==null){
                            try{Thread.sleep(20);}catch(InterruptedException ie){Thread.currentThread().interrupt();return;}
                        }
                    }
                    if(audio!=null && PipManager.isActive()){
                        RadioPlayer.playFromPipe(audio, 0, onConn, onStp);
                    }
                }}, "SyvaVex-PipeWaiter");
                // A daemon thread does not keep the JVM alive if the game exits while it waits.
                pipeWaiter.setDaemon(true);
                pipeWaiter.start();

                RadioHUD.nowName = vr.title;
            }
        }, new Runnable(){
            // Runs when the combined URL fails and retries with an audio stream only, under the
            // same staleness checks.
            public void run(){
                // -- intento 2: audio-only con cancel check --
                YoutubeSearch.getStreamUrlAsync(vr.id, new YoutubeSearch.Consumer<String>(){
                    public void accept(String audioUrl){
                        if(requestSeq!=ytRequestSeq||!ytLoadingId.equals(vr.id)) return;
                        ytLoadingId="";
                        stopNow();
                        nowName    = vr.title;
                        isYoutube  = true;
                        isLocal    = false;
                        isVideo    = false;
                        live       = false;
                        lastPlayAction = new Runnable(){public void run(){playYoutube(vr);}};
                        nowDurationSec = parseDuration(vr.duration);
                        RadioPlayer.setKnownDuration(nowDurationSec);
                        RadioPlayer.playSeekable(audioUrl, 0,
                         new Runnable(){public void run(){live=true;RadioHUD.live=true;RadioHUD.nowName=vr.title;}},
                         new Runnable(){public void run(){live=false;maybeAutoRepeat();}});
                        RadioHUD.nowName = vr.title;
                    }
                }, new Runnable(){public void run(){if(requestSeq==ytRequestSeq&&ytLoadingId.equals(vr.id))ytLoadingId="";}});
            }
        });
    }

    // ── RADIO / LOCAL ──

    private void playRadio(final RadioStation s){
        // Radio streams play through RadioPlayer.play without seeking, so the duration is reset to
        // unknown.
        stopNow();
        nowUUID=s.url;nowName=s.name;nowCtr=s.country;nowCodec=s.codec;nowBR=s.bitrate;
        isLocal=false; isVideo=false; isYoutube=false; live=false;
        lastPlayAction=new Runnable(){public void run(){playRadio(s);}};
        nowDurationSec=0;
        RadioPlayer.setKnownDuration(0);
        // live turns true only when the stream connects; when it stops, repeat may replay the
        // station.
        RadioPlayer.play(s.url,new Runnable(){public void run(){live=true;RadioHUD.live=true;RadioHUD.nowName=s.name;}},new Runnable(){public void run(){live=false;maybeAutoRepeat();}});
        RadioHUD.nowName=s.name;
    }
    private void playLocal(final LocalMedia m){
        // live is set at once because the connect callbacks below do nothing.
        stopNow(); nowName=m.name; isLocal=true; isYoutube=false; live=true;
        lastPlayAction=new Runnable(){public void run(){playLocal(m);}};
        nowDurationSec=0;
        RadioPlayer.setKnownDuration(0);
        // Leer duración del archivo
        RadioPlayer.probeDurationAsync(m.path,new RadioPlayer.DoubleConsumer(){
            // Only while this file is still the one playing.
            public void accept(double d){if(d>0&&isLocal&&m.name.equals(nowName)){nowDurationSec=d;RadioPlayer.setKnownDuration(d);}}
        });
        if(m.isVideo){
            isVideo=true;
            // Video files play in the PiP, and their audio is read from the PiP's pipe just as for
            // YouTube.
            PipManager.start(m.path,0);
            // Espera async a que el pipe de audio esté listo, luego arranca RadioPlayer
            // (misma estrategia que playYoutube — no bloquear el render thread)
            Thread pipeWaiter = new Thread(new Runnable(){public void run(){
                long deadline = System.nanoTime() + 5_000_000_000L;
                InputStream audio = null;
                while(audio==null && PipManager.isActive() && System.nanoTime()<deadline){
                    audio = PipManager.getAudioStream();
                    if(audio==null){
                        try{Thread.sleep(20);}catch(InterruptedException ie){Thread.currentThread().interrupt();return;}
                    }
                }
                if(audio!=null && PipManager.isActive()){
                    // Audio from the video pipe starts at 0 with a no-op connect callback, since
                    // live is already set.
                    RadioPlayer.playFromPipe(audio,0,
                        new Runnable(){public void run(){}},
                        new Runnable(){public void run(){live=false;maybeAutoRepeat();}});
                }
            }}, "SyvaVex-LocalPipe");
            pipeWaiter.setDaemon(true);
            pipeWaiter.start();
        } else {
            isVideo=false;
            RadioPlayer.playSeekable(m.path,0,
             new Runnable(){public void run(){}},
             new Runnable(){public void run(){live=false;maybeAutoRepeat();}});
        }
        // The HUD is told the file is live immediately, unlike radio and YouTube which wait for a
        // connection.
        RadioHUD.nowName=m.name; RadioHUD.live=true;
    }

    private void stopNow(){
        // Bumping the sequence and cancelling pending YouTube work keeps late URL answers from
        // starting playback after a stop.
        ytRequestSeq++;
        YoutubeSearch.cancelPending();
        RadioPlayer.stop();
        PipManager.stop();
        nowUUID="";nowName="";
        live=false; isLocal=false; isVideo=false; isYoutube=false;
        ytLoadingId="";
        nowDurationSec=0;
        RadioPlayer.setKnownDuration(0);
        // Clears the HUD so it stops showing the old title.
        RadioHUD.nowName=""; RadioHUD.live=false;
        // Repeat stays as the player set it (and as it is saved); every play path calls stopNow
        // first, and the play sets the last action again.
        lastPlayAction=null;
    }

    private void togglePause(){
        // Pauses or resumes the audio and, for video, the PiP too so they stay aligned.
        if(nowName.isEmpty()) return;
        if(RadioPlayer.isPaused()){RadioPlayer.resume();if(isVideo)PipManager.resume();}
        else{RadioPlayer.pause();if(isVideo)PipManager.pause();}
    }

    /**
     * Seek a una posicion absoluta en segundos.
     */
    private void doSeek(double seconds){
        // For video the PiP restarts at the target, and a new audio pipe is awaited and replayed
        // from the same position; the duration is kept and set again because the new playback
        // starts fresh.
        if(isVideo&&PipManager.isActive()){
            double keepDur=nowDurationSec;
            PipManager.seekTo(seconds);
            // Esperar en un hilo aparte a que el nuevo pipe de audio esté listo
            // y reconectar RadioPlayer, sin bloquear el game thread.
            Thread pipeWaiter = new Thread(new Runnable(){public void run(){
                long deadline = System.nanoTime() + 5_000_000_000L;
                InputStream audio = null;
                while(audio==null && PipManager.isActive() && System.nanoTime()<deadline){
                    audio = PipManager.getAudioStream();
                    if(audio==null){
                        try{Thread.sleep(20);}catch(InterruptedException ie){Thread.currentThread().interrupt();return;}
                    }
                }
                if(audio!=null && PipManager.isActive()){
                    RadioPlayer.playFromPipe(audio,seconds,
                        new Runnable(){public void run(){live=true;RadioPlayer.setKnownDuration(keepDur);}},
                        new Runnable(){public void run(){live=false;maybeAutoRepeat();}});
                    RadioPlayer.setKnownDuration(keepDur);
                }
            }},"SyvaVex-SeekPipe");
            pipeWaiter.setDaemon(true);
            pipeWaiter.start();
        } else {
            // Audio-only media seeks inside RadioPlayer directly.
            RadioPlayer.seekTo(seconds);
        }
    }

    /**
     * Seek relativo; acumula los saltos y los aplica tras 8 ticks.
     */
    private void seekRel(int delta){
        // Radio and podcast playback ignore relative seeks; each click adds to the pending amount
        // and restarts an 8-tick delay.
        if(!isYoutube&&!isLocal) return;
        pendingSeekSeconds+=delta;
        seekCooldownTicks=8;
    }

    /**
     * Static so repeat and the last play action live across screen instances; the constructor
     * loads repeat from config.
     */
    private static boolean repeatEnabled=false;
    private static Runnable lastPlayAction=null;

    private void maybeAutoRepeat(){
        // Repeat replays the full play path, which stops the old playback and starts a fresh one.
        if(repeatEnabled&&lastPlayAction!=null) lastPlayAction.run();
    }
    private void clearSearch(){
        // lastQ is cleared along with the box so the next tick does not see the cleared text as a
        // new edit.
        query=""; lastQ=""; if(searchBox!=null) searchBox.func_146180_a("");
        ytLastQuery=""; ytResults=new ArrayList<>(); ytStatus="";
        podLastQuery=""; podResults=new ArrayList<>(); podEpisodes=new ArrayList<>();
        // Clearing the playing episode URL removes the episode highlight after a tab change.
        podSelected=null; podStatus=""; podPlayingEpUrl="";
        scrollT=0; scrollF=0; scrollOff=0;
    }

    // ── DRAW HELPERS ──

    private void drawBarsSmall(int x,int y){
        // Five bars 3 px wide on a 4 px pitch; live bars are 2 to 14 px tall, and paused or
        // stopped bars are 3 px.
        boolean p=RadioPlayer.isPaused();
        for(int i=0;i<5;i++){int h=(live&&!p)?(int)(bh[i]*12)+2:3;func_73734_a(x+i*4,y+(14-h),x+i*4+3,y+14,lerp(0xFF7C6FFF,0xFFFF6B8A,i/4f));}
    }
    private void drawBarsBig(int x,int y){
        boolean p=RadioPlayer.isPaused();
        // Seven bars 5 px wide on a 7 px pitch, bottom-aligned at y+36; live heights run from 9 to
        // 32 px, otherwise 4 px.
        for(int i=0;i<bh.length;i++){int h=(live&&!p)?(int)(bh[i]*28)+4:4;func_73734_a(x+i*7,y+(36-h),x+i*7+5,y+36,lerp(0xFF7C6FFF,0xFFFF6B8A,i/6f));}
    }

    /**
     * The tag is text width plus 6 px wide and 14 px tall, with the text inset 3 px.
     */
    private void drawTag(int x,int y,String txt,int tc,int bg){int w=field_146289_q.func_78256_a(txt)+6;func_73734_a(x,y,x+w,y+14,bg);func_73731_b(field_146289_q,txt,x+3,y+3,tc);}

    private void drawWordWrap(String s,int x,int y,int maxW,int color){
        // Splits the text to fit maxW and advances 10 px per line; the caller must leave room for
        // as many lines as it produces.
        List<String> lines=field_146289_q.func_78271_c(s,maxW);
        for(String l:lines){func_73731_b(field_146289_q,l,x,y,color);y+=10;}
    }

    private static int lerp(int a,int b,float t){
        // Each channel is interpolated separately after clamping t; halfway from 0x7C6FFF to
        // 0xFF6B8A, red goes 124 + 131*0.5 = 189 (0xBD), truncated, and alpha is forced to 0xFF.
        t=Math.max(0,Math.min(1,t));
        return 0xFF000000|(((int)((a>>16&0xFF)+((b>>16&0xFF)-(a>>16&0xFF))*t)<<16)|((int)((a>>8&0xFF)+((b>>8&0xFF)-(a>>8&0xFF))*t)<<8)|(int)((a&0xFF)+((b&0xFF)-(a&0xFF))*t));
    }

    /**
     * Right and bottom edges are exclusive, so adjacent boxes never both match one point.
     */
    private boolean inBox(int mx,int my,int x1,int y1,int x2,int y2){return mx>=x1&&mx<x2&&my>=y1&&my<y2;}

    /**
     * Strips one character at a time until the text plus "..." fits, keeping at least one
     * character, so a very narrow width can still overflow.
     */
    private String cropPx(String s,int maxPx){
        if(this.field_146289_q.func_78256_a(s)<=maxPx) return s;
        while(s.length()>1&&this.field_146289_q.func_78256_a(s+"...")>maxPx) s=s.substring(0,s.length()-1);
        return s+"...";
    }

    private void scissorBox(int x,int y,int w,int h){
        // Scales GUI coordinates to framebuffer pixels and flips y to a bottom-left origin; at
        // scale 2 with a 240 px screen, y=100 and h=50 gives a scissor y of (240-150)*2=180.
        float sc=(float)Minecraft.func_71410_x().field_71443_c/this.field_146294_l;
        float sh=(float)Minecraft.func_71410_x().field_71440_d/this.field_146295_m;
        int sx=(int)(x*sc),sy=(int)((this.field_146295_m-y-h)*sh),sw=(int)(w*sc),sch=(int)(h*sh);
        GL11.glScissor(sx,sy,sw,sch);
    }

    /** Convierte "HH:MM:SS" o "MM:SS" a segundos enteros */
    private static int parseDuration(String s){
        // Parts are read as seconds, M:S or H:M:S; "1:02:03" gives 3723, and empty or unparsable
        // text gives 0, meaning unknown.
        if(s==null||s.trim().isEmpty()) return 0;
        s=s.trim();
        try{
            String[] p=s.split(":");
            if(p.length==1) return Integer.parseInt(p[0]);                    // solo segundos
            if(p.length==2) return Integer.parseInt(p[0])*60+Integer.parseInt(p[1]);  // MM:SS
            if(p.length==3) return Integer.parseInt(p[0])*3600+Integer.parseInt(p[1])*60+Integer.parseInt(p[2]); // HH:MM:SS
        }catch(Exception ignored){}
        return 0;
    }

    /** Formatea segundos a H:MM:SS o M:SS; valores negativos o no finitos cuentan como 0 */
    private static String fmtTime(double sec){
        // 3723 s formats as "1:02:03" and 65 s as "1:05"; fractions are truncated.
        if(sec<0||Double.isNaN(sec)||Double.isInfinite(sec)) sec=0;
        int s=(int)sec;
        int h=s/3600, m=(s%3600)/60, ss=s%60;
        return h>0?String.format("%d:%02d:%02d",h,m,ss):String.format("%d:%02d",m,ss);
    }
}
