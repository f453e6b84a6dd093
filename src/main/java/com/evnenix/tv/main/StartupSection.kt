/*
 * Runs the main screen's navigation and start-up for the host activity: it wires the nav rail, the
 * settings menu and the server portal grid, routes Back by destination, and drives start-up
 * through terms, portal presence, a one-time network wait, the licence check and the portal
 * connection. It also handles the round trip to the Settings2 activity. openSettings2 fills
 * MainActivityRuntimeCache (cached runtime state, a pending-restore flag and the destination and
 * page names) before starting Settings2. consumeSettings2ReturnIntentOnCreate or
 * consumeSettings2ReturnIntentOnNewIntent then reads and clears that cache and the return extras.
 * Methods act on the activity's own fields and sibling sections, mostly through with(host), so
 * every change here is a change to host state.
 */
package com.evnenix.tv.main

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.text.SpannableString
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.evnenix.tv.AppLogging
import com.evnenix.tv.AppLook
import com.evnenix.tv.CachedMainActivityRuntimeState
import com.evnenix.tv.MainActivity
import com.evnenix.tv.MainActivityRuntimeCache
import com.evnenix.tv.PendingSettingsReturnUiState
import com.evnenix.tv.R
import com.evnenix.tv.Settings2ActivityBase
import com.evnenix.tv.data.LegalAcceptance
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.TvShellMode
import com.evnenix.tv.ui.ServerPortalAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps only two start-up flags of its own; every other value it reads or writes belongs to the
 * host activity.
 */
internal class StartupSection(private val host: MainActivity) {
    private companion object {
        /**
         * Default delay for schedulePortalBoundHomeHistoryRefresh; requests arriving within this
         * window collapse into one refresh.
         */
        const val HOME_HISTORY_REFRESH_DELAY_MS = 400L
        /**
         * Span count for the server portal grid in any orientation other than portrait.
         */
        const val SERVER_PORTAL_COLUMNS = 3
        const val SERVER_PORTAL_COLUMNS_PORTRAIT = 2
        /**
         * Upper bound passed to awaitNetworkOrDelay while start-up waits for a network; the wait
         * happens at most once per instance.
         */
        const val STARTUP_ACTIVATION_NETWORK_WAIT_MS = 4000L
    }
    /**
     * Becomes true on the first offline start attempt, so the re-entry after the wait goes on to
     * the licence check even if the device is still offline.
     */
    private var startupWaitedForNetwork = false
    /** Set once the terms were offered at this start, so declining them does not ask again. */
    private var startupTermsOffered = false

    /**
     * The settings button gets a listener but is left out of navButtons, while the Settings2
     * button is in that list.
     */
    fun setupNavRail() = with(host) {
        navButtons = listOf(
            binding.navHomeButton,
            binding.navLiveButton,
            binding.navMoviesButton,
            binding.navFavoritesButton,
            binding.navRefreshButton,
            binding.navServerButton,
            binding.navSettings2Button
        )
        binding.navHomeButton.setOnClickListener {
            navigationSection.selectNavDestination(NavDestination.HOME)
        }
        binding.navLiveButton.setOnClickListener {
            autoStartLiveTvFromNav()
        }
        binding.navMoviesButton.setOnClickListener {
            navigationSection.selectNavDestination(NavDestination.MOVIES)
            movieBrowseSection.loadMoviesIfNeeded()
        }
        binding.navRefreshButton.setOnClickListener {
            confirmRefreshFromNav()
        }
        binding.navFavoritesButton.setOnClickListener {
            navigationSection.selectNavDestination(NavDestination.FAVORITES)
        }
        // Called during rail setup, before the asynchronous update check below is launched.
        deviceUpdateQrSection.sendPendingRestartAck()
        // The update check runs on the IO dispatcher. The nav button is installed only if the host
        // can still update its UI once the check returns, since the activity may be gone by then.
        lifecycleScope.launch {
            val hasUpdate = withContext(Dispatchers.IO) {
                checkUpdateAvailable(host)
            }
            if (hasUpdate && host.canUpdateActivityUi()) {
                downloadsSection.installNavButton()
            }
        }
        // Besides switching destination, this passes true so the portal grid asks for focus after
        // layout.
        binding.navServerButton.setOnClickListener {
            navigationSection.selectNavDestination(NavDestination.SERVER)
            selectServerPage(ServerPage.SERVER, true)
        }
        binding.navSettings2Button.setOnClickListener {
            openSettings2()
        }
        // This button stays inside this activity on the device-info settings page, whereas the
        // Settings2 button starts a separate activity.
        binding.navSettingsButton.setOnClickListener {
            navigationSection.selectNavDestination(NavDestination.SETTINGS)
            navigationSection.selectSettingsPage(SettingsPage.DEVICE_INFO, true)
        }
    }

    /**
     * Jumps straight to a playing channel when possible. With no client or an empty channel list,
     * it only shows the category list and either focuses the selected category or reports that
     * live data is loading.
     */
    fun autoStartLiveTvFromNav(): Unit = with(host) {
        if (currentClient == null || allChannels.isEmpty()) {
            navigationSection.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
            if (categories.isNotEmpty()) {
                liveSection.focusSelectedLiveCategory()
            } else {
                updateStatus(getString(R.string.status_loading_live))
            }
            return@with
        }

        // The channel is chosen in order: the currently selected channel, then the first history
        // entry for this portal, then the first channel overall. Null here means every source was
        // empty.
        val channel = selectedLiveChannel
            ?: liveSection.historyChannelsForCurrentPortal().firstOrNull()
            ?: allChannels.firstOrNull()
        if (channel == null) {
            navigationSection.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
            updateStatus(getString(R.string.empty_channels), true)
            return@with
        }

        // The channel list comes from the resolved category. It falls back to all channels when
        // there is no category or the category resolves to nothing. For example, a category whose
        // channels are all filtered out still opens with allChannels.
        val targetCategory = resolveLiveAutoStartCategory(channel)
        val targetChannels = targetCategory?.let(liveSection::resolveChannelsForCategory).orEmpty()
            .ifEmpty { allChannels }
        navigationSection.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
        // With no category to apply, the embedded category selection is skipped and only the
        // channel focus happens.
        if (targetCategory != null) {
            liveSection.applyEmbeddedLiveCategorySelection(targetCategory, true, targetChannels, channel.id)
        }
        liveSection.focusLiveChannel(channel, true)
    }

    /**
     * Takes the parental gate's category for the channel only if it is a real, listed, non-group
     * category that is neither "all" nor synthetic. Otherwise it uses the selected category, then
     * the first category. The result is null only when all three are missing.
     */
    private fun resolveLiveAutoStartCategory(channel: LiveChannel): LiveCategory? = with(host) {
        liveParentalGate.resolveLiveScopeCategoryForChannel(channel, null)
            ?.takeIf { category ->
                !category.isGroup &&
                    category.id != "all" &&
                    !ParentalControl.isSyntheticLiveCategoryId(category.id) &&
                    host.liveSection.findLiveCategoryById(category.id) != null
            }
            ?: selectedLiveCategory
            ?: categories.firstOrNull()
    }

