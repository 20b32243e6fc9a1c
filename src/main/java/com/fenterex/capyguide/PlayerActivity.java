/*
 * Runs one screen that plays live channels, catch-up programmes and on-demand titles through a
 * single ExoPlayer, while a side menu switches between panes for live TV, movies, shows, search,
 * lists, episodes and settings. Start-up loads the session and binds the views and the player. It
 * then either plays a direct media URL or opens a section and loads live channels on a background
 * thread, after which it tunes a start channel and starts loading the movie and show library. Key
 * presses pass through dispatchKeyEvent and onKeyDown, which route them by the shared flags
 * shellVisible, onDemand, section and liveColumn, so any method that changes one of these must
 * leave the others consistent. Guide data is fetched by a worker pool in batches and per channel,
 * and each result is posted back through the main-thread Handler, where alive() drops it once the
 * activity has ended.
 */
package com.fenterex.capyguide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds all screen state in fields shared by the key handlers, the worker callbacks and the
 * lifecycle methods. Everything that touches views runs on the main thread; background threads
 * only hand results over through main.post.
 */
public class PlayerActivity extends Activity {

    /**
     * Intent extra keys read in onCreate and onNewIntent. EXTRA_DEMO switches to the demo catalog
     * and guide. EXTRA_SECTION names a Section, matched case-insensitively, or "OSD".
     * EXTRA_MEDIA_URL skips live loading and plays that URL on demand.
     */
    static final String EXTRA_DEMO = "demo";
    static final String EXTRA_SECTION = "section";
    static final String EXTRA_MEDIA_URL = "media_url";

    /**
     * OSD_MS is how long the banner stays up after showOsd. ZAP_MS delays the stream start after a
     * tune, and each tune cancels the pending start, so several channel changes within 140 ms
     * start only the last channel.
     */
    private static final int OSD_MS = 3000;
    private static final int ZAP_MS = 140;
    /** Which live TV column holds focus. */
    private enum LiveColumn {
        MENU,
        CATEGORIES,
        CHANNELS
    }

    /**
     * The pane currently shown. EPISODES has no menu entry: it is reached from a show, Back
     * returns from it to SHOWS, and markNav highlights the Shows entry for it.
     */
    private enum Section {
        TV,
        MOVIES,
        SHOWS,
        SEARCH,
        RECORDINGS,
        LIST,
        SETTINGS,
        EPISODES
    }

    /**
     * EXTRA_CATEGORY sets the first live category filter. EXTRA_CHANNEL_KEY picks the start
     * channel ahead of the remembered one. EXTRA_OPEN_GUIDE, which defaults to true, keeps the
     * guide open at start; false starts fullscreen.
     */
    static final String EXTRA_CATEGORY = "category";
    static final String EXTRA_CHANNEL_KEY = "channel_key";
    static final String EXTRA_PLAYLIST = "playlist";
    static final String EXTRA_MEDIA_TITLE = "media_title";
    static final String EXTRA_OPEN_GUIDE = "open_guide";

    /**
     * Main-thread handler for every debounced task and every worker result. onDestroy clears all
     * of its queued callbacks at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared guide map keyed by channel key. In demo mode onCreate clears it and refills it with
     * the demo guide; otherwise worker results are merged into it on the main thread.
     */
    private final Map<String, List<EpgProgramme>> epg = EpgStore.map();
    /**
     * allChannels is the whole live catalog. visible is the filtered list for the active category:
     * the guide grid, zapping, number entry and guide prefetch all work on visible.
     */
    private final ArrayList<Channel> allChannels = new ArrayList<>();
    private final ArrayList<Channel> visible = new ArrayList<>();
    private final ArrayList<Category> liveCats = new ArrayList<>();
    private final ArrayList<Category> vodCats = new ArrayList<>();
    /**
     * Holds VodItem objects while vodShows is false and SeriesItem objects while it is true.
     * paintVod and bindVodHighlight branch on the element type.
     */
    private final ArrayList<Object> vodItems = new ArrayList<>();
    private final ArrayList<SearchHit> searchHits = new ArrayList<>();
    private final ArrayList<Channel> listRows = new ArrayList<>();
    private final ArrayList<Episode> episodes = new ArrayList<>();

    private ExoPlayer player;
    private SurfaceView surface;
    private FrameLayout videoBox;
    private View previewSlot;
    private View root;
    private LinearLayout shell;
    private LinearLayout sidebar;
    private View logoText;
    private View paneTv;
    private View paneVod;
    private View paneList;
    private View paneSearch;
    private View paneEpisodes;
    private View paneSettings;
    private View categoryPane;
    private TextView categoryHeader;
    private TextView liveHint;
    private ListView categoryList;
    private ListView listView;
    private EpgGridView epgGrid;
    private View phoneGuideBadge;
    private ImageView phoneGuideQr;
    private TextView phoneGuideLabel;
    private View phoneGuideLarge;
    private ImageView phoneGuideLargeQr;
    private TextView phoneGuideLargeLabel;
    private boolean phoneGuideOpen;
    private CatAdapter catAdapter;
    private ListAdapter listAdapter;
    private int catIndex;

    private TextView previewTime;
    private TextView previewTitle;
    private TextView previewDesc;
    private LinearLayout osd;
    private TextView osdPlaylist;
    private TextView osdNumber;
    private TextView osdName;
    private TextView osdNow;
    private TextView osdNext;
    private ProgressBar osdProgress;
    private TextView error;
    private TextView digitOverlay;
    private View loadingExperience;
    private TextView loadingDetail;
    private TextView settingsFormat;
    private ImageView vodFanart;
    private TextView vodTitle;
    private TextView vodMeta;
    private TextView vodPlot;
    private TextView vodCat;
    private TextView vodCount;
    private LinearLayout vodRow;
    private HorizontalScrollView vodScroll;
    private EditText searchQuery;
    private TextView searchStatus;
    private ListView searchResults;
    private TextView listTitle;
    private TextView listStatus;
    private TextView episodesTitle;
    private TextView episodesStatus;
    private ListView episodesList;

    private SearchAdapter searchAdapter;
    private EpisodeAdapter episodeAdapter;

    private Session session;
    private TvRemote tvRemote;

    private boolean alive;
    private boolean loading;
    private boolean demoMode;
    private boolean shellVisible = true;

    /**
     * current is the channel selected in the interface. playing is the channel whose stream
     * startStream last set up. The two differ during the ZAP_MS delay, and after applyFilter moves
     * current to the first visible channel without restarting the stream.
     */
    private Channel current;
    private Channel playing;
    /**
     * Maps a channel key to the format, "ts" or "m3u8", that last reached the playing state for
     * it. startStream uses this ahead of preferredExt, so a channel that needed the fallback
     * starts with the working format next time.
     */
    private final HashMap<String, String> liveExtByChannel = new HashMap<>();
    /**
     * These three are read and written from worker threads, so they are concurrent collections.
     * epgInflight is a claim: add fails for a key that is already being fetched, which stops
     * duplicate requests. epgFetchedAt holds the time of the last attempt and throttles refetches
     * to one every 8 seconds.
     */
    private final Set<String> fullEpg = ConcurrentHashMap.newKeySet();
    private final Set<String> epgInflight = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> epgFetchedAt = new ConcurrentHashMap<>();
    /**
     * Key of the channel prefetchEpg last anchored on. onHighlight skips a new prefetch while the
     * highlighted channel keeps this key.
     */
    private String lastEpgKey = "";
    /**
     * Six worker threads at one step below normal priority. They run guide batch and detail
     * fetches and the movie and show detail lookups. onDestroy calls shutdownNow, after which the
     * enqueue methods return early.
     */
    private final ExecutorService epgNet = Executors.newFixedThreadPool(6, runnable -> {
        Thread thread = new Thread(runnable, "capy-epg");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /**
     * Active live category. It may briefly hold a name from Catalog.categoryName;
     * bindCategoryHeader replaces it with the id found at Catalog.categoryIndex. Comparisons
     * against "all", "favorites" and "catchup" ignore case.
     */
    private String categoryFilter = "all";
    /**
     * preferredExt is the format stored in settings. playingExt is the format of the current
     * attempt, which the error handler flips between the two formats.
     */
    private String preferredExt = "m3u8";
    private String playingExt = "m3u8";
    /**
     * Retry state for the playing channel, with triedGateway and playingGateway below. startStream
     * resets all three whenever it loads a new stream.
     */
    private boolean triedFallback;
    private boolean sidebarExpanded = true;
    private Section section = Section.TV;
    private boolean onDemand;
    private boolean vodShows;
    /**
     * While set, shiftVodCategory refuses to change genre. applyVodCategory clears it.
     */
    private boolean vodBusy;
    private int vodIndex;
    private int vodCatIndex;
    private SeriesItem openSeries;
    private Section vodReturn = Section.MOVIES;

    private boolean triedGateway;
    /**
     * Key of the stream loaded into the player. It is cleared on a player error and on on-demand
     * playback, so the next startStream loads the channel again instead of resuming.
     */
    private String playingKey = "";
    /**
     * Last geometry applied by layoutVideo. MIN_VALUE marks it unknown and forces the next
     * layoutVideo to apply its values; resetVideoLayoutCache sets it back.
     */
    private int lastVideoW = Integer.MIN_VALUE;
    private int lastVideoH = Integer.MIN_VALUE;
    private int lastVideoX = Integer.MIN_VALUE;
    private int lastVideoY = Integer.MIN_VALUE;
    private LiveColumn liveColumn = LiveColumn.CHANNELS;
    private boolean surfaceReady;
    private boolean playingGateway;
    /**
     * Category position waiting for the debounced applyPendingCat; -1 means none is waiting.
     */
    private int pendingCat = -1;
    /**
     * Uptime deadline before which dispatchKeyEvent swallows Back, Escape, OK, Enter and Guide.
     */
    private long ignoreKeysUntil;
    /**
     * Becomes true only after the first post on categoryList runs, so the selection event the list
     * fires during its first layout does not apply a category.
     */
    private boolean catsReady;
    /**
     * digits holds the channel number typed so far. searchPending holds the latest query text for
     * the debounced search.
     */
    private String digits = "";
    private String searchPending = "";

    /**
     * Menu entries in screen order: search, TV, phone guide, movies, shows, recordings, my list,
     * settings. markNav, expandSidebar and sidebarHasFocus walk all eight.
     */
    private final View[] navItems = new View[8];
    private boolean moviesWarmDone;
    /**
     * Re-requests the phone-guide QR code. requestPhoneGuideQr posts it again each time it runs,
     * so the code keeps refreshing every 8 minutes.
     */
    private final Runnable refreshPhoneGuide = this::requestPhoneGuideQr;

    private boolean showsWarmDone;
    private boolean vodWarmStarted;
    /**
     * Captions shown on the Movies and Shows entries while they are locked. warmFullLibrary
     * replaces them with progress text such as "Movies 3/12".
     */
    private String movieWarmLabel = "Movies…";
    private String showWarmLabel = "Shows…";

    private final Runnable hideOsd = () -> {
        if (osd != null) {
            osd.setVisibility(View.GONE);
        }
    };
    /**
     * Runs ZAP_MS after tune. It does nothing during on-demand playback, so a late channel start
     * cannot replace the title being watched.
     */
    private final Runnable playPending = () -> {
        if (current != null && !onDemand) {
            startStream(current);
        }
    };
    private final Runnable epgPending = () -> {
        if (current != null) {
            prefetchEpg(current);
        }
    };

    /**
     * Commits the typed number 900 ms after the last digit. For example, typing 0, 4, 2 leaves
     * digits as "42", and the lookup checks visible first, then allChannels. With the shell hidden
     * the tune stays fullscreen; with the guide open it tunes without closing the guide. An
     * unknown number only brings back the banner in fullscreen.
     */
    private final Runnable commitDigits = () -> {
        if (digits.isEmpty()) {
            return;
        }
        int number;
        try {
            number = Integer.parseInt(digits);
        } catch (Exception e) {
            digits = "";
            hideDigitOverlay();
            showOsd();
            return;
        }
        digits = "";
        hideDigitOverlay();
        Channel target = findChannelByNumber(number);
        if (target != null) {
            revealChannel(target, !shellVisible);
        } else if (!shellVisible) {
            showOsd();
        }
    };

    /**
     * One shared instance so that removeCallbacks can cancel a queued layout before a new one is
     * posted.
     */
    private final Runnable layoutVideoTask = this::layoutVideo;
    /**
     * Applies the category chosen by moving through the list after the debounce delay. It does not
     * force playback, so the channel keeps playing while the user browses.
     */
    private final Runnable applyPendingCat = () -> {
        if (pendingCat >= 0) {
            selectCategory(pendingCat, false);
        }
    };
    private final Runnable runSearch = this::applySearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // alive is set first because alive() guards every posted callback.
        alive = true;
        demoMode = getIntent().getBooleanExtra(EXTRA_DEMO, false);
        // Demo mode builds its session from the demo catalog; otherwise the stored session is
        // loaded. With no session the screen hands over to login and stops setup.
        session = demoMode ? DemoCatalog.session() : SessionStore.load(this);
        tvRemote = new TvRemote(this);
        if (session == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // The demo guide replaces the shared map contents. Only a real account attaches EpgStore
        // to its username.
        if (demoMode) {
            DemoCatalog.install();
            epg.clear();
            epg.putAll(DemoCatalog.guide());
        } else {
            EpgStore.attach(this, session.username);
        }
        readLiveExtras(getIntent());
        preferredExt = SessionStore.liveExt(this);
        // Swallows confirm and Back keys for 1400 ms after creation, so a key still held from the
        // previous screen does not act here.
        ignoreKeysUntil = SystemClock.uptimeMillis() + 1400;

        // If the layout fails to inflate, a plain message is shown and setup stops, because every
        // bind method below assumes the views exist.
        try {
            setContentView(R.layout.activity_player);
        } catch (Exception e) {
            TextView fallback = new TextView(this);
            fallback.setText("Player layout failed to load.");
            fallback.setTextColor(0xFFE8EEFC);
            fallback.setPadding(40, 40, 40, 40);
            setContentView(fallback);
            return;
        }

        // bindViews must run first, since the other bind methods use the fields it fills.
        // refreshVodNavLock then locks Movies and Shows until the library has loaded.
        bindViews();
        bindNav();
        bindPhoneGuide();
        bindSettings();
        bindSearch();
        bindLists();
        refreshVodNavLock();
        hideMergeOnlyUi();

        // Without a player, no surface, listener or stream is set up; the error text is the only
        // thing shown.
        player = createLivePlayer();
        if (player == null) {
            showError("ExoPlayer would not start on this device.");
            return;
        }
        // The surface callback can start the stream as soon as current is set, so it is attached
        // before any channel is tuned.
        bindSurface();
        attachPlayerListener();

        String directUrl = getIntent().getStringExtra(EXTRA_MEDIA_URL);
        // A direct media URL skips live loading: section stays TV with onDemand set. Back then
        // runs leaveOnDemand, which restarts a live channel only if one was ever tuned.
        if (directUrl != null && !directUrl.isEmpty()) {
            playOnDemand(directUrl, getIntent().getStringExtra(EXTRA_MEDIA_TITLE), Section.TV);
            return;
        }
        // The merge setting is applied and the session saved before loadLive reads
        // session.playlists.
        if (!demoMode) {
            Xtream.useMergePlaylist(session);
            SessionStore.save(this, session);
        }
        // parseSection gives null for "OSD" or an unknown name, and TV is opened then. openSection
        // also ignores Movies and Shows until the library has loaded, so those requests only take
        // effect later through applyDemoSection.
        Section start = parseSection(getIntent().getStringExtra(EXTRA_SECTION));
        openSection(start != null ? start : Section.TV);
        loadLive();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because restoreStartChannel, showLoadedLive and onVideoSurfaceReady
        // read their extras from getIntent().
        setIntent(intent);
        // A demo intent only switches section and loads nothing. A media URL plays on demand and
        // returns to the current section. Any other intent resets the category and reloads live
        // channels.
        if (intent.getBooleanExtra(EXTRA_DEMO, false)) {
            demoMode = true;
            applyDemoSection(intent.getStringExtra(EXTRA_SECTION));
            return;
        }
        String mediaUrl = intent.getStringExtra(EXTRA_MEDIA_URL);
        if (mediaUrl != null && !mediaUrl.isEmpty()) {
            playOnDemand(mediaUrl, intent.getStringExtra(EXTRA_MEDIA_TITLE), section);
            return;
        }
        readLiveExtras(intent);
        openSection(Section.TV);
        loadLive();
    }

    private void bindViews() {
        root = findViewById(R.id.root);
        videoBox = findViewById(R.id.video_box);
        surface = findViewById(R.id.video);
        previewSlot = findViewById(R.id.preview_slot);
        shell = findViewById(R.id.shell);
        sidebar = findViewById(R.id.sidebar);
        logoText = findViewById(R.id.logo_text);
        paneTv = findViewById(R.id.pane_tv);
        paneVod = findViewById(R.id.pane_vod);
        paneList = findViewById(R.id.pane_list);
        paneSearch = findViewById(R.id.pane_search);
        paneEpisodes = findViewById(R.id.pane_episodes);
        paneSettings = findViewById(R.id.pane_settings);
        categoryPane = findViewById(R.id.category_pane);
        categoryHeader = findViewById(R.id.category_header);
        categoryList = findViewById(R.id.category_list);
        epgGrid = findViewById(R.id.epg_grid);
        liveHint = findViewById(R.id.live_hint);
        previewTime = findViewById(R.id.preview_time);
        previewTitle = findViewById(R.id.preview_title);
        previewDesc = findViewById(R.id.preview_desc);
        osd = findViewById(R.id.osd);
        osdPlaylist = findViewById(R.id.osd_playlist);
        osdNumber = findViewById(R.id.osd_number);
        osdName = findViewById(R.id.osd_name);
        osdNow = findViewById(R.id.osd_now);
        osdNext = findViewById(R.id.osd_next);
        osdProgress = findViewById(R.id.osd_progress);
        error = findViewById(R.id.error);
        loadingExperience = findViewById(R.id.loading_experience);
        loadingDetail = findViewById(R.id.loading_detail);
        digitOverlay = findViewById(R.id.digit_overlay);
        phoneGuideBadge = findViewById(R.id.phone_guide_badge);
        phoneGuideQr = findViewById(R.id.phone_guide_qr);
        phoneGuideLabel = findViewById(R.id.phone_guide_label);
        phoneGuideLarge = findViewById(R.id.phone_guide_large);
        phoneGuideLargeQr = findViewById(R.id.phone_guide_large_qr);
        phoneGuideLargeLabel = findViewById(R.id.phone_guide_large_label);
        vodFanart = findViewById(R.id.vod_fanart);
        vodTitle = findViewById(R.id.vod_title);
        vodMeta = findViewById(R.id.vod_meta);
        vodPlot = findViewById(R.id.vod_plot);
        vodCat = findViewById(R.id.vod_cat);
        vodCount = findViewById(R.id.vod_count);
        vodRow = findViewById(R.id.vod_row);
        vodScroll = findViewById(R.id.vod_scroll);
        searchQuery = findViewById(R.id.search_query);
        searchStatus = findViewById(R.id.search_status);
        searchResults = findViewById(R.id.search_results);
        listTitle = findViewById(R.id.list_title);
        listStatus = findViewById(R.id.list_status);
        listView = findViewById(R.id.list_rows);
        episodesTitle = findViewById(R.id.episodes_title);
        episodesStatus = findViewById(R.id.episodes_status);
        episodesList = findViewById(R.id.episodes_list);
        settingsFormat = findViewById(R.id.settings_format);

        // The surface and the video box are made unfocusable so D-pad focus never lands on the
        // player. restoreLiveFocus still handles focus that ends up there.
        if (surface != null) {
            surface.setFocusable(false);
            surface.setFocusableInTouchMode(false);
            surface.setClickable(false);
        }
        if (videoBox != null) {
            videoBox.setFocusable(false);
            videoBox.setFocusableInTouchMode(false);
            videoBox.setClickable(false);
            videoBox.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        // A click applies the category at once and moves focus to the channel guide. Moving the
        // selection with the D-pad only schedules the category 160 ms later, so scrolling through
        // many groups does not refilter the guide on every row.
        catAdapter = new CatAdapter();
        categoryList.setAdapter(catAdapter);
        categoryList.setItemsCanFocus(false);
        categoryList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        categoryList.setOnItemClickListener((parent, view, position, id) -> {
            selectCategory(position, false);
            focusLiveChannels();
        });
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!catsReady) {
                    return;
                }
                pendingCat = position;
                main.removeCallbacks(applyPendingCat);
                main.postDelayed(applyPendingCat, 160);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        categoryList.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                liveColumn = LiveColumn.CATEGORIES;
                refreshLiveHint();
            }
        });
        categoryList.post(() -> catsReady = true);

