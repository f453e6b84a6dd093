/*
 * Switches the main screen between its pages and keeps the shell around them (side menu, content
 * column, header badges, page clock, settings panels) consistent with the chosen page.
 * selectNavDestination is the main path: it tears down state owned by the page being left, records
 * the new destination on the host, recomputes shell layout, shows one content view, and then
 * re-applies highlight and LEFT-focus chaining. Most helpers read host.currentDestination, so they
 * must run after it is assigned. railRevealed is shared state between revealRail/hideRevealedRail
 * and applyShellMetrics, and settings pages defer heavier work to a cancellable coroutine on the
 * host.
 */
package com.evnenix.tv.main

import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.evnenix.tv.AppAppearanceHelper
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.AppLook
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.TouchBackButton
import com.evnenix.tv.model.AppStyleMode

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class NavigationSection(
    private val host: MainActivity
) {
    /**
     * Dimension constants are in dp or sp and are converted at use; the settle delay is in
     * milliseconds.
     */
    private companion object {
        const val CONTENT_COLUMN_INSET_DP = 20
        const val SETTINGS_PAGE_SETTLE_DELAY_MS = 1_000L
        const val SETTINGS_TITLE_SP = 22f
        const val SETTINGS_CONTENT_TOP_MARGIN_DP = 10
        const val SERVER_STAGE_TOP_MARGIN_DP = 16
    }

    /**
     * The grid side menu stays out of the content column and appears only on
     * request ([revealRail]).
     */
    var railRevealed = false
        /**
         * Read by applyShellMetrics, where true keeps the side menu shown unless it is
         * force-hidden; selectNavDestination resets it on every page change.
         */
        private set

    /**
     * Created lazily by updateTvPageClock and then reused, so the stage frame receives at most one
     * clock view.
     */
    private var tvPageClock: TextView? = null
    /**
     * Twelve-hour time with an AM/PM marker, using the default locale captured when this object is
     * built.
     */
    private val tvClockFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
    /**
     * Refreshes the clock text and reposts itself every 30 seconds, so the loop ends on its own
     * once the clock is hidden, the view does not exist yet, or the activity is finishing or
     * destroyed.
     */
    private val tvClockTick = object : Runnable {
        override fun run() {
            val clock = tvPageClock ?: return
            if (host.isDestroyed || host.isFinishing) return
            clock.text = host.getString(R.string.system_time_badge, tvClockFormat.format(Date()))
            if (clock.visibility == View.VISIBLE) {
                host.uiHandler.postDelayed(this, 30_000L)
            }
        }
    }
    /** Pops the grid side menu over the current page and gives it focus. */
    fun revealRail(): Boolean {
        // Already visible, for example on layouts that keep the menu on every page, so nothing
        // changes and false tells the caller no reveal happened.
        if (host.binding.navRailFrame.visibility == View.VISIBLE) return false
        railRevealed = true
        // The flag must be set first because applyShellMetrics reads it when deciding whether to
        // hide the menu frame.
        applyShellMetrics()
        // Focus lands on the button for the current page.
        host.currentDestination.buttonId?.let { buttonId ->
            host.binding.navRailFrame.post {
                // Posted so the focus request runs after the frame has been made visible, since a
                // gone view cannot take focus.
                host.findViewById<View>(buttonId)?.requestFocus()
            }
        }
        return true
    }

    /** Hides it again as soon as focus drifts past the menu. */
    fun hideRevealedRail(): Boolean {
        // Returns false without touching layout or focus when the menu was not revealed through
        // revealRail.
        if (!railRevealed) return false
        railRevealed = false
        applyShellMetrics()
        // Focus is still parked on the hidden menu button (focus is allowed to
        // land on an invisible view); give it back to the current page.
        contentEntryId(host.currentDestination).takeIf { it != View.NO_ID }?.let { entryId ->
            host.binding.contentColumn.post {
                host.findViewById<View>(entryId)?.requestFocus()
            }
        }
        return true
    }
    /** Resets shell-only page UI before switching major vertical-rail destinations. */
    fun selectNavDestination(destination: NavDestination) {
        // This flag force-hides the menu on Server and Downloads in applyShellMetrics, so it
        // survives only while staying on those two pages; going to Home, for example, clears it.
        if (destination != NavDestination.SERVER && destination != NavDestination.DOWNLOADS) {
            host.classicOpenedFromSettings = false
        }
        val previousDestination = host.currentDestination
        if (destination != NavDestination.MOVIES) {
            // The search return point is kept only while Movies stays the destination.
            host.searchResultsReturn = null
        }
        // Cleared before applyShellMetrics so the new page starts with its default menu visibility
        // rather than a reveal left from the previous page.
        railRevealed = false
        if (previousDestination == NavDestination.SETTINGS && destination != NavDestination.SETTINGS) {
            // Cancels any delayed settings action so it cannot start after Settings has been left;
            // update-MAC pairing is also stopped and its panel reset.
            host.cancelPendingSettingsPageSettleAction()
            if (host.currentSettingsPage == SettingsPage.UPDATE_MAC) {
                host.stopDeviceUpdateQrPairing(showStatus = false)
                host.resetInlineDeviceUpdateQrPanel()
            }
        }
        if (previousDestination == NavDestination.SERVER && destination != NavDestination.SERVER) {
            host.portalQrPanel.onPortalPageHidden()
        }
        // Assigned before the shell and content helpers below, which all read
        // host.currentDestination instead of taking the destination as a parameter.
        host.currentDestination = destination
        if (destination != NavDestination.LIVE_TV_CATEGORIES) {
            host.liveBrowsePreviewActionsArmed = false
        }
        val usesNav = !AppLook.isClassic(host)
        // In the classic look no nav button is marked selected; otherwise only the button whose id
        // matches the destination is.
        host.navButtons.forEach { button ->
            button.isSelected = usesNav &&
                destination.buttonId != null &&
                button.id == destination.buttonId
        }
        val isHomeDestination = destination == NavDestination.HOME
        val isLiveSubPage = destination == NavDestination.LIVE_TV_CATEGORIES ||
            destination == NavDestination.LIVE_CHANNELS
        applyShellMetrics()
        // Runs after applyShellMetrics because the scrim depends on the menu frame visibility set
        // there.
        updateNavRailStartupState()
        // Home keeps only its time and Wi-Fi badges in the stage header.
        host.binding.statusRow.visibility = View.GONE
        host.binding.homeDisplayButton.visibility = View.GONE
        host.binding.wifiStatusText.visibility = View.GONE
        host.binding.systemTimeText.visibility = if (isHomeDestination) View.VISIBLE else View.GONE
        if (isHomeDestination) {
            // Size, bold weight and soft colour are re-applied each time Home is shown.
            host.binding.systemTimeText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP, 16f
            )
            host.binding.systemTimeText.setTypeface(
                host.binding.systemTimeText.typeface, Typeface.BOLD
            )
            host.binding.systemTimeText.setTextColor(
                resolveThemeColor(host, R.attr.stbColorTextSoft)
            )
        }
        host.binding.homeMacBadge.visibility = View.GONE
        host.binding.wifiStatusIcon.visibility = if (isHomeDestination) View.VISIBLE else View.GONE

        // Live and movie pages draw a centred top clock outside the classic and retro styles.
        val orange = AppLook.style(host)
        // Example: CLASSIC on LIVE_CHANNELS gives false; any other style on MOVIES or a live
        // sub-page gives true; Home never gets the page clock.
        val clockOnThisPage = when (orange) {
            AppStyleMode.CLASSIC, AppStyleMode.RETRO -> false
            else -> isLiveSubPage || destination == NavDestination.MOVIES
        }
        updateTvPageClock(clockOnThisPage)
        // Server gets a top inset on the content stage.
        (host.binding.contentStageFrame.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = if (destination == NavDestination.SERVER) {
                host.dpToPx(SERVER_STAGE_TOP_MARGIN_DP)
            } else {
                0
            }
        }.also { host.binding.contentStageFrame.layoutParams = it }
        // Leaving the preview pages stops pending requests and frees the player; the placeholder
        // is shown only when no live channel is selected.
        if (!host.liveSection.isLivePreviewDestination(destination)) {
            host.liveSection.cancelLivePreviewRequests()
            host.liveSection.releaseLivePreviewPlayer()
            if (host.selectedLiveChannel == null) {
                host.liveSection.showLivePreviewPlaceholder(host.getString(R.string.live_preview_placeholder))
            }
        }
        if (destination != NavDestination.MOVIES) {
            host.moviePortraitLayout.suspendPreview()
        }
        // The category unlock is dropped when leaving the live sub-pages and also when stepping
        // back from channels to categories; going from categories to channels keeps it.
        if (!isLiveSubPage) {
            host.liveParentalGate.clearActiveLiveCategoryUnlock()
        } else if (destination == NavDestination.LIVE_TV_CATEGORIES &&
            previousDestination == NavDestination.LIVE_CHANNELS
        ) {
            host.liveParentalGate.clearActiveLiveCategoryUnlock()
        }
        if (destination != NavDestination.MOVIES) {
            host.movieParentalGate.clearActiveMovieCategoryUnlock()
        }
        host.liveSection.updateLiveHistoryHint()
        showContentViewFor(destination)
        // Entering Movies from another page leaves browse mode when it was on or when the
        // categories panel is not visible.
        if (destination == NavDestination.MOVIES &&
            previousDestination != NavDestination.MOVIES &&
            (host.isMovieBrowseMode || host.binding.movieCategoriesPanel.visibility != View.VISIBLE)
        ) {
            host.movieBrowseSection.setMovieBrowseMode(false)
        }
        // Only on entering a preview page from a different destination: the player is released
        // first, then preview resumes for the selected channel unless an active cast holds it, or
        // the placeholder is shown when resume is not wanted; resumed with no selected channel
        // does nothing.
        if (host.liveSection.isLivePreviewDestination(destination) && previousDestination != destination) {
            host.liveSection.releaseLivePreviewPlayer()
            val resumed = host.liveSection.shouldResumeLivePreview(destination)
            val selectedChannel = host.selectedLiveChannel
            if (resumed && selectedChannel != null) {
                if (!host.liveSection.holdPreviewForActiveCast()) {
                    host.liveSection.scheduleLivePreview(selectedChannel)
                }
            } else if (!resumed) {
                host.liveSection.showLivePreviewPlaceholder(host.getString(R.string.live_preview_placeholder))
            }
        }
        // Runs after showContentViewFor so the highlight reaches the now-visible view tree and the
        // Movies entry id reflects the current panel visibility.
        applyHighlightToVisibleStaticContainers()
        chainMenuIntoCurrentPage()
    }
    /**
     * Wires LEFT from the page's first focusable element into the chosen side
     * menu. A missing entry id wires nothing.
     */
    fun chainMenuIntoCurrentPage() {
        val destination = host.currentDestination
        val entryId = contentEntryId(destination)
        // Called for every destination, including Home and pages whose entry id is View.NO_ID.
        host.tvShellLayout.chainMenu(entryId)

        // Home and pages without a nav button stop here, so their entry's nextFocusLeftId is left
        // as it was.
        if (destination == NavDestination.HOME) return
        val buttonId = destination.buttonId ?: return
        // Without a visible side menu column, clear any stale LEFT target.
        val sideMenuInUse = host.tvShellLayout.menuIsAColumn() &&
            host.binding.navRailFrame.visibility == View.VISIBLE
        // Example: on Settings with the side menu shown as a visible column, LEFT from the device
        // info button goes to the Settings nav button; with the menu hidden the target is cleared.
        host.findViewById<View>(entryId)?.nextFocusLeftId =
            if (sideMenuInUse) buttonId else View.NO_ID
    }

    /**
     * The first focusable view of each page, from the top of the content.
     * A page without one of its own gets [View.NO_ID].
     */
    private fun contentEntryId(destination: NavDestination): Int = when (destination) {
        NavDestination.HOME -> R.id.homeTvHistoryRecycler
        NavDestination.LIVE_TV_CATEGORIES -> R.id.categoriesRecycler
        NavDestination.LIVE_CHANNELS -> R.id.channelsRecycler
        // Depends on the categories panel visibility at call time, so the entry switches between
        // the two recyclers as the panel is shown or hidden.
        NavDestination.MOVIES -> if (host.binding.movieCategoriesPanel.visibility == View.VISIBLE) {
            R.id.movieCategoriesRecycler
        } else {
            R.id.movieRecycler
        }
        NavDestination.SERVER -> R.id.serverMenuServerButton
        NavDestination.SETTINGS -> R.id.settingsMenuDeviceInfoButton
        NavDestination.FAVORITES, NavDestination.DOWNLOADS -> View.NO_ID
    }
    /** Side menu visibility + the content column beside it. */
    fun applyShellMetrics() {
        // The classic nav adjustment runs before the visibility decision on every call.
        host.navRailLayout.applyClassicNav()
        val destination = host.currentDestination
        val pageScopedNavActive =
            destination == NavDestination.LIVE_TV_CATEGORIES ||
                destination == NavDestination.LIVE_CHANNELS
        val moviesPage = destination == NavDestination.MOVIES
        val menuPage = destination == NavDestination.SERVER ||
            destination == NavDestination.SETTINGS ||
            destination == NavDestination.DOWNLOADS
        val portrait =
            host.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // This value has three states: true keeps the menu beside the body, false hides it unless
        // revealed or a side strip is used, and null hides it only in landscape on live, Movies,
        // Server, Settings and Downloads pages.
        val keepMenuBesideBody = host.tvShellLayout.keepsMenuOnEveryPage()
        val forceHiddenMenu =
            host.classicOpenedFromSettings &&
                (destination == NavDestination.SERVER ||
                    destination == NavDestination.DOWNLOADS)
        // Example: null setting, landscape, Movies, not revealed, no side strip gives hidden; the
        // same in portrait gives shown. forceHiddenMenu hides the menu even after revealRail.
        val hideSideMenu =
            forceHiddenMenu ||
                (!railRevealed &&
                    keepMenuBesideBody != true &&
                    !host.tvShellLayout.sideStripOnEveryPage() &&
                    (keepMenuBesideBody == false ||
                        (!portrait && (pageScopedNavActive || moviesPage || menuPage))))
        host.binding.navRailFrame.visibility = if (hideSideMenu) View.GONE else View.VISIBLE
        // Portrait stacks the column full width with weight on height; landscape splits width by
        // weight, taking weight 4 and a 20 dp start inset beside a shown menu, or weight 1 and no
        // inset when the menu is hidden.
        host.binding.contentColumn.layoutParams = (host.binding.contentColumn.layoutParams as LinearLayout.LayoutParams).apply {
            if (portrait) {
                width = LinearLayout.LayoutParams.MATCH_PARENT
                height = 0
                weight = 1f
                marginStart = 0
            } else {
                width = 0
                height = LinearLayout.LayoutParams.MATCH_PARENT
                weight = if (hideSideMenu) 1f else 4f
                marginStart = if (hideSideMenu) 0 else host.dpToPx(CONTENT_COLUMN_INSET_DP)
            }
        }
        // The shell and portal QR panel are re-laid out after the menu visibility and column
        // params have been settled.
        host.tvShellLayout.apply(true)
        host.portalQrPanel.applyOrientation(portrait)
    }
    private fun showContentViewFor(destination: NavDestination) {
        // Every content view is hidden first so at most one page is visible after the switch;
        // Downloads is hidden through its section.
        host.binding.homeContentView.visibility = View.GONE
        host.binding.liveContentView.visibility = View.GONE
        host.binding.liveChannelsContentView.visibility = View.GONE
        host.binding.moviesContentView.visibility = View.GONE
        host.binding.serverContentView.visibility = View.GONE
        host.binding.settingsContentView.visibility = View.GONE
        host.binding.favoritesContentView.visibility = View.GONE
        host.downloadsSection.hide()
        when (destination) {
            NavDestination.HOME -> {
                host.binding.homeContentView.visibility = View.VISIBLE
                host.listWiringSection.reconfigureHomeHistoryLayouts()
                host.homeLayoutSkin.apply()
                host.homeLayoutSkin.applyClassicTv()
            }
            NavDestination.LIVE_TV_CATEGORIES -> host.binding.liveContentView.visibility = View.VISIBLE
            NavDestination.LIVE_CHANNELS -> host.binding.liveChannelsContentView.visibility = View.VISIBLE
            NavDestination.MOVIES -> {
                host.binding.moviesContentView.visibility = View.VISIBLE
                host.moviePortraitLayout.onMoviesShown()
                host.classicMovieLayout.apply()
            }
            NavDestination.SERVER -> {
                host.binding.serverContentView.visibility = View.VISIBLE
                // The flag is cleared before the refresh, so details reload at most once per time
                // they are marked dirty.
                if (host.setupPageDetailsDirty) {
                    host.setupPageDetailsDirty = false
                    host.refreshSetupPageDetails()
                }
            }
            NavDestination.SETTINGS -> host.binding.settingsContentView.visibility = View.VISIBLE
            NavDestination.FAVORITES -> {
                host.binding.favoritesContentView.visibility = View.VISIBLE
                host.favoritesSection.show()
            }
            NavDestination.DOWNLOADS -> host.downloadsSection.show()
        }
    }

    /** Tile-wall retiling is gated on Home being on-screen, so reshow after a width change. */
    fun reshowHomeIfCurrent() {
        if (host.currentDestination == NavDestination.HOME) {
            showContentViewFor(NavDestination.HOME)
        }
    }

    /** Locks the nav rail buttons while startup navigation is locked; the scrim shows only on Home. */
    fun updateNavRailStartupState(locked: Boolean = host.homeStartupNavigationLocked) {
        // The scrim needs all three conditions, so it never shows on other pages or while the menu
        // frame is hidden.
        val showScrim = locked &&
            host.currentDestination == NavDestination.HOME &&
            host.binding.navRailFrame.visibility == View.VISIBLE
        host.binding.navRailStartupScrim.visibility =
            if (showScrim) View.VISIBLE else View.GONE
        host.binding.navRailStartupScrim.isClickable = showScrim
        // The scrim is still updated before this guard; the buttons are only touched once they
        // have been set up.
        if (!host.isNavButtonsInitialized) return
        host.navButtons.forEach { button ->
            button.isEnabled = !locked
            button.isFocusable = !locked
        }
    }

    /** Forces shared highlight for visible static content only; dynamic lists rebind separately. */
    fun applyHighlightToVisibleStaticContainers() {
        // Returns early before the binding is set up, so no view tree is touched.
        if (!host.isBindingInitialized) return
        AppAppearanceHelper.applyHighlightOverrideToViewTree(host.binding.navRailView)
        val visibleContentView: View = when (host.currentDestination) {
            NavDestination.HOME -> host.binding.homeContentView
            NavDestination.LIVE_TV_CATEGORIES -> host.binding.liveContentView
            NavDestination.LIVE_CHANNELS -> host.binding.liveChannelsContentView
            NavDestination.MOVIES -> host.binding.moviesContentView
            NavDestination.SERVER -> host.binding.serverContentView
            NavDestination.SETTINGS -> host.binding.settingsContentView
            NavDestination.FAVORITES -> host.binding.favoritesContentView
            // Falls back to the Home content view when the downloads section has no screen view.
            NavDestination.DOWNLOADS -> host.downloadsSection.screenView() ?: host.binding.homeContentView
        }
        AppAppearanceHelper.applyHighlightOverrideToViewTree(visibleContentView)
    }
    /** Swaps the settings content panel for [page]. */
    fun selectSettingsPage(page: SettingsPage, requestMenuFocus: Boolean) {
        // The old page is kept for the update-MAC transitions and the settle scheduling below.
        val previousPage = host.currentSettingsPage
        host.currentSettingsPage = page
        // Drops a delayed action from the previous page before a new one may be scheduled at the
        // end of this method.
        host.cancelPendingSettingsPageSettleAction()
        if (host.isSettingsMenuButtonsInitialized) {
            // All menu buttons are deselected and none is reselected here.
            host.settingsMenuButtons.forEach { it.isSelected = false }
        }
        host.binding.settingsPageTitleText.text = host.getString(page.titleResId)
        AppFontScaleHelper.setScaledTextSizeSp(
            host.binding.settingsPageTitleText,
            SETTINGS_TITLE_SP
        )
        host.binding.settingsPageSubtitleText.text = host.getString(page.subtitleResId)
        // The subtitle text is filled in but kept hidden.
        host.binding.settingsPageSubtitleText.visibility = View.GONE
        host.binding.settingsPageInlineNoteText.visibility =
            if (page == SettingsPage.MANAGE_CATEGORIES) View.VISIBLE else View.GONE
        // Inset between the title band and the pane.
        (host.binding.settingsPageContentFrame.layoutParams as? LinearLayout.LayoutParams)?.let { h2Params ->
            h2Params.topMargin = host.dpToPx(SETTINGS_CONTENT_TOP_MARGIN_DP)
            host.binding.settingsPageContentFrame.layoutParams = h2Params
        }
        host.binding.settingsDeviceInfoPanel.visibility =
            visibleIf(page == SettingsPage.DEVICE_INFO)
        host.binding.settingsApplicationInfoPanel.visibility =
            visibleIf(page == SettingsPage.APPLICATION_INFO)
        host.binding.settingsThemePanel.visibility =
            visibleIf(page == SettingsPage.THEME)
        host.binding.settingsManageCategoriesPanel.visibility =
            visibleIf(page == SettingsPage.MANAGE_CATEGORIES)
        host.binding.settingsUpdateMacPanel.visibility =
            visibleIf(page == SettingsPage.UPDATE_MAC)
        host.binding.settingsSupportPanel.visibility =
            visibleIf(page == SettingsPage.SUPPORT)
        host.binding.settingsComingSoonPanel.visibility =
            visibleIf(page == SettingsPage.COMING_SOON)
        host.binding.settingsApiPanel.visibility = visibleIf(page == SettingsPage.API)
        if (page == SettingsPage.SUPPORT) {
            host.serverInfoSection.loadSupportQrCode()
        }
        if (page == SettingsPage.UPDATE_MAC) {
            // Entering update MAC resets its panel only when coming from another page; leaving it
            // stops pairing without a status message and resets the panel.
            if (previousPage != SettingsPage.UPDATE_MAC) {
                host.resetInlineDeviceUpdateQrPanel()
            }
        } else if (previousPage == SettingsPage.UPDATE_MAC) {
            host.stopDeviceUpdateQrPairing(showStatus = false)
            host.resetInlineDeviceUpdateQrPanel()
        }
        scheduleSettingsPageSettleAction(page, previousPage)
        // Panels are switched either way; focus moves to the matching menu button only when asked.
        if (!requestMenuFocus) return
        when (page) {
            SettingsPage.DEVICE_INFO -> host.binding.settingsMenuDeviceInfoButton.requestFocus()
            SettingsPage.APPLICATION_INFO -> host.binding.settingsMenuApplicationInfoButton.requestFocus()
            SettingsPage.THEME -> host.binding.settingsMenuThemeButton.requestFocus()
            SettingsPage.MANAGE_CATEGORIES -> host.binding.settingsMenuManageCategoriesButton.requestFocus()
            SettingsPage.UPDATE_MAC -> host.binding.settingsMenuUpdateMacButton.requestFocus()
            SettingsPage.SUPPORT -> host.binding.settingsMenuSupportButton.requestFocus()
            SettingsPage.COMING_SOON -> host.binding.settingsMenuComingSoonButton.requestFocus()
            SettingsPage.API -> host.binding.settingsMenuApiButton.requestFocus()
        }
    }
    /** Runs heavier page actions after the initial settings panel has rendered. */
    private fun scheduleSettingsPageSettleAction(
        page: SettingsPage,
        previousPage: SettingsPage
    ) {
        // Only application info and update MAC have deferred work; every other page returns
        // without launching anything.
        val shouldSettle = page == SettingsPage.APPLICATION_INFO ||
            page == SettingsPage.UPDATE_MAC
        if (!shouldSettle) return
        // The job is stored on the host so later calls can reach it, and it runs on the activity
        // lifecycle scope.
        host.settingsPageSettleJob = host.lifecycleScope.launch {
            delay(SETTINGS_PAGE_SETTLE_DELAY_MS)
            // After the one-second wait the action is skipped unless Settings and the same page
            // are still current; for example, moving from APPLICATION_INFO to THEME within that
            // second skips the activation load.
            if (
                host.currentDestination != NavDestination.SETTINGS ||
                host.currentSettingsPage != page
            ) {
                return@launch
            }
            when (page) {
                SettingsPage.APPLICATION_INFO -> {
                    host.activationSection.ensureActivationStatusLoaded(
                        force = true,
                        showProgressMessage = true,
                        enforceDemoPortalOnBlocked = true,
                        trigger = "settings_application_info"
                    )
                }
                SettingsPage.UPDATE_MAC -> {
                    host.deviceUpdateQrSection.startInlineDeviceUpdateQrPairing()
                }
                else -> Unit
            }
        }
    }

    /** Shows or hides the centred page clock at the top of the content stage. */
    private fun updateTvPageClock(show: Boolean) {
        // On touch-primary devices the clock is neither created nor hidden here.
        if (TouchBackButton.isTouchPrimary(host)) return
        if (!show) {
            tvPageClock?.visibility = View.GONE
            host.uiHandler.removeCallbacks(tvClockTick)
            return
        }
        // First use builds a single-line white 16 sp view pinned top-centre, 8 dp down, inside the
        // content stage frame.
        val clock = tvPageClock ?: TextView(host).also { view ->
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            view.setTextColor(android.graphics.Color.WHITE)
            view.maxLines = 1
            host.binding.contentStageFrame.addView(
                view,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    topMargin = host.dpToPx(8)
                }
            )
            tvPageClock = view
        }
        val themedBackground = FormParts.clockBackground(host)
        // Without a themed background a pill is drawn: the 999 dp radius rounds the ends fully and
        // alpha 0x8C, 140 of 255, gives roughly 55 percent opaque black.
        val pill = themedBackground ?: GradientDrawable().apply {
            cornerRadius = host.dpToPx(999).toFloat()
            setColor(0x8C000000.toInt())
        }
        clock.background = pill
        // A themed background gets 24 dp of horizontal padding, the fallback pill 16 dp, with 7 dp
        // above and below.
        val horizontalPadding = host.dpToPx(if (themedBackground != null) 24 else 16)
        clock.setPadding(
            horizontalPadding,
            host.dpToPx(7),
            horizontalPadding,
            host.dpToPx(7)
        )
        // Moves the clock to the end of the stage's child list so it draws over the page content.
        clock.bringToFront()
        clock.visibility = View.VISIBLE
        // Removing pending ticks before running one directly keeps a single refresh chain, and the
        // text updates at once instead of after 30 seconds.
        host.uiHandler.removeCallbacks(tvClockTick)
        tvClockTick.run()
    }

    /**
     * Maps a condition to VISIBLE or GONE, so hidden settings panels take no layout space.
     */
    private fun visibleIf(condition: Boolean): Int =
        if (condition) View.VISIBLE else View.GONE
}