    /**
     * Shows the confirm dialog. The trailing block handed to DesignedConfirm.show is where
     * refreshActivePortalFromNav is called, so the refresh does not run from this method directly.
     */
    internal fun confirmRefreshFromNav(): Unit = with(host) {
        DesignedConfirm.show(
            this,
            R.drawable.nav_refresh,
            getString(R.string.nav_refresh_confirm_title),
            "",
            emptyList(),
            getString(android.R.string.cancel),
            getString(R.string.nav_refresh_confirm_button),
            null,
            getString(R.string.nav_refresh_confirm_message),
            true
        ) {
            refreshActivePortalFromNav()
        }
    }

    /**
     * Ignored while the app is busy, unless the busy state comes from an automatic connect.
     * Without an active portal, it only shows a status message.
     */
    fun refreshActivePortalFromNav(): Unit = with(host) {
        if (appBusy && !automaticConnectInProgress) return@with
        val activePortal = host.currentActiveServerPortal()
        if (activePortal == null) {
            updateStatus(getString(R.string.status_connect_portal_first), true)
            return@with
        }

        // The selected card id is set before the cards are refreshed, so the refreshed grid
        // highlights the portal being reconnected.
        selectedServerPortalCardId = activePortal.id
        serverInfoSection.refreshServerPortalCards(activePortal.id)
        AppLogging.i("EvneNix", "portal_refresh_triggered source=nav activePortal=${activePortal.id} slot=${activePortal.slot}")
        // A locked portal is stored and connected under the "demo-portal" id with a failure dialog
        // enabled. Unlocked portals go through the saved-portal connect path instead.
        if (activePortal.locked) {
            val demoConfig = activePortal.toConfig()
            portalStorage.setActivePortal("demo-portal", demoConfig)
            activationSection.applyConfig(demoConfig)
            serverInfoSection.refreshServerPortalCards("demo-portal")
            this.portalConnectionSection.connectPortal(demoConfig, false, false, true, showFailureDialog = true)
        } else {
            portalActionsSection.connectSavedServerPortal(activePortal)
        }
    }

    /**
     * forcedPage overrides the page worked out from the current screen.
     */
    fun openSettings2(forcedPage: String? = null) {
        // The cache is filled before Settings2 starts, so a recreated or returning activity can
        // rebuild its channels, categories and client without reconnecting. This step does nothing
        // when there is no client.
        cacheRuntimeStateForSettingsReturn()
        // The pending flag and names are set even when no runtime state was cached; on return,
        // restoreRuntimeStateAfterSettingsIfPossible clears the flag and the UI-only restore is
        // used instead.
        MainActivityRuntimeCache.pendingSettingsReturnRestore = true
        MainActivityRuntimeCache.pendingSettingsReturnUiState = PendingSettingsReturnUiState(
            destinationName = host.currentDestination.name,
            settingsPageName = host.currentSettingsPage.name,
            serverPageName = host.currentServerPage.name
        )
        // Maps where the user is to a Settings2 page name. For example, settings on THEME gives
        // "APPEARANCE", the server destination on PLAYBACK gives "PLAYBACK", and every other case
        // gives "APPLICATION_INFO".
        val targetPage = forcedPage ?: when {
            host.currentDestination == NavDestination.SERVER && host.currentServerPage == ServerPage.PLAYBACK -> "PLAYBACK"
            host.currentDestination == NavDestination.SETTINGS -> when (host.currentSettingsPage) {
                SettingsPage.THEME -> "APPEARANCE"
                SettingsPage.MANAGE_CATEGORIES -> "MANAGE_CATEGORIES"
                SettingsPage.UPDATE_MAC -> "UPDATE_MAC"
                SettingsPage.SUPPORT -> "SUPPORT"
                else -> "APPLICATION_INFO"
            }
            else -> "APPLICATION_INFO"
        }
        // The same three names also sit in pendingSettingsReturnUiState, so the return path has
        // them even when the return intent carries none.
        host.startActivity(
            Settings2ActivityBase.createIntent(
                host,
                targetPage,
                host.currentDestination.name,
                host.currentSettingsPage.name,
                host.currentServerPage.name
            )
        )
    }

    /**
     * The order of this list is the order the buttons are held in host.settingsMenuButtons.
     */
    fun setupSettingsPage() {
        host.settingsMenuButtons = listOf(
            host.binding.settingsMenuDeviceInfoButton,
            host.binding.settingsMenuApplicationInfoButton,
            host.binding.settingsMenuUpdateMacButton,
            host.binding.settingsMenuManageCategoriesButton,
            host.binding.settingsMenuThemeButton,
            host.binding.settingsMenuSupportButton,
            host.binding.settingsMenuComingSoonButton,
            host.binding.settingsMenuApiButton
        )

        host.binding.settingsMenuDeviceInfoButton.bindSettingsMenuButton(SettingsPage.DEVICE_INFO)
        host.binding.settingsMenuApplicationInfoButton.bindSettingsMenuButton(SettingsPage.APPLICATION_INFO)
        host.binding.settingsMenuUpdateMacButton.bindSettingsMenuButton(SettingsPage.UPDATE_MAC)
        host.binding.settingsMenuManageCategoriesButton.bindSettingsMenuButton(SettingsPage.MANAGE_CATEGORIES)
        host.binding.settingsMenuThemeButton.bindSettingsMenuButton(SettingsPage.THEME)
        host.binding.settingsMenuSupportButton.bindSettingsMenuButton(SettingsPage.SUPPORT)
        host.binding.settingsMenuComingSoonButton.bindSettingsMenuButton(SettingsPage.COMING_SOON)
        host.binding.settingsMenuApiButton.bindSettingsMenuButton(SettingsPage.API)
        // These two action buttons sit inside settings pages, so they get plain click listeners
        // instead of the page-switching binding.
        host.binding.settingsUpdateMacActionButton.setOnClickListener { host.activationSection.submitManualVirtualMac() }
        host.binding.settingsThemeApplyButton.setOnClickListener { host.serverInfoSection.applySelectedTheme() }
    }

    /**
     * A click selects the page with focus (true). Gaining focus only previews the page (false), so
     * moving through the menu switches the panel on the right. Losing focus clears the selected
     * look.
     */
    private fun View.bindSettingsMenuButton(page: SettingsPage) = with(host) {
        setOnClickListener {
            navigationSection.selectSettingsPage(page, true)
        }
        setOnFocusChangeListener { view, hasFocusNow ->
            if (!hasFocusNow) {
                view.isSelected = false
                return@setOnFocusChangeListener
            }
            // While activation is running on the application-info page, focus is sent back to the
            // activation controls, so the page cannot be left mid-activation.
            if (host.activationBusy && host.currentSettingsPage == SettingsPage.APPLICATION_INFO) {
                activationSection.restoreActivationPageFocus(false)
                return@setOnFocusChangeListener
            }
            navigationSection.selectSettingsPage(page, false)
        }
    }

