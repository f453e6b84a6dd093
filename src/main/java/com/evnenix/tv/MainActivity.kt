package com.evnenix.tv

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.AttrRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.mediarouter.media.MediaRouter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.data.ActivationStorage
import com.evnenix.tv.data.AppBrowseLayoutStorage
import com.evnenix.tv.data.AppLocaleStorage
import com.evnenix.tv.data.AppThemeStorage
import com.evnenix.tv.data.CategoryVisibilityStorage
import com.evnenix.tv.data.LiveFavoriteStorage
import com.evnenix.tv.data.LiveTvStateStorage
import com.evnenix.tv.data.MovieFavoriteStorage
import com.evnenix.tv.data.MovieStateStorage
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.databinding.ActivityMainBinding
import com.evnenix.tv.main.ActionBindingSection
import com.evnenix.tv.main.ActivationAuthorizationMode
import com.evnenix.tv.main.ActivationDisplay
import com.evnenix.tv.main.ActivationSection
import com.evnenix.tv.main.BrowseSortMode
import com.evnenix.tv.main.CachedLivePreviewEpg
import com.evnenix.tv.main.CachedLiveStream
import com.evnenix.tv.main.CachedMovieStream
import com.evnenix.tv.main.ClassicMovieLayout
import com.evnenix.tv.main.DeviceUpdateQrSection
import com.evnenix.tv.main.DownloadsSection
import com.evnenix.tv.main.FavoritesSection
import com.evnenix.tv.main.FormParts
import com.evnenix.tv.main.HomeHistoryShortcuts
import com.evnenix.tv.main.HomeLayoutSkin
import com.evnenix.tv.main.HomeSection
import com.evnenix.tv.main.HomeStageSection
import com.evnenix.tv.main.KeyDispatch
import com.evnenix.tv.main.ListWiringSection
import com.evnenix.tv.main.LiveNowEpg
import com.evnenix.tv.main.LiveParentalGate
import com.evnenix.tv.main.LivePortrait
import com.evnenix.tv.main.LiveSection
import com.evnenix.tv.main.MovieBrowseSection
import com.evnenix.tv.main.MovieCatalogSection
import com.evnenix.tv.main.MovieDetailSection
import com.evnenix.tv.main.MovieOptionsSection
import com.evnenix.tv.main.MovieParentalGate
import com.evnenix.tv.main.MoviePlaybackSection
import com.evnenix.tv.main.MoviePortrait
import com.evnenix.tv.main.MoviePosterPipeline
import com.evnenix.tv.main.MovieQualityFilter
import com.evnenix.tv.main.MovieSearchSection
import com.evnenix.tv.main.MovieSortMode
import com.evnenix.tv.main.NavDestination
import com.evnenix.tv.main.NavRailLayout
import com.evnenix.tv.main.NavigationSection
import com.evnenix.tv.main.ParentalFlows
import com.evnenix.tv.main.ParentalPinStore
import com.evnenix.tv.main.PendingHomeLiveReturnContext
import com.evnenix.tv.main.PendingHomeMovieReturnContext
import com.evnenix.tv.main.PortalActionsSection
import com.evnenix.tv.main.PortalConnectionSection
import com.evnenix.tv.main.PortalQrPanel
import com.evnenix.tv.main.PortalQrParsing
import com.evnenix.tv.main.PortalSignInPrompt
import com.evnenix.tv.main.SeriesBrowseSection
import com.evnenix.tv.main.SeriesDialogState
import com.evnenix.tv.main.ServerInfoSection
import com.evnenix.tv.main.ServerPage
import com.evnenix.tv.main.ServerPortalEditorSection
import com.evnenix.tv.main.SettingsPage
import com.evnenix.tv.main.StartupSection
import com.evnenix.tv.main.TvShell
import com.evnenix.tv.model.ActivationGrace
import com.evnenix.tv.model.AppActivationState
import com.evnenix.tv.model.AppBrowseLayoutMode
import com.evnenix.tv.model.AppFontFamilyMode
import com.evnenix.tv.model.AppFontSizeMode
import com.evnenix.tv.model.AppThemeMode
import com.evnenix.tv.model.HomeLayoutMode
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.MoviePosterSizeMode
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.PosterCornerStyleMode
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.network.ActivationRequest
import com.evnenix.tv.network.ActivationService
import com.evnenix.tv.network.AppUpdateInfo
import com.evnenix.tv.network.PortalClient
import com.evnenix.tv.network.PortalPairingService
import com.evnenix.tv.network.PortalActivationSyncRequest
import com.evnenix.tv.ui.CategoryAdapter
import com.evnenix.tv.ui.ChannelAdapter
import com.evnenix.tv.ui.HomeLiveHistoryAdapter
import com.evnenix.tv.ui.HomeMovieHistoryAdapter
import com.evnenix.tv.ui.MovieAdapter
import com.evnenix.tv.ui.MovieCategoryAdapter
import com.evnenix.tv.ui.SeriesBrowserAdapter
import com.evnenix.tv.ui.ServerPortalAdapter
import com.evnenix.tv.ui.SettingsCategoryAdapter
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher activity and the host of every section in `main/`: it holds the state they share,
 * the helpers they call (status line, busy overlay, dialogs, clipboard, dp), the player launcher,
 * and it runs [StartupSection] once the screen is built.
 */
class MainActivity : AppCompatActivity() {

    /** The stream the live preview is playing, kept so a cast can take it over. */
    data class PreviewCast(val url: String, val headers: Map<String, String>, val title: String)

    // region screen and sections

    lateinit var binding: ActivityMainBinding
        private set

    val uiHandler = Handler(Looper.getMainLooper())

    val portalStorage by lazy { PortalStorage(this) }
    val activationStorage by lazy { ActivationStorage(this) }
    val activationService by lazy { ActivationService() }
    val portalPairingService by lazy { PortalPairingService() }
    val categoryVisibilityStorage by lazy { CategoryVisibilityStorage(this) }
    val liveFavoriteStorage by lazy { LiveFavoriteStorage(this) }
    val liveTvStateStorage by lazy { LiveTvStateStorage(this) }
    val movieFavoriteStorage by lazy { MovieFavoriteStorage(this) }
    val movieStateStorage by lazy { MovieStateStorage(this) }