        // Focus on the guide marks the channel column as active for key routing and for the hint
        // text.
        epgGrid.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                liveColumn = LiveColumn.CHANNELS;
                refreshLiveHint();
            }
        });
        // onPlay catches up a past programme on a channel that has an archive and otherwise tunes
        // fullscreen. onHighlight refreshes the preview text and prefetches guide data around a
        // newly highlighted channel.
        epgGrid.setCallbacks(new EpgGridView.Callbacks() {
            @Override
            public void onPlay(Channel channel, EpgProgramme programme) {
                if (programme != null && programme.isPast() && channel.archive) {
                    playCatchup(channel, programme);
                    return;
                }
                tune(channel, true);
            }

            @Override
            public void onHighlight(Channel channel, EpgProgramme programme) {
                showGuideDetail(channel, programme);
                if (channel != null && !channel.key().equals(lastEpgKey)) {
                    prefetchEpg(channel);
                }
            }

            @Override
            public void onLeaveLeft() {
                focusLiveCategories();
            }
        });

        // Left moves to the previous genre. When shiftVodCategory refuses, with fewer than two
        // genres or while busy, Left instead opens the menu on the Movies or Shows entry. Right
        // moves to the next genre, wrapping at the end, and Down moves focus into the poster row.
        vodCat.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (!shiftVodCategory(-1)) {
                    expandSidebar(true);
                    View nav = findViewById(vodShows ? R.id.nav_shows : R.id.nav_movies);
                    if (nav != null) {
                        nav.requestFocus();
                    }
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                shiftVodCategory(1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusVodPoster();
                return true;
            }
            return false;
        });
        vodCat.setOnClickListener(v -> shiftVodCategory(1));

        // Repositions the video after every layout pass. The geometry cache in layoutVideo makes
        // repeated calls with unchanged geometry cheap.
        root.getViewTreeObserver().addOnGlobalLayoutListener(this::layoutVideo);
    }

    private void bindNav() {
        navItems[0] = setupNav(R.id.nav_search, "⌕", "Search", Section.SEARCH);
        navItems[1] = setupNav(R.id.nav_tv, "▶", "TV", Section.TV);
        navItems[2] = setupPhoneGuideNav();
        navItems[3] = setupNav(R.id.nav_movies, "▣", "Movies", Section.MOVIES);
        navItems[4] = setupNav(R.id.nav_shows, "☰", "Shows", Section.SHOWS);
        navItems[5] = setupNav(R.id.nav_recordings, "●", "Recordings", Section.RECORDINGS);
        navItems[6] = setupNav(R.id.nav_list, "★", "My list", Section.LIST);
        navItems[7] = setupNav(R.id.nav_settings, "⚙", "Settings", Section.SETTINGS);
    }

    /**
     * Builds the Phone guide entry with the same focus styling as setupNav, but opening it shows
     * the large QR code rather than a Section. Right, OK and Enter all open it.
     */
    private View setupPhoneGuideNav() {
        View item = findViewById(R.id.nav_phone_guide);
        TextView icon = item.findViewById(R.id.nav_icon);
        TextView label = item.findViewById(R.id.nav_label);
        icon.setText("▦");
        label.setText("Phone guide");
        item.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                expandSidebar(true);
                liveColumn = LiveColumn.MENU;
                refreshLiveHint();
            }
            int color = hasFocus ? 0xFF101828 : 0xFFE8EEFC;
            icon.setTextColor(color);
            label.setTextColor(color);
        });
        item.setOnClickListener(v -> openPhoneGuide());
        item.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                openPhoneGuide();
                return true;
            }
            return false;
        });
        return item;
    }

    private void bindPhoneGuide() {
        if (phoneGuideBadge != null) {
            phoneGuideBadge.setOnClickListener(v -> openPhoneGuide());
        }
        if (phoneGuideLarge != null) {
            phoneGuideLarge.setOnClickListener(v -> setPhoneGuideOpen(false));
        }
    }

    /**
     * Asks the remote helper for a new QR code and re-arms the 8-minute refresh. Demo mode and a
     * missing session skip both steps.
     */
    private void requestPhoneGuideQr() {
        if (demoMode || tvRemote == null || session == null) {
            return;
        }
        tvRemote.requestGuideQr();
        main.removeCallbacks(refreshPhoneGuide);
        main.postDelayed(refreshPhoneGuide, 8 * 60 * 1000L);
    }

    void showPhoneGuideQr(String guideUrl, String channelName) {
        // Called with the guide URL once the remote helper has it. Two sizes are drawn, 280 for
        // the badge and 560 for the large panel; either one is skipped if Qr.bitmap returns null.
        if (!alive() || guideUrl == null || guideUrl.isEmpty()) {
            return;
        }
        Bitmap small = Qr.bitmap(guideUrl, 280);
        Bitmap large = Qr.bitmap(guideUrl, 560);
        if (phoneGuideQr != null && small != null) {
            phoneGuideQr.setImageBitmap(small);
        }
        if (phoneGuideLargeQr != null && large != null) {
            phoneGuideLargeQr.setImageBitmap(large);
        }
        // A channel name of "TV", or no name, gives the plain label; any other name is appended
        // after " · ".
        String tvLabel = channelName == null || channelName.isEmpty() || "TV".equals(channelName)
                ? "Phone guide"
                : "Phone guide · " + channelName;
        if (phoneGuideLabel != null) {
            phoneGuideLabel.setText(tvLabel);
        }
        if (phoneGuideLargeLabel != null) {
            String shown = channelName == null || channelName.isEmpty() ? "this TV" : channelName;
            phoneGuideLargeLabel.setText("Scan to open the phone guide for " + shown + ".");
        }
        // The badge is shown only on live TV with the shell visible, so a code that arrives while
        // another pane is open stays hidden until openSection shows it.
        if (phoneGuideBadge != null && section == Section.TV && shellVisible) {
            phoneGuideBadge.setVisibility(View.VISIBLE);
        }
    }

    private void openPhoneGuide() {
        openSection(Section.TV);
        setPhoneGuideOpen(true);
        requestPhoneGuideQr();
    }

    /**
     * While the large QR is open, onKeyDown swallows every key except Back and Escape, and those
     * close it through handleBack.
     */
    private void setPhoneGuideOpen(boolean open) {
        phoneGuideOpen = open;
        if (phoneGuideLarge != null) {
            phoneGuideLarge.setVisibility(open ? View.VISIBLE : View.GONE);
            if (open) {
                phoneGuideLarge.requestFocus();
            }
        }
    }

    /**
     * Wires one menu entry. Focus expands the menu and marks the menu column as active. Click,
     * Right, OK and Enter open the target unless it is still locked; the key is consumed even
     * then, so focus does not move off a locked target.
     */
    private View setupNav(int id, String glyph, String label, Section target) {
        View item = findViewById(id);
        TextView icon = item.findViewById(R.id.nav_icon);
        TextView caption = item.findViewById(R.id.nav_label);
        icon.setText(glyph);
        caption.setText(label);

        item.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                expandSidebar(true);
                liveColumn = LiveColumn.MENU;
                refreshLiveHint();
            }
            int color = hasFocus ? 0xFF101828 : 0xFFE8EEFC;
            icon.setTextColor(color);
            caption.setTextColor(color);
        });
        item.setOnClickListener(v -> {
            if (!vodNavReady(target)) {
                return;
            }
            openSection(target);
            focusSectionContent();
        });
        // Right from TV goes straight to the category column.
        if (target == Section.TV) {
            item.setNextFocusRightId(R.id.category_list);
        }
        item.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (!vodNavReady(target)) {
                    return true;
                }
                openSection(target);
                focusSectionContent();
                return true;
            }
            return false;
        });
        return item;
    }

    /**
     * Only Movies and Shows can be locked, each until its own library load has finished.
     */
    private boolean vodNavReady(Section target) {
        if (target == Section.MOVIES) {
            return moviesWarmDone;
        }
        if (target == Section.SHOWS) {
            return showsWarmDone;
        }
        return true;
    }

    /**
     * Rewires up and down focus so D-pad movement skips locked entries. For example, with only
     * Shows ready, Down from Phone guide goes to Shows, Up from Shows returns to Phone guide, and
     * Up from Recordings goes to Shows.
     */
    private void refreshVodNavLock() {
        lockNavItem(findViewById(R.id.nav_movies), moviesWarmDone, "Movies", movieWarmLabel);
        lockNavItem(findViewById(R.id.nav_shows), showsWarmDone, "Shows", showWarmLabel);

        View navTv = findViewById(R.id.nav_tv);
        View navMovies = findViewById(R.id.nav_movies);
        View navShows = findViewById(R.id.nav_shows);
        View navRec = findViewById(R.id.nav_recordings);
        View navPhone = findViewById(R.id.nav_phone_guide);
        if (navTv != null) {
            navTv.setNextFocusDownId(R.id.nav_phone_guide);
        }
        if (navPhone != null) {
            navPhone.setNextFocusUpId(R.id.nav_tv);
            if (moviesWarmDone) {
                navPhone.setNextFocusDownId(R.id.nav_movies);
            } else if (showsWarmDone) {
                navPhone.setNextFocusDownId(R.id.nav_shows);
            } else {
                navPhone.setNextFocusDownId(R.id.nav_recordings);
            }
        }
        if (navMovies != null) {
            navMovies.setNextFocusDownId(showsWarmDone ? R.id.nav_shows : R.id.nav_recordings);
            navMovies.setNextFocusUpId(R.id.nav_phone_guide);
        }
        if (navShows != null) {
            navShows.setNextFocusUpId(moviesWarmDone ? R.id.nav_movies : R.id.nav_phone_guide);
            navShows.setNextFocusDownId(R.id.nav_recordings);
        }
        if (navRec != null) {
            if (showsWarmDone) {
                navRec.setNextFocusUpId(R.id.nav_shows);
            } else if (moviesWarmDone) {
                navRec.setNextFocusUpId(R.id.nav_movies);
            } else {
                navRec.setNextFocusUpId(R.id.nav_phone_guide);
            }
        }
    }

    /**
     * A locked entry becomes unfocusable, unclickable, disabled and dimmed to 35 % opacity, with
     * the progress caption in place of its label. If it holds focus when it locks, focus moves to
     * TV so it is not stranded on a disabled view.
     */
    private void lockNavItem(View item, boolean ready, String readyLabel, String warmingLabel) {
        if (item == null) {
            return;
        }
        item.setFocusable(ready);
        item.setFocusableInTouchMode(ready);
        item.setClickable(ready);
        item.setEnabled(ready);
        item.setAlpha(ready ? 1f : 0.35f);
        TextView caption = item.findViewById(R.id.nav_label);
        if (caption != null) {
            caption.setText(ready ? readyLabel : warmingLabel);
        }
        if (!ready && item.hasFocus()) {
            View navTv = findViewById(R.id.nav_tv);
            if (navTv != null) {
                navTv.requestFocus();
            }
        }
    }

    /**
     * Demo mode unlocks both sections at once. Later calls after the first only refresh the
     * entries. One thread loads movies and then shows, so Movies always unlocks before Shows.
     */
    private void startVodWarm() {
        if (demoMode) {
            moviesWarmDone = true;
            showsWarmDone = true;
            refreshVodNavLock();
            return;
        }
        if (vodWarmStarted) {
            refreshVodNavLock();
            return;
        }
        vodWarmStarted = true;
        new Thread(() -> {
            warmFullLibrary(false);
            warmFullLibrary(true);
        }, "capy-vod-warm").start();
    }

    /**
     * Loads the categories and then every genre of one library, posting progress to the menu
     * caption. Unless everything answered, the library is left unfinished; any Throwable ends it
     * as finished. Either way the section unlocks afterwards.
     */
    private void warmFullLibrary(boolean shows) {
        try {
            Catalog.ensureVodCategories(shows, session.playlists, session.username, session.password);
            ArrayList<Category> cats = Catalog.vodGenres(shows);
            Catalog.beginVodLibrary(shows);
            // Unless the categories and every genre answered, the library stays unfinished, so
            // the Library screen loads it again. The page unlocks either way.
            boolean complete = shows ? Catalog.showCatsLoaded : Catalog.movieCatsLoaded;
            // total is at least 1 and is used only in the loop captions. For example, 12 genres
            // give "Movies 0/12" and then "Movies 1/12" up to "Movies 12/12"; with no genres the
            // loop does not run and the caption stays "Movies 0/0".
            int total = Math.max(1, cats.size());
            setVodWarmLabel(shows, (shows ? "Shows 0/" : "Movies 0/") + cats.size());
            int done = 0;
            for (Category cat : cats) {
                try {
                    complete &= Catalog.appendVodGenre(shows, cat.id, session.playlists, session.username, session.password);
                } catch (OutOfMemoryError oom) {
                    break;
                }
                done++;
                setVodWarmLabel(shows, (shows ? "Shows " : "Movies ") + done + "/" + total);
            }
            if (complete) Catalog.finishVodLibrary(shows);
        } catch (Throwable ignored) {
            Catalog.finishVodLibrary(shows);
        }
        // The unlock is posted to the main thread because refreshVodNavLock changes views, and
        // alive() drops it after the screen has closed.
        main.post(() -> {
            if (!alive()) {
                return;
            }
            if (shows) {
                showsWarmDone = true;
            } else {
                moviesWarmDone = true;
            }
            refreshVodNavLock();
            refreshLiveHint();
        });
    }

    /**
     * Each progress step is posted separately, so the captions update while the loader thread
     * keeps running.
     */
    private void setVodWarmLabel(boolean shows, String text) {
        main.post(() -> {
            if (!alive()) {
                return;
            }
            if (shows) {
                showWarmLabel = text;
            } else {
                movieWarmLabel = text;
            }
            refreshVodNavLock();
        });
    }

    private void bindSettings() {
        ((TextView) findViewById(R.id.settings_version)).setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        // Joins the playlist names with " · "; with none, a fixed message is shown.
        StringBuilder source = new StringBuilder();
        for (Playlist playlist : session.playlists) {
            if (source.length() > 0) {
                source.append("  ·  ");
            }
            source.append(playlist.name);
        }
        ((TextView) findViewById(R.id.settings_playlists)).setText(source.length() == 0 ? "No playlists loaded" : source.toString());
        TextView panel = findViewById(R.id.settings_panel);
        if (panel != null) {
            panel.setText(getString(R.string.settings_panel));
        }
        refreshFormatLabel();

        Button hls = findViewById(R.id.fmt_hls);
        Button ts = findViewById(R.id.fmt_ts);
        // The format buttons store the choice and update preferredExt. The stream already playing
        // keeps its format, and entries in liveExtByChannel still override the choice for channels
        // that have played before.
        ts.setOnClickListener(v -> {
            SessionStore.setLiveExt(this, "ts");
            preferredExt = "ts";
            refreshFormatLabel();
        });
        hls.setOnClickListener(v -> {
            SessionStore.setLiveExt(this, "m3u8");
            preferredExt = "m3u8";
            refreshFormatLabel();
        });
        // Signing out clears the catalog and the stored user before returning to login. The
        // session is dropped too, so that onPause and onStop do not store it again.
        findViewById(R.id.sign_out).setOnClickListener(v -> {
            Catalog.clear();
            Prefs.clearUser(this);
            session = null;
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    private void refreshFormatLabel() {
        // Reads the stored value again, so any value other than "ts" is shown as HLS.
        boolean isTs = "ts".equals(SessionStore.liveExt(this));
        settingsFormat.setText(isTs ? "Live format: MPEG-TS" : "Live format: HLS");
        styleFormat(findViewById(R.id.fmt_hls), !isTs);
        styleFormat(findViewById(R.id.fmt_ts), isTs);
    }

    private void styleFormat(Button button, boolean active) {
        if (button == null) {
            return;
        }
        button.setBackgroundResource(active ? R.drawable.gold_button : R.drawable.input_bg);
        button.setTextColor(active ? 0xFF1A1406 : 0xFFE8EEFC);
    }

    private void bindSearch() {
        searchAdapter = new SearchAdapter();
        searchResults.setAdapter(searchAdapter);
        searchResults.setOnItemClickListener((parent, view, position, id) -> openSearchHit(searchHits.get(position)));
        // Every text change restarts a 180 ms timer, so the search runs once typing pauses.
        searchQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchPending = s.toString();
                main.removeCallbacks(runSearch);
                main.postDelayed(runSearch, 180);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void bindLists() {
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        // Opening a row from Recordings filters the guide to "catchup"; from My list it uses the
        // channel's own category. Tuning only happens once the catalog has loaded; otherwise the
        // user just lands on live TV.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= listRows.size()) {
                return;
            }
            Channel channel = listRows.get(position);
            categoryFilter = section == Section.RECORDINGS ? "catchup" : Catalog.categoryName(channel);
            openSection(Section.TV);
            if (Catalog.isLoaded()) {
                bindCategoryHeader();
                applyFilter();
                tune(channel, true);
                focusLiveChannels();
            }
        });

        episodeAdapter = new EpisodeAdapter();
        episodesList.setAdapter(episodeAdapter);
        // openSeries is set by openEpisodes before this list can fill, so the title always has a
        // series name. Playback returns to the episode list.
        episodesList.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < episodes.size()) {
                Episode episode = episodes.get(position);
                playOnDemand(episode.url(session.username, session.password),
                        openSeries.name + " · " + episode.title, Section.EPISODES);
            }
        });
    }

    /**
     * A locked Movies or Shows request changes nothing at all. Every other section shows the
     * shell, leaves on-demand mode and hides the banner before the panes switch.
     */
    private void openSection(Section target) {
        if (target == Section.MOVIES && !moviesWarmDone
                || target == Section.SHOWS && !showsWarmDone) {
            return;
        }
        section = target;
        shellVisible = true;
        onDemand = false;
        osd.setVisibility(View.GONE);

        paneTv.setVisibility(target == Section.TV ? View.VISIBLE : View.GONE);
        paneVod.setVisibility(target == Section.MOVIES || target == Section.SHOWS ? View.VISIBLE : View.GONE);
        paneList.setVisibility(target == Section.RECORDINGS || target == Section.LIST ? View.VISIBLE : View.GONE);
        paneSearch.setVisibility(target == Section.SEARCH ? View.VISIBLE : View.GONE);
        paneEpisodes.setVisibility(target == Section.EPISODES ? View.VISIBLE : View.GONE);
        paneSettings.setVisibility(target == Section.SETTINGS ? View.VISIBLE : View.GONE);

        shell.setVisibility(View.VISIBLE);
        boolean live = target == Section.TV;
        // The cached geometry is dropped so layoutVideo applies the new box even if its numbers
        // happen to match the old ones.
        resetVideoLayoutCache();
        // Live TV resumes a stream that was already started. Any other section pauses the player,
        // so audio never plays behind a non-live pane.
        if (live) {
            applyLiveChrome();
            if (playing != null) {
                safePlay();
            }
        } else {
            if (sidebar != null) {
                sidebar.setVisibility(View.VISIBLE);
            }
            expandSidebar(true);
            if (!onDemand) {
                safePause();
            }
        }
        markNav();
        layoutVideo();

        // Each section loads its own content as it opens; search also starts a background live
        // load through warmSearch.
        switch (target) {
            case MOVIES:
                loadVod(false);
                break;
            case SHOWS:
                loadVod(true);
                break;
            case SEARCH:
                warmSearch();
                searchQuery.requestFocus();
                break;
            case RECORDINGS:
                showChannelList("Recordings", Catalog.liveArchive());
                break;
            case LIST:
                showChannelList("My list", Catalog.liveFavorites(Prefs.favorites(this)));
                break;
            case TV:
                refreshGuideGrid();
                // The badge shows on TV only once a QR bitmap has been set.
                if (phoneGuideBadge != null && phoneGuideQr != null && phoneGuideQr.getDrawable() != null) {
                    phoneGuideBadge.setVisibility(View.VISIBLE);
                }
                requestPhoneGuideQr();
                break;
            // Only Settings and Episodes reach this branch; it hides the badge and closes the
            // large QR code.
            default:
                if (phoneGuideBadge != null) {
                    phoneGuideBadge.setVisibility(View.GONE);
                    setPhoneGuideOpen(false);
                }
                break;
        }
    }

    /** Live chrome: menu, category column and guide rows around the preview cell. */
    private void applyLiveChrome() {
        // With MENU active, the menu and the category column show. With CATEGORIES, only the
        // category column shows. With CHANNELS, both are hidden and the guide is widest. Outside
        // live TV the menu is shown and the category column hidden.
        boolean live = section == Section.TV && shellVisible && !onDemand;
        boolean categories = live && liveColumn == LiveColumn.MENU;
        boolean guide = live && (liveColumn == LiveColumn.MENU || liveColumn == LiveColumn.CATEGORIES);
        if (sidebar != null) {
            sidebar.setVisibility(categories || !live ? View.VISIBLE : View.GONE);
            if (categories) {
                expandSidebar(true);
            }
        }
        if (categoryPane != null) {
            categoryPane.setVisibility(guide ? View.VISIBLE : View.GONE);
        }
        if (categoryList != null) {
            // The category list can take focus only while it is shown, so D-pad search cannot land
            // on a hidden list.
            categoryList.setFocusable(guide);
            categoryList.setFocusableInTouchMode(guide);
        }
        if (liveHint != null) {
            liveHint.setVisibility(View.GONE);
        }
        // The hint view stays hidden, but refreshLiveHint also recolours the category header and
        // column background, so it still runs here.
        refreshLiveHint();
        // Column widths change with these visibility changes, so the video is repositioned after
        // the next layout.
        main.removeCallbacks(layoutVideoTask);
        main.post(layoutVideoTask);
    }

    private void focusLiveMenu() {
        liveColumn = LiveColumn.MENU;
        applyLiveChrome();
        View nav = findViewById(R.id.nav_tv);
        if (nav != null) {
            nav.requestFocus();
        }
    }

    private void focusLiveCategories() {
        liveColumn = LiveColumn.CATEGORIES;
        applyLiveChrome();
        if (categoryList != null) {
            // Prefers the stored category index and otherwise the list's own selection. For
            // example, catIndex 5 with 20 categories centres row 5.
            int target = catIndex >= 0 && catIndex < liveCats.size()
                    ? catIndex
                    : Math.max(0, categoryList.getSelectedItemPosition());
            if (target >= 0 && target < liveCats.size()) {
                centerCategoryRow(target);
            }
            categoryList.requestFocus();
        }
    }

    private void focusLiveChannels() {
        liveColumn = LiveColumn.CHANNELS;
        applyLiveChrome();
        if (epgGrid != null) {
            epgGrid.requestFocus();
        }
    }

    private void refreshLiveHint() {
        // With no hint view the method returns before recolouring the category header and column.
        if (liveHint == null) {
            return;
        }
        if (categoryHeader != null) {
            boolean focused = liveColumn == LiveColumn.CATEGORIES;
            categoryHeader.setTextColor(focused ? 0xFFE0B85A : 0xFF93A0C2);
        }
        if (categoryPane != null) {
            categoryPane.setBackgroundResource(liveColumn == LiveColumn.CATEGORIES
                    ? R.drawable.col_active
                    : R.drawable.col_idle);
        }
        if (liveColumn == LiveColumn.MENU) {
            if (moviesWarmDone && showsWarmDone) {
                liveHint.setText("Menu  ·  Up/Down changes the page. Right opens Categories on Live TV.");
            } else {
                liveHint.setText("Menu  ·  Movies and Shows stay locked until the full library finishes loading.");
            }
        } else if (liveColumn == LiveColumn.CATEGORIES) {
            liveHint.setText("Categories  ·  Up/Down scrolls groups. Left: Menu. Right: Channels.");
        } else {
            liveHint.setText("Channels  ·  Up/Down scrolls the guide. Left: Categories. OK: fullscreen.");
        }
    }

    /** Scroll so the selected category sits in the middle of the column. */
    private void centerCategoryRow(int position) {
        if (categoryList == null || position < 0 || position >= liveCats.size()) {
            return;
        }
        // Checking the row marks it as the highlighted category even when no scrolling can happen
        // yet.
        categoryList.setItemChecked(position, true);
        // The list is not laid out yet, so retry after the next layout pass. A hidden list is
        // never laid out; focusLiveCategories centres it again once it is shown.
        if (categoryList.getHeight() <= 0) {
            if (categoryList.isShown()) {
                categoryList.post(() -> centerCategoryRow(position));
            }
            return;
        }
        // Uses the first child's height as the row height, with 56 dp when no row is measured yet.
        // For example, a 600 px list with 56 px rows gives an offset of (600 - 56) / 2 = 272,
        // which puts the row in the middle.
        View measure = categoryList.getChildAt(0);
        int item = measure != null ? measure.getHeight() : 0;
        if (item <= 0) {
            item = Math.round(56 * getResources().getDisplayMetrics().density);
        }
        int offset = Math.max(0, (categoryList.getHeight() - item) / 2);
        categoryList.setSelectionFromTop(position, offset);
    }

    private void moveCategory(int delta) {
        if (liveCats.isEmpty() || categoryList == null) {
            return;
        }
        // Starts from the list's selection, or from catIndex when nothing is selected, and clamps
        // to the list. For example, position 38 moved by 8 in a list of 40 stops at 39.
        int position = categoryList.getSelectedItemPosition();
        if (position < 0) {
            position = catIndex;
        }
        position = Math.max(0, Math.min(liveCats.size() - 1, position + delta));
        centerCategoryRow(position);
        // The category is applied 120 ms later, and each new move cancels the previous one, so a
        // fast scroll filters only once, where it stops.
        pendingCat = position;
        main.removeCallbacks(applyPendingCat);
        main.postDelayed(applyPendingCat, 120);
    }

    /** Keep keys routed to the left column / guide while the player owns focus. */
    private void restoreLiveFocus() {
        // Runs before every key press on live TV with the shell visible. When focus sits on the
        // player or nowhere, it puts focus back on the active column so the key reaches the menu,
        // the category list or the guide.
        if (!shellVisible || section != Section.TV) {
            return;
        }
        View focused = getCurrentFocus();
        boolean playerFocused = focused == surface
                || focused == videoBox
                || (focused != null
                && videoBox != null
                && (focused == videoBox || videoBox.indexOfChild(focused) >= 0));
        if (!playerFocused && focused != null) {
            return;
        }
        if (liveColumn == LiveColumn.MENU) {
            focusLiveMenu();
        } else if (liveColumn == LiveColumn.CATEGORIES) {
            focusLiveCategories();
        } else {
            focusLiveChannels();
        }
    }

    private boolean handleLiveNav(int keyCode, KeyEvent event) {
        // Returns true only for keys it has consumed. Anything else falls through to the views and
        // onKeyDown.
        if (!shellVisible || onDemand || section != Section.TV) {
            return false;
        }
        // MENU moves MENU to CATEGORIES, CATEGORIES to MENU, and CHANNELS to CATEGORIES. GUIDE
        // always jumps to the channel guide.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (liveColumn == LiveColumn.MENU) {
                focusLiveCategories();
            } else if (liveColumn == LiveColumn.CATEGORIES) {
                focusLiveMenu();
            } else {
                focusLiveCategories();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_GUIDE) {
            focusLiveChannels();
            return true;
        }
        // In the menu, Left is swallowed so focus cannot leave the screen, and Right opens the
        // categories. Up and Down fall through to the normal focus movement between menu entries.
        if (liveColumn == LiveColumn.MENU) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                focusLiveCategories();
                return true;
            }
        }
        // In the category column, Up/Down move one row, Page Up/Down move eight, OK or Right go to
        // channels and Left goes to the menu. Each move goes through the debounced moveCategory.
        if (liveColumn == LiveColumn.CATEGORIES) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                focusLiveMenu();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                focusLiveChannels();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                moveCategory(-1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                moveCategory(1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                moveCategory(-8);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                moveCategory(8);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                focusLiveChannels();
                return true;
            }
        }
        if (liveColumn == LiveColumn.CHANNELS && epgGrid != null) {
            // The guide handles its own scrolling, paging and time-shift keys. Left steps back in
            // time, and from the first visible programme hands over to the categories
            // (onLeaveLeft).
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_CHANNEL_UP
                    || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                    || keyCode == KeyEvent.KEYCODE_PAGE_UP
                    || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                    || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                    || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                return epgGrid.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    private void focusSectionContent() {
        if (section == Section.TV) {
            focusLiveCategories();
        } else if (section == Section.MOVIES || section == Section.SHOWS) {
            vodCat.requestFocus();
        } else if (section == Section.SEARCH) {
            searchQuery.requestFocus();
        } else if (section == Section.RECORDINGS || section == Section.LIST) {
            listView.requestFocus();
        } else if (section == Section.SETTINGS) {
            findViewById(R.id.fmt_hls).requestFocus();
        } else if (section == Section.EPISODES) {
            episodesList.requestFocus();
        }
    }

    private void markNav() {
        // Episodes highlights the Shows entry; any section not listed here highlights TV.
        int selected = R.id.nav_tv;
        if (section == Section.SEARCH) {
            selected = R.id.nav_search;
        } else if (section == Section.MOVIES) {
            selected = R.id.nav_movies;
        } else if (section == Section.SHOWS || section == Section.EPISODES) {
            selected = R.id.nav_shows;
        } else if (section == Section.RECORDINGS) {
            selected = R.id.nav_recordings;
        } else if (section == Section.LIST) {
            selected = R.id.nav_list;
        } else if (section == Section.SETTINGS) {
            selected = R.id.nav_settings;
        }
        for (View item : navItems) {
            if (item != null) {
                item.setSelected(item.getId() == selected);
            }
        }
    }

    /**
     * Shows or hides the logo text and every menu label together. The video is repositioned
     * afterwards because the menu width changes.
     */
    private void expandSidebar(boolean expand) {
        sidebarExpanded = expand;
        int show = expand ? View.VISIBLE : View.GONE;
        if (logoText != null) {
            logoText.setVisibility(show);
        }
        for (View item : navItems) {
            if (item != null) {
                View label = item.findViewById(R.id.nav_label);
                if (label != null) {
                    label.setVisibility(show);
                }
            }
        }
        main.removeCallbacks(layoutVideoTask);
        main.post(layoutVideoTask);
    }

    /**
     * Player calls here swallow exceptions, so a player in a bad state cannot crash a section
     * change.
     */
    private void safePause() {
        if (player == null) {
            return;
        }
        try {
            player.setPlayWhenReady(false);
        } catch (Exception ignored) {
        }
    }

    private void safePlay() {
        if (player == null) {
            return;
        }
        try {
            player.setPlayWhenReady(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes the large QR code and the shell, then plays fullscreen. shellVisible is cleared
     * before showOsd, since showOsd does nothing while the shell is visible.
     */
    private void hideShell() {
        setPhoneGuideOpen(false);
        shellVisible = false;
        if (shell != null) {
            shell.setVisibility(View.GONE);
        }
        if (videoBox != null) {
            videoBox.setVisibility(View.VISIBLE);
        }
        resetVideoLayoutCache();
        layoutVideo();
        if (player != null) {
            player.play();
        }
        showOsd();
    }

    private void resetVideoLayoutCache() {
        lastVideoW = Integer.MIN_VALUE;
        lastVideoH = Integer.MIN_VALUE;
        lastVideoX = Integer.MIN_VALUE;
        lastVideoY = Integer.MIN_VALUE;
    }

    /**
     * Reopening live TV puts focus on the guide; any other section focuses its main control.
     */
    private void showShell(Section target) {
        openSection(target);
        if (target == Section.TV) {
            focusLiveChannels();
        } else {
            focusSectionContent();
        }
    }

    private void layoutVideo() {
        if (videoBox == null || !alive()) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoBox.getLayoutParams();
        // Live TV matches the preview cell. Fullscreen, with the shell hidden or during on-demand
        // playback, fills the parent. Any other section shrinks the box to 2 by 2 pixels at the
        // top left.
        boolean live = shellVisible && section == Section.TV && !onDemand;
        boolean fullscreen = !shellVisible || onDemand;
        // Outside live TV and fullscreen the video shrinks to a 2px box.
        int width = fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : 2;
        int height = width;
        int left = 0;
        int top = 0;
        if (live) {
            // Until the preview cell has a size, the layout is retried every 40 ms. Each retry
            // cancels the one before, so only one is ever queued.
            if (previewSlot == null || previewSlot.getWidth() <= 0 || previewSlot.getHeight() <= 0) {
                main.removeCallbacks(layoutVideoTask);
                main.postDelayed(layoutVideoTask, 40);
                return;
            }
            int[] loc = new int[2];
            int[] rootLoc = new int[2];
            previewSlot.getLocationInWindow(loc);
            root.getLocationInWindow(rootLoc);
            width = previewSlot.getWidth();
            height = previewSlot.getHeight();
            // Margins are the cell position relative to the root. For example, a cell at window
            // position (420, 160) inside a root at (0, 0) gives a left margin of 420 and a top
            // margin of 160. Negative values are clamped to 0.
            left = Math.max(0, loc[0] - rootLoc[0]);
            top = Math.max(0, loc[1] - rootLoc[1]);
        }
        // Unchanged geometry only makes sure the box is visible, without requesting another layout
        // pass.
        if (width == lastVideoW && height == lastVideoH
                && left == lastVideoX && top == lastVideoY) {
            videoBox.setVisibility(View.VISIBLE);
            return;
        }
        lastVideoW = width;
        lastVideoH = height;
        lastVideoX = left;
        lastVideoY = top;
        lp.width = width;
        lp.height = height;
        lp.leftMargin = left;
        lp.topMargin = top;
        lp.gravity = Gravity.TOP | Gravity.START;
        videoBox.setLayoutParams(lp);
        videoBox.setVisibility(View.VISIBLE);
    }

    private void readLiveExtras(Intent intent) {
        String category = intent.getStringExtra(EXTRA_CATEGORY);
        // A missing or empty category extra means "all".
        categoryFilter = category == null || category.isEmpty() ? "all" : category;
    }

    private void loadLive() {
        // A fresh catalog is shown straight away. Otherwise the load runs on a thread, its errors
        // are swallowed, and showLoadedLive uses whatever the catalog then holds.
        if (!Catalog.liveNeedsRefresh()) {
            showLoadedLive();
            return;
        }
        loading = true;
        showLoadingExperience("Loading live channels…");
        new Thread(() -> {
            try {
                Catalog.ensureLive(session.playlists, session.username, session.password);
            } catch (Throwable ignored) {
            }
            main.post(() -> {
                if (!alive()) {
                    return;
                }
                loading = false;
                showLoadedLive();
            });
        }, "capy-live").start();
    }

    private void showLoadedLive() {
        allChannels.clear();
        allChannels.addAll(Catalog.all());
        bindCategoryHeader();
        applyFilter();

        // With no start channel, the error is shown and the method stops early, so neither the
        // library load nor a demo section starts.
        Channel start = restoreStartChannel();

        if (start == null) {
            hideLoadingExperience();
            showError("This category has no live channels.");
            return;
        }
        hideLoadingExperience();
        error.setVisibility(View.GONE);
        // Starts fullscreen only when the intent explicitly sets EXTRA_OPEN_GUIDE to false.
        boolean startFullscreen = !getIntent().getBooleanExtra(EXTRA_OPEN_GUIDE, true);
        tune(start, startFullscreen);
        if (!shellVisible) {
            showOsd();
        } else {
            focusLiveChannels();
        }
        // The VOD load and the demo section start only after live channels are in place. The load
        // goes first: in demo mode it unlocks Movies and Shows at once, so those sections open.
        startVodWarm();
        applyDemoSection(getIntent().getStringExtra(EXTRA_SECTION));
    }

    private Channel restoreStartChannel() {
        // The start channel is chosen in this order: the channel key from the intent, then the
        // last channel watched, then the first channel of the remembered category, then the first
        // channel of a starter category. A key found outside the current filter also switches and
        // stores its category.
        String requestedKey = getIntent().getStringExtra(EXTRA_CHANNEL_KEY);
        if (requestedKey == null || requestedKey.isEmpty()) {
            requestedKey = Prefs.lastChannelKey(this);
        }
        if (requestedKey != null && !requestedKey.isEmpty()) {
            for (Channel channel : allChannels) {
                if (requestedKey.equals(channel.key())) {
                    if (!visible.contains(channel)) {
                        categoryFilter = Catalog.categoryName(channel);
                        Prefs.setLastCategory(this, categoryFilter);
                        bindCategoryHeader();
                        applyFilter();
                    }
                    return channel;
                }
            }
        }
        String rememberedCategory = Prefs.lastCategory(this);
        if (rememberedCategory != null && !rememberedCategory.isEmpty()) {
            categoryFilter = rememberedCategory;
            bindCategoryHeader();
            applyFilter();
            if (!visible.isEmpty()) {
                return visible.get(0);
            }
        }
        // Reached when no channel key matches and the remembered category is missing or empty.
        // Returns null only when the final filter matches nothing.
        pickStarterCategory();
        applyFilter();
        return visible.isEmpty() ? null : visible.get(0);
    }

    private Channel findChannelByNumber(int number) {
        // visible is searched first, so when two playlists share a number the channel in the
        // current category wins.
        for (Channel channel : visible) {
            if (channel.num == number) {
                return channel;
            }
        }
        for (Channel channel : allChannels) {
            if (channel.num == number) {
                return channel;
            }
        }
        return null;
    }

    private void revealChannel(Channel channel, boolean fullscreen) {
        if (channel == null) {
            return;
        }
        // A channel outside the filter switches the guide to its category, which is also stored,
        // before tuning.
        if (!visible.contains(channel)) {
            categoryFilter = Catalog.categoryName(channel);
            Prefs.setLastCategory(this, categoryFilter);
            bindCategoryHeader();
            applyFilter();
        }
        tune(channel, fullscreen);
        if (shellVisible) {
            focusLiveChannels();
        }
    }

    private Section parseSection(String name) {
        // "OSD" is not a Section; applyDemoSection handles it separately. Other names are trimmed
        // and upper-cased, so " movies " gives MOVIES, and unknown names give null.
        if (name == null || name.isEmpty() || "OSD".equalsIgnoreCase(name)) {
            return null;
        }
        try {
            return Section.valueOf(name.trim().toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

    private void applyDemoSection(String requested) {
        if (!demoMode) {
            return;
        }
        // "OSD" goes fullscreen with the banner, but only once a channel has been tuned.
        if ("OSD".equalsIgnoreCase(requested) && current != null) {
            hideShell();
            showOsd();
            return;
        }
        Section target = parseSection(requested);
        // TV is ignored here because it is already open. EPISODES opens the first show when the
        // catalog has one; otherwise EPISODES falls through to openSection with no show chosen.
        if (target != null && target != Section.TV) {
            if (target == Section.EPISODES && !Catalog.shows.isEmpty()) {
                openSeries = Catalog.shows.get(0);
                openEpisodes();
                return;
            }
            openSection(target);
        }
    }

    /** On large accounts start in the first real category that has channels instead of "all". */
    private void pickStarterCategory() {
        // Only applies to the "all" filter with more than 300 channels. It picks the first
        // category, skipping the all, favorites and catch-up groups, that contains at least one
        // channel.
        if (!"all".equalsIgnoreCase(categoryFilter) || allChannels.size() <= 300) {
            return;
        }
        for (int i = 0; i < liveCats.size(); i++) {
            Category category = liveCats.get(i);
            if (category == null || "all".equalsIgnoreCase(category.id)
                    || "favorites".equalsIgnoreCase(category.id)
                    || "catchup".equalsIgnoreCase(category.id)) {
                continue;
            }
            for (Channel channel : allChannels) {
                if (Catalog.inCategory(channel, category.id)) {
                    catIndex = i;
                    categoryFilter = category.id;
                    return;
                }
            }
        }
    }

    private void bindCategoryHeader() {
        liveCats.clear();
        liveCats.addAll(Catalog.mergedLiveCategories());
        // When the index falls inside the list, the filter is replaced by that category's id,
        // which turns a name into an id. The row is then centred.
        catIndex = Catalog.categoryIndex(categoryFilter);
        if (catIndex < liveCats.size()) {
            categoryFilter = liveCats.get(catIndex).id;
        }
        catAdapter.notifyDataSetChanged();
        if (categoryList != null && catIndex >= 0 && catIndex < liveCats.size()) {
            centerCategoryRow(catIndex);
        }
    }

    private void selectCategory(int position, boolean forcePlay) {
        if (position < 0 || position >= liveCats.size()) {
            return;
        }
        // Choosing the category already active without forcePlay only redraws the rows. The choice
        // is still stored as the last category.
        boolean unchanged = position == catIndex && liveCats.get(position).id.equalsIgnoreCase(categoryFilter);
        catIndex = position;
        categoryFilter = liveCats.get(position).id;
        Prefs.setLastCategory(this, categoryFilter);
        if (unchanged && !forcePlay) {
            if (categoryList != null) {
                categoryList.invalidateViews();
            }
            return;
        }
        applyFilter();
        // With forcePlay the first channel of the new category is tuned fullscreen.
        if (forcePlay && !visible.isEmpty()) {
            tune(visible.get(0), true);
        }
    }

    private void applyFilter() {
        visible.clear();
        // Favorites come from the stored favorite keys; every other filter asks Catalog.inCategory
        // for each channel.
        if ("favorites".equalsIgnoreCase(categoryFilter)) {
            visible.addAll(Catalog.liveFavorites(Prefs.favorites(this)));
        } else {
            for (Channel channel : allChannels) {
                if (Catalog.inCategory(channel, categoryFilter)) {
                    visible.add(channel);
                }
            }
        }
        // When the filter hides the selected channel, the selection moves to the first visible
        // one. The stream itself keeps playing until something tunes.
        if (current != null && !visible.contains(current) && !visible.isEmpty()) {
            current = visible.get(0);
        }
        refreshGuideGrid();
        if (categoryList != null) {
            if (catIndex >= 0 && catIndex < liveCats.size()) {
                categoryList.setItemChecked(catIndex, true);
            }
            categoryList.invalidateViews();
        }
        // Guide data is prefetched around the selected channel, or around the top of the list when
        // none is selected.
        Channel hot = current != null ? current : (visible.isEmpty() ? null : visible.get(0));
        prefetchEpg(hot);
    }

    /** Tunes to a channel picked in the phone guide. */
    void tuneFromPhone(int streamId, String programTitle) {
        // Ignored in demo mode and when the stream id is unknown. The programme title replaces the
        // banner's next line after tune has filled it in.
        if (!alive() || demoMode) {
            return;
        }
        Channel channel = Catalog.findByStreamId(streamId);
        if (channel == null) {
            return;
        }
        tune(channel, true);
        if (osdNext != null && programTitle != null && !programTitle.isEmpty()) {
            osdNext.setText(programTitle);
        }
    }

    private void tune(Channel channel, boolean closeShell) {
        if (channel == null) {
            return;
        }
        current = channel;
        // The remote helper and the stored last channel are updated at once, even though the
        // stream starts only after ZAP_MS.
        if (tvRemote != null) {
            tvRemote.noteChannel(channel);
        }
        Prefs.setLastChannel(this, channel.key());
        if (closeShell) {
            hideShell();
        }
        if (!shellVisible) {
            showOsd();
        }
        // Both the stream start and the guide prefetch are debounced: a new tune cancels the
        // previous pending ones.
        main.removeCallbacks(playPending);
        main.postDelayed(playPending, ZAP_MS);
        main.removeCallbacks(epgPending);
        main.postDelayed(epgPending, 40);
        refreshGuideGrid();
        if (epgGrid != null) {
            epgGrid.selectChannel(channel);
        }
        showGuideDetail(channel, currentProgramme(channel));
    }

    private void zap(int offset) {
        if (visible.isEmpty()) {
            return;
        }
        // Wraps around the visible list. For example, with 10 channels and current at index 0,
        // zap(-1) gives (0 - 1 + 10) % 10 = 9. A current channel outside the list counts as index
        // 0.
        int index = Math.max(0, visible.indexOf(current));
        int next = (index + offset + visible.size()) % visible.size();
        tune(visible.get(next), true);
    }

    private void bindSurface() {
        if (surface == null || player == null) {
            return;
        }
        try {
            SurfaceHolder holder = surface.getHolder();
            // RGBX_8888 requests a 32-bit surface without alpha.
            holder.setFormat(PixelFormat.RGBX_8888);
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    attachHolder(surfaceHolder);
                    onVideoSurfaceReady();
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                    attachHolder(surfaceHolder);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    // With the surface gone, startStream only records the channel, and
                    // onVideoSurfaceReady starts it once a new surface exists.
                    surfaceReady = false;
                    if (player != null) {
                        try {
                            player.clearVideoSurfaceHolder(surfaceHolder);
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
            // The surface may already exist before the callback is added, and then surfaceCreated
            // would not fire for it, so it is attached here.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                attachHolder(holder);
                onVideoSurfaceReady();
            }
        } catch (Exception ignored) {
        }
    }

    private void attachHolder(SurfaceHolder holder) {
        if (player == null || holder == null) {
            return;
        }
        try {
            player.setVideoSurfaceHolder(holder);
        } catch (Exception ignored) {
        }
    }

    private void onVideoSurfaceReady() {
        surfaceReady = true;
        if (player == null) {
            return;
        }
        // On a non-live pane the player stays paused even when a surface appears.
        if (shellVisible && section != Section.TV && !onDemand) {
            safePause();
            return;
        }
        // On demand, the intent's URL is played only if the player is empty, so a surface
        // recreated during playback does not restart the title.
        if (onDemand) {
            String url = getIntent().getStringExtra(EXTRA_MEDIA_URL);
            if (url != null && player.getMediaItemCount() == 0) {
                playUrl(url);
            }
            return;
        }
        if (current == null) {
            return;
        }
        // A channel that is already loaded only resumes; any other channel is started fresh.
        if (current.key().equals(playingKey) && player.getMediaItemCount() > 0) {
            try {
                player.play();
            } catch (Exception ignored) {
            }
            return;
        }
        startStream(current);
    }

    private ExoPlayer createLivePlayer() {
        try {
            // Connect timeout of 8 s, read timeout of 15 s, and redirects allowed across http and
            // https.
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                    .setUserAgent("NorthwindTV/18.0 (Linux;Android) ExoPlayer")
                    .setConnectTimeoutMs(8000)
                    .setReadTimeoutMs(15000)
                    .setAllowCrossProtocolRedirects(true)
                    .setKeepPostFor302Redirects(true);
            // Buffers at least 2.5 s and at most 20 s, starts after 1 s, resumes 2.5 s after a
            // stall, targets 8 MiB, and lets the time limits take priority over the size target.
            DefaultLoadControl load = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(2500, 20000, 1000, 2500)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .setTargetBufferBytes(8 * 1024 * 1024)
                    .build();
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true);
            // Decoder fallback lets playback try another decoder when one fails. The load error
            // policy is given a minimum retry count of 2.
            DefaultMediaSourceFactory media = new DefaultMediaSourceFactory(http)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(2));
            ExoPlayer instance = new ExoPlayer.Builder(this)
                    .setRenderersFactory(renderers)
                    .setLoadControl(load)
                    .setMediaSourceFactory(media)
                    .build();
            instance.setWakeMode(C.WAKE_MODE_NETWORK);
            instance.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            return instance;
        } catch (Exception e) {
            return null;
        }
    }

    private void attachPlayerListener() {
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                if (!alive()) {
                    return;
                }
                // An error always clears playingKey, so a later startStream reloads the channel
                // rather than resuming it.
                playingKey = "";
                if (onDemand) {
                    showError("This title would not start.");
                    return;
                }
                // First retry switches the stream format, then the gateway host is tried.
                if (!triedFallback && playing != null) {
                    triedFallback = true;
                    playingExt = "ts".equals(playingExt) ? "m3u8" : "ts";
                    playUrl(playing.liveUrl(session.username, session.password, playingExt, playingGateway),
                            mimeFor(playingExt));
                    return;
                }
                if (!triedGateway && playing != null && !playing.playlist.baseUrl.equals(playing.playlist.mediaBase())) {
                    triedGateway = true;
                    triedFallback = false;
                    playingGateway = true;
                    playUrl(playing.liveUrl(session.username, session.password, playingExt, true),
                            mimeFor(playingExt));
                    return;
                }
                showError("This channel would not start. Zap to the next one.");
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Reaching the playing state hides the error and records the format that worked
                // for this channel.
                if (isPlaying) {
                    error.setVisibility(View.GONE);
                    if (playing != null && !onDemand) {
                        liveExtByChannel.put(playing.key(), playingExt);
                    }
                }
            }
        });
    }

    private void startStream(Channel channel) {
        if (channel == null) {
            return;
        }
        // Demo mode records the channel but never loads a stream.
        if (demoMode) {
            playing = channel;
            playingKey = channel.key();
            Prefs.setLastChannel(this, channel.key());
            return;
        }
        String key = channel.key();
        // The same channel, loaded and neither idle nor ended, is only resumed.
        if (key.equals(playingKey) && player != null && player.getMediaItemCount() > 0) {
            int state = player.getPlaybackState();
            if (state != Player.STATE_IDLE && state != Player.STATE_ENDED) {
                try {
                    player.play();
                } catch (Exception ignored) {
                }
                return;
            }
        }

        playing = channel;
        Prefs.setLastChannel(this, key);
        // A format remembered for this channel wins over the settings choice.
        playingExt = liveExtByChannel.containsKey(key) ? liveExtByChannel.get(key) : preferredExt;
        triedFallback = false;
        triedGateway = false;
        playingGateway = false;
        // Without a surface, playing is set but playingKey stays unchanged, so onVideoSurfaceReady
        // will call startStream again once the surface exists.
        if (!surfaceReady || player == null) {
            return;
        }
        try {
            int state = player.getPlaybackState();
            // An active player is stopped and emptied first so the old channel's buffers do not
            // carry over.
            if (state != Player.STATE_IDLE) {
                player.stop();
                player.clearMediaItems();
            }
        } catch (Exception ignored) {
        }
        try {
            playUrl(channel.liveUrl(session.username, session.password, playingExt, false), mimeFor(playingExt));
            playingKey = key;
            // The history entry uses the three-argument liveUrl, not the URL built above with the
            // gateway flag.
            Prefs.addHistory(this, channel.name, channel.liveUrl(session.username, session.password, playingExt), "live");
        } catch (Exception e) {
            playingKey = "";
            showError("This channel would not start. Zap to the next one.");
        }
    }

    private void playUrl(String url) {
        playUrl(url, null);
    }

    private void playUrl(String url, String mimeType) {
        if (demoMode) {
            return;
        }
        if (player == null || url == null || url.isEmpty()) {
            return;
        }
        try {
            MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url));
            if (mimeType != null) {
                item.setMimeType(mimeType);
            }
            // true resets the position, so each new item starts from its default position.
            player.setMediaItem(item.build(), true);
            player.prepare();
            player.play();
        } catch (Exception e) {
            showError("This channel would not start.");
        }
    }

    private static String mimeFor(String ext) {
        // Any format other than "m3u8" is sent as MPEG-TS.
        return "m3u8".equals(ext) ? "application/x-mpegURL" : "video/mp2t";
    }

    private void prefetchEpg(Channel channel) {
        // Demo mode has no network; it only redraws the banner and preview from the local guide.
        if (demoMode) {
            refreshOsd();
            if (channel != null) {
                showGuideDetail(channel, currentProgramme(channel));
            }
            return;
        }
        if (!alive() || session == null || epgNet.isShutdown()) {
            return;
        }
        if (channel != null) {
            lastEpgKey = channel.key();
        }
        // The anchor is the channel's row in visible, or the grid's selected row when no channel
        // is given, but never above the grid's scroll row.
        int anchor = 0;
        if (channel != null) {
            anchor = visible.indexOf(channel);
            if (anchor < 0) {
                anchor = 0;
            }
        } else if (epgGrid != null) {
            anchor = Math.max(0, epgGrid.selectedRow());
        }
        if (epgGrid != null && epgGrid.scrollRow() >= 0) {
            anchor = Math.max(anchor, epgGrid.scrollRow());
        }
        // For example, anchor 10 in a list of 100 gives start 8 and urgentEnd min(100, max(28,
        // 48)) = 48, so rows 8 to 47, forty channels, are fetched first. A channel outside visible
        // is added at the front.
        int start = Math.max(0, anchor - 2);
        int end = Math.min(visible.size(), start + 20);
        ArrayList<Channel> urgent = new ArrayList<>();
        if (channel != null && (visible.isEmpty() || !visible.contains(channel))) {
            urgent.add(channel);
        }
        int urgentEnd = Math.min(visible.size(), Math.max(end, start + 40));
        for (int i = start; i < urgentEnd; i++) {
            urgent.add(visible.get(i));
        }
        enqueueEpgBatch(urgent, channel);
        // The rest is queued 350 ms later and each prefetch pushes it back, so rapid highlighting
        // only triggers it once highlighting settles.
        main.removeCallbacks(prefetchRest);
        main.postDelayed(prefetchRest, 350);
    }

    private boolean wantsEpgFetch(Channel channel) {
        if (channel == null) {
            return false;
        }
        String key = channel.key();
        // Skipped when the stored guide is still current or an attempt was made less than 8 s ago.
        if (EpgStore.stillCurrent(key)) {
            return false;
        }
        Long last = epgFetchedAt.get(key);
        return last == null || System.currentTimeMillis() - last >= 8000L;
    }

    private void enqueueEpgBatch(List<Channel> batch, Channel selected) {
        // With no workers or session, only a detail fetch for the selected channel is attempted,
        // and that call returns early itself in the same cases.
        if (batch == null || !alive() || session == null || epgNet.isShutdown()) {
            if (selected != null) {
                enqueueEpgDetail(selected);
            }
            return;
        }
        ArrayList<Channel> work = new ArrayList<>();
        for (Channel channel : batch) {
            // add doubles as a claim, so channels already being fetched are left out of this
            // batch.
            if (!wantsEpgFetch(channel) || !epgInflight.add(channel.key())) {
                continue;
            }
            work.add(channel);
        }
        // With nothing new to fetch, the selected channel may still lack detail, so that fetch is
        // tried.
        if (work.isEmpty()) {
            enqueueEpgDetail(selected);
            return;
        }
        // Each slice becomes one worker task. For example, 95 channels become three tasks of 40,
        // 40 and 15. A slice also ends where the playlist changes, since its one request goes to
        // one playlist's server.
        final int size = 40;
        boolean coveredSelected = false;
        // Grows each slice while the playlist base URL matches the slice's first channel, up to 40
        // channels. For example, 95 channels on one playlist give slices of 40, 40 and 15.
        for (int i = 0, end; i < work.size(); i = end) {
            end = i + 1;
            while (end < Math.min(work.size(), i + size)
                    && work.get(end).playlist.baseUrl.equals(work.get(i).playlist.baseUrl)) {
                end++;
            }
            ArrayList<Channel> slice = new ArrayList<>(work.subList(i, end));
            // The selected channel rides with its slice so the detail fetch follows that slice's
            // result; if no slice holds it, it is fetched on its own.
            final Channel focusInBatch = selected != null
                    && slice.stream().anyMatch(ch -> ch.key().equals(selected.key()))
                    ? selected : null;
            if (focusInBatch != null) {
                coveredSelected = true;
            }
            epgNet.execute(() -> runEpgBatch(slice, focusInBatch));
        }
        if (selected != null && !coveredSelected) {
            enqueueEpgDetail(selected);
        }
    }

    /**
     * Worker side of one batch: a single short-EPG request for all its streams, keyed by stream
     * id, against their playlist.
     */
    private void runEpgBatch(List<Channel> batch, Channel focusChannel) {
        // The session is read once, because signing out can set the field to null while this runs.
        Session grabbed = session;
        if (batch.isEmpty() || grabbed == null) {
            for (Channel channel : batch) {
                epgInflight.remove(channel.key());
            }
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for (Channel channel : batch) {
            ids.add(channel.streamId);
        }
        Map<Integer, List<EpgProgramme>> fetched;
        try {
            // A failed request counts as an empty answer for every channel in the batch.
            fetched = Xtream.shortEpgBatch(batch.get(0).playlist, grabbed.username, grabbed.password,
                    ids, 8);
        } catch (Exception e) {
            fetched = new HashMap<>();
        }
        long now = System.currentTimeMillis();
        HashMap<String, List<EpgProgramme>> applied = new HashMap<>();
        // Every key is released and time-stamped even when nothing came back, so the 8-second
        // throttle also applies to failures. Empty lists are never stored, so they do not
        // overwrite older data.
        for (Channel channel : batch) {
            String key = channel.key();
            epgInflight.remove(key);
            epgFetchedAt.put(key, now);
            List<EpgProgramme> list = fetched.get(channel.streamId);
            if (list == null) {
                list = new ArrayList<>();
            }
            if (!list.isEmpty()) {
                fullEpg.add(key);
                EpgStore.put(key, list);
                applied.put(key, list);
            }
        }
        // The shared guide map is written only on the main thread, and the banner and grid redraw
        // afterwards.
        main.post(() -> {
            if (!alive()) {
                return;
            }
            for (Map.Entry<String, List<EpgProgramme>> entry : applied.entrySet()) {
                epg.put(entry.getKey(), entry.getValue());
            }
            refreshOsd();
            refreshGuideGrid();
            // The preview is updated only if the user is still on the same channel.
            if (focusChannel != null && current != null
                    && current.key().equals(focusChannel.key())) {
                List<EpgProgramme> list = applied.get(focusChannel.key());
                showGuideDetail(focusChannel, Xtream.current(list == null ? new ArrayList<>() : list));
            }
            // Queues the per-channel detail fetch for the focused channel; it is skipped when four
            // or more programmes are already known.
            enqueueEpgDetail(focusChannel);
        });
    }

    private void enqueueEpgDetail(Channel channel) {
        if (channel == null || !alive() || session == null || epgNet.isShutdown()) {
            return;
        }
        String key = channel.key();
        // Prefers the shared map and falls back to EpgStore. Four or more known programmes mean no
        // detail fetch is needed.
        List<EpgProgramme> existing = epg.get(key);
        if (existing == null) {
            existing = EpgStore.get(key);
        }
        if (existing != null && existing.size() >= 4) {
            return;
        }
        if (!epgInflight.add(key)) {
            return;
        }
        // The known list is passed as a seed and is also the fallback when the request fails.
        List<EpgProgramme> seed = existing;
        Session grabbed = session;
        epgNet.execute(() -> {
            List<EpgProgramme> list;
            try {
                list = grabbed == null ? (seed != null ? seed : new ArrayList<>()) : Xtream.shortEpgDetail(
                        channel.playlist, grabbed.username, grabbed.password, channel.streamId, seed);
            } catch (Exception e) {
                list = seed != null ? seed : new ArrayList<>();
            }
            epgInflight.remove(key);
            epgFetchedAt.put(key, System.currentTimeMillis());
            if (list == null) {
                list = new ArrayList<>();
            }
            if (!list.isEmpty()) {
                fullEpg.add(key);
                EpgStore.put(key, list);
            }
            List<EpgProgramme> result = list;
            main.post(() -> {
                if (!alive()) {
                    return;
                }
                if (!result.isEmpty()) {
                    epg.put(key, result);
                }
                refreshOsd();
                refreshGuideGrid();
                if (current != null && current.key().equals(key)) {
                    showGuideDetail(channel, Xtream.current(result));
                }
            });
        });
    }

    /**
     * Background pass over the first 80 visible channels. enqueueEpgBatch skips those that are
     * fresh or already being fetched.
     */
    private final Runnable prefetchRest = () -> {
        if (!alive() || visible.isEmpty()) {
            return;
        }
        ArrayList<Channel> more = new ArrayList<>();
        for (Channel channel : visible) {
            if (more.size() >= 80) {
                break;
            }
            more.add(channel);
        }
        enqueueEpgBatch(more, null);
    };

    private void acceptDigit(int digit) {
        // Leading zeros are dropped but a lone "0" stays, so typing 0 then 7 gives "7". More than
        // four digits keeps the last four, so "12345" becomes "2345".
        digits = (digits + digit).replaceFirst("^0+(?!$)", "");
        if (digits.length() > 4) {
            digits = digits.substring(digits.length() - 4);
        }
        if (digitOverlay != null) {
            digitOverlay.setText(digits);
            digitOverlay.setVisibility(View.VISIBLE);
        }
        if (!shellVisible) {
            showOsd();
        }
        main.removeCallbacks(commitDigits);
        // Each digit restarts the 900 ms commit timer.
        main.postDelayed(commitDigits, 900);
    }

    private void hideDigitOverlay() {
        if (digitOverlay != null) {
            digitOverlay.setVisibility(View.GONE);
        }
    }

    private void showOsd() {
        // The banner never shows over the open shell. During on-demand playback it stays up with
        // no timer.
        if (shellVisible || osd == null) {
            return;
        }
        osd.setVisibility(View.VISIBLE);
        refreshOsd();
        main.removeCallbacks(hideOsd);
        if (!onDemand) {
            main.postDelayed(hideOsd, OSD_MS);
        }
    }

    private void refreshOsd() {
        if (current == null || osdName == null) {
            return;
        }
        // A channel with no guide data shows "Live" and a progress of 0.
        List<EpgProgramme> programmes = epg.get(current.key());
        if (programmes == null) {
            programmes = new ArrayList<>();
        }
        EpgProgramme now = Xtream.current(programmes);
        EpgProgramme next = Xtream.next(programmes, now);
        boolean favorite = Prefs.isFavorite(this, current.key());

        osdPlaylist.setText(Catalog.categoryName(current) + "  ·  " + current.playlist.name);
        osdNumber.setText(digits.isEmpty() ? String.valueOf(current.num) : digits);
        osdName.setText((favorite ? "★  " : "") + current.name);
        osdNow.setText(now != null ? now.title : "Live");
        osdNext.setText(next != null
                ? "Next: " + next.title
                : (current.archive ? "Catch-up available  ·  Yellow to favorite" : "Yellow to favorite"));

        // Progress is the share of the programme's span already elapsed, in seconds. For example,
        // start 1000, stop 4600 and now 1900 give 900 * 100 / 3600 = 25, clamped to 0 through 100.
        int progress = 0;
        if (now != null && now.stopTs > now.startTs) {
            long span = now.stopTs - now.startTs;
            progress = (int) Math.max(0, Math.min(100, ((System.currentTimeMillis() / 1000L) - now.startTs) * 100 / span));
        }
        osdProgress.setProgress(progress);
    }

    private void showError(String text) {
        if (error == null) {
            return;
        }
        error.setText(text);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Hides any earlier error and takes focus so keys do not reach the hidden panes while loading.
     */
    private void showLoadingExperience(String detail) {
        if (error != null) {
            error.setVisibility(View.GONE);
        }
        if (loadingDetail != null && detail != null && !detail.isEmpty()) {
            loadingDetail.setText(detail);
        }
        if (loadingExperience != null) {
            loadingExperience.setVisibility(View.VISIBLE);
            loadingExperience.requestFocus();
        }
    }

    private void hideLoadingExperience() {
        if (loadingExperience != null) {
            loadingExperience.setVisibility(View.GONE);
        }
    }

    private boolean alive() {
        // False after onDestroy or once the activity is finishing, so posted callbacks stop
        // touching views.
        return alive && !isFinishing() && !isDestroyed();
    }

    /**
     * Stops refreshGuideGrid from running again while setData is still running.
     */
    private boolean refreshingGuide;

    private void refreshGuideGrid() {
        // The grid is only refreshed while live TV is showing in the shell.
        if (refreshingGuide || epgGrid == null || !shellVisible || section != Section.TV) {
            return;
        }
        refreshingGuide = true;
        try {
            epgGrid.setData(visible, epg, current, Prefs.favorites(this));
        } finally {
            refreshingGuide = false;
        }
    }

    private EpgProgramme currentProgramme(Channel channel) {
        if (channel == null) {
            return null;
        }
        List<EpgProgramme> programmes = epg.get(channel.key());
        return programmes == null ? null : Xtream.current(programmes);
    }

    private void showGuideDetail(Channel channel, EpgProgramme programme) {
        if (channel == null) {
            return;
        }
        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(this);
        // With no programme, the preview shows the channel and a loading message.
        if (programme == null) {
            previewTime.setText(channel.num + ". " + channel.name);
            previewTitle.setText("No programme information");
            previewDesc.setText("Guide times are loading, or this channel has no EPG.");
            return;
        }
        // Programme times are stored in seconds and turned into milliseconds for the local time
        // format.
        previewTime.setText(format.format(new Date(programme.startTs * 1000L))
                + " – "
                + format.format(new Date(programme.stopTs * 1000L))
                + "  ·  " + channel.num + ". " + channel.name);
        previewTitle.setText(programme.title);
        String description = programme.description.isEmpty()
                ? "No description for this programme." : programme.description;
        // Past programmes on archive channels gain an OK hint, matching what onPlay does with
        // them.
        if (programme.isPast() && channel.archive) {
            description += "\nOK to catch up this programme.";
        }
        previewDesc.setText(description);
    }

    private void playCatchup(Channel channel, EpgProgramme programme) {
        String url = channel.catchupUrl(session.username, session.password,
                programme.startTs, programme.stopTs);
        Prefs.addHistory(this, channel.name + " · " + programme.title, url, "catchup");
        // Playback returns to live TV. The banner is then rewritten with catch-up text, overriding
        // what playOnDemand set.
        playOnDemand(url, channel.name + " · " + programme.title, Section.TV);
        osdPlaylist.setText("Catch-up  ·  " + channel.playlist.name);
        osdNumber.setText(String.valueOf(channel.num));
        osdName.setText(channel.name);
        osdNow.setText(programme.title);
        osdNext.setText("Left/Right seek  ·  Back to live");
    }

    private void playOnDemand(String url, String title, Section returnTo) {
        // Flags on-demand mode before hideShell, so layoutVideo fills the screen and showOsd
        // leaves the banner up with no timer.
        onDemand = true;
        vodReturn = returnTo;
        // Back to live then loads the channel again instead of resuming this media.
        playingKey = "";
        hideShell();
        osd.setVisibility(View.VISIBLE);
        osdPlaylist.setText("On demand");
        osdNumber.setText("");
        osdName.setText(title == null ? "Playing" : title);
        osdNow.setText("Playing  ·  Left/Right seek");
        osdNext.setText("OK pause  ·  Back to return");
        Prefs.addHistory(this, title, url, "vod");
        playUrl(url);
    }

    private void leaveOnDemand() {
        onDemand = false;
        error.setVisibility(View.GONE);
        // playingKey was cleared on entry, so startStream loads the live channel again. The screen
        // then returns to the section that started playback.
        if (current != null) {
            videoBox.setVisibility(View.VISIBLE);
            startStream(current);
        }
        showShell(vodReturn != null ? vodReturn : Section.TV);
    }

    private void toggleFavorite() {
        if (current == null) {
            return;
        }
        // Refilters when the favorites group is showing and rebuilds My list when it is open, so a
        // removed channel disappears at once. The category counts are redrawn too.
        boolean added = Prefs.toggleFavorite(this, current.key());
        osdNow.setText(added ? "Added to My list" : "Removed from My list");
        if (!shellVisible) {
            showOsd();
        }
        refreshGuideGrid();
        if ("favorites".equalsIgnoreCase(categoryFilter)) {
            applyFilter();
        }
        if (section == Section.LIST) {
            showChannelList("My list", Catalog.liveFavorites(Prefs.favorites(this)));
        }
        catAdapter.notifyDataSetChanged();
    }

    private void seekBy(long deltaMs) {
        if (player == null) {
            return;
        }
        // Clamped to the start and, when the duration is known, to the end. For example, at 5 s a
        // rewind of 10 s seeks to 0.
        long position = Math.max(0, player.getCurrentPosition() + deltaMs);
        long duration = player.getDuration();
        if (duration > 0) {
            position = Math.min(position, duration);
        }
        player.seekTo(position);
        osd.setVisibility(View.VISIBLE);
        if (duration > 0) {
            osdProgress.setProgress((int) Math.max(0, Math.min(100, position * 100 / duration)));
        }
    }

    private void loadVod(boolean shows) {
        vodShows = shows;
        renderVod();
    }

    private void renderVod() {
        vodCats.clear();
        // With no categories, the pane shows a retry message and an empty poster row.
        vodCats.addAll(Catalog.mergedVodCategories(vodShows));
        if (vodCats.isEmpty()) {
            vodCat.setText("No categories");
            vodItems.clear();
            vodTitle.setText(vodShows ? "Shows" : "Movies");
            vodMeta.setText("");
            vodPlot.setText("Could not load categories. Try again in a moment.");
            vodCount.setText("");
            vodFanart.setImageBitmap(null);
            paintVod();
            vodCat.requestFocus();
            return;
        }
        // The genre index is kept across openings and reset to 0 when it falls outside the new
        // list.
        if (vodCatIndex < 0 || vodCatIndex >= vodCats.size()) {
            vodCatIndex = 0;
        }
        applyVodCategory();
        vodCat.requestFocus();
    }

    /**
     * A null, empty or "all" id means no genre filter.
     */
    private static boolean isAllCategory(Category category) {
        return category == null
                || category.id == null
                || category.id.isEmpty()
                || "all".equalsIgnoreCase(category.id);
    }

    /** D-pad on the VOD category row — shift which genre we are browsing. */
    private boolean shiftVodCategory(int delta) {
        if (vodBusy || vodCats.size() < 2) {
            return false;
        }
        // Wraps in both directions. For example, index 0 with delta -1 in 6 genres gives 5.
        vodCatIndex = (vodCatIndex + delta + vodCats.size()) % vodCats.size();
        applyVodCategory();
        return true;
    }

    private void applyVodCategory() {
        Category category;
        if (vodCats.isEmpty()) {
            category = new Category("all", vodShows ? "All shows" : "All movies");
        } else {
            category = vodCats.get(vodCatIndex);
        }
        vodBusy = false;
        vodCat.setText("‹  " + category.name + "  ›");
        vodItems.clear();
        if (vodShows) {
            for (SeriesItem show : Catalog.shows) {
                if (isAllCategory(category) || category.id.equals(show.categoryId)) {
                    vodItems.add(show);
                }
            }
        } else {
            for (VodItem movie : Catalog.movies) {
                if (isAllCategory(category) || category.id.equals(movie.categoryId)) {
                    vodItems.add(movie);
                }
            }
        }
        // The poster index is kept but clamped to the new list, so switching genre stays near the
        // same position.
        vodIndex = vodItems.isEmpty() ? 0 : Math.min(vodIndex, vodItems.size() - 1);
        paintVod();
    }

    private void paintVod() {
        vodCount.setText(vodItems.isEmpty() ? "0 titles" : (vodIndex + 1) + " / " + vodItems.size());
        vodRow.removeAllViews();
        if (vodItems.isEmpty()) {
            vodTitle.setText(vodShows ? "No shows in this category" : "No movies in this category");
            vodMeta.setText("");
            vodPlot.setText("Try another category with Left/Right on the label.");
            vodFanart.setImageBitmap(null);
            return;
        }

        // Render a window of up to 8 posters around the selected one.
        int start = Math.max(0, vodIndex - 2);
        int end = Math.min(vodItems.size(), start + 8);
        if (end - start < 8) {
            start = Math.max(0, end - 8);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // The row is rebuilt on every move. Each card keeps its absolute index for its click,
        // focus and key handlers, and the selected card takes focus.
        for (int i = start; i < end; i++) {
            View card = inflater.inflate(R.layout.row_poster, vodRow, false);
            TextView title = card.findViewById(R.id.poster_title);
            ImageView art = card.findViewById(R.id.poster_image);
            Object item = vodItems.get(i);
            String name;
            String cover;
            if (item instanceof VodItem) {
                VodItem movie = (VodItem) item;
                name = movie.name;
                cover = movie.icon;
            } else {
                SeriesItem show = (SeriesItem) item;
                name = show.name;
                cover = show.cover;
            }
            title.setText(name);
            Images.bind(art, cover);
            card.setSelected(i == vodIndex);

            final int absolute = i;
            card.setOnClickListener(v -> {
                vodIndex = absolute;
                openVodItem(vodItems.get(absolute));
            });
            card.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    vodIndex = absolute;
                    bindVodHighlight();
                }
            });
            card.setOnKeyListener((v, keyCode, event) -> handlePosterKey(absolute, keyCode, event));
            vodRow.addView(card);
            if (i == vodIndex) {
                card.requestFocus();
            }
        }
        bindVodHighlight();
        int focusStart = start;
        // Scrolls after layout, once the card positions are known, leaving 40 px to the left of
        // the selected card.
        vodRow.post(() -> {
            int offset = vodIndex - focusStart;
            if (offset >= 0 && offset < vodRow.getChildCount()) {
                View focused = vodRow.getChildAt(offset);
                vodScroll.smoothScrollTo(Math.max(0, focused.getLeft() - 40), 0);
            }
        });
    }

    private boolean handlePosterKey(int absolute, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left on the first title returns to the genre label. Right on the last title is
            // swallowed, so focus stays on the row.
            if (absolute <= 0) {
                vodCat.requestFocus();
                return true;
            }
            vodIndex = absolute - 1;
            paintVod();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (absolute >= vodItems.size() - 1) {
                return true;
            }
            vodIndex = absolute + 1;
            paintVod();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            vodCat.requestFocus();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            openVodItem(vodItems.get(absolute));
            return true;
        }
        return false;
    }

    private void focusVodPoster() {
        // Focuses the card marked selected, or the first card when none is marked.
        if (vodRow.getChildCount() > 0) {
            int target = 0;
            for (int i = 0; i < vodRow.getChildCount(); i++) {
                if (vodRow.getChildAt(i).isSelected()) {
                    target = i;
                    break;
                }
            }
            vodRow.getChildAt(target).requestFocus();
        }
    }

    private void bindVodHighlight() {
        if (vodItems.isEmpty() || vodIndex < 0 || vodIndex >= vodItems.size()) {
            return;
        }
        Object item = vodItems.get(vodIndex);
        vodCount.setText((vodIndex + 1) + " / " + vodItems.size());
        if (item instanceof VodItem) {
            VodItem movie = (VodItem) item;
            vodTitle.setText(movie.name);
            vodMeta.setText(joinMeta(movie.year, movie.duration, movie.genre, movie.rating, movie.director));
            vodPlot.setText(movie.plot.isEmpty()
                    ? "OK to play. Details load from Northwind when available." : movie.plot);
            Images.bind(vodFanart, movie.backdrop.isEmpty() ? movie.icon : movie.backdrop);
            // Missing details are fetched on a worker thread. The view is redrawn only if the same
            // item is still selected when they arrive.
            if (!movie.detailsLoaded) {
                epgNet.execute(() -> {
                    Xtream.fillVodInfo(movie, session.username, session.password);
                    main.post(() -> {
                        if (alive() && !vodItems.isEmpty() && vodItems.get(vodIndex) == movie) {
                            bindVodHighlight();
                        }
                    });
                });
            }
        } else {
            SeriesItem show = (SeriesItem) item;
            vodTitle.setText(show.name);
            vodMeta.setText(joinMeta(show.year, "", show.genre, show.rating, show.playlist.name));
            vodPlot.setText(show.plot.isEmpty() ? "OK to open episodes." : show.plot);
            Images.bind(vodFanart, show.backdrop.isEmpty() ? show.cover : show.backdrop);
            if (!show.detailsLoaded) {
                epgNet.execute(() -> {
                    Xtream.fillSeriesInfo(show, session.username, session.password);
                    main.post(() -> {
                        if (alive() && !vodItems.isEmpty() && vodItems.get(vodIndex) == show) {
                            bindVodHighlight();
                        }
                    });
                });
            }
        }
    }

    /**
     * Skips blank parts and joins the rest with " · ". For example, "2019", "", "Drama" gives
     * "2019 · Drama".
     */
    private static String joinMeta(String... parts) {
        StringBuilder line = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.trim().isEmpty()) {
                continue;
            }
            if (line.length() > 0) {
                line.append("  ·  ");
            }
            line.append(part.trim());
        }
        return line.toString();
    }

    private void openVodItem(Object item) {
        if (item instanceof VodItem) {
            VodItem movie = (VodItem) item;
            playOnDemand(movie.url(session.username, session.password), movie.name, Section.MOVIES);
        } else if (item instanceof SeriesItem) {
            // A show opens its episode list; a movie plays and returns to Movies.
            openSeries = (SeriesItem) item;
            openEpisodes();
        }
    }

    private void openEpisodes() {
        // The list is cleared at once, so episodes from the previous show never show while the new
        // ones load.
        openSection(Section.EPISODES);
        episodesTitle.setText(openSeries.name);
        episodesStatus.setText("Loading episodes…");
        episodes.clear();
        episodeAdapter.notifyDataSetChanged();

        new Thread(() -> {
            List<Episode> loaded;
            try {
                // The demo takes its sample episodes and stays offline.
                loaded = demoMode ? DemoCatalog.episodes(openSeries)
                        : Xtream.seriesEpisodes(openSeries, session.username, session.password);
            } catch (Exception e) {
                loaded = new ArrayList<>();
            }
            final List<Episode> result = loaded;
            main.post(() -> {
                if (!alive()) {
                    return;
                }
                episodes.clear();
                episodes.addAll(result);
                episodesStatus.setText(episodes.isEmpty() ? "No episodes found."
                        : episodes.size() + " episodes · OK to play");
                episodeAdapter.notifyDataSetChanged();
                episodesList.requestFocus();
            });
        }, "capy-episodes").start();
    }

    private void showChannelList(String title, ArrayList<Channel> rows) {
        listTitle.setText(title);
        listRows.clear();
        listRows.addAll(rows);
        if (rows.isEmpty()) {
            // The empty message depends on the section: My list explains how to star a channel;
            // Recordings reports that no catch-up channels exist.
            listStatus.setText(section == Section.LIST
                    ? "Star a live channel with Yellow or long-press OK."
                    : "No catch-up channels on this account.");
        } else {
            listStatus.setText(rows.size() + (rows.size() == 1 ? " channel" : " channels") + " · OK to watch");
        }
        listAdapter.notifyDataSetChanged();
        listView.requestFocus();
    }

    private void warmSearch() {
        // Live loading runs in the background while the search runs at once on what is already
        // loaded.
        new Thread(() -> Catalog.ensureLive(session.playlists, session.username, session.password), "capy-search-warm").start();
        applySearch();
    }

    private void applySearch() {
        searchHits.clear();
        searchHits.addAll(Catalog.search(searchPending));
        searchAdapter.notifyDataSetChanged();
        // A blank query shows help text; otherwise the status gives the match count or a no-match
        // message.
        if (searchPending.trim().isEmpty()) {
            searchStatus.setText("Type a channel, movie, or show. Movies and Shows search after those lists finish loading.");
        } else if (searchHits.isEmpty()) {
            searchStatus.setText("No matches for “" + searchPending.trim() + "”.");
        } else {
            searchStatus.setText(searchHits.size() + (searchHits.size() == 1 ? " match" : " matches") + " · OK to open");
        }
    }

    private void openSearchHit(SearchHit hit) {
        // A channel switches the guide to its category and tunes fullscreen. A movie plays and
        // returns to Search. A show opens its episodes.
        if (hit.target instanceof Channel) {
            Channel channel = (Channel) hit.target;
            categoryFilter = Catalog.categoryName(channel);
            openSection(Section.TV);
            bindCategoryHeader();
            applyFilter();
            tune(channel, true);
            focusLiveChannels();
        } else if (hit.target instanceof VodItem) {
            VodItem movie = (VodItem) hit.target;
            playOnDemand(movie.url(session.username, session.password), movie.name, Section.SEARCH);
        } else if (hit.target instanceof SeriesItem) {
            openSeries = (SeriesItem) hit.target;
            openEpisodes();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallow confirm/back keys briefly after start or resume so a held key does not act twice.
        if (SystemClock.uptimeMillis() < ignoreKeysUntil) {
            int code = event.getKeyCode();
            // During the guard window, only Back or Escape from the live menu gets through. The
            // other listed keys are swallowed so a held key does not act twice.
            boolean allow = (code == KeyEvent.KEYCODE_BACK
                    || code == KeyEvent.KEYCODE_ESCAPE)
                    && section == Section.TV && shellVisible
                    && liveColumn == LiveColumn.MENU;
            if (!allow && (code == KeyEvent.KEYCODE_BACK
                    || code == KeyEvent.KEYCODE_ESCAPE
                    || code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_GUIDE)) {
                return true;
            }
        }
        // Focus is repaired and live navigation tried before the normal key dispatch, so the live
        // columns see D-pad keys first.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            restoreLiveFocus();
            if (handleLiveNav(event.getKeyCode(), event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Order matters: the open QR, on-demand controls, favorite keys and digits are checked
        // before the fullscreen and shell handling below.
        if (phoneGuideOpen) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                return handleBack();
            }
            return true;
        }
        if (onDemand) {
            // On demand, Back returns to live, Left rewinds 10 s, Right skips 30 s, OK toggles
            // pause, and every other key is swallowed.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                leaveOnDemand();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                seekBy(-10_000);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                seekBy(30_000);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        osdNow.setText("Paused");
                    } else {
                        player.play();
                        osdNow.setText("Playing");
                    }
                }
                osd.setVisibility(View.VISIBLE);
                return true;
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_PROG_YELLOW || keyCode == KeyEvent.KEYCODE_STAR
                || keyCode == KeyEvent.KEYCODE_BOOKMARK || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            toggleFavorite();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Tracking lets a long press of OK reach onKeyLongPress, which toggles the favorite.
            event.startTracking();
        }

        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Digits go to the search box when it has focus; otherwise they start a channel
            // number.
            if (section == Section.SEARCH && searchQuery != null && searchQuery.hasFocus()) {
                return super.onKeyDown(keyCode, event);
            }
            acceptDigit(keyCode - KeyEvent.KEYCODE_0);
            return true;
        }

        // In fullscreen, Back, Guide, Menu and Left open the guide, Up/Down zap, OK and Info show
        // the banner, and every other key is swallowed.
        if (!shellVisible) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
                    || keyCode == KeyEvent.KEYCODE_GUIDE
                    || keyCode == KeyEvent.KEYCODE_MENU
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                showShell(Section.TV);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                zap(-1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                zap(1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_INFO) {
                showOsd();
                return true;
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            return handleBack();
        }

        // On the channel column, keys that arrive while the grid lacks focus are still offered to
        // the grid first.
        if (section == Section.TV && shellVisible && liveColumn == LiveColumn.CHANNELS && epgGrid != null
                && !epgGrid.hasFocus()) {
            return epgGrid.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean handleBack() {
        // Back closes the large QR first. After that, Episodes returns to Shows, any other section
        // returns to live TV, the menu column leaves the app, the category column goes to
        // channels, and the channel column goes fullscreen.
        if (phoneGuideOpen) {
            setPhoneGuideOpen(false);
            if (section == Section.TV) {
                focusLiveChannels();
            }
            return true;
        }
        if (section == Section.EPISODES) {
            openSection(Section.SHOWS);
            focusSectionContent();
            return true;
        }
        if (section != Section.TV) {
            openSection(Section.TV);
            focusLiveChannels();
            return true;
        }
        if (liveColumn == LiveColumn.MENU) {
            leaveApp();
            return true;
        }
        if (liveColumn == LiveColumn.CATEGORIES) {
            focusLiveChannels();
            return true;
        }
        hideShell();
        return true;
    }

    private void persistSession() {
        if (!demoMode && session != null) {
            SessionStore.save(this, session);
        }
    }

    private void leaveApp() {
        // Saves the session and then opens the home screen rather than finishing. If that launch
        // throws, the task moves to the back, and the activity finishes only when that fails too.
        persistSession();
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        } catch (Exception e) {
            if (!moveTaskToBack(true)) {
                finish();
            }
        }
    }

    /**
     * True when any menu entry or one of its children holds focus.
     */
    private boolean sidebarHasFocus() {
        for (View item : navItems) {
            if (item != null && item.hasFocus()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            toggleFavorite();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keys are swallowed for 700 ms after resuming. Playback resumes on live TV or in
        // fullscreen, and the remote helper restarts with the current channel.
        ignoreKeysUntil = SystemClock.uptimeMillis() + 700;
        if (player != null && playing != null && (section == Section.TV || !shellVisible)) {
            player.play();
        }
        if (!demoMode && tvRemote != null && session != null) {
            tvRemote.noteChannel(current);
            tvRemote.start(session);
        }
    }

    @Override
    protected void onPause() {
        // The remote helper stops and the session is saved whenever the screen leaves the
        // foreground.
        if (tvRemote != null) {
            tvRemote.stop();
        }
        persistSession();
        super.onPause();
    }

    @Override
    protected void onStop() {
        persistSession();
        super.onStop();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // alive is cleared first so posted work stops, then queued callbacks are dropped and the
        // workers are interrupted before the player is released.
        alive = false;
        if (tvRemote != null) {
            tvRemote.stop();
        }
        main.removeCallbacksAndMessages(null);
        epgNet.shutdownNow();
        if (player != null) {
            try {
                if (surface != null) {
                    player.clearVideoSurfaceView(surface);
                }
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Category rows show a channel count: favorites and catch-up use their own lists, and other
     * groups use Catalog.liveCount. The active filter's row is marked selected.
     */
    private class CatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return liveCats.size();
        }

        @Override
        public Category getItem(int position) {
            return liveCats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.row_channel, parent, false);
            }
            Category category = liveCats.get(position);
            int count;
            if ("favorites".equalsIgnoreCase(category.id)) {
                count = Catalog.liveFavorites(Prefs.favorites(PlayerActivity.this)).size();
            } else if ("catchup".equalsIgnoreCase(category.id)) {
                count = Catalog.liveArchive().size();
            } else {
                count = Catalog.liveCount(category.id);
            }
            ((TextView) convertView.findViewById(R.id.row_title)).setText(category.name);
            ((TextView) convertView.findViewById(R.id.row_sub)).setText(count + (count == 1 ? " channel" : " channels"));
            convertView.setSelected(category.id.equalsIgnoreCase(categoryFilter));
            return convertView;
        }
    }

    /**
     * Rows for Recordings and My list; the item id is the stream id.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listRows.size();
        }

        @Override
        public Channel getItem(int position) {
            return listRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return listRows.get(position).streamId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.row_channel, parent, false);
            }
            Channel channel = listRows.get(position);
            ((TextView) convertView.findViewById(R.id.row_title)).setText(channel.num + ". " + channel.name);
            ((TextView) convertView.findViewById(R.id.row_sub)).setText(Catalog.categoryName(channel) + " · " + channel.playlist.name);
            return convertView;
        }
    }

    /**
     * Each row shows season, episode number and title, with the series playlist name below.
     */
    private class EpisodeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return episodes.size();
        }

        @Override
        public Episode getItem(int position) {
            return episodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.row_channel, parent, false);
            }
            Episode episode = episodes.get(position);
            ((TextView) convertView.findViewById(R.id.row_title)).setText("S" + episode.season + "E" + episode.number + "  " + episode.title);
            ((TextView) convertView.findViewById(R.id.row_sub)).setText(episode.series.playlist.name);
            return convertView;
        }
    }

    /**
     * Each row shows the hit's own title and subtitle.
     */
    private class SearchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return searchHits.size();
        }

        @Override
        public SearchHit getItem(int position) {
            return searchHits.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.row_channel, parent, false);
            }
            SearchHit hit = searchHits.get(position);
            ((TextView) convertView.findViewById(R.id.row_title)).setText(hit.title);
            ((TextView) convertView.findViewById(R.id.row_sub)).setText(hit.subtitle);
            return convertView;
        }
    }

    private void hideMergeOnlyUi() {
    }
}