    /**
     * Portrait gives 2 columns. Landscape and any other orientation value give 3.
     */
    private fun serverPortalColumns(): Int =
        if (host.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            StartupSection.SERVER_PORTAL_COLUMNS_PORTRAIT
        } else {
            StartupSection.SERVER_PORTAL_COLUMNS
        }

    /**
     * Does nothing unless the grid uses a GridLayoutManager. The span is set only when it differs,
     * so an unchanged orientation triggers no new layout.
     */
    fun applyServerPortalColumns(): Unit = with(host) {
        val manager = binding.serverPortalRecycler.layoutManager as? GridLayoutManager ?: return@with
        val targetSpan = serverPortalColumns()
        if (manager.spanCount != targetSpan) {
            manager.spanCount = targetSpan
        }
    }

    /**
     * The adapter takes three callbacks. The first only selects the card. The second selects it
     * and opens the editor dialog. The third asks to confirm a refresh.
     */
    fun setupServerPage() {
        host.serverPortalAdapter = ServerPortalAdapter(
            { card ->
                selectServerPortalCard(card.id, false)
            },
            { card ->
                selectServerPortalCard(card.id, false)
                showServerPortalDialog(card.id)
            },
            {
                confirmRefreshFromNav()
            }
        )
        host.binding.serverPortalRecycler.apply {
            layoutManager = GridLayoutManager(host, serverPortalColumns())
            adapter = host.serverPortalAdapter
            // With no item animator, card refreshes redraw the grid without change animations.
            setHasFixedSize(true)
            itemAnimator = null
        }
        // The server destination has no side menu, so there are no menu buttons to track.
        host.serverMenuButtons = emptyList()
        // Cards are built with the stored active portal selected, then the setup details, then the
        // server panel is shown without asking for focus.
        host.serverInfoSection.refreshServerPortalCards(host.portalStorage.loadActivePortalId())
        host.serverInfoSection.refreshSetupPageDetails()
        selectServerPage(ServerPage.SERVER, false)
    }

    /**
     * The requested page only decides nothing beyond focus. The title, panel visibility and limit
     * warning are set for the server panel alone. Focus is posted so it lands after layout, and it
     * is skipped while the app is busy.
     */
    fun selectServerPage(page: ServerPage, requestMenuFocus: Boolean): Unit = with(host) {
        // Every requested page is shown as the server panel.
        host.currentServerPage = ServerPage.SERVER
        binding.serverPageTitleText.text = getString(R.string.server_page_title_server)
        binding.serverSetupPanel.visibility = View.VISIBLE
        binding.serverDeviceInfoPanel.visibility = View.GONE
        binding.serverPlaybackPanel.visibility = View.GONE
        binding.serverAboutPanel.visibility = View.GONE
        serverInfoSection.updateServerPortalLimitWarning()
        AppLogging.i("EvneNix", "portal_page_shown")
        host.portalQrPanel.onPortalPageShown()
        if (requestMenuFocus && !appBusy) {
            binding.serverSetupPanel.post {
                binding.serverPortalRecycler.requestFocus()
            }
        }
    }

    /**
     * The selection before the add-portal card is saved only when moving onto that card from
     * another card. For example, going A, then add, then add again keeps A as the saved selection
     * instead of the add id.
     */
    fun selectServerPortalCard(cardId: String, requestEditorFocus: Boolean): Unit = with(host) {
        if (cardId == "__add_portal__" && host.selectedServerPortalCardId != "__add_portal__") {
            host.serverSelectionBeforeAddPortalId = host.selectedServerPortalCardId
        }
        host.selectedServerPortalCardId = cardId
        host.serverPortalAdapter.setSelectedId(cardId)
        if (requestEditorFocus && !appBusy) {
            binding.serverSetupPanel.post {
                binding.serverPortalRecycler.requestFocus()
            }
        }
    }

    /**
     * The checks run in order: busy, portal limit for the add card, activation block, then add
     * versus edit. The demo portal card is exempt from the activation block.
     */
    fun showServerPortalDialog(cardId: String): Unit = with(host) {
        if (appBusy && !automaticConnectInProgress) return@with
        if (cardId == "__add_portal__" && serverInfoSection.isServerCustomPortalLimitReached()) {
            updateStatus(getString(R.string.server_portals_limit_warning), true)
            serverInfoSection.updateServerPortalLimitWarning()
            return@with
        }
        if (host.isActivationBlocked && cardId != "demo-portal") {
            val blockedMessage = if (cardId == "__add_portal__") {
                getString(R.string.settings_activation_blocked_add_portal)
            } else {
                buildActivationRestrictionStatusMessage()
            }
            updateStatus(blockedMessage, true)
            activationSection.enforceDemoPortalForBlockedActivation(
                host.currentClient == null || currentPortalConfig?.let { isDemoPortalConfig(it) } != true,
                "portal_dialog_blocked",
                buildActivationRestrictionStatusMessage()
            )
            return@with
        }
        if (cardId == "__add_portal__") {
            serverPortalEditorSection.showServerPortalEditorDialog(null)
            return@with
        }

        // The portal is looked up through serverInfoSection.selectedServerPortal() rather than
        // cardId; the adapter callback selects the card just before calling this.
        val portal = serverInfoSection.selectedServerPortal() ?: return@with
        serverPortalEditorSection.showServerPortalEditorDialog(portal)
    }