    internal val startupSection by lazy { StartupSection(this) }
    internal val navigationSection by lazy { NavigationSection(this) }
    internal val actionBindingSection by lazy { ActionBindingSection(this) }
    internal val activationSection by lazy { ActivationSection(this) }
    internal val portalConnectionSection by lazy { PortalConnectionSection(this) }
    internal val portalActionsSection by lazy { PortalActionsSection(this) }
    internal val serverInfoSection by lazy { ServerInfoSection(this) }
    internal val serverPortalEditorSection by lazy { ServerPortalEditorSection(this) }
    internal val deviceUpdateQrSection by lazy { DeviceUpdateQrSection(this) }
    internal val liveSection by lazy { LiveSection(this) }
    internal val liveParentalGate by lazy { LiveParentalGate(this) }
    internal val liveNowEpg: LiveNowEpg by lazy {
        LiveNowEpg(this).apply {
            // A channel's programme now on arrives later than its row: repaint that row in both lists.
            onUpdated = { id -> listOf(channelAdapter, liveBrowseChannelAdapter).forEach { a -> a.positionOf(id).takeIf { it >= 0 }?.let(a::notifyItemChanged) } }
        }
    }
    internal val movieBrowseSection by lazy { MovieBrowseSection(this) }
    internal val movieCatalogSection by lazy { MovieCatalogSection(this) }
    internal val movieDetailSection by lazy { MovieDetailSection(this) }
    internal val movieOptionsSection by lazy { MovieOptionsSection(this) }
    internal val moviePlaybackSection by lazy { MoviePlaybackSection(this) }
    internal val movieParentalGate by lazy { MovieParentalGate(this) }
    internal val moviePosterPipeline by lazy { MoviePosterPipeline(this) }
    internal val movieSearchSection by lazy { MovieSearchSection(this) }
    internal val seriesBrowseSection by lazy { SeriesBrowseSection(this) }
    internal val homeStageSection by lazy { HomeStageSection(this) }
    internal val homeHistoryShortcuts by lazy { HomeHistoryShortcuts(this) }
    internal val favoritesSection by lazy { FavoritesSection(this) }
    internal val downloadsSection by lazy { DownloadsSection(this) }
    internal val listWiringSection by lazy { ListWiringSection(this) }
    internal val navRailLayout by lazy { NavRailLayout(this) }
    internal val homeLayoutSkin by lazy { HomeLayoutSkin(this) }
    internal val classicMovieLayout by lazy { ClassicMovieLayout(this) }
    internal val portalQrPanel by lazy { PortalQrPanel(this) }
    internal val portalSignInPrompt by lazy { PortalSignInPrompt(this) }

    // The form parts: this build's shell, key handling, portrait layouts and rotate hint.
    internal val tvShellLayout: TvShell by lazy { FormParts.shell(this) }
    private val keyDispatch: KeyDispatch by lazy { FormParts.keyDispatch(this) }
    internal val moviePortraitLayout: MoviePortrait by lazy { FormParts.moviePortrait(this) }
    internal val livePortraitLayout: LivePortrait by lazy { FormParts.livePortrait(this) }
    private val rotateSuggestion by lazy { FormParts.rotateSuggestion(this) }

    // endregion

    // region adapters and list layouts

    internal val categoryAdapter by lazy {
        CategoryAdapter(
            onFocused = { liveSection.focusLiveCategory(it) },
            onSelected = { liveSection.openLiveCategory(it, requestFocus = true, promptForUnlock = true) },
        )
    }
    internal val channelAdapter by lazy {
        ChannelAdapter(
            onFocused = { liveSection.focusLiveChannel(it) },
            onSelected = { liveSection.handleLiveChannelClick(it) },
            showFavouriteToggle = true,
            isFavourite = { liveSection.isFavouriteChannel(it) },
            onFavouriteToggled = { liveSection.toggleFavouriteForChannel(it) },
        ).apply { nowEpg = liveNowEpg }
    }
    private val liveBrowseChannelAdapterLazy = lazy {
        ChannelAdapter(
            onFocused = { liveSection.focusLiveChannel(it) },
            onSelected = { liveSection.handleLiveChannelClick(it) },
            isFavourite = { liveSection.isFavouriteChannel(it) },
        ).apply { nowEpg = liveNowEpg }
    }
    internal val liveBrowseChannelAdapter by liveBrowseChannelAdapterLazy
    fun isLiveBrowseChannelAdapterInitialized(): Boolean = liveBrowseChannelAdapterLazy.isInitialized()
    internal val movieCategoryAdapter by lazy {
        MovieCategoryAdapter(
            onFocused = { movieBrowseSection.focusMovieCategory(it) },
            onSelected = { movieBrowseSection.openMovieCategory(it) },
            onBrowseRequested = { movieBrowseSection.openMovieCategory(it, browseRequested = true) },
        )
    }
    internal val movieAdapter by lazy {
        MovieAdapter(
            onFocused = { movieBrowseSection.handleMovieGridFocus(it) },
            onBindPoster = { movie, itemBinding -> moviePosterPipeline.bindMoviePoster(movie, itemBinding) },
            onSelected = { movieBrowseSection.openMovieDetail(it) },
            columnCountProvider = { movieGridSpanCount },
        )
    }
    internal val homeLiveHistoryAdapter by lazy {
        HomeLiveHistoryAdapter(
            onFocused = { channel ->
                selectedHomeLiveHistoryChannelId = channel.id
                activeHomeSection = HomeSection.TV
            },
            onSelected = { channel -> liveSection.playChannel(channel) },
        )
    }
    internal val homeMovieHistoryAdapter by lazy {
        HomeMovieHistoryAdapter(
            onFocused = { movie ->
                homeMovieSelectionArmed = true
                selectedHomeMovieId = homeStageSection.homeMovieSelectionKey(movie)
                activeHomeSection = HomeSection.MOVIE
            },
            onBindPoster = { movie, image, fallback -> moviePosterPipeline.bindHomeMoviePoster(movie, image, fallback) },
            onSelected = { movie -> homeStageSection.playHomeHistoryMovie(movie) },
            layoutInfo = { listWiringSection.homeMovieHistoryLayoutInfo() },
        )
    }
    internal val seriesSeasonAdapter by lazy {
        SeriesBrowserAdapter(
            onFocused = { seriesBrowseSection.handleSeriesSeasonRowFocused(it) },
            onSelected = { seriesBrowseSection.handleSeriesSeasonRowSelected(it) },
            onNavigationKey = { row, position, keyCode ->
                seriesBrowseSection.handleSeriesSeasonNavigationKey(row, position, keyCode)
            },
        )
    }
    internal val seriesBrowserAdapter by lazy {
        SeriesBrowserAdapter(
            onFocused = { seriesBrowseSection.maybeCenterSeriesBrowserRow(it.id) },
            onSelected = { seriesBrowseSection.handleSeriesBrowserRowSelected(it) },
            onNavigationKey = { row, position, keyCode ->
                seriesBrowseSection.handleSeriesBrowserNavigationKey(row, position, keyCode)
            },
        ).apply {
            // Episode rows show their download state; MENU or a completed hold opens Play/Download.
            downloadStateOf = { downloadsSection.episodeRowState(it) }
            onDownload = { downloadsSection.downloadEpisodeRow(it) }
            onOptions = { row -> downloadsSection.showEpisodeOptions(row) { seriesBrowseSection.handleSeriesBrowserRowSelected(row) } }
        }
    }
    internal val settingsTvCategoryAdapter by lazy {
        SettingsCategoryAdapter { serverInfoSection.toggleManagedCategoryVisibility(it) }
    }
    internal val settingsMovieCategoryAdapter by lazy {
        SettingsCategoryAdapter { serverInfoSection.toggleManagedCategoryVisibility(it) }
    }
    lateinit var serverPortalAdapter: ServerPortalAdapter
    val isServerPortalAdapterInitialized: Boolean get() = this::serverPortalAdapter.isInitialized

