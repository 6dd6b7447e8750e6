/*
 * Holds the user-facing text for ten languages and picks the variant for the language the user has
 * chosen. A static table maps each message key to a row of ten strings, one per language code, and
 * is filled once when the class loads. The chosen code lives in a single static field: set also
 * stores it in RadioConfig and saves, while setQuiet only changes it in memory. t looks a key up
 * for that code, falling back first to English and then to the key itself, so it never returns
 * null for a non-null key. The varargs overload runs the found text through String.format to fill
 * in counts and names.
 */
package com.syvavex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multi-language support for SyvaVex.
 */
public class Lang {

    /**
     * Maps each language code to the name shown for it, in its own language. Being a
     * LinkedHashMap, iteration follows the order of the puts below, so a picker that walks this
     * map lists Portuguese first and Polish last.
     */
    public static final LinkedHashMap<String,String> AVAILABLE = new LinkedHashMap<>();
    static {
        // These ten codes are the same ten column names that add writes into every row, so each
        // code listed here finds its own column in T.
        AVAILABLE.put("pt", "Português (BR)");
        AVAILABLE.put("en", "English");
        AVAILABLE.put("es", "Español");
        AVAILABLE.put("fr", "Français");
        AVAILABLE.put("de", "Deutsch");
        AVAILABLE.put("it", "Italiano");
        AVAILABLE.put("ja", "日本語");
        AVAILABLE.put("zh", "中文");
        AVAILABLE.put("ru", "Русский");
        AVAILABLE.put("pl", "Polski");
    }

    /**
     * Stays shared by every caller in the process; t reads it on each call, so changing it affects
     * all later lookups at once, with no cache to refresh.
     */
    private static String current = null; // null until a language is chosen

    /**
     * Returns null before any choice is made rather than "en", even though t already treats that
     * state as English, so callers must handle null themselves.
     */
    public static String getCurrent() { return current; }
    /**
     * Only a null field counts as "not chosen"; any non-null string, including one missing from
     * AVAILABLE, counts as chosen.
     */
    public static boolean isChosen() { return current != null; }

    /** Sets the language and saves it to the config. */
    public static void set(String code) {
        // The code is not checked against AVAILABLE, so an unknown code such as "xx" is stored and
        // saved, and t then serves English for it. Passing null returns the class to the unchosen
        // state. Because the in-memory field is set before the config is written, current and
        // RadioConfig.language are already changed even if save throws.
        current = code;
        RadioConfig.language = code;
        // Runs on every call, even when the code passed equals the current one.
        RadioConfig.save();
    }

    /** Sets the language without saving it. */
    public static void setQuiet(String code) {
        // Only the in-memory field changes; RadioConfig.language keeps whatever it held, so the
        // two can disagree until set is next called.
        current = code;
    }

    // ── Master dictionary  key → {pt, en, es, fr, de, it, ja, zh, ru, pl} ──
    private static final Map<String, Map<String, String>> T = new LinkedHashMap<>();

    /**
     * Arguments are purely positional in the column order pt, en, es, fr, de, it, ja, zh, ru, pl;
     * putting two translations in the wrong order is not detected and simply shows the wrong
     * language. The static block that calls this sits below the declaration of T on purpose:
     * static initializers run in source order, so moving T below that block would leave it null
     * during the calls and class loading would fail.
     */
    private static void add(String key,
            String pt, String en, String es, String fr,
            String de, String it, String ja, String zh,
            String ru, String pl) {
        // Each key gets its own row map, so one key's entries never change another's. A null
        // argument is stored as a null entry, which t treats as missing and replaces with English.
        Map<String, String> row = new LinkedHashMap<>();
        row.put("pt", pt); row.put("en", en); row.put("es", es); row.put("fr", fr);
        row.put("de", de); row.put("it", it); row.put("ja", ja); row.put("zh", zh);
        row.put("ru", ru); row.put("pl", pl);
        // A repeated key replaces the earlier row completely. The key keeps its first position in
        // T, because re-putting an existing key does not change LinkedHashMap order.
        T.put(key, row);
    }