    /**
     * The callback is created enabled and bound to the activity's lifecycle. Each destination has
     * its own Back rule.
     */
    fun setupBackNavigation() = with(host) {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when (currentDestination) {
                    NavDestination.LIVE_CHANNELS -> handleLiveChannelsBack()
                    NavDestination.LIVE_TV_CATEGORIES -> handleLiveCategoriesBack()
                    NavDestination.MOVIES -> handleMoviesBack()
                    NavDestination.HOME -> showExitConfirmation()
                    NavDestination.SETTINGS -> returnToHome(binding.navSettingsButton)
                    NavDestination.SERVER ->
                        if (!backToSettingsIfClassic()) returnToHome(binding.navServerButton)
                    NavDestination.DOWNLOADS ->
                        if (!backToSettingsIfClassic()) returnToHome(binding.navMoviesButton)
                    NavDestination.FAVORITES -> returnToHome(binding.navFavoritesButton)
                }
            }
        })
    }

    /**
     * Back from a focused favourite action returns focus to the channel row. Otherwise it undoes a
     * search-driven category change and goes up to the category list.
     */
    private fun handleLiveChannelsBack() {
        if (host.liveSection.isLiveFavouriteActionFocused(NavDestination.LIVE_CHANNELS)) {
            host.liveSection.requestFocusOnSelectedLiveChannel(true)
            return
        }
        host.liveSection.restoreLiveCategoryAfterSearchIfNeeded()
        host.navigationSection.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
        host.liveSection.focusSelectedLiveCategory()
    }

    /**
     * The checks run in order, and the first one that handles Back wins. Cinema mode leaves at
     * once unless a favourite action has focus. After that, the portrait layout can handle Back,
     * then the favourite action, then expanded panels, then the expanded category root. Home comes
     * last.
     */
    private fun handleLiveCategoriesBack() {
        if (host.tvShellLayout.mode() == TvShellMode.CINEMA &&
            !host.liveSection.isLiveFavouriteActionFocused(NavDestination.LIVE_TV_CATEGORIES)
        ) {
            returnToHome(host.binding.navLiveButton)
            return
        }
        if (host.livePortraitLayout.handleBackControl()) return
        if (host.liveSection.isLiveFavouriteActionFocused(NavDestination.LIVE_TV_CATEGORIES)) {
            host.liveSection.requestFocusOnSelectedEmbeddedLiveChannel(true)
            return
        }
        if (host.liveSection.restoreExpandedLiveBrowsePanelsIfNeeded()) {
            host.liveSection.focusSelectedLiveCategory()
            return
        }
        if (host.liveSection.restoreExpandedLiveCategoryRootView()) {
            host.liveSection.focusSelectedLiveCategory()
            return
        }
        returnToHome(host.binding.navLiveButton)
    }

    /**
     * With a pending search return, Back from a movie detail that does not handle Back itself
     * closes the detail and runs the search-return action. If the detail handled Back, the search
     * return is kept for the next press. Outside detail mode, the search return is dropped and the
     * normal chain runs.
     */
    private fun handleMoviesBack() {
        val returnSearchPage = host.searchResultsReturn
        if (returnSearchPage != null) {
            if (host.isMovieDetailMode && !host.movieDetailSection.handleMovieDetailBack()) {
                host.searchResultsReturn = null
                host.movieDetailSection.closeMovieDetail(false)
                host.classicMovieLayout.afterDetailClosed()
                returnSearchPage()
                return
            }
            if (host.isMovieDetailMode) {
                return
            }
            host.searchResultsReturn = null
        }
        // Layout-specific handlers get Back before the detail, browse and category-root steps
        // below.
        if (host.classicMovieLayout.handleBack() || host.moviePortraitLayout.handleBackControl()) {
            return
        }
        if (host.isMovieDetailMode) {
            if (host.movieDetailSection.handleMovieDetailBack()) return
            // Outside the search path, the detail closes with true. The search path above passes
            // false.
            host.movieDetailSection.closeMovieDetail(true)
            host.classicMovieLayout.afterDetailClosed()
            return
        }
        if (host.isMovieBrowseMode) {
            host.movieBrowseSection.setMovieBrowseMode(false)
            host.movieBrowseSection.focusSelectedMovieCategory()
            return
        }
        if (host.movieBrowseSection.restoreExpandedMovieCategoryRootView()) {
            host.movieBrowseSection.focusSelectedMovieCategory()
            return
        }
        // Reached only when no movie view had anything to step back from.
        returnToHome(host.binding.navMoviesButton)
    }

    /**
     * Switches to home, then posts focus to the given rail button so it is requested after the
     * destination change has laid out.
     */
    private fun returnToHome(railButton: View) {
        host.navigationSection.selectNavDestination(NavDestination.HOME)
        railButton.post {
            railButton.requestFocus()
        }
    }

    fun showExitConfirmation(): Unit = with(host) {
        // When FormParts.showExitDialog returns true, the fallback AlertDialog below is not built.
        if (FormParts.showExitDialog(this) { exitApplication() }) return@with

        val dialog = appDialogBuilder()
            .setTitle(dialogStyledText(getString(R.string.exit_dialog_title), com.evnenix.tv.R.attr.stbColorTextSoft))
            .setMessage(dialogStyledText(getString(R.string.exit_dialog_message), com.evnenix.tv.R.attr.stbColorTextMuted))
            .setNegativeButton(R.string.exit_dialog_cancel, null)
            .setPositiveButton(R.string.exit_dialog_confirm) { _, _ -> exitApplication() }
            .create()
            .apply {
                // Styling is applied when the dialog is shown, because an AlertDialog's buttons
                // exist only once it is showing.
                setOnShowListener {
                    styleAppDialog(this, DialogInterface.BUTTON_NEGATIVE)
                }
            }
        showAppDialog(dialog)
    }

    /**
     * Applies the five stored appearance settings with persist false, so the values just read are
     * not written back.
     */
    fun applyPhase1SettingsFromStorage() {
        var mode = com.evnenix.tv.data.AppFontFamilyStorage.load(host)
        applyAppFontFamilyMode(mode, persist = false)
        var mode2 = com.evnenix.tv.data.HomeLayoutStorage.load(host)
        applyHomeLayoutMode(mode2, persist = false)
        var mode3 = com.evnenix.tv.data.MoviePosterSizeStorage.load(host)
        host.movieOptionsSection.applyMoviePosterSizeMode(mode3, false)
        var enabled = com.evnenix.tv.data.PosterLabelsStorage.load(host)
        applyPosterLabelsEnabled(enabled, persist = false)
        var mode4 = com.evnenix.tv.data.PosterCornerStyleStorage.load(host)
        applyPosterCornerStyleMode(mode4, persist = false)
    }

    /**
     * Stores the mode on the host, optionally saves it, then walks the whole root view tree for
     * font scale and text colour before refreshing the adapters that scale their own text.
     */
    fun applyAppFontFamilyMode(fontFamilyMode: com.evnenix.tv.model.AppFontFamilyMode, persist: Boolean = true) {
        host.appFontFamilyMode = fontFamilyMode
        if (persist) {
            com.evnenix.tv.data.AppFontFamilyStorage.save(host, fontFamilyMode)
        }
        com.evnenix.tv.AppFontScaleHelper.applyToViewTree(host.binding.root)
        com.evnenix.tv.AppAppearanceHelper.applyTextColorOverrideToViewTree(host.binding.root)
        host.movieOptionsSection.refreshScaledTextAdaptersPublic()
    }

    /**
     * Passes the layout to the movie adapter first, then the browse presentation and grid sizing
     * follow from it.
     */
    fun applyHomeLayoutMode(layoutMode: com.evnenix.tv.model.HomeLayoutMode, persist: Boolean = true) {
        host.homeLayoutMode = layoutMode
        if (persist) {
            com.evnenix.tv.data.HomeLayoutStorage.save(host, layoutMode)
        }
        host.movieAdapter.setLayoutMode(layoutMode)
        host.movieBrowseSection.applyMovieBrowsePresentation()
        host.movieOptionsSection.applyMovieGridSizingPublic(false)
    }

    /**
     * Both the movie grid adapter and the home history adapter receive the setting, so the two
     * poster lists match.
     */
    fun applyPosterLabelsEnabled(enabled: Boolean, persist: Boolean = true) {
        host.posterLabelsEnabled = enabled
        if (persist) {
            com.evnenix.tv.data.PosterLabelsStorage.save(host, enabled)
        }
        host.movieAdapter.setPosterLabelsEnabled(enabled)
        host.homeMovieHistoryAdapter.setPosterLabelsEnabled(enabled)
    }

    /**
     * As with poster labels, both poster adapters receive the same corner style.
     */
    fun applyPosterCornerStyleMode(styleMode: com.evnenix.tv.model.PosterCornerStyleMode, persist: Boolean = true) {
        host.posterCornerStyleMode = styleMode
        if (persist) {
            com.evnenix.tv.data.PosterCornerStyleStorage.save(host, styleMode)
        }
        host.movieAdapter.setPosterCornerStyleMode(styleMode)
        host.homeMovieHistoryAdapter.setPosterCornerStyleMode(styleMode)
    }

    /**
     * The string resource is formatted with U+FFFC as its argument, and buildInlineMenuHintText
     * then puts the icon in that slot.
     */
    fun bindStaticHintText() {
        host.binding.movieHistoryHintText.text = buildInlineMenuHintText(
            host.getString(R.string.movie_history_delete_hint, "\uFFFC")
        )
    }

    /**
     * Returns the text unchanged if it has no placeholder. If the drawable cannot be loaded, the
     * placeholder is removed from the text.
     */
    private fun buildInlineMenuHintText(rawText: String): CharSequence {
        val sourceText: CharSequence = rawText
        // U+FFFC marks where the menu-key icon is drawn.
        val iconIndex = sourceText.indexOf("\uFFFC")
        if (iconIndex < 0) return sourceText

        // mutate() keeps the bounds set below from applying to other users of the same drawable.
        val icon = host.getDrawable(R.drawable.ic_menu_hint)?.mutate()
            ?: return rawText.replace("\uFFFC", "")
        // The icon is 1.1 times the hint's text size, at least 1 px. For example, 20 px text gives
        // a 22 px square icon.
        val iconSize = (host.binding.movieHistoryHintText.textSize * 1.1f).toInt().coerceAtLeast(1)
        icon.setBounds(0, 0, iconSize, iconSize)
        // The span covers exactly the one placeholder character. For example, with the placeholder
        // at index 6, the span runs from 6 to 7.
        return SpannableString(sourceText).apply {
            setSpan(
                ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM),
                iconIndex,
                iconIndex + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    // region Startup Connection Flow

    fun startStartupConnectionFlow(startupConfig: PortalConfig): Unit = with(host) {
        // No licence check is sent before the terms are accepted, so they are offered first.
        if (!LegalAcceptance.isAccepted(host) && !startupTermsOffered) {
            // The flag is set before the dialog is posted, so when the dialog's callback re-enters
            // this method, this branch is not taken a second time.
            startupTermsOffered = true
            // Posted, so the dialog opens over the screen once it is attached.
            host.binding.root.post { LegalTermsDialog.show(host) { if (!host.isFinishing) startStartupConnectionFlow(startupConfig) } }
            return@with
        }
        // Without a configured portal, start-up stops at the portal page. It still loads
        // activation status and, unless the activity is finishing, creates the first setup code.
        if (!portalStorage.hasConfiguredPortal()) {
            AppLogging.i("EvneNix", "startup_no_portal_configured opening_portal_page")
            portalConnectionSection.updateHomeStage(
                getString(R.string.server_portal_add_title),
                getString(R.string.status_connect_portal_first),
                false
            )
            navigationSection.selectNavDestination(NavDestination.SERVER)
            selectServerPage(ServerPage.SERVER, true)
            activationSection.ensureActivationStatusLoaded(true, false, false, "startup_no_portal") {
                if (!host.isFinishing) {
                    deviceUpdateQrSection.makeFirstSetupCode()
                }
            }
            return@with
        }

        // When offline on the first pass, the flow waits up to 4000 ms through
        // awaitNetworkOrDelay, then re-enters. Because the flag is now true, the second pass goes
        // on to the licence check even if the device is still offline.
        if (!host.hasActiveNetworkConnection() && !startupWaitedForNetwork) {
            startupWaitedForNetwork = true
            AppLogging.i("EvneNix", "startup_waiting_for_network")
            host.lifecycleScope.launch {
                portalConnectionSection.awaitNetworkOrDelay(
                    0L,
                    StartupSection.STARTUP_ACTIVATION_NETWORK_WAIT_MS
                )
                if (!host.isFinishing) {
                    startStartupConnectionFlow(startupConfig)
                }
            }
            return@with
        }

        AppLogging.i("EvneNix", "activation_validation_begin trigger=startup status=${activationState.normalizedStatus} lastCheckedAt=${activationState.lastCheckedAtMillis}")
        // The callback's unlocked value decides the connect target. The config is reloaded from
        // storage because the licence check can change the stored MAC.
        activationSection.ensureActivationStatusLoaded(true, false, true, "startup") { unlocked ->
            val latestConfig = portalStorage.load().normalized()
            // Both branches yield latestConfig. The comparison only logs when the stored MAC
            // differs from the one start-up began with.
            val targetConfig = if (!latestConfig.macAddress.equals(startupConfig.macAddress, ignoreCase = true)) {
                AppLogging.i("EvneNix", "startup_config_mac_refreshed old=${startupConfig.macAddress} new=${latestConfig.macAddress}")
                latestConfig
            } else {
                latestConfig
            }
            // When the licence is not unlocked and the target is not already the demo config, a
            // demo config built with the current virtual MAC becomes the active portal. It is
            // persisted, selected and shown on the cards before connecting.
            val effectiveTargetConfig = if (!unlocked && !host.isDemoPortalConfig(targetConfig)) {
                val demoConfig = PortalStorage.buildDemoConfig(host, host.resolvedCurrentVirtualMac())
                portalStorage.setActivePortal("demo-portal", demoConfig)
                host.selectedServerPortalCardId = "demo-portal"
                activationSection.applyConfig(demoConfig)
                serverInfoSection.refreshServerPortalCards("demo-portal")
                demoConfig
            } else {
                targetConfig
            }
            // The last positional argument, true, is the same flag that refreshActivePortalFromNav
            // passes by name as showFailureDialog.
            host.portalConnectionSection.connectPortal(
                effectiveTargetConfig,
                false,
                false,
                true,
                true
            )
        }
    }

    // endregion

    // region Settings Return / Restore

    fun shouldShowLaunchSplashOnCreate(): Boolean = host.intent.getBooleanExtra("extra_return_from_settings2", false).not() &&
            MainActivityRuntimeCache.pendingSettingsReturnRestore.not() &&
            MainActivityRuntimeCache.pendingSettingsReturnUiState == null

    /**
     * Does nothing without a client or a config. The verified config is preferred over the current
     * one. The new state replaces whatever the cache held.
     */
    fun cacheRuntimeStateForSettingsReturn() = with(host) {
        val activeClient = currentClient ?: return@with
        val baseConfig = (verifiedConnectedPortalConfig ?: currentPortalConfig)?.normalized() ?: return@with
        MainActivityRuntimeCache.state = CachedMainActivityRuntimeState(
            portalConfig = baseConfig,
            verifiedConnectedPortalConfig = verifiedConnectedPortalConfig?.normalized(),
            client = activeClient,
            activationAuthorizationModeName = activationAuthorizationMode.name,
            allChannels = allChannels,
            portalLiveCategories = portalLiveCategories,
            portalMovieCategories = portalMovieCategories,
            favoriteLiveChannelIds = favoriteLiveChannelIds,
            liveParentalPassword = liveParentalPassword,
            selectedServerPortalCardId = selectedServerPortalCardId,
            destinationName = currentDestination.name,
            settingsPageName = currentSettingsPage.name,
            serverPageName = currentServerPage.name
        )
    }

    /**
     * Returns false for a normal launch, meaning no return intent, no pending flag and no pending
     * UI state. Otherwise it restores, applies results, opens any requested screen, clears the
     * extras and the UI state, and returns true.
     */
    fun consumeSettings2ReturnIntentOnCreate(startupConfig: PortalConfig): Boolean = with(host) {
        val returnIntent = if (intent?.getBooleanExtra("extra_return_from_settings2", false) == true) intent else null
        if (returnIntent == null && !MainActivityRuntimeCache.pendingSettingsReturnRestore && MainActivityRuntimeCache.pendingSettingsReturnUiState == null) {
            return@with false
        }

        if (returnIntent != null) {
            // Names carried by the return intent replace the ones openSettings2 cached.
            MainActivityRuntimeCache.pendingSettingsReturnUiState = pendingSettingsReturnUiStateFromIntent(returnIntent)
        }
        // Restoring may go ahead without the pending flag whenever a return intent or saved UI
        // state exists. For example, an intent with the flag already cleared still restores from
        // the cached state.
        val restored = restoreRuntimeStateAfterSettingsIfPossible(
            startupConfig,
            allowWithoutPendingFlag = returnIntent != null || MainActivityRuntimeCache.pendingSettingsReturnUiState != null
        )
        // allowRecreate is false here because this instance is already a fresh one, so the results
        // are applied in place.
        if (returnIntent != null) {
            applySettings2ReturnData(returnIntent, allowRecreate = false)
        }
        if (restored) {
            AppLogging.i("EvneNix", "settings_return_restore_applied portal=${startupConfig.baseUrl}")
        } else {
            // Used when there was no cached runtime state: only the destination and page come
            // back, and the home stage shows its title with an empty message.
            restoreUiAfterSettingsReturn(MainActivityRuntimeCache.pendingSettingsReturnUiState)
            portalConnectionSection.updateHomeStage(
                getString(R.string.home_stage_title),
                "",
                false
            )
            serverInfoSection.refreshSetupPageDetails()
            AppLogging.i("EvneNix", "settings_return_shell_restored destination=${currentDestination.name} cachedRuntime=false")
        }

        if (returnIntent != null) {
            openFromSettingsIfAsked(returnIntent)
        }
        // The extras are removed, so a later read of the same intent does not replay this return.
        if (returnIntent != null) {
            clearSettings2ReturnExtras(returnIntent)
        }
        MainActivityRuntimeCache.pendingSettingsReturnUiState = null
        return@with true
    }

    /**
     * Used when Settings2 returns to a running activity. A true result from
     * applySettings2ReturnData means a recreate was started, and the new instance handles the rest
     * through the onCreate path.
     */
    fun consumeSettings2ReturnIntentOnNewIntent(intent: Intent): Boolean = with(host) {
        if (!intent.getBooleanExtra("extra_return_from_settings2", false)) {
            return@with false
        }
        MainActivityRuntimeCache.pendingSettingsReturnUiState = pendingSettingsReturnUiStateFromIntent(intent)
        if (applySettings2ReturnData(intent, allowRecreate = true)) {
            return@with true
        }
        restoreUiAfterSettingsReturn(MainActivityRuntimeCache.pendingSettingsReturnUiState)
        serverInfoSection.refreshSetupPageDetails()
        openFromSettingsIfAsked(intent)
        clearSettings2ReturnExtras(intent)
        MainActivityRuntimeCache.pendingSettingsReturnUiState = null
        AppLogging.i("EvneNix", "settings_return_existing_activity destination=${currentDestination.name}")
        return@with true
    }

    /**
     * Missing extras become empty strings. The restore code treats blank names as unknown and uses
     * its fallbacks.
     */
    private fun pendingSettingsReturnUiStateFromIntent(data: Intent): PendingSettingsReturnUiState = with(host) {
        return@with PendingSettingsReturnUiState(
            destinationName = data.getStringExtra("extra_return_destination").orEmpty(),
            settingsPageName = data.getStringExtra("extra_return_settings_page").orEmpty(),
            serverPageName = data.getStringExtra("extra_return_server_page").orEmpty()
        )
    }

    /**
     * The pending flag is cleared before anything else, so a failed restore is not tried again.
     * The cached state is consumed only once, since it is set to null further down.
     */
    private fun restoreRuntimeStateAfterSettingsIfPossible(startupConfig: PortalConfig, allowWithoutPendingFlag: Boolean): Boolean = with(host) {
        if (!MainActivityRuntimeCache.pendingSettingsReturnRestore && !allowWithoutPendingFlag) return@with false
        MainActivityRuntimeCache.pendingSettingsReturnRestore = false
        val cachedRuntime = MainActivityRuntimeCache.state ?: return@with false
        val expectedConfig = startupConfig.normalized()
        val cachedConfig = cachedRuntime.portalConfig.normalized()
        val portalMatches = cachedConfig.baseUrl.equals(expectedConfig.baseUrl, ignoreCase = true)
        val macMatches = cachedConfig.macAddress.equals(expectedConfig.macAddress, ignoreCase = true)
        // On a mismatch, the cached config wins. For example, cached portal A and stored portal B
        // leads to A's card id becoming the default and active portal, and A's config being saved.
        if (!portalMatches || !macMatches) {
            AppLogging.w(
                "EvneNix",
                "settings_return_runtime_mismatch cached=${cachedConfig.baseUrl} stored=${expectedConfig.baseUrl} cachedPortalId=${cachedRuntime.selectedServerPortalCardId}"
            )
            if (cachedRuntime.selectedServerPortalCardId.isNotBlank()) {
                portalStorage.setDefaultPortalId(cachedRuntime.selectedServerPortalCardId)
                portalStorage.setActivePortal(cachedRuntime.selectedServerPortalCardId, cachedConfig)
            }
            portalStorage.save(cachedConfig)
        }
        MainActivityRuntimeCache.state = null
        host.currentPortalConfig = cachedRuntime.portalConfig
        host.loadCategoryVisibilityState(cachedRuntime.portalConfig.baseUrl)
        verifiedConnectedPortalConfig = cachedRuntime.verifiedConnectedPortalConfig ?: cachedRuntime.portalConfig
        currentClient = cachedRuntime.client
        // The mode is matched by name. An unknown or renamed name falls back to the initial mode
        // derived from activation state.
        host.activationAuthorizationMode = ActivationAuthorizationMode.entries
            .firstOrNull { it.name == cachedRuntime.activationAuthorizationModeName }
            ?: host.initialActivationAuthorizationMode(activationState)
        // This is true only when the mode is not VERIFIED and a check has happened. A
        // lastCheckedAtMillis of 0 means never checked, so the flag stays false.
        host.activationStatusIsError = host.activationAuthorizationMode != ActivationAuthorizationMode.VERIFIED &&
            activationState.lastCheckedAtMillis > 0L
        liveParentalPassword = cachedRuntime.liveParentalPassword
        allChannels = cachedRuntime.allChannels
        portalLiveCategories = cachedRuntime.portalLiveCategories
        portalMovieCategories = cachedRuntime.portalMovieCategories
        host.favoriteLiveChannelIds = cachedRuntime.favoriteLiveChannelIds
        selectedServerPortalCardId = cachedRuntime.selectedServerPortalCardId
        host.liveSection.refreshLiveCategories()
        refreshPortalBoundHomeHistory()
        serverInfoSection.refreshServerPortalCards(cachedRuntime.selectedServerPortalCardId)
        portalConnectionSection.updateHomeReadyState(true)
        // The movie catalog is fetched on IO only if no categories are loaded. It is checked again
        // before applying, in case categories arrived meanwhile. Any failure leaves the catalog
        // unloaded.
        currentPortalConfig?.let { restoredConfig ->
            lifecycleScope.launch {
                if (host.movieCategories.isNotEmpty()) return@launch
                val catalog = runCatching {
                    withContext(Dispatchers.IO) {
                        loadMovieCatalog(restoredConfig)
                    }
                }.getOrNull() ?: return@launch
                if (host.movieCategories.isEmpty()) {
                    movieBrowseSection.applyMovieCatalog(catalog, false)
                }
            }
        }
        // MOVIES is never restored here, and neither is an unknown name; both go to HOME.
        val targetDestination = NavDestination.entries.firstOrNull { it.name == cachedRuntime.destinationName }
            ?.takeIf { it != NavDestination.MOVIES }
            ?: NavDestination.HOME
        navigationSection.selectNavDestination(targetDestination)
        when (targetDestination) {
            NavDestination.SETTINGS -> {
                val restoredPage = SettingsPage.entries.firstOrNull { it.name == cachedRuntime.settingsPageName } ?: SettingsPage.DEVICE_INFO
                navigationSection.selectSettingsPage(restoredPage, false)
                // As in restoreUiAfterSettingsReturn: the page's menu entry takes focus once the
                // window is up, or its first focus (Device info) would switch the page it previews.
                binding.root.post { findViewById<View?>(restoredPage.buttonId)?.requestFocus() }
            }
            NavDestination.SERVER -> {
                // DEVICE_INFO is the fallback name, but selectServerPage then sets
                // currentServerPage to SERVER whatever is passed.
                val restoredPage = ServerPage.entries.firstOrNull { it.name == cachedRuntime.serverPageName } ?: ServerPage.DEVICE_INFO
                currentServerPage = restoredPage
                selectServerPage(restoredPage, false)
            }
            else -> Unit
        }
        // The status shows the host label taken from the restored client's base URL.
        host.updateStatus(getString(R.string.status_connected_to_host, PortalQrParsing.extractHostLabel(cachedRuntime.client.baseUrl)))
        return@with true
    }

    /**
     * A null state, or a blank or unknown destination, leads home with focus on the live button.
     * Settings falls back to THEME, and server to PLAYBACK. Focus is posted to the page's menu
     * button after layout.
     */
    private fun restoreUiAfterSettingsReturn(state: PendingSettingsReturnUiState?): Unit = with(host) {
        when (NavDestination.entries.firstOrNull { it.name == state?.destinationName?.takeIf(String::isNotBlank) }) {
            NavDestination.SETTINGS -> {
                navigationSection.selectNavDestination(NavDestination.SETTINGS)
                val targetPage = SettingsPage.entries.firstOrNull { it.name == state?.settingsPageName?.takeIf(String::isNotBlank) }
                    ?: SettingsPage.THEME
                navigationSection.selectSettingsPage(targetPage, false)
                binding.root.post {
                    findViewById<View?>(targetPage.buttonId)?.requestFocus()
                }
            }
            NavDestination.SERVER -> {
                navigationSection.selectNavDestination(NavDestination.SERVER)
                val targetPage = ServerPage.entries.firstOrNull { it.name == state?.serverPageName?.takeIf(String::isNotBlank) }
                    ?: ServerPage.PLAYBACK
                selectServerPage(targetPage, false)
                binding.root.post {
                    findViewById<View?>(targetPage.buttonId)?.requestFocus()
                }
            }
            else -> {
                navigationSection.selectNavDestination(NavDestination.HOME)
                binding.root.post {
                    binding.navLiveButton.requestFocus()
                }
            }
        }
    }

    /**
     * Returns true only when a recreate was requested and allowed. Every other path returns false,
     * and the caller finishes the return itself.
     */
    private fun applySettings2ReturnData(data: Intent, allowRecreate: Boolean): Boolean = with(host) {
        val shouldRecreate = data.getBooleanExtra("result_recreate_main", false)
        val shouldRefreshMain = data.getBooleanExtra("result_refresh_main", false)
        val playbackChanged = data.getBooleanExtra("result_playback_changed", false)
        val categoriesChanged = data.getBooleanExtra("result_categories_changed", false)
        val categoryGroupingChanged = data.getBooleanExtra("result_category_grouping_changed", false)
        // Regrouping uses the current client when there is one. The expanded group ids are reset
        // either way, so no group stays expanded across the regrouping.
        if (categoryGroupingChanged) {
            currentClient?.let { client ->
                host.portalLiveCategories = client.regroupLiveCategories(host.portalLiveCategories)
                host.portalMovieCategories = client.regroupMovieCategories(host.portalMovieCategories)
            }
            host.expandedLiveCategoryGroupId = ""
            host.expandedMovieCategoryGroupId = ""
            deviceUpdateQrSection.syncHeldPairingSnapshot()
        }
        // A grouping change counts as a category change, so the refresh below also runs for it.
        val shouldRefreshCategories = categoriesChanged || categoryGroupingChanged
        val portalConfigChanged = data.getBooleanExtra("result_portal_config_changed", false)
        val activationChanged = data.getBooleanExtra("result_activation_changed", false)

        // When none of these results is set, only the appearance flags are applied. The pending
        // flag is cleared, so no runtime restore follows.
        if (!shouldRefreshMain && !playbackChanged && !shouldRefreshCategories && !portalConfigChanged && !activationChanged) {
            MainActivityRuntimeCache.pendingSettingsReturnRestore = false
            applySettings2AppearanceResults(data)
            return@with false
        }

        // Before recreate(), the runtime state and return names are cached and the pending flag is
        // set, so the new instance can rebuild its screen from them.
        if (shouldRecreate && allowRecreate) {
            cacheRuntimeStateForSettingsReturn()
            MainActivityRuntimeCache.pendingSettingsReturnRestore = true
            MainActivityRuntimeCache.pendingSettingsReturnUiState = pendingSettingsReturnUiStateFromIntent(data)
            AppLogging.i("EvneNix", "settings_return_recreate_requested")
            recreate()
            return@with true
        }

        applySettings2AppearanceResults(data)
        // Category visibility is reloaded for the current portal's base URL, or an empty key when
        // there is no portal, before both category lists refresh.
        if (shouldRefreshCategories) {
            loadCategoryVisibilityState(currentPortalConfig?.baseUrl.orEmpty())
            liveSection.refreshLiveCategories()
            movieBrowseSection.refreshMovieCategories()
        }
        // The licence state Settings2 stored is shown at once, not only after this screen's own check.
        if (activationChanged) activationState = activationStorage.load()
        // After a portal or licence change, the stored config is applied again and the cards are
        // redrawn with the current selection.
        if (portalConfigChanged || activationChanged) {
            activationSection.applyConfig(portalStorage.load())
            serverInfoSection.refreshServerPortalCards(selectedServerPortalCardId)
        }
        serverInfoSection.refreshSetupPageDetails()
        // A licence change also starts a new activation check after the stored state has been
        // shown.
        if (activationChanged) {
            activationSection.ensureActivationStatusLoaded(true, false, true, "settings_activation_changed")
        }
        return@with false
    }

    /**
     * Each set flag reloads only its own setting from storage and applies it without saving. Font
     * also re-applies the stored font size.
     */
    private fun applySettings2AppearanceResults(data: Intent) = with(host) {
        if (data.getBooleanExtra("result_apply_font", false)) {
            applyAppFontFamilyMode(com.evnenix.tv.data.AppFontFamilyStorage.load(host), persist = false)
            host.movieOptionsSection.applyAppFontSizeMode(com.evnenix.tv.data.AppFontSizeStorage.load(host), false)
        }
        if (data.getBooleanExtra("result_apply_home_layout", false)) {
            applyHomeLayoutMode(com.evnenix.tv.data.HomeLayoutStorage.load(host), persist = false)
        }
        if (data.getBooleanExtra("result_apply_poster_labels", false)) {
            applyPosterLabelsEnabled(com.evnenix.tv.data.PosterLabelsStorage.load(host), persist = false)
        }
        if (data.getBooleanExtra("result_apply_poster_size", false)) {
            host.movieOptionsSection.applyMoviePosterSizeMode(com.evnenix.tv.data.MoviePosterSizeStorage.load(host), false)
        }
        if (data.getBooleanExtra("result_apply_poster_corner", false)) {
            applyPosterCornerStyleMode(com.evnenix.tv.data.PosterCornerStyleStorage.load(host), persist = false)
        }
    }

    /**
     * Applies only when the screen was opened from Settings2 and the classic look is active. The
     * flag is cleared, so the next Back from home behaves normally. Home is selected before
     * Settings2 opens, so the screen behind Settings2 is home.
     */
    private fun backToSettingsIfClassic(): Boolean {
        if (!host.classicOpenedFromSettings || !AppLook.isClassic(host)) {
            return false
        }
        host.classicOpenedFromSettings = false
        host.navigationSection.selectNavDestination(NavDestination.HOME)
        openSettings2()
        return true
    }

    /**
     * Both extras are removed before the work is posted, so a second call with the same intent
     * does nothing. Posting lets the restore that called this finish first.
     */
    private fun openFromSettingsIfAsked(intent: Intent): Unit = with(host) {
        val refreshPortal = intent.getBooleanExtra("result_refresh_portal", false)
        val openFromSettings = intent.getStringExtra("result_open_from_settings")
        if (!refreshPortal && openFromSettings == null) {
            return@with
        }
        intent.removeExtra("result_open_from_settings")
        intent.removeExtra("result_refresh_portal")

        uiHandler.post {
            if (refreshPortal) {
                refreshActivePortalFromNav()
            }
            // An unknown value does nothing. DOWNLOADS and SERVER set classicOpenedFromSettings,
            // so Back from there can return to Settings2.
            when (openFromSettings) {
                "REFRESH" -> {
                    refreshActivePortalFromNav()
                }
                "DOWNLOADS" -> {
                    host.classicOpenedFromSettings = true
                    navigationSection.selectNavDestination(NavDestination.DOWNLOADS)
                }
                "SERVER" -> {
                    host.classicOpenedFromSettings = true
                    // performClick runs the server button's listener from setupNavRail, so this
                    // takes the same path as a user tap.
                    binding.navServerButton.performClick()
                }
            }
        }
    }

    /**
     * These are the return and result keys; removing them keeps a later read of this intent from
     * repeating the return.
     */
    private fun clearSettings2ReturnExtras(target: Intent) {
        listOf(
            "extra_return_from_settings2",
            "extra_return_destination",
            "extra_return_settings_page",
            "extra_return_server_page",
            "result_recreate_main",
            "result_refresh_main",
            "result_open_from_settings",
            "result_refresh_portal",
            "result_apply_font",
            "result_apply_home_layout",
            "result_apply_poster_labels",
            "result_apply_poster_size",
            "result_apply_poster_corner",
            "result_playback_changed",
            "result_categories_changed",
            "result_portal_config_changed",
            "result_activation_changed"
        ).forEach(target::removeExtra)
    }

    /**
     * The boolean extra maps to THEME. A named page is used only if it matches a SettingsPage
     * entry. An unknown name with no boolean does nothing. Both extras are removed before
     * navigating, so the request is applied once.
     */
    fun restoreRequestedSettingsPageIfNeeded(): Unit = with(host) {
        val legacyReopenTheme = host.intent.getBooleanExtra("extra_reopen_settings_theme", false)
        val targetPage = host.intent.getStringExtra("extra_reopen_settings_page")
            ?.let { requestedName ->
                SettingsPage.entries.firstOrNull { it.name == requestedName }
            }
        if (!legacyReopenTheme && targetPage == null) {
            return@with
        }
        host.intent.removeExtra("extra_reopen_settings_theme")
        host.intent.removeExtra("extra_reopen_settings_page")
        val resolvedTargetPage = targetPage ?: SettingsPage.THEME
        navigationSection.selectNavDestination(NavDestination.SETTINGS)
        navigationSection.selectSettingsPage(resolvedTargetPage, false)
        binding.root.post {
            findViewById<View?>(resolvedTargetPage.buttonId)?.requestFocus()
        }
    }

    /**
     * Refreshes the home history sections, then rebinds their posters for the current portal.
     */
    fun refreshPortalBoundHomeHistory(): Unit = with(host) {
        homeStageSection.refreshHomeHistorySections()
        host.homeMovieHistoryAdapter.refreshPosterBindings()
    }

    /**
     * Debounces the refresh. A pending runnable is cancelled before a new one is posted. For
     * example, calls at 0 ms and 300 ms with the 400 ms default give one refresh at about 700 ms.
     */
    fun schedulePortalBoundHomeHistoryRefresh(delayMs: Long = StartupSection.HOME_HISTORY_REFRESH_DELAY_MS): Unit = with(host) {
        deferredHomeHistoryRefreshRunnable?.let(uiHandler::removeCallbacks)
        val runnable = Runnable {
            // The field is cleared when the runnable runs, so the next schedule has nothing stale
            // to cancel. Once teardown has started, the refresh is skipped.
            deferredHomeHistoryRefreshRunnable = null
            if (activityTeardownStarted) return@Runnable
            refreshPortalBoundHomeHistory()
        }
        deferredHomeHistoryRefreshRunnable = runnable
        uiHandler.postDelayed(runnable, delayMs)
    }
    // endregion

}