    internal val homeMovieHistoryLayoutManager by lazy { GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false) }
    internal val seriesBrowserLayoutManager by lazy { GridLayoutManager(this, 1) }
    internal val seriesSeasonLayoutManager by lazy { LinearLayoutManager(this, RecyclerView.HORIZONTAL, false) }

    /** Columns of the movie grid, as the list wiring last configured them. */
    var movieGridSpanCount = 1

    lateinit var navButtons: List<LinearLayout>
    val isNavButtonsInitialized: Boolean get() = this::navButtons.isInitialized
    lateinit var settingsMenuButtons: List<Button>
    val isSettingsMenuButtonsInitialized: Boolean get() = this::settingsMenuButtons.isInitialized
    var serverMenuButtons: List<View> = emptyList()

    // endregion

    // region shared state: navigation and shell

    internal var currentDestination = NavDestination.HOME
    internal var currentSettingsPage = SettingsPage.DEVICE_INFO
    internal var currentServerPage = ServerPage.SERVER
    var activeHomeSection = HomeSection.NONE
    var homeStartupNavigationLocked = false
    var classicOpenedFromSettings = false
    var returnToPictureOnResume = false
    var setupPageDetailsDirty = false
    var settingsPageSettleJob: Job? = null
    var searchResultsReturn: (() -> Unit)? = null
    var deferredHomeHistoryRefreshRunnable: Runnable? = null
    var activityTeardownStarted = false
        private set
    var suppressCastTeardownFinish = false
        private set

    var appFontFamilyMode = AppFontFamilyMode.DEFAULT
    var appFontSizeMode = AppFontSizeMode.DEFAULT
    var homeLayoutMode = HomeLayoutMode.DEFAULT
    var moviePosterSizeMode = MoviePosterSizeMode.STANDARD
    var posterLabelsEnabled = true
    var posterCornerStyleMode = PosterCornerStyleMode.DEFAULT

    /** The live and movie lists fill the screen (no preview or detail panel beside them). */
    val browseLayoutFull: Boolean get() = AppBrowseLayoutStorage.load(this) == AppBrowseLayoutMode.FULL

    // endregion

    // region shared state: portal and activation

    var currentClient: PortalClient? = null
    var currentPortalConfig: PortalConfig? = null
    var verifiedConnectedPortalConfig: PortalConfig? = null
    var serverPortals: List<ServerPortal> = emptyList()
    var selectedServerPortalCardId = ""
    var serverSelectionBeforeAddPortalId = ""
    var automaticConnectInProgress = false
    var forceStageBusyOverlay = false
    var portalSessionRefreshInProgress = false
        private set
    var refreshPortalSessionOnResume = false
    var lastPortalConnectionErrorMessage: String? = null
        private set
    var deferredStartupFavoriteLoadJob: Job? = null
    var deferredStartupMoviePrefetchJob: Job? = null
    var liveParentalPassword = ""

    var activationState = AppActivationState()
    internal var activationAuthorizationMode = ActivationAuthorizationMode.UNVERIFIED
    var activationBusy = false
    var activationValidationInProgress = false
    val pendingActivationValidationCallbacks = mutableListOf<(Boolean) -> Unit>()
    var activationStatusMessage: CharSequence = ""
        private set
    var activationStatusIsError = false
    var virtualMacDisplayConfirmed = false
    val isVirtualMacDisplayConfirmed: Boolean get() = virtualMacDisplayConfirmed
    var activeServerPortalEditorDialog: AlertDialog? = null
    var activeServerPortalEditorMacText: EditText? = null

    // Phone pairing and the held QR code of the server and update-MAC pages.
    var heldPairId = ""
    var heldPairUrl = ""
    var heldPairExpiresAtMs = 0L
    var heldPairAppliedAt = ""
    var heldPairBitmap: Bitmap? = null
    var prewarmedPairing: Pair<String, String>? = null
    var prewarmedQrBitmap: Bitmap? = null
    var prewarmedExpiresAtMs = 0L
        private set
    var deviceUpdateQrPairId = ""
    var deviceUpdateQrPairingJob: Job? = null
    var deviceUpdateQrPairingSeq = 0
    var deviceUpdateQrPairingStarting = false
    var deviceUpdateQrPairingTerminal = false
    var inlineDeviceUpdateQrLoading = false

    // endregion

    // region shared state: live TV

    var allChannels: List<LiveChannel> = emptyList()
    var categories: List<LiveCategory> = emptyList()
    var portalLiveCategories: List<LiveCategory> = emptyList()
    var displayedLiveChannels: List<LiveChannel> = emptyList()
    var selectedLiveCategory: LiveCategory? = null
    var selectedLiveChannel: LiveChannel? = null
    var favoriteLiveChannelIds: Set<String> = emptySet()
    var hiddenLiveCategoryIds: Set<String> = emptySet()
    var expandedLiveCategoryGroupId = ""
    var activeLiveSearchQuery = ""
    var liveCategoryReturnIdAfterSearch: String? = null
    internal var liveChannelSortMode = BrowseSortMode.DEFAULT
    var activeUnlockedLiveCategoryScopeKey = ""
    var suppressNextLiveChannelPreviewFocusId = ""
    var liveBrowsePreviewActionsArmed = false
    var liveBrowsePanelsCollapsed = false
    var liveBrowsePanelAnimator: android.animation.Animator? = null
    var livePreviewPlayer: ExoPlayer? = null
    var livePreviewCast: PreviewCast? = null
    var livePreviewRequestSeq = 0
    var livePreviewRunnable: Runnable? = null
    internal val livePreviewEpgCacheByChannelKey = LinkedHashMap<String, CachedLivePreviewEpg>()
    val livePreviewEpgLoadingChannelKeys = HashSet<String>()
    internal val liveStreamCacheByChannelId = HashMap<String, CachedLiveStream>()
    var pendingHomeLiveReturnContext: PendingHomeLiveReturnContext? = null
    var stagePendingHomeLiveReturnShellOnPause = false
    var selectedHomeLiveHistoryChannelId = ""
    var browseCastTarget = CastHandoff.Target.NONE
    var browseCastRoute: MediaRouter.RouteInfo? = null
    val isBrowseCasting: Boolean get() = browseCastTarget != CastHandoff.Target.NONE

    // endregion

    // region shared state: movies and series

    var portalMovieCategories: List<MovieCategory> = emptyList()
    var movieCategories: List<MovieCategory> = emptyList()
    var hiddenMovieCategoryIds: Set<String> = emptySet()
    var selectedMovieCategory: MovieCategory? = null
    var selectedMovie: MovieItem? = null
    var displayedMovies: List<MovieItem> = emptyList()
    var displayedMovieBaseSourceMovies: List<MovieItem> = emptyList()
    var displayedMovieSourceCategoryId = ""
    var favoriteMovieKeys: Set<String> = emptySet()
    val movieCacheByCategory = LinkedHashMap<String, List<MovieItem>>()
    val movieTotalCountByCategory = HashMap<String, Int>()
    val movieLastPageByCategory = HashMap<String, Int>()
    val moviePageSizeByCategory = HashMap<String, Int>()
    val movieLoadedPageByCategory = HashMap<String, Int>()
    val movieGroupNextChildCursorByGroupId = HashMap<String, Int>()
    val failedMoviePosterSources = LinkedHashSet<String>()
    val failedMoviePosterRequestUrls = LinkedHashSet<String>()
    internal val movieStreamCacheByMovieId = HashMap<String, CachedMovieStream>()
    var currentMoviePage = 1
    var currentMovieLastPage = 0
    var currentMoviePageSize = 0
    var currentMovieTotalCount = 0
    var moviePageLoadInProgress = false
    internal var movieSortMode = MovieSortMode.DEFAULT
    var activeMovieSearchQuery = ""
    var activeMovieGenreFilter = ""
    var activeMovieYearFilter = ""
    var activeMovieQualityFilter = MovieQualityFilter.ANY
    var activeUnlockedMovieCategoryScopeKey = ""
    var expandedMovieCategoryGroupId = ""
    var isMovieBrowseMode = false
    var isMovieDetailMode = false
    var pendingMovieGridFocusRestoreId = ""
    var pendingMovieFocusSettleMovieId = ""
    var pendingMovieDetailFocusRestoreOnResume = false
    var movieGridDownWaitingAnchorId = ""
    var lastMovieGridVerticalKeyCode = 0
    var lastMovieGridVerticalKeyHandledAtMs = 0L
    var lastMoviePosterPreloadAnchorIndex = -1
    var lastMoviePosterViewportPreloadSignature = Long.MIN_VALUE
    var movieDetailFeedbackOverrideText = ""
    var movieDetailFeedbackOverrideMovieId: String? = ""
    var resolvingMoviePlaybackId = ""
    var moviePlaybackPrefetchDeferred: Deferred<String>? = null
    var moviePlaybackPrefetchMovieId = ""
    var moviePlaybackPrefetchPortalUrl = ""
    var moviePlaybackPrefetchStarted = false
    var movieSeriesProbeInProgress = false
    var movieSeriesProbeSeq = 0
    // Sections read this both as a property and through getSeriesDialogState().
    @get:JvmName("seriesDialogStateValue")
    internal var seriesDialogState: SeriesDialogState? = null
    var seriesEpisodeRevealDone = false
    var pendingSeriesSeasonFocusLoadJob: Job? = null
    var pendingHomeMovieReturnContext: PendingHomeMovieReturnContext? = null
    var stagePendingHomeMovieReturnShellOnPause = false
    var selectedHomeMovieId = ""
    var homeMovieSelectionArmed = false

    /** Clears the one-off feedback line under the movie detail once its time is up. */
    val movieDetailFeedbackClearRunnable = Runnable {
        movieDetailFeedbackOverrideText = ""
        movieDetailFeedbackOverrideMovieId = ""
        if (isMovieDetailMode) movieDetailSection.renderSeriesBrowser(selectedMovie)
    }

    /** Shows the film focus settled on in the preview panel, once focus stayed there long enough. */
    val movieFocusSettleRunnable = Runnable {
        val movieId = pendingMovieFocusSettleMovieId
        pendingMovieFocusSettleMovieId = ""
        if (movieId.isBlank() || currentDestination != NavDestination.MOVIES) return@Runnable
        if (isMovieDetailMode) return@Runnable
        displayedMovies.firstOrNull { it.id == movieId }?.let { movieDetailSection.showMovieDetails(it) }
    }

    // endregion

    // region player launcher

    val playerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            hidePlayerTransitionOverlay()
            // Every player result goes to the live section: it refreshes the lists and restores
            // the returned channel, or opens the page the player's menu asked for.
            liveSection.handlePlayerResult(result.resultCode, result.data)
        }

    // endregion

    // region lifecycle

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppViewSizeHelper.wrap(AppLocaleStorage.wrap(newBase)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The look has to be in place before any view is inflated.
        setTheme(AppLook.activityTheme(this))
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppFontScaleHelper.applyToViewTree(binding.root)
        AppLogging.i("EvneNix", "main_create intent=${intent?.action}")

        activationState = activationStorage.load()
        activationAuthorizationMode = initialActivationAuthorizationMode(activationState)
        activationStatusIsError = activationAuthorizationMode != ActivationAuthorizationMode.VERIFIED &&
            activationState.lastCheckedAtMillis > 0L
        rotateSuggestion.install()

        listWiringSection.wireLists()
        homeHistoryShortcuts.install()
        startupSection.setupNavRail()
        startupSection.setupBackNavigation()
        startupSection.setupSettingsPage()
        startupSection.setupServerPage()
        actionBindingSection.bindActions()
        liveSection.bindCollapsibleLiveGuide()
        liveSection.bindTouchPreviewPlayback()
        startupSection.applyPhase1SettingsFromStorage()
        startupSection.bindStaticHintText()
        tvShellLayout.apply(true)

        val startupConfig = portalStorage.load().normalized()
        selectedServerPortalCardId = portalStorage.loadActivePortalId()
        activationSection.applyConfig(startupConfig)
        navigationSection.selectNavDestination(NavDestination.HOME)
        updateStatus(getString(R.string.status_idle))
        if (startupSection.shouldShowLaunchSplashOnCreate()) {
            binding.launchSplashImage.show()
        }
        if (!startupSection.consumeSettings2ReturnIntentOnCreate(startupConfig)) {
            startupSection.startStartupConnectionFlow(startupConfig)
        }
        startupSection.restoreRequestedSettingsPageIfNeeded()
        uiHandler.post(headerTick)
        offerCrashDiagnostics()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (startupSection.consumeSettings2ReturnIntentOnNewIntent(intent)) return
        startupSection.restoreRequestedSettingsPageIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        rotateSuggestion.onResume()
        keyDispatch.onScreenActive()
        // Licence re-check; the section reuses a result younger than its cache window.
        activationSection.ensureActivationStatusLoaded(
            enforceDemoPortalOnBlocked = true,
            trigger = "check_resume",
        )
        if (refreshPortalSessionOnResume) {
            refreshPortalSessionOnResume = false
            refreshPortalSessionAfterPlayer()
        }
        if (returnToPictureOnResume) {
            returnToPictureOnResume = false
            selectedLiveChannel?.let { channel -> uiHandler.post { liveSection.playChannel(channel) } }
        }
        if (pendingMovieDetailFocusRestoreOnResume) {
            pendingMovieDetailFocusRestoreOnResume = false
            if (isMovieDetailMode) requestMovieDetailPrimaryFocus()
        }
        homeStageSection.refreshHomeHistorySections()
        offerPendingParentalApprovals()
    }

    override fun onPause() {
        keyDispatch.cancelHistoryDeleteHold()
        keyDispatch.onScreenHidden()
        rotateSuggestion.onPause()
        // The live preview must not keep playing behind the player or another app.
        liveSection.cancelLivePreviewRequests()
        if (!isBrowseCasting) liveSection.releaseLivePreviewPlayer()
        pendingHomeMovieReturnContext?.let { pending ->
            if (stagePendingHomeMovieReturnShellOnPause) {
                stagePendingHomeMovieReturnShellOnPause = false
                selectedMovie?.takeIf { it.id == pending.movieId }
                    ?.let { homeStageSection.preparePendingHomeMovieReturnShellIfNeeded(it) }
            }
        }
        pendingHomeLiveReturnContext?.let { pending ->
            if (stagePendingHomeLiveReturnShellOnPause) {
                stagePendingHomeLiveReturnShellOnPause = false
                pending.channelSnapshot?.let { homeStageSection.preparePendingHomeLiveReturnShellIfNeeded(it) }
            }
        }
        super.onPause()
    }

    override fun onDestroy() {
        activityTeardownStarted = true
        suppressCastTeardownFinish = true
        uiHandler.removeCallbacksAndMessages(null)
        runCatching { liveSection.cancelLivePreviewRequests() }
        runCatching { liveSection.releaseLivePreviewPlayer() }
        stopDeviceUpdateQrPairing(showStatus = false)
        rotateSuggestion.release()
        activeServerPortalEditorDialog?.dismiss()
        activeServerPortalEditorDialog = null
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!isBindingInitialized) return
        startupSection.applyServerPortalColumns()
        navigationSection.applyShellMetrics()
        navigationSection.reshowHomeIfCurrent()
        listWiringSection.reconfigureHomeHistoryLayouts()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isBindingInitialized && keyDispatch.dispatchKeyEvent(event)) return true
        return super.dispatchKeyEvent(event)
    }

    /** Keeps the home header's clock and network badge current while the activity lives. */
    private val headerTick = object : Runnable {
        override fun run() {
            if (!canUpdateActivityUi()) return
            val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
            binding.systemTimeText.text = getString(R.string.system_time_badge, time)
            val online = hasActiveNetworkConnection()
            binding.wifiStatusText.text = getString(if (online) R.string.wifi_online else R.string.wifi_offline)
            binding.wifiStatusIcon.alpha = if (online) 1f else 0.4f
            binding.wifiStatusIcon.contentDescription = binding.wifiStatusText.text
            uiHandler.postDelayed(this, HEADER_TICK_MS)
        }
    }

    // endregion

    // region screen helpers

    // Sections ask both as a property and as a call; the JVM names must differ.
    @get:JvmName("bindingInitialized")
    val isBindingInitialized: Boolean get() = this::binding.isInitialized

    fun isBindingInitialized(): Boolean = isBindingInitialized

    /** False once the activity is finishing or gone, so late callbacks leave the views alone. */
    fun canUpdateActivityUi(): Boolean = isBindingInitialized && !isFinishing && !isDestroyed

    fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

    fun resolveThemeColor(@AttrRes attr: Int): Int = resolveThemeColor(this, attr)

    fun resolveThemeDrawable(@AttrRes attr: Int): Drawable = resolveThemeDrawable(this, attr)

    /**
     * Writes the status line. The line is hidden on every page, so [force] also shows the
     * message as a toast where the user must see it.
     */
    fun updateStatus(message: CharSequence?, isError: Boolean = false, force: Boolean = false) {
        val text = message?.toString().orEmpty()
        if (isError) {
            lastPortalConnectionErrorMessage = text
            AppLogging.w("EvneNix", "status_error message=$text")
        }
        if (!canUpdateActivityUi()) return
        binding.statusText.text = text
        binding.statusText.setTextColor(
            resolveThemeColor(if (isError) R.attr.stbColorDanger else R.attr.stbColorTextMuted)
        )
        if (force && text.isNotBlank()) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        }
    }

    /** True while the busy overlay or a connect keeps the screen busy. */
    var appBusy = false
        private set

    /**
     * Shows or hides the busy overlay over the content stage. An automatic connect keeps its own
     * home-stage spinner, so the overlay shows then only when a caller forced it.
     */
    fun setBusy(busy: Boolean, message: String = "") {
        appBusy = busy
        if (!busy) {
            automaticConnectInProgress = false
        }
        if (!canUpdateActivityUi()) return
        val showOverlay = busy && (!automaticConnectInProgress || forceStageBusyOverlay)
        binding.stageBusyOverlay.visibility = if (showOverlay) View.VISIBLE else View.GONE
        binding.stageBusyMessageText.text = message
        binding.stageBusyMessageText.visibility = if (message.isNotBlank()) View.VISIBLE else View.GONE
        if (busy && message.isNotBlank()) updateStatus(message)
    }

    /** A short "Opening …" cover while the player starts, so the list does not flash behind it. */
    fun showPlayerTransitionOverlay(message: String) {
        if (!canUpdateActivityUi()) return
        binding.stageBusyMessageText.text = message
        binding.stageBusyMessageText.visibility = View.VISIBLE
        binding.stageBusyOverlay.visibility = View.VISIBLE
        uiHandler.removeCallbacks(playerTransitionTimeout)
        uiHandler.postDelayed(playerTransitionTimeout, PLAYER_TRANSITION_TIMEOUT_MS)
    }

    private val playerTransitionTimeout = Runnable { hidePlayerTransitionOverlay() }

    private fun hidePlayerTransitionOverlay() {
        uiHandler.removeCallbacks(playerTransitionTimeout)
        if (!canUpdateActivityUi() || appBusy) return
        binding.stageBusyOverlay.visibility = View.GONE
    }

    /** Holds a loaded list back until the launch splash has shown for its minimum time. */
    suspend fun awaitLaunchSplash() {
        if (isBindingInitialized) binding.launchSplashImage.awaitMinimumTime()
    }

    fun requestHideLaunchSplash() {
        if (isBindingInitialized) binding.launchSplashImage.requestHide()
    }

    fun isViewWithin(view: View?, container: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === container) return true
            current = current.parent as? View
        }
        return false
    }

    fun requestFocusOnRecyclerPosition(recycler: RecyclerView, position: Int) {
        if (position < 0) return
        recycler.findViewHolderForAdapterPosition(position)?.itemView?.let { item ->
            item.requestFocus()
            return
        }
        // Not laid out yet: scroll there first and focus once the row exists.
        recycler.scrollToPosition(position)
        recycler.post { recycler.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
    }

    /** Gives focus back to the current page when it was lost to a view that went away. */
    fun requestFallbackFocusIfNeeded() {
        if (!canUpdateActivityUi()) return
        val focused = currentFocus
        if (focused != null && focused.isShown) return
        val target = when (currentDestination) {
            NavDestination.HOME -> binding.navHomeButton
            NavDestination.LIVE_TV_CATEGORIES, NavDestination.LIVE_CHANNELS -> binding.navLiveButton
            NavDestination.MOVIES -> binding.navMoviesButton
            NavDestination.FAVORITES -> binding.navFavoritesButton
            NavDestination.SERVER -> binding.serverPortalRecycler
            NavDestination.SETTINGS -> binding.settingsMenuDeviceInfoButton
            NavDestination.DOWNLOADS -> binding.navMoviesButton
        }
        target.post { target.requestFocus() }
    }

    fun requestMovieDetailPrimaryFocus() {
        if (!isBindingInitialized || !isMovieDetailMode) return
        binding.movieDetailPlayButton.post {
            if (binding.movieDetailPlayButton.isShown) binding.movieDetailPlayButton.requestFocus()
        }
    }

    fun keepSeriesSeasonRowSelected(rowId: String) {
        seriesSeasonAdapter.setSelectedId(rowId)
    }

    fun cancelPendingSeriesSeasonFocusLoad() {
        pendingSeriesSeasonFocusLoadJob?.cancel(CancellationException("season_focus_superseded"))
        pendingSeriesSeasonFocusLoadJob = null
    }

    fun cancelPendingSettingsPageSettleAction() {
        settingsPageSettleJob?.cancel()
        settingsPageSettleJob = null
    }

    internal fun getSeriesDialogState(): SeriesDialogState? = seriesDialogState

    fun refreshSetupPageDetails() = serverInfoSection.refreshSetupPageDetails()

    fun refreshHomeHistorySections() = homeStageSection.refreshHomeHistorySections()

    internal fun selectNavDestination(destination: NavDestination) = navigationSection.selectNavDestination(destination)

    /** Drops the home return of [channelId], or any when blank; another channel's return is kept. */
    fun clearPendingHomeLiveReturnContext(channelId: String = "") {
        val pending = pendingHomeLiveReturnContext ?: return
        if (channelId.isNotBlank() && pending.channelId != channelId) return
        pendingHomeLiveReturnContext = null
        stagePendingHomeLiveReturnShellOnPause = false
    }

    /** Drops the home return of [movieId], or any when blank; another film's return is kept. */
    fun clearPendingHomeMovieReturnContext(movieId: String = "") {
        val pending = pendingHomeMovieReturnContext ?: return
        if (movieId.isNotBlank() && pending.movieId != movieId) return
        pendingHomeMovieReturnContext = null
        stagePendingHomeMovieReturnShellOnPause = false
    }

    fun copyToClipboard(label: String, text: CharSequence, doneMessageRes: Int) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, doneMessageRes, Toast.LENGTH_SHORT).show()
    }

    // endregion

    // region dialogs

    fun appDialogBuilder(): AppDialogBuilder = AppDialogBuilder(this, AppLook.dialogTheme(this))

    /** Shows [dialog] unless the activity is going away. */
    fun showAppDialog(dialog: AlertDialog) {
        if (!canUpdateActivityUi()) return
        dialog.show()
    }

    /** The app's button styling, with focus on [focusButton] so a stray OK does not confirm. */
    fun styleAppDialog(dialog: AlertDialog, focusButton: Int = AlertDialog.BUTTON_POSITIVE) {
        AppDialogBuilder.styleButtons(this, dialog)
        dialog.getButton(focusButton)?.requestFocus()
    }

    fun dialogStyledText(text: CharSequence, @AttrRes colorAttr: Int): CharSequence =
        SpannableString(text).apply {
            setSpan(ForegroundColorSpan(resolveThemeColor(colorAttr)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    /** Wraps dialog content in the padding the app's dialogs use. */
    fun dialogContentView(content: View): View {
        (content.parent as? ViewGroup)?.removeView(content)
        return FrameLayout(this).apply {
            val side = dpToPx(20)
            setPadding(side, dpToPx(8), side, dpToPx(4))
            addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    fun showPortalConnectionFailureDialog(message: String) {
        val dialog = appDialogBuilder()
            .setTitle(dialogStyledText(getString(R.string.home_stage_failed), R.attr.stbColorTextSoft))
            .setMessage(dialogStyledText(message, R.attr.stbColorTextMuted))
            .setPositiveButton(android.R.string.ok, null)
            .create()
        dialog.setOnShowListener { styleAppDialog(dialog) }
        showAppDialog(dialog)
    }

    // endregion

    // region network

    fun hasActiveNetworkConnection(): Boolean {
        if (!ConnectivityTracker.isOnline) return false
        val manager = getSystemService(ConnectivityManager::class.java) ?: return true
        val active = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(active)
        @Suppress("DEPRECATION")
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ?: (manager.activeNetworkInfo?.isConnected == true)
    }

    fun describeNetworkState(): String {
        val manager = getSystemService(ConnectivityManager::class.java)
        val active = manager?.activeNetwork
        val caps = active?.let { manager.getNetworkCapabilities(it) }
        val transport = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        return "online=${hasActiveNetworkConnection()} tracker=${ConnectivityTracker.isOnline} " +
            "active=${active != null} transport=$transport " +
            "internet=${caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true}"
    }

    fun buildThrowableMessageSummary(error: Throwable): String {
        val parts = generateSequence(error) { it.cause }
            .take(3)
            .map { cause -> "${cause.javaClass.simpleName}: ${cause.message.orEmpty()}".trim() }
            .toList()
        return parts.joinToString(" <- ")
    }

    fun friendlyPortalConnectionErrorMessage(error: Throwable): String {
        val summary = buildThrowableMessageSummary(error).lowercase(Locale.US)
        return when {
            !hasActiveNetworkConnection() -> getString(R.string.portal_connect_error_no_network)
            "429" in summary || "rate limit" in summary -> getString(R.string.status_portal_rate_limited, 60)
            else -> PortalErrorClassifier.message(this, error, buildThrowableMessageSummary(error))
        }
    }

    /** Why [episodeTitle] offers nothing to play: no stream, or the error the portal gave. */
    fun buildSeriesQualityFailureMessage(episodeTitle: String, error: Throwable? = null): String {
        val detail = error?.let { buildThrowableMessageSummary(it) }.orEmpty()
        return if (detail.isBlank()) getString(R.string.status_series_quality_empty_episode)
        else getString(R.string.status_series_quality_failed, episodeTitle, detail)
    }

    // endregion

    // region portal

    /** Connects [config] (the current or stored portal when null) the way a user asks for it. */
    fun connectPortal(
        config: PortalConfig? = null,
        navigateHomeOnSuccess: Boolean = true,
        showUi: Boolean = true,
    ) = portalConnectionSection.connectPortal(
        configOverride = config,
        navigateOnSuccess = navigateHomeOnSuccess,
        showFailureDialog = showUi,
        showBusyOverlay = showUi,
    )

    fun isDemoPortalConfig(config: PortalConfig): Boolean =
        config.normalized().baseUrl.trimEnd('/').equals(PortalStorage.DEFAULT_DEMO_PORTAL_URL.trimEnd('/'), ignoreCase = true)

    fun currentActiveServerPortal(): ServerPortal? = portalStorage.loadActivePortal()

    /** The saved portal that matches the config that just connected (URL and MAC, any case). */
    fun resolveSuccessfulConnectedPortal(config: PortalConfig, connected: ServerPortal? = null): ServerPortal? {
        if (connected != null) return connected
        val normalized = config.normalized()
        return portalStorage.loadPortals().firstOrNull { portal ->
            val saved = portal.toConfig().normalized()
            saved.baseUrl.equals(normalized.baseUrl, ignoreCase = true) &&
                saved.macAddress.equals(normalized.macAddress, ignoreCase = true)
        }
    }

    fun loadCategoryVisibilityState(baseUrl: String) {
        hiddenLiveCategoryIds = categoryVisibilityStorage.loadHiddenIds(CategoryVisibilityStorage.Kind.TV, baseUrl)
        hiddenMovieCategoryIds = categoryVisibilityStorage.loadHiddenIds(CategoryVisibilityStorage.Kind.MOVIE, baseUrl)
    }

    fun currentVisibilityScope(): String = currentPortalConfig?.baseUrl.orEmpty()

    /** The movie catalog of [config], through the current client when it serves that portal. */
    suspend fun loadMovieCatalog(config: PortalConfig): MovieCatalog {
        val client = currentClient?.takeIf { it.baseUrl.equals(config.baseUrl, ignoreCase = true) }
            ?: PortalClient.shared(this, config)
        return client.loadMovieCatalog()
    }

    /**
     * The background half of saving an edited portal: makes it the default when asked, then
     * tells the backend about it (as its active portal when it is the default).
     */
    suspend fun savePortalInBackground(makeDefault: Boolean, saved: ServerPortal, context: Context) {
        val storage = PortalStorage(context)
        val isDefault = withContext(Dispatchers.IO) {
            if (makeDefault) storage.setDefaultPortalId(saved.id)
            makeDefault || saved.id == storage.loadDefaultPortalId()
        }
        runCatching { syncConnectedPortalActivationToBackend(saved, saved.toConfig(), isDefault) }
            .onFailure { error -> AppLogging.w("EvneNix", "portal_save_sync_failed summary=${buildThrowableMessageSummary(error)}") }
    }

    /** Tells the backend which portals this device uses, so a move or restore finds them. */
    suspend fun syncConnectedPortalActivationToBackend(portal: ServerPortal, config: PortalConfig, makeActive: Boolean = true) {
        if (isDemoPortalConfig(config) || !isCustomPortalAccessAllowed()) return
        val deviceId = buildActivationDeviceId()
        if (deviceId.isBlank()) return
        val request = PortalActivationSyncRequest(
            deviceId = deviceId,
            platform = buildActivationDeviceVendor(),
            portalId = portal.remotePortalId,
            portalName = portal.name,
            portalUrl = config.baseUrl,
            macAddress = config.macAddress,
            portalKind = config.kind.name.lowercase(Locale.US),
            username = config.username,
            password = config.password,
            epgUrl = config.epgUrl,
            epgOffsetMinutes = config.epgOffsetMinutes,
            streamFormat = config.streamFormat,
            makeActive = makeActive,
        )
        val response = withContext(Dispatchers.IO) { activationService.activatePortal(request) }
        AppLogging.i("EvneNix", "portal_activation_sync ok=${response.ok} slot=${portal.slot} active=$makeActive")
    }

    /** After the player, the portal session may have lapsed: authorize it again quietly. */
    private fun refreshPortalSessionAfterPlayer() {
        val config = verifiedConnectedPortalConfig ?: return
        if (portalSessionRefreshInProgress || isDemoPortalConfig(config)) return
        portalSessionRefreshInProgress = true
        lifecycleScope.launch {
            try {
                val refreshed = withContext(Dispatchers.IO) { refreshedPortalClient(this@MainActivity, config) }
                if (refreshed != null && verifiedConnectedPortalConfig == config) {
                    currentClient = refreshed
                    AppLogging.i("EvneNix", "portal_session_refreshed portal=${config.baseUrl}")
                } else if (refreshed == null) {
                    AppLogging.w("EvneNix", "portal_session_refresh_failed portal=${config.baseUrl}")
                }
            } finally {
                portalSessionRefreshInProgress = false
            }
            portalConnectionSection.quietCatalogRefreshIfStale()
        }
    }

    // endregion

    // region activation

    internal fun initialActivationAuthorizationMode(state: AppActivationState): ActivationAuthorizationMode = when {
        state.isBlocked -> ActivationAuthorizationMode.BLOCKED
        ActivationGrace.covers(this, state) -> ActivationAuthorizationMode.VERIFIED
        else -> ActivationAuthorizationMode.UNVERIFIED
    }

    /** Paid access: a verified check (or its offline grace) that grants active or trial. */
    fun isCustomPortalAccessAllowed(): Boolean =
        activationAuthorizationMode == ActivationAuthorizationMode.VERIFIED && activationState.allowsPaidAccess()

    fun isActivationBlocked(): Boolean = !isCustomPortalAccessAllowed()

    @get:JvmName("activationBlocked")
    val isActivationBlocked: Boolean get() = isActivationBlocked()

    /** True when [config] (the current one by default) is a custom portal the licence does not allow. */
    fun isCustomPortalAccessRestricted(config: PortalConfig? = currentPortalConfig): Boolean {
        if (config != null && isDemoPortalConfig(config)) return false
        return !isCustomPortalAccessAllowed()
    }

    fun isCustomPortalUpdatesBlocked(): Boolean = isActivationBlocked()

    /** The expired notice, or null while the licence is not refused. */
    fun activationExpiredMessage(): String? {
        if (!isActivationBlocked() || activationAuthorizationMode == ActivationAuthorizationMode.UNVERIFIED &&
            activationState.lastCheckedAtMillis == 0L
        ) {
            return null
        }
        return when {
            activationState.isReseller && activationState.normalizedStatus == AppActivationState.STATUS_EXPIRED ->
                getString(R.string.activation_expired_contact_provider)
            activationState.isReseller && activationState.isBlocked ->
                getString(R.string.activation_inactive_contact_provider)
            else -> buildActivationRestrictionStatusMessage()
        }
    }

    fun buildActivationRestrictionStatusMessage(): String = getString(
        when {
            activationAuthorizationMode == ActivationAuthorizationMode.UNVERIFIED -> R.string.settings_activation_demo_only_unverified
            activationState.normalizedStatus == AppActivationState.STATUS_BLOCKED -> R.string.settings_activation_demo_only_blocked
            else -> R.string.settings_activation_demo_only_expired
        }
    )

    /** Playback needs paid access (the demo portal included); otherwise the refusal is shown and false returned. */
    fun ensureActivationAllowsPlayback(): Boolean {
        if (isCustomPortalAccessAllowed()) return true
        updateStatus(buildActivationRestrictionStatusMessage(), isError = true, force = true)
        return false
    }

    /** Stores a state the backend reported and derives the authorization from it. */
    fun applyActivationState(
        status: String,
        expiry: String,
        virtualMac: String,
        storedUserEmail: String,
        licenseSource: String,
        resellerContact: String,
        licensePlan: String,
        shortCode: String,
        expiryInstant: String,
        fromBackend: Boolean,
    ) {
        val now = System.currentTimeMillis()
        activationState = activationState.copy(
            status = status,
            expiryDate = expiry,
            lastCheckedAtMillis = if (fromBackend) now else activationState.lastCheckedAtMillis,
            backendVirtualMac = activationState.backendVirtualMac.ifBlank { virtualMac },
            ownerEmail = storedUserEmail,
            licenseSource = licenseSource,
            resellerContact = resellerContact,
            plan = licensePlan,
            shortCode = shortCode,
            expiryEndIso = expiryInstant,
        )
        activationStorage.save(activationState)
        activationAuthorizationMode = when {
            activationState.allowsPaidAccess() -> {
                if (fromBackend) ActivationGrace.recordGood(this, now)
                ActivationAuthorizationMode.VERIFIED
            }
            activationState.isBlocked -> ActivationAuthorizationMode.BLOCKED
            else -> ActivationAuthorizationMode.UNVERIFIED
        }
        activationStatusIsError = !activationState.allowsPaidAccess()
        AppLogging.i(
            "EvneNix",
            "activation_state_applied status=${activationState.normalizedStatus} mode=$activationAuthorizationMode",
        )
    }

    /**
     * A check that got no answer: the stored state keeps its access only inside the offline grace
     * of the last good check; otherwise the device counts as unverified.
     */
    fun markActivationValidationFailed(trigger: String, reason: String) {
        activationAuthorizationMode = if (ActivationGrace.covers(this, activationState)) {
            ActivationAuthorizationMode.VERIFIED
        } else if (activationState.isBlocked) {
            ActivationAuthorizationMode.BLOCKED
        } else {
            ActivationAuthorizationMode.UNVERIFIED
        }
        activationStatusIsError = activationAuthorizationMode != ActivationAuthorizationMode.VERIFIED
        if (activationStatusIsError) {
            setActivationMessage(buildActivationRestrictionStatusMessage(), true)
        }
        AppLogging.w("EvneNix", "activation_validation_failed trigger=$trigger reason=$reason mode=$activationAuthorizationMode")
    }

    fun setActivationMessage(message: CharSequence, isError: Boolean) {
        activationStatusMessage = message
        activationStatusIsError = isError
    }

    /**
     * Offers a newer build the licence reply advertised, once per build when the updater handles
     * updates itself; "Update now" hands over to the updater.
     */
    fun handleAppUpdateInfo(info: AppUpdateInfo?, trigger: String) {
        if (info == null || !info.hasUpdateSignal || info.latestBuild <= BuildConfig.VERSION_CODE) return
        if (!canUpdateActivityUi() || !AutoUpdater.shouldShowStartupNotice(this, info.latestBuild)) return
        AppLogging.i("EvneNix", "app_update_offered trigger=$trigger build=${info.latestBuild} required=${info.required}")
        val builder = appDialogBuilder()
            .setTitle(dialogStyledText(info.title.ifBlank { getString(R.string.settings2_update_notice_title) }, R.attr.stbColorTextSoft))
            .setMessage(dialogStyledText(info.message.ifBlank { info.latestVersion }, R.attr.stbColorTextMuted))
            .setPositiveButton(R.string.update_now_button) { _, _ ->
                AutoUpdater.updateNow(this, info.latestBuild, info.downloadUrl) { status -> updateStatus(status, force = true) }
            }
        if (!info.required) builder.setNegativeButton(android.R.string.cancel, null)
        val dialog = builder.create()
        dialog.setOnShowListener { styleAppDialog(dialog) }
        showAppDialog(dialog)
    }

    /** The last run crashed: its log goes to support only when the user says yes. */
    private fun offerCrashDiagnostics() {
        if (!SupportDiagnostics.hasCrashLog(this)) return
        val message = listOf(R.string.diag_consent_message, R.string.diag_consent_fact_what, R.string.diag_consent_fact_private)
            .joinToString("\n") { getString(it) }
        val dialog = appDialogBuilder()
            .setTitle(dialogStyledText(getString(R.string.diag_consent_title_crash), R.attr.stbColorTextSoft))
            .setMessage(dialogStyledText(message, R.attr.stbColorTextMuted))
            .setPositiveButton(R.string.diag_consent_send) { _, _ ->
                SupportDiagnostics.send(this, "crash") { code, _ ->
                    runOnUiThread { Toast.makeText(this, if (code != null) R.string.diag_consent_sent else R.string.diag_consent_failed, Toast.LENGTH_LONG).show() }
                }
            }
            .setNegativeButton(R.string.diag_consent_not_now, null)
            .create()
        dialog.setOnShowListener { styleAppDialog(dialog) }
        showAppDialog(dialog)
    }

    fun sanitizeActivationCodeText(raw: String): String =
        raw.uppercase(Locale.US).filter { it.isLetterOrDigit() || it == '-' }.trim('-')

    fun buildActivationDeviceId(): String = PortalStorage.resolveStableDeviceId(this)

    /** The platform this build registers as with the backend; its device ids carry the same prefix. */
    fun buildActivationDeviceVendor(): String = DEVICE_PLATFORM

    fun buildActivationDisplayDeviceId(): CharSequence =
        buildActivationDeviceId().substringAfter(':').uppercase(Locale.US)
            .ifBlank { getString(R.string.settings_activation_status_unknown) }

    fun buildDeviceModelLabel(): String =
        listOf(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty())
            .map { it.trim() }.filter { it.isNotBlank() }.distinct().joinToString(" ")

    /** A licence check cannot name the device without its id; the page then shows why. */
    fun ensureActivationDeviceIdentityAvailable(showMessage: Boolean): Boolean {
        if (buildActivationDeviceId().isNotBlank()) return true
        if (showMessage || currentDestination == NavDestination.SETTINGS) {
            setActivationMessage(getString(R.string.settings_activation_identity_error), true)
        }
        return false
    }

    fun buildActivationRequest(licenseCode: String = "", confirmTransfer: Boolean = false): ActivationRequest =
        ActivationRequest(
            deviceId = buildActivationDeviceId(),
            platform = buildActivationDeviceVendor(),
            virtualMac = resolvedCurrentVirtualMac(),
            deviceVendor = Build.MANUFACTURER.orEmpty().trim(),
            deviceModel = buildDeviceModelLabel(),
            firmware = Build.VERSION.RELEASE.orEmpty(),
            connectionStatus = if (hasActiveNetworkConnection()) "online" else "offline",
            licenseCode = licenseCode,
            confirmTransfer = confirmTransfer,
        )

    fun buildSubmitActivationRequest(licenseCode: String, confirmTransfer: Boolean): ActivationRequest =
        buildActivationRequest(licenseCode, confirmTransfer)

    /** The device's virtual MAC: the current portal's, else the stored default one. */
    fun resolvedCurrentVirtualMac(): String =
        currentPortalConfig?.takeUnless { it.macAddress.isBlank() }?.macAddress?.trim()?.uppercase(Locale.US)
            ?: portalStorage.loadDefaultMac().trim().uppercase(Locale.US)

    fun displayVirtualMacLabel(): String =
        if (virtualMacDisplayConfirmed) resolvedCurrentVirtualMac().ifBlank { "-" }
        else getString(R.string.virtual_mac_checking)

    fun currentThemeMode(): AppThemeMode = AppThemeStorage.load(this)

    // endregion

    // region phone pairing

    fun setInlineDeviceUpdateQrStatus(message: String, isError: Boolean = false) {
        if (!canUpdateActivityUi()) return
        binding.settingsUpdateMacQrStatusText.text = message
        binding.settingsUpdateMacQrStatusText.setTextColor(
            resolveThemeColor(if (isError) R.attr.stbColorDanger else R.attr.stbColorTextMuted)
        )
        binding.settingsUpdateMacQrProgress.visibility = if (inlineDeviceUpdateQrLoading) View.VISIBLE else View.GONE
        portalQrPanel.showStatus(message, isError)
    }

    fun resetInlineDeviceUpdateQrPanel() {
        if (!canUpdateActivityUi()) return
        inlineDeviceUpdateQrLoading = false
        binding.settingsUpdateMacQrImage.setImageResource(R.drawable.qr_placeholder)
        binding.settingsUpdateMacQrProgress.visibility = View.GONE
        binding.settingsUpdateMacQrStatusText.text = getString(R.string.settings_device_update_qr_idle)
        binding.settingsUpdateMacQrStatusText.setTextColor(resolveThemeColor(R.attr.stbColorTextMuted))
    }

    /** Stops the pairing poll; the held code itself stays valid until it expires. */
    fun stopDeviceUpdateQrPairing(resetVisibleState: Boolean = false, showStatus: Boolean = true) {
        deviceUpdateQrPairingSeq++
        deviceUpdateQrPairingJob?.cancel()
        deviceUpdateQrPairingJob = null
        deviceUpdateQrPairingStarting = false
        inlineDeviceUpdateQrLoading = false
        if (resetVisibleState) {
            deviceUpdateQrPairId = ""
            resetInlineDeviceUpdateQrPanel()
        }
        if (showStatus && canUpdateActivityUi()) {
            setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_cancelled))
        }
    }

    /** Cancels the portal editor's pairing [pairId] on the backend; the editor calls this off the main thread. */
    fun stopRemotePairing(pairId: String) {
        val response = runCatching { portalPairingService.cancelPairing(pairId) }.getOrNull()
        AppLogging.i("EvneNix", "portal_qr_pairing_cancel pairId=$pairId ok=${response?.ok}")
    }

    /** Relaunches the app from its launcher entry, after a move or an applied portal change. */
    fun restartApp(reason: String) {
        AppLogging.i("EvneNix", "app_restart reason=$reason")
        val relaunch = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(relaunch)
        finishAffinity()
    }

    fun exitApplication() {
        activityTeardownStarted = true
        suppressCastTeardownFinish = true
        if (isBrowseCasting) stopBrowseCastAndReleasePlayer()
        AppExit.exit(this)
    }

    /** Ends the cast that browsing started and frees the preview player. */
    fun stopBrowseCastAndReleasePlayer() {
        val target = browseCastTarget
        val route = browseCastRoute
        browseCastTarget = CastHandoff.Target.NONE
        browseCastRoute = null
        livePreviewCast = null
        liveSection.releaseLivePreviewPlayer()
        if (target != CastHandoff.Target.NONE) {
            lifecycleScope.launch(Dispatchers.IO) { runCatching { CastHandoff.stop(this@MainActivity, target, route) } }
        }
    }

    private fun offerPendingParentalApprovals() {
        if (!ParentalPinStore.isEnabled(this)) return
        lifecycleScope.launch {
            val reply = withContext(Dispatchers.IO) { pendingParentalApprovals(this@MainActivity) }
            if (reply.getOrNull()?.ok == true && canUpdateActivityUi()) {
                ParentalFlows.offerPendingApproval(this@MainActivity)
            }
        }
    }

    // endregion

    private companion object {
        const val HEADER_TICK_MS = 30_000L
        const val PLAYER_TRANSITION_TIMEOUT_MS = 4_000L
        const val DEVICE_PLATFORM = "firetv"
    }
}