    static {
        // ── Language picker ───────────────────────────────────────────────
        add("choose_lang", "Escolha o idioma","Choose language","Elige el idioma","Choisissez la langue","Sprache wählen","Scegli la lingua","言語を選択","选择语言","Выберите язык","Wybierz język");
        // Every translation here is a plain literal with no placeholder, so it works with either t
        // overload.
        add("choose_sub",  "Você pode mudar depois no menu","You can change later in menu","Puedes cambiar en ajustes","Modifiable dans le menu","Änderbar im Menü","Cambiabile nel menu","後でメニューで変更可能","可在菜单中更改","Можно изменить в меню","Można zmienić w menu");

        // ── Setup screen ─────────────────────────────────────────────────
        add("settings_lang","IDIOMA","LANGUAGE","IDIOMA","LANGUE","SPRACHE","LINGUA","言語","语言","ЯЗЫК","JĘZYK");
        // The author name stays the same in all ten columns; only the word around it is
        // translated.
        add("by",            "por SampleMaker","by SampleMaker","por SampleMaker","par SampleMaker","von SampleMaker","di SampleMaker","SampleMaker 作","作者 SampleMaker","от SampleMaker","przez SampleMaker");
        // The %d placeholder means this key is meant for t(key, args) with an integer; for
        // example, t("radios_count", 42) with current "pt" gives "42 rádios". The one-argument t
        // returns the text with %d still in it.
        add("radios_count",  "%d rádios","%d radios","%d radios","%d radios","%d Radios","%d radio","%d ラジオ","%d 电台","%d радио","%d stacji");

        // ── Search ────────────────────────────────────────────────────────
        add("search_hint",   "Buscar por nome, gênero, idioma...","Search by name, genre, language...","Buscar por nombre, género...","Chercher nom, genre...","Name, Genre suchen...","Cerca nome, genere...","名前、ジャンルで検索...","搜索名称、类型...","Поиск по имени, жанру...","Szukaj nazwy, gatunku...");
        // Same %d rule; with current "de", t("results", 7) gives "7 Ergebnisse".
        add("results",       "%d resultados","%d results","%d resultados","%d résultats","%d Ergebnisse","%d risultati","%d 件","%d 结果","%d результатов","%d wyników");
        // The plural forms are written into the text, such as "filtro(s)", so one format string
        // covers every count.
        add("filters",       "%d filtro(s)","%d filter(s)","%d filtro(s)","%d filtre(s)","%d Filter","%d filtro/i","%d フィルター","%d 过滤器","%d фильтр(а)","%d filtr(ów)");
        add("no_results",    "Nenhuma rádio encontrada","No radio found","Ninguna radio encontrada","Aucune radio trouvée","Kein Radio gefunden","Nessuna radio trovata","ラジオが見つかりません","未找到电台","Радиостанций не найдено","Nie znaleziono stacji");

        // ── Sidebar labels ────────────────────────────────────────────────
        add("sidebar_bitrate","BITRATE","BITRATE","BITRATE","BITRATE","BITRATE","BITRATE","ビットレート","比特率","БИТРЕЙТ","BITRATE");
        add("sidebar_country","PAÍS","COUNTRY","PAÍS","PAYS","LAND","PAESE","国","国家","СТРАНА","KRAJ");
        // Holds the same texts as settings_lang. Keeping two keys lets the sidebar and the setup
        // screen wording be changed separately.
        add("sidebar_lang",   "IDIOMA","LANGUAGE","IDIOMA","LANGUE","SPRACHE","LINGUA","言語","语言","ЯЗЫК","JĘZYK");
        add("sidebar_sort",   "ORDEM","SORT","ORDEN","ORDRE","SORTIERUNG","ORDINE","並び替え","排序","СОРТИРОВКА","SORTOWANIE");
        add("sort_relevance","Relevância","Relevance","Relevancia","Pertinence","Relevanz","Rilevanza","関連性","相关性","Релевантность","Trafność");
        add("sort_name",     "Nome A-Z","Name A-Z","Nombre A-Z","Nom A-Z","Name A-Z","Nome A-Z","名前 A-Z","名称 A-Z","Имя А-Я","Nazwa A-Z");
        add("sort_bitrate",  "Bitrate","Bitrate","Bitrate","Bitrate","Bitrate","Bitrate","ビットレート","比特率","Битрейт","Bitrate");
        add("sort_country",  "País A-Z","Country A-Z","País A-Z","Pays A-Z","Land A-Z","Paese A-Z","国 A-Z","国家 A-Z","Страна А-Я","Kraj A-Z");
        add("br_all",        "Todos","All","Todos","Tous","Alle","Tutti","全て","全部","Все","Wszystkie");
        // Same texts as br_all under a second key, so the bitrate filter and the other filters can
        // have different wording later without touching each other.
        add("all",           "Todos","All","Todos","Tous","Alle","Tutti","全て","全部","Все","Wszystkie");

        // ── Player bar ────────────────────────────────────────────────────
        add("player_hint",   "Selecione uma rádio  |  ESC para fechar","Select a radio  |  ESC to close","Selecciona una radio  |  ESC para cerrar","Sélectionnez  |  ESC fermer","Radio wählen  |  ESC schließen","Seleziona  |  ESC chiudi","ラジオ選択 | ESC終了","选择电台 | ESC关闭","Выберите  |  ESC закрыть","Wybierz  |  ESC zamknij");
        add("live",          "AO VIVO","LIVE","EN VIVO","EN DIRECT","LIVE","IN DIRETTA","ライブ","直播","В ЭФИРЕ","NA ŻYWO");
        add("connecting",    "CONECTANDO","CONNECTING","CONECTANDO","CONNEXION...","VERBINDE...","CONNESSIONE...","接続中","连接中","ПОДКЛЮЧЕНИЕ","ŁĄCZENIE");
        add("ffmpeg_wait",   "Aguarde — isso só acontece uma vez!","Please wait — this only happens once!","Espere — ¡solo ocurre una vez!","Patientez — une seule fois!","Warten — passiert nur einmal!","Attendi — solo una volta!","お待ちください — 初回のみ","请等待 — 仅此一次","Подождите — только один раз!","Proszę czekać — tylko raz!");
        // The bracketed prefix is kept the same in every column, so this message starts with the
        // same tag whatever the language.
        add("open_hint",     "[SyvaVex] Iniciado! Pressione F10 para abrir.","[SyvaVex] Started! Press F10 to open.","[SyvaVex] ¡Iniciado! Presiona F10.","[SyvaVex] Démarré ! Appuyez F10.","[SyvaVex] Gestartet! F10 drücken.","[SyvaVex] Avviato! Premi F10.","[SyvaVex] F10で開く","[SyvaVex] F10打开","[SyvaVex] Запущено! Нажмите F10.","[SyvaVex] Uruchomiono! Naciśnij F10.");
        add("change_lang_btn","Idioma","Language","Idioma","Langue","Sprache","Lingua","言語","语言","ЯЗЫК","Język");

        // ── Tab bar ───────────────────────────────────────────────────────
        add("tab_radios",    "RÁDIOS","RADIOS","RADIOS","RADIOS","RADIOS","RADIO","ラジオ","电台","РАДИО","RADIO");
        add("tab_local",     "LOCAL","LOCAL","LOCAL","LOCAL","LOKAL","LOCALE","ローカル","本地","ЛОКАЛЬНО","LOKALNE");

        // ── Media panel ───────────────────────────────────────────────────
        add("media_hint",    "Coloque seus arquivos na pasta .minecraft/syvavex/media",
             "Place your files in .minecraft/syvavex/media folder",
             "Pon tus archivos en la carpeta .minecraft/syvavex/media",
             "Placez vos fichiers dans .minecraft/syvavex/media",
             "Dateien in .minecraft/syvavex/media ablegen",
             "Metti i file in .minecraft/syvavex/media",
             "ファイルを .minecraft/syvavex/media に配置",
             "将文件放在 .minecraft/syvavex/media 文件夹中",
             "Поместите файлы в .minecraft/syvavex/media",
             "Umieść pliki w .minecraft/syvavex/media");

        // ── Player controls ───────────────────────────────────────────────
        add("btn_pause",     "PAUSAR","PAUSE","PAUSAR","PAUSE","PAUSE","PAUSA","一時停止","暂停","ПАУЗА","PAUZA");
        // The ja column uses the same text for resuming as a normal play label; it is still a
        // separate row from btn_pause.
        add("btn_resume",    "RETOMAR","RESUME","REANUDAR","REPRENDRE","FORTSETZEN","RIPRENDI","再生","继续","ПРОДОЛЖИТЬ","WZNÓW");
        add("btn_stop",      "PARAR","STOP","DETENER","ARRÊTER","STOPP","FERMA","停止","停止","СТОП","STOP");
        // Some columns shorten the word ("LAUTST.", "ГРОМК."), so the label's length differs
        // between languages.
        add("vol_label",     "VOL","VOL","VOL","VOL","LAUTST.","VOL","音量","音量","ГРОМК.","GŁOŚ.");
        add("paused_label",  "PAUSADO","PAUSED","PAUSADO","EN PAUSE","PAUSIERT","IN PAUSA","一時停止中","已暂停","НА ПАУЗЕ","WSTRZYMANO");
        add("video_loading", "Carregando vídeo...","Loading video...","Cargando vídeo...","Chargement vidéo...","Video lädt...","Caricamento video...","動画読み込み中...","视频加载中...","Загрузка видео...","Ładowanie wideo...");

        // ── YouTube tab ───────────────────────────────────────────────────
        add("tab_yt",        "YOUTUBE","YOUTUBE","YOUTUBE","YOUTUBE","YOUTUBE","YOUTUBE","YOUTUBE","YOUTUBE","YOUTUBE","YOUTUBE");
        add("yt_box_hint",   "Buscar no YouTube...","Search on YouTube...","Buscar en YouTube...","Rechercher sur YouTube...","YouTube durchsuchen...","Cerca su YouTube...","YouTubeで検索...","在 YouTube 搜索...","Поиск на YouTube...","Szukaj na YouTube...");
        add("yt_searching",  "Buscando no YouTube","Searching YouTube","Buscando en YouTube","Recherche sur YouTube","Suche auf YouTube","Ricerca su YouTube","YouTubeを検索中","正在搜索 YouTube","Поиск на YouTube","Wyszukiwanie w YouTube");
        // Each column names the yt-dlp tool by its own name, untranslated; only the sentence
        // around it changes.
        add("yt_error",      "Erro na busca. Verifique se o yt-dlp está instalado.","Search error. Make sure yt-dlp is installed.","Error de búsqueda. Asegúrate de tener yt-dlp.","Erreur de recherche. Vérifiez yt-dlp.","Suchfehler. yt-dlp prüfen.","Errore di ricerca. Controlla yt-dlp.","検索エラー。yt-dlpを確認","搜索错误。请检查 yt-dlp","Ошибка поиска. Проверьте yt-dlp.","Błąd wyszukiwania. Sprawdź yt-dlp.");
        add("yt_empty",      "Nenhum resultado encontrado.","No results found.","Sin resultados.","Aucun résultat.","Keine Ergebnisse.","Nessun risultato.","結果がありません。","无结果。","Нет результатов.","Brak wyników.");
        add("yt_install_l1", "Instale o yt-dlp pela barra lateral →","Install yt-dlp from sidebar →","Instala yt-dlp desde la barra →","Installez yt-dlp depuis la barre →","yt-dlp seitlich installieren →","Installa yt-dlp dalla barra →","サイドバーからyt-dlpを導入 →","从侧栏安装 yt-dlp →","Установите yt-dlp в боковой панели →","Zainstaluj yt-dlp z paska →");
        add("yt_install_l2", "para ativar a busca do YouTube","to enable YouTube search","para activar la búsqueda en YouTube","pour activer la recherche YouTube","um YouTube-Suche zu aktivieren","per attivare la ricerca YouTube","YouTube検索を有効化","启用 YouTube 搜索","чтобы включить поиск YouTube","aby włączyć wyszukiwanie");
        add("yt_type_search","Digite algo para buscar no YouTube","Type something to search YouTube","Escribe algo para buscar en YouTube","Tapez pour rechercher","Tippen, um zu suchen","Digita per cercare","入力して検索","输入以搜索","Введите для поиска","Wpisz, aby wyszukać");
        add("yt_side_desc",  "Busca e toca áudio direto do YouTube, sem baixar arquivo.","Search and play audio directly from YouTube, no download.","Busca y reproduce audio desde YouTube, sin descargar.","Recherche et lit l'audio YouTube sans téléchargement.","YouTube-Audio direkt abspielen, ohne Download.","Cerca e riproduce audio da YouTube, senza download.","YouTube音声をダウンロードせず再生","无需下载即可播放 YouTube 音频","Поиск и воспроизведение аудио с YouTube без загрузки.","Odtwarzaj audio z YouTube bez pobierania.");
        add("yt_ready",      "yt-dlp: pronto ✓","yt-dlp: ready ✓","yt-dlp: listo ✓","yt-dlp : prêt ✓","yt-dlp: bereit ✓","yt-dlp: pronto ✓","yt-dlp: 準備完了 ✓","yt-dlp: 就绪 ✓","yt-dlp: готов ✓","yt-dlp: gotowe ✓");
        add("yt_missing",    "yt-dlp não instalado","yt-dlp not installed","yt-dlp no instalado","yt-dlp non installé","yt-dlp nicht installiert","yt-dlp non installato","yt-dlpがありません","未安装 yt-dlp","yt-dlp не установлен","yt-dlp nie zainstalowany");
        add("yt_install_btn","Instalar yt-dlp","Install yt-dlp","Instalar yt-dlp","Installer yt-dlp","yt-dlp installieren","Installa yt-dlp","yt-dlpをインストール","安装 yt-dlp","Установить yt-dlp","Zainstaluj yt-dlp");
        // Same texts as btn_stop under its own key, so the two stop labels can change
        // independently.
        add("btn_stop_lbl",     "PARAR","STOP","DETENER","ARRÊTER","STOPP","FERMA","停止","停止","СТОП","STOP");
        add("btn_repeat_lbl",   "REPETIR","REPEAT","REPETIR","RÉPÉTER","WIEDERHOLEN","RIPETI","リピート","重复","ПОВТОР","POWTÓRZ");
        add("info_youtube",     "YouTube  |  Vídeo (PiP) + Áudio","YouTube  |  Video (PiP) + Audio","YouTube  |  Vídeo (PiP) + Audio","YouTube  |  Vidéo (PiP) + Audio","YouTube  |  Video (PiP) + Audio","YouTube  |  Video (PiP) + Audio","YouTube | 動画(PiP)+音声","YouTube | 视频(PiP)+音频","YouTube | Видео (PiP) + Аудио","YouTube | Wideo (PiP) + Audio");
        add("info_local_vid",   "Vídeo  |  Local (PiP)","Video  |  Local (PiP)","Vídeo  |  Local (PiP)","Vidéo  |  Local (PiP)","Video  |  Lokal (PiP)","Video  |  Locale (PiP)","動画 | ローカル (PiP)","视频 | 本地 (PiP)","Видео | Локально (PiP)","Wideo | Lokalne (PiP)");
        add("info_local_aud",   "Áudio  |  Local","Audio  |  Local","Audio  |  Local","Audio  |  Local","Audio  |  Lokal","Audio  |  Locale","音声 | ローカル","音频 | 本地","Аудио | Локально","Audio | Lokalne");
        add("no_duration",      "(sem duração)","(no duration)","(sin duración)","(sans durée)","(keine Dauer)","(senza durata)","(時間不明)","(无时长)","(нет длительности)","(brak czasu)");
        add("tag_video",        "VÍDEO","VIDEO","VIDEO","VIDÉO","VIDEO","VIDEO","動画","视频","ВИДЕО","WIDEO");
        add("tag_audio",        "ÁUDIO","AUDIO","AUDIO","AUDIO","AUDIO","AUDIO","音声","音频","АУДИО","AUDIO");
        // An identical value in all ten columns, kept in the table so that display code stays
        // uniform.
        add("ffmpeg_status",    "[ffmpeg...]","[ffmpeg...]","[ffmpeg...]","[ffmpeg...]","[ffmpeg...]","[ffmpeg...]","[ffmpeg...]","[ffmpeg...]","[ffmpeg...]","[ffmpeg...]");
        // Despite the _en ending, this key has all ten columns and t picks the column from current
        // like any other key.
        add("f10_line1_en",     "Press F10 to open","Press F10 to open","Pulsa F10 para abrir","Appuyez F10 pour ouvrir","F10 zum Öffnen drücken","Premi F10 per aprire","F10で開く","按 F10 打开","Нажмите F10","Naciśnij F10");
        add("f10_line2_en",     "the radio menu","the radio menu","el menú de radio","le menu radio","das Radio-Menü","il menu radio","ラジオメニュー","电台菜单","меню радио","menu radia");

        // ── Podcast tab ───────────────────────────────────────────────────
        add("tab_podcast",      "PODCAST","PODCAST","PODCAST","PODCAST","PODCAST","PODCAST","PODCAST","PODCAST","PODCAST","PODCAST");
        add("pod_box_hint",     "Buscar podcasts...","Search podcasts...","Buscar podcasts...","Rechercher podcasts...","Podcasts suchen...","Cerca podcast...","ポッドキャスト検索...","搜索播客...","Поиск подкастов...","Szukaj podcastów...");
        // The ja, zh, ru and pl columns use a shorter, generic "searching" text than the other
        // six.
        add("pod_searching",    "Buscando podcasts","Searching podcasts","Buscando podcasts","Recherche de podcasts","Suche Podcasts","Ricerca podcast","検索中...","搜索中...","Поиск...","Wyszukiwanie...");
        add("pod_error",        "Erro na busca.","Search failed.","Error de búsqueda.","Erreur de recherche.","Suche fehlgeschlagen.","Ricerca fallita.","検索エラー","搜索失败","Ошибка поиска.","Błąd wyszukiwania.");
        add("pod_empty",        "Nenhum podcast encontrado.","No podcasts found.","No se encontraron podcasts.","Aucun podcast trouvé.","Keine Podcasts gefunden.","Nessun podcast trovato.","見つかりません","未找到播客","Подкасты не найдены.","Nie znaleziono.");
        add("pod_type_search",  "Digite para buscar podcasts","Type to search podcasts","Escribe para buscar","Tapez pour chercher","Tippe um zu suchen","Digita per cercare","ポッドキャストを検索","输入以搜索","Введите запрос","Wpisz aby szukać");
        add("pod_loading_eps",  "Carregando episódios...","Loading episodes...","Cargando episodios...","Chargement épisodes...","Lade Episoden...","Caricamento episodi...","エピソード読み込み中","加载节目中...","Загрузка эпизодов...","Ładowanie odcinków...");
        add("pod_ep_error",     "Erro ao carregar episódios.","Error loading episodes.","Error al cargar episodios.","Erreur de chargement.","Fehler beim Laden.","Errore nel caricamento.","読み込みエラー","加载出错","Ошибка загрузки.","Błąd ładowania.");
        add("pod_ep_empty",     "Nenhum episódio com áudio.","No episodes with audio.","Ningún episodio con audio.","Aucun épisode audio.","Keine Audio-Episoden.","Nessun episodio audio.","音声なし","无音频节目","Нет эпизодов с аудио.","Brak odcinków audio.");
        // The arrow character is part of the text itself, so a caller prints the label as it is,
        // with no arrow of its own.
        add("pod_back",         "← Podcasts","← Podcasts","← Podcasts","← Podcasts","← Podcasts","← Podcast","← 一覧","← 播客","← Подкасты","← Podcasty");
        add("pod_side_title",   "♪  Podcasts","♪  Podcasts","♪  Podcasts","♪  Podcasts","♪  Podcasts","♪  Podcast","♪  ポッドキャスト","♪  播客","♪  Подкасты","♪  Podcasty");
        add("pod_side_desc",    "Busca e toca episódios de podcasts via feed RSS.","Search and play podcast episodes via RSS feed.","Busca y reproduce episodios vía RSS.","Recherche et joue des podcasts via RSS.","Sucht und spielt Podcasts via RSS.","Cerca e riproduce podcast via RSS.","RSSでポッドキャストを検索・再生","通过RSS搜索播客","Поиск подкастов по RSS.","Podcasty via RSS.");
        // A source name that is identical in every column, as on the next line.
        add("pod_src_itunes",   "iTunes","iTunes","iTunes","iTunes","iTunes","iTunes","iTunes","iTunes","iTunes","iTunes");
        add("pod_src_pi",       "Podcast Index","Podcast Index","Podcast Index","Podcast Index","Podcast Index","Podcast Index","Podcast Index","Podcast Index","Podcast Index","Podcast Index");
        add("pod_tag_ep",       "EP","EP","EP","EP","EP","EP","EP","EP","EP","EP");
        // The %s placeholder takes one value, for example t("pod_episodes_of", "Daily") with
        // current "en" gives "Episodes: Daily". Without an argument the raw "%s" stays in the
        // text.
        add("pod_episodes_of",  "Episódios: %s","Episodes: %s","Episodios: %s","Épisodes: %s","Episoden: %s","Episodi: %s","エピソード: %s","节目: %s","Эпизоды: %s","Odcinki: %s");
        add("pod_playing",      "tocando","playing","tocando","en cours","spielt","in riproduzione","再生中","播放中","воспроизв.","odtwarzanie");
        // Each value ends in a space (French has a space before the colon as well), so a source
        // name can be joined straight onto it.
        add("pod_api_source",   "Fonte: ","Source: ","Fuente: ","Source : ","Quelle: ","Fonte: ","ソース: ","来源: ","Источник: ","Źródło: ");

        // ── Favorites tab ─────────────────────────────────────────────────
        add("sidebar_favorites",    "FAVORITOS","FAVORITES","FAVORITOS","FAVORIS","FAVORITEN","PREFERITI","お気に入り","收藏","ИЗБРАННОЕ","FAVORYTY");
        add("tab_recent",           "RECENTES","RECENT","RECIENTES","RÉCENTS","ZULETZT","RECENTI","最近","最近","НЕДАВНИЕ","OSTATNIE");
        // In Java source the doubled backslash makes a real backslash followed by the letter n,
        // not a line break. The text returned holds those two characters, and any code that splits
        // the message into lines has to look for them.
        add("no_favorites",         "Nenhuma rádio favorita ainda.\\nClique na estrela ☆ para favoritar.","No favorite radios yet.\\nClick the star ☆ to add one.","Ninguna radio favorita aún.\\nHaz clic en la estrella ☆.","Aucune radio favorite.\\nCliquez sur l'étoile ☆.","Noch keine Favoriten.\\nKlicke auf den Stern ☆.","Nessuna radio preferita.\\nClicca sulla stella ☆.","お気に入りはありません。\\n☆をクリックして追加。","暂无收藏电台。\\n点击星标 ☆ 添加。","Нет избранных радио.\\nНажмите на звезду ☆.","Brak ulubionych.\\nKliknij gwiazdkę ☆.");
        // Same two-character backslash-n separator as no_favorites; the one-minute wording is text
        // only, and this class does not time anything.
        add("no_recents",           "Nenhuma rádio recente ainda.\\nOuça uma rádio por 1 minuto para aparecer aqui.","No recent radios yet.\\nListen to a radio for 1 minute to see it here.","Sin radios recientes.\\nEscucha una radio por 1 minuto.","Aucune radio récente.\\nÉcoutez une radio pendant 1 minute.","Noch keine kürzlich gehörten Radios.\\nHöre 1 Minute lang Radio.","Nessuna radio recente.\\nAscolta per 1 minuto.","最近のラジオはありません。\\n1分間再生すると表示されます。","暂无最近收听。\\n收听1分钟后会显示在此。","Нет недавних радио.\\nСлушайте радио 1 минуту.","Brak ostatnich radio.\\nSłuchaj 1 minutę aby zobaczyć tutaj.");
        add("add_custom_url",       "+ Adicionar URL","+ Add URL","+ Añadir URL","+ Ajouter URL","+ URL hinzufügen","+ Aggiungi URL","+ URL追加","+ 添加URL","+ Добавить URL","+ Dodaj URL");
        add("custom_url_title",     "Adicionar rádio customizada","Add custom radio","Añadir radio personalizada","Ajouter une radio","Eigenes Radio hinzufügen","Aggiungi radio personalizzata","カスタムラジオ追加","添加自定义电台","Добавить свою радиостанцию","Dodaj własne radio");
        add("custom_url_name",      "Nome da rádio","Radio name","Nombre de la radio","Nom de la radio","Radioname","Nome radio","ラジオ名","电台名称","Название радио","Nazwa radia");
        add("custom_url_url",       "URL de streaming (http://...)","Stream URL (http://...)","URL de transmisión (http://...)","URL du flux (http://...)","Stream-URL (http://...)","URL stream (http://...)","ストリームURL (http://...)","流媒体URL (http://...)","URL потока (http://...)","URL strumienia (http://...)");
        add("custom_url_save",      "Salvar","Save","Guardar","Enregistrer","Speichern","Salva","保存","保存","Сохранить","Zapisz");
        add("custom_url_cancel",    "Cancelar","Cancel","Cancelar","Annuler","Abbrechen","Annulla","キャンセル","取消","Отмена","Anuluj");
        add("custom_url_remove",    "Remover","Remove","Eliminar","Supprimer","Entfernen","Rimuovi","削除","移除","Удалить","Usuń");
        add("custom_url_error",     "URL inválida — deve começar com http:// ou https://","Invalid URL — must start with http:// or https://","URL inválida — debe empezar con http:// o https://","URL invalide — doit commencer par http:// ou https://","Ungültige URL — muss mit http:// oder https:// beginnen","URL non valido — deve iniziare con http:// o https://","無効なURL — http:// または https:// で始まる必要があります","无效URL — 必须以 http:// 或 https:// 开头","Неверный URL — должен начинаться с http:// или https://","Nieprawidłowy URL — musi zaczynać się od http:// lub https://");
        add("tag_custom",           "CUSTOM","CUSTOM","CUSTOM","PERSO","EIGEN","PERSONALE","カスタム","自定义","СВОЯ","WŁASNE");
        add("no_yt_favorites",      "Nenhum vídeo favoritado.\\nClique na estrela ☆ pra favoritar.","No favorite videos yet.\\nClick the star ☆ to add one.","Aún no hay videos favoritos.\\nHaz clic en la estrella ☆.","Aucune vidéo favorite.\\nCliquez sur l'étoile ☆.","Keine Lieblingsvideos.\\nKlick auf den Stern ☆.","Nessun video preferito.\\nClicca la stella ☆.","お気に入りの動画はまだありません。\\n☆をクリック。","尚无收藏视频。\\n点击 ☆ 收藏。","Нет избранных видео.\\nНажмите ☆.","Brak ulubionych filmów.\\nKliknij ☆.");
        add("no_yt_recents",        "Nenhum vídeo recente.\\nAssista por 1 minuto pra aparecer aqui.","No recent videos.\\nWatch for 1 minute to appear here.","Sin videos recientes.\\nMira 1 min para aparecer.","Aucune vidéo récente.\\nRegardez 1 min pour apparaître.","Keine letzten Videos.\\n1 Min schauen.","Nessun video recente.\\nGuarda 1 min.","最近の動画なし。\\n1分視聴で表示。","无最近视频。\\n观看1分钟显示。","Нет недавних видео.\\nСмотрите 1 мин.","Brak ostatnich.\\nOglądaj 1 min.");
        // Not all columns have the backslash-n second line: from ja onward the row has one
        // sentence, so code that splits on it gets one line for those languages.
        add("no_pod_favorites",     "Nenhum podcast favoritado.\\nClique na estrela ☆ pra favoritar.","No favorite podcasts yet.\\nClick the star ☆ to add one.","Sin podcasts favoritos.\\nHaz clic en ☆.","Aucun podcast favori.\\nCliquez sur ☆.","Keine Lieblings-Podcasts.\\nKlick auf ☆.","Nessun podcast preferito.\\nClicca ☆.","お気に入りのポッドキャストなし。","尚无收藏播客。","Нет избранных подкастов.","Brak ulubionych podcastów.");
        add("no_pod_recents",       "Nenhum episódio recente.\\nOuça por 1 minuto pra aparecer aqui.","No recent episodes.\\nListen for 1 minute to appear here.","Sin episodios recientes.\\nEscucha 1 min.","Aucun épisode récent.\\nÉcoutez 1 min.","Keine letzten Folgen.\\n1 Min hören.","Nessun episodio recente.\\nAscolta 1 min.","最近のエピソードなし。\\n1分聴いて表示。","无最近剧集。\\n聆听1分钟显示。","Нет недавних эпизодов.","Brak ostatnich odcinków.");

        // ── Paste hint ────────────────────────────────────────────────────
        add("yt_paste_hint",  "Cole uma URL do YouTube ou busque…","Paste a YouTube URL or search…","Pega una URL de YouTube o busca…","Collez une URL YouTube ou cherchez…","YouTube-URL einfügen oder suchen…","Incolla URL YouTube o cerca…","YouTubeのURLを貼るか検索","粘贴 YouTube 链接或搜索","Вставьте URL YouTube или ищите","Wklej URL YouTube lub szukaj");
        // Like yt_paste_hint, several columns end with a real ellipsis character rather than three
        // dots.
        add("pod_paste_hint", "Cole uma URL RSS ou busque um podcast…","Paste an RSS URL or search a podcast…","Pega URL RSS o busca podcast…","Collez URL RSS ou cherchez…","RSS-URL einfügen oder suchen…","Incolla URL RSS o cerca…","RSSのURLを貼るか検索","粘贴 RSS 链接或搜索","Вставьте RSS или ищите","Wklej RSS lub szukaj");
    }

    // ── Public API ────────────────────────────────────────────────────────

    public static String t(String key) {
        // An unchosen language reads as English here, while getCurrent still reports null.
        String lang = (current != null) ? current : "en";
        Map<String, String> row = T.get(key);
        // An unknown key comes back as itself, so t("missing_key") returns "missing_key" instead
        // of null and the gap shows up on screen rather than as an exception.
        if (row == null) return key;
        String v = row.get(lang);
        // Covers three cases at once: a code with no column (current "xx"), a null entry stored by
        // add, and an empty or whitespace-only translation. All three fall back to the English
        // column.
        if (v == null || v.isBlank()) v = row.get("en");
        // Only when English is also null or missing does the key itself come back, so the result
        // is never null for a non-null key.
        return v != null ? v : key;
    }

    /**
     * Looks the text up first and then treats it as a java.util.Formatter pattern, formatted with
     * the JVM's default format locale rather than current. A placeholder whose type does not match
     * its argument, or too few arguments, throws an IllegalFormatException; extra arguments are
     * ignored. A missing key is used as the pattern itself.
     */
    public static String t(String key, Object... args) {
        return String.format(t(key), args);
    }
}
