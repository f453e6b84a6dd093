/*
 * Runs an alternate home screen: a carousel of six tiles moved with left and right, a vertical
 * wheel of actions for the middle tile moved with up and down, and enter to run the chosen row's
 * action. show() puts a lazily built RetroPage into the host's home container and hides the first
 * child there; hide() takes the page out and shows that child again. Navigation state lives in the
 * outer class (tile index, the remembered row key per tile, the open group per tile). wheelItems()
 * rebuilds rows from host data on every call, and render() pushes them into the page. While
 * active, a five-second tick refreshes the cards, the clock and the backdrop, and redraws the
 * wheel only when its signature changes.
 */
package com.evnenix.tv.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.evnenix.tv.AppLogging
import com.evnenix.tv.LayoutAccent
import com.evnenix.tv.ListIcons
import com.evnenix.tv.LivePlayerHandoff
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.RetroBackdrop
import com.evnenix.tv.RetroBridge
import com.evnenix.tv.RetroScale
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.MovieCategory
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Owns one RetroPage and all navigation state. The page is kept after hide() and added back by
 * show(), so the tile, the remembered rows and the open groups carry over between showings.
 */
class RetroHome(private val host: MainActivity) {
    /**
     * Bound to the main looper, so the tick and every view update it makes run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by show() and cleared by pause(). It gates both the tick and isShowing(), so key
     * handling stops as soon as the screen is paused, even if the page is still attached.
     */
    private var active = false
    private var page: RetroPage? = null
    /**
     * Index into TILES. turnTiles wraps it with floorMod, so it is always a valid index, and it
     * keys chosenKey and openGroup.
     */
    private var tileIndex = 0

    // Per-tile remembered wheel selection (wheel key).
    private val chosenKey = HashMap<Int, String>()

    /**
     * An entry means that tile's wheel lists a group's children instead of the top-level
     * categories. Only the TV and VOD tile indexes are ever stored here. An entry is dropped when
     * its group no longer exists or has no children.
     */
    private val openGroup = HashMap<Int, String>() // group id shown at that tile's level

    /**
     * The home child hidden by show(); hide() makes it visible again and forgets it.
     */
    private var hiddenColumn: View? = null

    // Keys we swallowed on DOWN, so their UP is swallowed too.
    private val consumedKeys = HashSet<Int>()

    /**
     * Both checks are needed: active alone stays true while the page is detached, and isShown is
     * false unless the page and all its ancestors are attached and visible.
     */
    fun isShowing(): Boolean = active && page?.isShown == true

    /**
     * Builds the page on first use. It inserts the page at index min(1, childCount), hides the
     * home container's first child, starts the tick and posts the first render. Calling it again
     * reuses the page and restarts the tick without making a second chain.
     */
    fun show() {
        val home = host.binding.homeContentView
        val retro = page ?: RetroPage(host).also { page = it }
        if (retro.parent == null) {
            // Example: an empty container gives index 0; a container with three children gives
            // index 1, so the page sits directly above the first child and below the rest.
            home.addView(retro, minOf(1, home.childCount), FrameLayout.LayoutParams(MATCH, MATCH))
        }
        // Only the child at index 0 is hidden, and only when it is not the page itself and is not
        // already GONE. That way hide() never makes visible a view that was hidden before show().
        home.getChildAt(0)?.let {
            if (it !== retro && it.visibility != View.GONE) {
                hiddenColumn = it
                it.visibility = View.GONE
            }
        }
        retro.visibility = View.VISIBLE
        RetroBackdrop.apply(retro)
        active = true
        // A failure while loading the catalogue is swallowed so the home screen still appears; the
        // tick later picks up categories once they arrive.
        runCatching { host.movieBrowseSection.ensureHomeCatalogLoaded() }
        // Posted so the render runs after the page is attached. Before the first onSizeChanged, sx
        // is still 1; layoutAll renders again with the real scale.
        retro.post { render(); retro.requestFocus() }
        // Removing first keeps a single tick chain when show() runs while a tick is already
        // queued.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
    }

    /**
     * Stops the tick but leaves the page attached; show() starts it again.
     */
    fun pause() {
        active = false
        handler.removeCallbacks(tick)
    }

    /**
     * The page is detached but kept in the field, so the next show() re-adds the same views and
     * keeps their cached drawables.
     */
    fun hide() {
        pause()
        page?.let { (it.parent as? ViewGroup)?.removeView(it) }
        hiddenColumn?.visibility = View.VISIBLE
        hiddenColumn = null
    }

    /**
     * Reschedules itself every TICK_MS. The active check ends the chain if a run slips through
     * after pause(), because an early return never posts the next run.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!active) return
            // Cards are rebuilt on every tick because favourite counts, history and licence days
            // can change without any key press.
            page?.refreshCards()
            page?.refreshClock()
            page?.let { RetroBackdrop.apply(it) }
            // The wheel is rebuilt only when wheelSignature() differs. Rebuilding it every tick
            // would restyle every row and restart the selected row's marquee.
            page?.refreshWheelIfChanged()
            handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Returns true when the retro screen uses the key. A key it takes on DOWN is recorded, so its
     * UP is taken too and the host never sees an UP without its DOWN. DOWN events are ignored
     * unless the page is showing on the HOME destination, the stage panel is hidden and no
     * EditText has focus.
     */
    fun handleKey(event: KeyEvent): Boolean {
        val code = event.keyCode
        // Checked before every other guard, so an UP is still swallowed after its DOWN was taken,
        // even if the screen changed between the two events.
        if (event.action == KeyEvent.ACTION_UP) return consumedKeys.remove(code)
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (!isShowing() || host.currentDestination != NavDestination.HOME) return false
        if (host.binding.homeStagePanel.isShown) return false
        if (host.currentFocus is EditText) return false

        // Arrow keys act on every repeat, so holding one keeps scrolling. BACK and the enter keys
        // act only on the first DOWN but swallow the repeats as well, so a held key runs its
        // action once.
        val handled = when (code) {
            // BACK closes only an open group; otherwise it falls through to the host.
            KeyEvent.KEYCODE_BACK -> if (openGroup.containsKey(tileIndex)) {
                // Pressing BACK with no open group returns false, so the host can handle it, for
                // example to leave the screen.
                if (event.repeatCount == 0) closeGroup()
                true
            } else false
            KeyEvent.KEYCODE_DPAD_LEFT -> { turnTiles(-1); true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { turnTiles(1); true }
            KeyEvent.KEYCODE_DPAD_UP -> { turnWheel(-1); true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { turnWheel(1); true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> { if (event.repeatCount == 0) openChosen(); true }
            else -> false
        }
        // Only keys that were handled are recorded; anything else goes on to the host and is not
        // swallowed on UP.
        if (handled) consumedKeys.add(code)
        return handled
    }

    private fun turnTiles(delta: Int) {
        // Example: with six tiles, moving left from index 0 gives floorMod(-1, 6) = 5, which wraps
        // to the last tile, SETTINGS.
        tileIndex = Math.floorMod(tileIndex + delta, TILES.size)
        // The index changes even when the page does not exist yet, so the next render shows the
        // new tile.
        val retro = page ?: return
        val items = wheelItems(tileIndex)
        retro.showTiles(tileIndex)
        // Each tile remembers its own row through chosenKey, so coming back to a tile puts its
        // previous row in the middle again.
        retro.showWheel(items, currentIndex(items))
        retro.refreshClock()
    }

    /**
     * Moves the selection one row and wraps at both ends. Example: with 4 rows and the first
     * selected, delta -1 gives floorMod(-1, 4) = 3, the last row.
     */
    private fun turnWheel(delta: Int) {
        val items = wheelItems(tileIndex)
        if (items.isEmpty()) return
        val index = Math.floorMod(currentIndex(items) + delta, items.size)
        // The row key is stored, not its position, so the choice holds when rows are rebuilt or
        // reordered; currentIndex looks the key up again.
        chosenKey[tileIndex] = items[index].key
        page?.showWheel(items, index)
    }

    private fun openChosen() {
        // Does nothing while the host holds startup navigation locked, so a quick enter press
        // cannot navigate before startup is done.
        if (host.homeStartupNavigationLocked) return
        val items = wheelItems(tileIndex)
        if (items.isEmpty()) return
        // currentIndex never returns a negative value, and the emptiness check above keeps this
        // index in range.
        val chosen = items[currentIndex(items)]
        AppLogging.i(
            "EvneNix",
            "retro_home_open tile=${TILES[tileIndex].name} item=${chosen.key}"
        )
        // A failing action is logged and dropped. The exception does not escape handleKey, and the
        // key still counts as handled.
        runCatching { chosen.open() }.onFailure {
            AppLogging.w(
                "EvneNix",
                "retro_home_open_failed ${it.javaClass.simpleName}: ${it.message}"
            )
        }
    }

    /**
     * Runs as the action of a group row. Removing the tile's key lets currentIndex fall back to
     * the row flagged isDefault, which is the group's first child.
     */
    private fun openGroupOn(tile: Int, groupId: String) {
        openGroup[tile] = groupId
        // Fresh group entry: its first child is the default.
        chosenKey.remove(tile)
        render()
    }

    private fun closeGroup() {
        // Does nothing if the current tile has no open group.
        val id = openGroup.remove(tileIndex) ?: return
        // Rebuilds the group row's key with the same prefix the category builders use, so the
        // parent list reopens with the closed group selected. Example: closing group 12 on the VOD
        // tile stores "vgroup:12". Only TV and VOD tiles ever open groups, so any other tile here
        // is TV.
        chosenKey[tileIndex] = (if (TILES[tileIndex] == Tile.VOD) "vgroup:" else "lgroup:") + id
        render()
    }

    // Remembered key first; otherwise the default row, otherwise the first row.
    private fun currentIndex(items: List<WheelItem>): Int {
        // Example: the stored key "vod:5" is no longer in the list, so the row flagged isDefault
        // is used. With no such row, indexOfFirst gives -1, which is raised to 0. An empty list
        // also gives 0, so callers must check for emptiness before indexing.
        val key = chosenKey[tileIndex]
        val index = key?.let { k -> items.indexOfFirst { it.key == k } } ?: -1
        return if (index < 0) items.indexOfFirst { it.isDefault }.coerceAtLeast(0) else index
    }

    /**
     * Full redraw of tiles, wheel, cards and clock for the current tile. Used after group changes,
     * by layoutAll once sizes are known, and by the tick when the wheel signature changes.
     */
    private fun render() {
        val retro = page ?: return
        val items = wheelItems(tileIndex)
        retro.showTiles(tileIndex)
        retro.showWheel(items, currentIndex(items))
        retro.refreshCards()
        retro.refreshClock()
    }

    // ---- wheel builders ----------------------------------------------------

    private fun wheelItems(tile: Int): List<WheelItem> = when (TILES[tile]) {
        // Each call builds new WheelItem objects whose actions call the host directly, so rows
        // always reflect the host's current categories and settings. Nothing is cached between
        // calls.
        Tile.TV -> liveItems()
        Tile.VOD -> movieItems()
        // Live favourites come from the live section by a fixed id; if that lookup returns null,
        // openLiveList only navigates to the live page.
        Tile.FAVOURITE -> listOf(
            WheelItem("fav_live", localize(R.string.favorites_tab_live), isDefault = true) {
                openLiveList(host.liveSection.findLiveCategoryById("__favorites__"))
            },
            WheelItem("fav_vod", localize(R.string.favorites_tab_vod)) {
                // The movie favourites category is looked up by its fixed id. askMovieList and
                // navigation run even when it is missing, but the category is opened only if it
                // was found.
                val favorites = host.movieCategories
                    .firstOrNull { it.id == "__movie_favorites__" }
                RetroBridge.askMovieList(favorites)
                go(NavDestination.MOVIES)
                host.movieBrowseSection.loadMoviesIfNeeded()
                if (favorites != null) host.movieBrowseSection.openMovieCategory(favorites, true)
            }
        )
        // Search everything is the default row. The voice row is added only when VoiceSearch
        // reports it is available, so this wheel has three or four rows.
        Tile.SEARCH -> buildList {
            add(WheelItem("search_tv", localize(R.string.search_scope_tv), isDefault = false) {
                // Setting the scope can fail without stopping the search; the list still opens.
                runCatching { SearchEverywhere(host).everything = false }
                openLiveList(host.liveSection.findLiveCategoryById("all"))
                // Posted so the search prompt appears after navigation and the live list have
                // taken effect.
                host.binding.root.post { host.liveSection.promptLiveChannelSearch() }
            })
            add(WheelItem("search_vod", localize(R.string.search_scope_vod)) {
                movieSearch(voice = false, everything = false)
            })
            add(WheelItem("search_all", localize(R.string.search_scope_everything), isDefault = true) {
                movieSearch(voice = false, everything = true)
            })
            if (VoiceSearch.available(host)) add(
                WheelItem("search_voice", localize(R.string.retro_voice_search)) {
                    movieSearch(voice = true, everything = true)
                }
            )
        }
        // The first row opens the server page on its SERVER section; the second asks the startup
        // section to confirm a refresh.
        Tile.PORTAL -> listOf(
            WheelItem("portal", localize(R.string.nav_server), isDefault = true) {
                go(NavDestination.SERVER)
                host.startupSection.selectServerPage(ServerPage.SERVER, true)
            },
            WheelItem("refresh", localize(R.string.nav_refresh)) {
                host.startupSection.confirmRefreshFromNav()
            }
        )
        // Each settings row passes a page name to openSettings2, and the page that opens follows
        // from that string. The last row shows the exit confirmation instead of a settings page.
        Tile.SETTINGS -> listOf(
            WheelItem("licence", localize(R.string.settings_page_title_application_info), isDefault = true) {
                host.startupSection.openSettings2("APPLICATION_INFO")
            },
            WheelItem("support", localize(R.string.settings_page_title_support)) {
                host.startupSection.openSettings2("SUPPORT")
            },
            WheelItem("device", localize(R.string.settings_page_title_device_info)) {
                host.startupSection.openSettings2("DEVICE_INFO")
            },
            WheelItem("appearance", localize(R.string.settings2_appearance_title)) {
                host.startupSection.openSettings2("APPEARANCE")
            },
            WheelItem("playback", localize(R.string.settings2_playback_title)) {
                host.startupSection.openSettings2("PLAYBACK")
            },
            WheelItem("categories", localize(R.string.settings_page_title_manage_categories)) {
                host.startupSection.openSettings2("MANAGE_CATEGORIES")
            },
            WheelItem("parental", localize(R.string.parental_title)) {
                host.startupSection.openSettings2("PARENTAL")
            },
            WheelItem("cache", localize(R.string.settings2_clear_cache_title)) {
                host.startupSection.openSettings2("CLEAR_CACHE")
            },
            WheelItem("exit", localize(R.string.exit_dialog_title)) {
                host.startupSection.showExitConfirmation()
            }
        )
    }

    private fun liveItems(): List<WheelItem> {
        // An open group takes priority. liveGroupItems returns null when no group is open or the
        // group has gone, and then the top-level categories are listed.
        liveGroupItems(TILES.indexOf(Tile.TV))?.let { return it }
        return liveCategoryItems()
    }

    private fun movieItems(): List<WheelItem> {
        movieGroupItems(TILES.indexOf(Tile.VOD))?.let { return it }
        return movieCategoryItems()
    }

    // One category row; a failed parental lookup shows the row as unlocked.
    private fun liveItem(category: LiveCategory, isDefault: Boolean = category.id == "all"): WheelItem {
        // Evaluated again on every wheel build, so a change to parental protection shows up on the
        // next render.
        val locked = runCatching { host.liveParentalGate.isLiveCategoryProtected(category) }.getOrDefault(false)
        // Favourites get a star prefix, which showWheel later swaps for a drawn span. History is
        // wrapped by ListIcons.history, and the "all" category shows a localised label instead of
        // its own title.
        val text = when (category.id) {
            "__favorites__" -> "\u2605  ${category.title}"
            "__history__" -> ListIcons.history(localize(R.string.retro_recent_channels))
            "all" -> localize(R.string.retro_all_channels)
            else -> category.title
        }
        // The "live:" prefix is what isAppRow matches to give favourites and history rows their
        // gold styling.
        return WheelItem("live:${category.id}", text, locked, isDefault) { openLiveList(category) }
    }

    /**
     * By default the "all" category is the default row. Group children override this so the first
     * child is the default.
     */
    private fun movieItem(category: MovieCategory, isDefault: Boolean = category.id == "all"): WheelItem {
        // If the parental lookup throws, the row is treated as unlocked, the same as for live
        // rows.
        val locked = runCatching { ParentalControl.isMovieCategoryProtected(category) }.getOrDefault(false)
        val text = when (category.id) {
            "__movie_favorites__" -> "\u2605  ${category.title}"
            "__movie_history__" -> ListIcons.history(category.title)
            else -> category.title
        }
        // The action always navigates to movies and opens the category; only unlocked categories
        // ask for their movie list first.
        return WheelItem("vod:${category.id}", text, locked, isDefault) {
            // A protected category opens without asking for its list first.
            if (!locked) RetroBridge.askMovieList(category)
            go(NavDestination.MOVIES)
            host.movieBrowseSection.loadMoviesIfNeeded()
            host.movieBrowseSection.openMovieCategory(category, true)
        }
    }

    /**
     * Drops groups with no children, keeps the first entry for each id, then pins favourites,
     * history and "all" to the top in that order. A group becomes a row that opens in place inside
     * the wheel, and every other category becomes a row that opens the live list.
     */
    private fun liveCategoryItems(): List<WheelItem> {
        val tile = TILES.indexOf(Tile.TV)
        val source = host.categories
            .filterNot { it.isGroup && it.children.isEmpty() }
            .distinctBy { it.id }
        val cats = goldFirst(source, listOf("__favorites__", "__history__", "all")) { it.id }
        // With no categories yet, one fallback row opens the live page without choosing a
        // category.
        if (cats.isEmpty()) return listOf(WheelItem("live_page", localize(R.string.nav_live_tv), isDefault = true) { openLiveList(null) })
        return cats.map { cat ->
            if (cat.isGroup) WheelItem("lgroup:${cat.id}", "${cat.title}  \u203a") { openGroupOn(tile, cat.id) }
            else liveItem(cat)
        }
    }

    /**
     * Returns null when this tile has no open group. If the remembered group no longer exists or
     * has no children, the entry is forgotten so the top-level list shows. Otherwise a back row
     * comes first and the first child is the default. Example: three children give four rows, and
     * row 1 is selected.
     */
    private fun liveGroupItems(tile: Int): List<WheelItem>? {
        val groupId = openGroup[tile] ?: return null
        val group = host.categories.firstOrNull { it.id == groupId && it.isGroup && it.children.isNotEmpty() }
            ?: run { openGroup.remove(tile); return null }
        return listOf(WheelItem("lback", "\u2039  ${group.title}") { closeGroup() }) +
            group.children.mapIndexed { index, child -> liveItem(child, isDefault = index == 0) }
    }

    /**
     * Same filtering, de-duplication and pinning as the live list, using the movie ids for
     * favourites and history. The fallback row only navigates to movies and starts loading.
     */
    private fun movieCategoryItems(): List<WheelItem> {
        val tile = TILES.indexOf(Tile.VOD)
        val source = host.movieCategories
            .filterNot { it.isGroup && it.children.isEmpty() }
            .distinctBy { it.id }
        val cats = goldFirst(source, listOf("__movie_favorites__", "__movie_history__", "all")) { it.id }
        if (cats.isEmpty()) return listOf(WheelItem("vod_page", localize(R.string.nav_movies), isDefault = true) {
            go(NavDestination.MOVIES)
            host.movieBrowseSection.loadMoviesIfNeeded()
        })
        return cats.map { cat ->
            if (cat.isGroup) WheelItem("vgroup:${cat.id}", "${cat.title}  \u203a") { openGroupOn(tile, cat.id) }
            else movieItem(cat)
        }
    }

    /**
     * Same structure as liveGroupItems for the VOD tile. The back row's action closes the group,
     * and closeGroup re-selects the group row.
     */
    private fun movieGroupItems(tile: Int): List<WheelItem>? {
        val groupId = openGroup[tile] ?: return null
        val group = host.movieCategories.firstOrNull { it.id == groupId && it.isGroup && it.children.isNotEmpty() }
            ?: run { openGroup.remove(tile); return null }
        return listOf(WheelItem("vback", "\u2039  ${group.title}") { closeGroup() }) +
            group.children.mapIndexed { index, child -> movieItem(child, isDefault = index == 0) }
    }

    // Pin given ids first (in order), keeping the rest in their original relative order.
    private fun <T> goldFirst(list: List<T>, firstIds: List<String>, idOf: (T) -> String): List<T> {
        // Example: ids [a, all, __history__, b] pinned with [__favorites__, __history__, all] give
        // pinned [__history__, all], because the missing id is skipped. The rest is [a, b], so the
        // result is [__history__, all, a, b]. Only the first match of each id is pinned.
        val pinned = firstIds.mapNotNull { id -> list.firstOrNull { idOf(it) == id } }
        val rest = list.filter { idOf(it) !in firstIds }
        return pinned + rest
    }

    // ---- actions -----------------------------------------------------------

    private fun movieSearch(voice: Boolean, everything: Boolean) {
        // Stores the search scope, switches to movies and starts loading them. The prompt is
        // posted so it opens after the navigation has taken effect.
        runCatching { SearchEverywhere(host).everything = everything }
        go(NavDestination.MOVIES)
        host.movieBrowseSection.loadMoviesIfNeeded()
        host.binding.root.post { host.movieSearchSection.promptMovieSearch(voice) }
    }

    /**
     * All navigation in this class goes through the host's navigation section.
     */
    private fun go(destination: NavDestination) = host.navigationSection.selectNavDestination(destination)

    /**
     * The steps run in order: mark the live list as fresh, navigate to live categories, stop
     * pending preview requests and release the preview player, show the placeholder, drop any
     * player handoff, then open the category. A null category leaves the user on the live
     * categories page.
     */
    private fun openLiveList(category: LiveCategory?) {
        RetroBridge.setFreshLiveList(true)
        go(NavDestination.LIVE_TV_CATEGORIES)
        host.liveSection.cancelLivePreviewRequests()
        host.liveSection.releaseLivePreviewPlayer()
        host.liveSection.showLivePreviewPlaceholder(localize(R.string.live_preview_placeholder))
        LivePlayerHandoff.drop()
        category?.let { host.liveSection.openLiveCategory(it, false, false, true) }
    }

    /**
     * Resolves through the activity, so the text follows the activity's current locale.
     */
    private fun localize(res: Int): String = host.getString(res)

    // Signature of what can change the current wheel (rows, history). The tick
    // compares it to rebuild the wheel only when it changed; history reads are
    // guarded so a failure just leaves that part null.
    private fun wheelSignature(): String {
        // Only the open group, the list sizes, the first live id, the last movie id and the newest
        // history ids go into the signature. Example: "null:12:all:40:77:1203:null" when no group
        // is open and the movie history read fails. Changes anywhere else in the lists leave it
        // the same.
        val open = openGroup[tileIndex]
        val liveCats = host.categories.size
        val liveFirst = host.categories.firstOrNull()?.id
        val movieCats = host.movieCategories.size
        val movieLast = host.movieCategories.lastOrNull()?.id
        val liveRecent = runCatching { host.liveSection.historyChannelsForCurrentPortal().firstOrNull()?.id }.getOrNull()
        val vodRecent = runCatching { host.movieCatalogSection.movieHistoryForCurrentPortal().firstOrNull()?.id }.getOrNull()
        return "$open:$liveCats:$liveFirst:$movieCats:$movieLast:$liveRecent:$vodRecent"
    }

    /**
     * key identifies the row for remembered selection and gold styling. locked adds a lock prefix,
     * and isDefault marks the row currentIndex falls back to. open runs on enter.
     */
    private class WheelItem(
        val key: String,
        val text: String,
        val locked: Boolean = false,
        val isDefault: Boolean = false,
        val open: () -> Unit
    )

    /**
     * Lays out every child by hand on a 1920x1080 design grid scaled by sx, using FrameLayout
     * margins. Only the page takes focus; its children never do.
     */
    private inner class RetroPage(context: Context) : FrameLayout(context) {
        /**
         * Design-to-pixel factor, set in onSizeChanged. It stays 1 until the first real size
         * arrives.
         */
        private var sx = 1f

        /**
         * Gives null if the font resource fails to load; a TextView given a null typeface uses the
         * default one.
         */
        private fun font(resId: Int) = runCatching { ResourcesCompat.getFont(context, resId) }.getOrNull()
        private val condensed = font(R.font.retro_condensed_semibold)
        private val condensedBold = font(R.font.retro_condensed_bold)
        private val fontText = font(R.font.retro_text_medium)
        private val fontTextBold = font(R.font.retro_text_semibold)

        private val shape = ShapeView(context)
        private val chevUp = ChevronView(context, true)
        private val chevDown = ChevronView(context, false)
        /**
         * A fixed pool of WHEEL_ROWS views that every showWheel call reuses; rows beyond the
         * current count are set to GONE.
         */
        private val rows: List<TextView> = List(WHEEL_ROWS) { TextView(context) }
        private val counter = TextView(context)
        private val tileLeft = ImageView(context)
        private val tileMid = ImageView(context)
        private val tileRight = ImageView(context)
        private val fadeLeft = View(context)
        private val fadeRight = View(context)
        private val labelLeft = TextView(context)
        private val labelMid = TextView(context)
        private val labelRight = TextView(context)
        private val arrowLeft = ArrowView(context, true)
        private val arrowRight = ArrowView(context, false)
        private val dateTab = View(context)
        private val dateText = TextView(context)
        private val timeText = TextView(context)
        private val brandLogo = ImageView(context)
        private val brandName = TextView(context)
        private val brandTag = TextView(context)
        private val leftCard = LinearLayout(context)
        private val rightCard = LinearLayout(context)
        private val hint = TextView(context)
        private val version = TextView(context)
        /**
         * Rows shown by the last showWheel call; at least 1 and at most WHEEL_ROWS.
         */
        private var wheelCount = WHEEL_ROWS
        /**
         * Signature recorded by the last showWheel call, which refreshWheelIfChanged compares
         * against.
         */
        private var wheelSig = ""

        init {
            isFocusable = true
            isFocusableInTouchMode = false
            // Keeps focus on the page itself, so key events stay on the page and no row or card
            // ever takes focus.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            defaultFocusHighlightCompat()
            RetroBackdrop.apply(this)

            // The order of addView sets the drawing order: cards first, then the wheel shape, then
            // the rows, tiles, fades, arrows and labels on top. So the rows and the middle tile
            // draw over the shape's fill.
            addView(brandLogo); addView(brandName); addView(brandTag)
            addView(dateTab); addView(dateText); addView(timeText)
            addView(leftCard); addView(rightCard)
            addView(shape); addView(chevUp); addView(chevDown)
            rows.forEach { addView(it) }
            addView(counter)
            addView(tileLeft); addView(tileMid); addView(tileRight)
            addView(fadeLeft); addView(fadeRight)
            addView(arrowLeft); addView(arrowRight)
            addView(labelLeft); addView(labelMid); addView(labelRight)
            addView(hint); addView(version)

            brandLogo.setImageResource(R.drawable.exit_logo_round)
            brandLogo.scaleType = ImageView.ScaleType.FIT_CENTER
            brandName.text = "EvneNix"
            brandName.setTextColor(0xFFFFFFFF.toInt())
            brandName.typeface = condensedBold
            brandTag.text = "RETRO"
            brandTag.setTextColor(ACCENT)
            brandTag.typeface = condensedBold
            brandTag.gravity = Gravity.CENTER
            brandTag.letterSpacing = 0.18f
            dateTab.background = DateTabDrawable()
            dateText.setTextColor(TEXT_2)
            dateText.typeface = fontText
            dateText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            timeText.setTextColor(0xFFFFFFFF.toInt())
            timeText.typeface = fontTextBold
            timeText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            // Both cards get a GradientDrawable here; layoutAll later casts the background back to
            // GradientDrawable to set its radius, so this type must stay.
            listOf(leftCard, rightCard).forEach { card ->
                card.orientation = LinearLayout.VERTICAL
                card.background = GradientDrawable().apply {
                    setColor(LayoutAccent.retroBlue(0x940A1440.toInt()))
                    setStroke(2, LayoutAccent.retroBlue(0x57AAC3FF))
                }
            }
            rows.forEach {
                it.isSingleLine = true
                it.ellipsize = TextUtils.TruncateAt.END
                it.gravity = Gravity.CENTER_VERTICAL
                it.isAllCaps = true
                it.typeface = fontText
            }
            listOf(tileLeft, tileMid, tileRight).forEach {
                it.scaleType = ImageView.ScaleType.CENTER_CROP
                it.clipToOutline = true
            }
            // These overlays cover the outer edges of the left and right tiles and fade inward.
            fadeLeft.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(LayoutAccent.retroBlue(0xE6081537.toInt()), 0x00081537))
            fadeRight.background = GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                intArrayOf(LayoutAccent.retroBlue(0xE6081537.toInt()), 0x00081537))
            listOf(labelLeft, labelMid, labelRight).forEach {
                it.gravity = Gravity.CENTER
                it.isAllCaps = true
                it.isSingleLine = true
                it.setShadowLayer(8f, 0f, 3f, 0x80000000.toInt())
            }
            labelMid.typeface = condensed
            labelMid.setTextColor(0xFFFFFFFF.toInt())
            labelLeft.typeface = condensed
            labelLeft.setTextColor(TEXT_2)
            labelRight.typeface = condensed
            labelRight.setTextColor(TEXT_2)
            hint.setTextColor(TEXT_3)
            hint.typeface = fontText
            hint.text = host.getString(R.string.retro_hint)
            version.setTextColor(TEXT_3)
            version.typeface = fontText
            version.gravity = Gravity.END
            // If the package lookup fails or has no version name, the text is left with an empty
            // version.
            val name = runCatching { host.packageManager.getPackageInfo(host.packageName, 0).versionName }.getOrNull()
            version.text = "EvneNix ${name ?: ""} \u00b7 Retro"
        }

        /**
         * Cache of tile art by drawable id. HashMap.getOrPut treats a stored null as missing, so a
         * drawable that failed to load is tried again next time.
         */
        private val tileArt = HashMap<Int, Drawable?>()

        /**
         * defaultFocusHighlightEnabled exists from API 26, so on older versions nothing is
         * changed.
         */
        private fun defaultFocusHighlightCompat() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                defaultFocusHighlightEnabled = false
            }
        }

        /**
         * Truncates toward zero. Example: at sx 0.5, px(58f) = 29 and px(7f) = 3.
         */
        fun px(v: Float): Int = (v * sx).toInt()

        /**
         * Takes the smaller ratio so the whole design fits inside the view. Example: 1280x720 and
         * 1280x800 both give sx ≈ 0.667. layoutAll is posted so it does not request layout inside
         * the layout pass that reported this size.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // A zero-size pass leaves sx alone, because a zero scale would collapse every placed
            // view.
            if (w <= 0 || h <= 0) return
            sx = minOf(w / 1920f, h / 1080f)
            post { layoutAll() }
        }

        // Places a view on the 1920x1080 design grid; skips identical geometry.
        private fun place(view: View, x: Float, y: Float, w: Float, h: Float) {
            // Views without FrameLayout params always get new params. For the others, unchanged
            // geometry returns early, so periodic calls such as refreshClock on every tick do not
            // request a layout.
            val lp = view.layoutParams as? FrameLayout.LayoutParams
            val newW = px(w)
            val newH = px(h)
            val newLeft = px(x)
            val newTop = px(y)
            if (lp != null && lp.width == newW && lp.height == newH &&
                lp.leftMargin == newLeft && lp.topMargin == newTop) return
            view.layoutParams = FrameLayout.LayoutParams(newW, newH).apply { leftMargin = newLeft; topMargin = newTop }
        }

        private fun size(view: TextView, designSp: Float) {
            val target = designSp * sx
            // Compares pixel sizes before setting one, so an unchanged size does not trigger a new
            // text layout.
            if (view.textSize != target) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, target)
        }

        /**
         * Places every fixed view for the current sx, then calls render(). Cards and wheel rows
         * read sx when they are built, so they must be rebuilt after each scale change.
         */
        private fun layoutAll() {
            place(brandLogo, 96f, 50f, 58f, 58f)
            size(brandName, 46f)
            // The name is measured in pixels after sizing and divided by sx to get design units.
            // Example: 230 px at sx 0.5 is 460, which puts the tag at 166 + 460 + 18 = 644.
            val nameW = brandName.paint.measureText(brandName.text.toString()) / sx
            place(brandName, 166f, 46f, nameW + 8f, 66f)
            place(brandTag, 166f + nameW + 18f, 62f, 96f, 34f)
            size(brandTag, 21f)
            // Rebuilt on every layout so the stroke and radius follow sx; the stroke never drops
            // below 1 px.
            brandTag.background = GradientDrawable().apply {
                setStroke(px(2f).coerceAtLeast(1), 0x80FF8A1F.toInt())
                cornerRadius = px(5f).toFloat()
            }
            place(dateTab, 1000f, 56f, 920f, 58f)
            size(dateText, 33f)
            size(timeText, 52f)
            place(leftCard, 105f, 203f, 440f, 330f)
            place(rightCard, 1375f, 203f, 440f, 330f)
            listOf(leftCard, rightCard).forEach {
                (it.background as GradientDrawable).cornerRadius = px(14f).toFloat()
                it.setPadding(px(28f), px(22f), px(28f), px(18f))
            }
            place(tileLeft, 105f, 686f, 540f, 220f)
            place(tileMid, 691f, 686f, 539f, 220f)
            place(tileRight, 1275f, 686f, 540f, 220f)
            place(fadeLeft, 105f, 686f, 220f, 220f)
            place(fadeRight, 1595f, 686f, 220f, 220f)
            // A rounded outline for each tile, which clipToOutline from init uses to clip the art.
            // The radius is read when the outline is requested, so it follows sx.
            listOf(tileLeft, tileMid, tileRight).forEach { view ->
                view.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(v: View, outline: Outline) {
                        outline.setRoundRect(0, 0, v.width, v.height, px(6f).toFloat())
                    }
                }
            }
            // Selected tile: a plate border.
            tileMid.foreground = GradientDrawable().apply {
                setStroke(px(3f).coerceAtLeast(2), 0xCCFFFFFF.toInt())
                cornerRadius = px(6f).toFloat()
            }
            place(arrowLeft, 150f, 748f, 60f, 96f)
            place(arrowRight, 1712f, 748f, 60f, 96f)
            place(labelLeft, 105f, 906f, 540f, 90f); size(labelLeft, 62f)
            place(labelMid, 668f, 900f, 584f, 90f); size(labelMid, 66f)
            place(labelRight, 1275f, 906f, 540f, 90f); size(labelRight, 62f)
            place(hint, 105f, 1022f, 1100f, 40f); size(hint, 24f)
            place(version, 1300f, 1022f, 560f, 40f); size(version, 23f)
            // Covers the whole design area; ShapeView draws its path from its own sx and popTop,
            // which showWheel sets.
            place(shape, 0f, 0f, 1920f, 1080f)
            render()
        }

        // ---- tiles ---------------------------------------------------------

        fun showTiles(index: Int) {
            // The neighbours wrap with floorMod. Example: index 0 shows SETTINGS on the left and
            // VOD on the right.
            val n = TILES.size
            val left = TILES[Math.floorMod(index - 1, n)]
            val mid = TILES[index]
            val right = TILES[Math.floorMod(index + 1, n)]
            // applyTileArt skips views whose art id has not changed, so each move swaps at most
            // three drawables.
            applyTileArt(tileLeft, left.artRes)
            applyTileArt(tileMid, mid.artRes)
            applyTileArt(tileRight, right.artRes)
            // Uppercase in the resolved locale.
            val locale = host.resources.configuration.locales.get(0) ?: Locale.getDefault()
            labelLeft.text = host.getString(left.labelRes).uppercase(locale)
            labelMid.text = host.getString(mid.labelRes).uppercase(locale)
            labelRight.text = host.getString(right.labelRes).uppercase(locale)
            labelMid.typeface = condensed
            labelLeft.typeface = condensed
            labelRight.typeface = condensed
        }

        private fun applyTileArt(view: ImageView, resId: Int) {
            // Only swap on a real asset change. Drawables are cached per asset,
            // each view gets its own constantState copy.
            if (view.getTag(R.id.retroStatusPill) == resId) return
            val base = tileArt.getOrPut(resId) { ContextCompat.getDrawable(host, resId) }
            // Without a constant state the cached drawable itself is shared by the views.
            val wrapped = base?.constantState?.newDrawable(host.resources) ?: base
            view.setImageDrawable(wrapped)
            view.setTag(R.id.retroStatusPill, resId)
            (base as? BitmapDrawable)?.bitmap?.prepareToDraw()
        }

        // ---- wheel -------------------------------------------------------

        // Favorites/history rows of the live and movie lists.
        private fun isAppRow(key: String): Boolean =
            key == "live:__favorites__" || key == "live:__history__" ||
                key == "vod:__movie_favorites__" || key == "vod:__movie_history__"

        /**
         * Works out how many rows fit, sizes the wheel box above POP_BOTTOM, and fills the row
         * pool with the items around the selection. Example: uiScale 1 gives round(420 / 60) = 7
         * rows. uiScale 0.7 gives 10, which becomes 9. uiScale 1.6 gives 4, which becomes 3.
         */
        fun showWheel(items: List<WheelItem>, selected: Int) {
            // Recorded before any drawing, so the tick compares against the data that was actually
            // shown.
            wheelSig = wheelSignature()
            val uiScale = RetroScale.of(host).coerceIn(0.7f, 1.6f)
            // Rows fitting WHEEL_SPACE, always odd so the selected row stays centred.
            val rows1 = Math.round(WHEEL_SPACE / (uiScale * 60f))
            val odd = if (rows1 % 2 == 0) rows1 - 1 else rows1
            val rowCount = odd.coerceIn(3, WHEEL_ROWS)
            // With fewer items than rows the count follows the items and can be even. Example: 4
            // items give count 4 and mid 1, so the selection sits in the second row.
            val count = minOf(items.size, rowCount).coerceAtLeast(1)
            wheelCount = count
            val mid = (count - 1) / 2
            val rowH = uiScale * 60f

            // The box grows upward from POP_BOTTOM.
            val boxH = count * rowH + 78f
            val boxT = POP_BOTTOM - boxH
            // popTop is stored in pixels, while ShapeView scales POP_BOTTOM itself.
            shape.popTop = boxT * sx
            shape.sx = sx
            shape.invalidate()
            place(chevUp, 932f, boxT + 10f, 56f, 30f)
            place(chevDown, 932f, POP_BOTTOM - 34f, 56f, 30f)

            // Shows a 1-based position. Example: the third of 12 items reads "3 / 12".
            counter.text = if (items.isEmpty()) "" else "${Math.floorMod(selected, items.size) + 1} / ${items.size}"
            counter.setTextColor(0xFFFFFFFF.toInt())
            counter.typeface = fontTextBold
            counter.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            counter.setShadowLayer(3f, 0f, 1f, 0x99000000.toInt())
            size(counter, 24f)
            place(counter, 1040f, POP_BOTTOM - 38f, 180f, 34f)

            rows.forEachIndexed { i, row ->
                if (i < count && items.isNotEmpty()) {
                    row.visibility = View.VISIBLE
                    // The rows wrap around the list. Example: 12 items, selection 0 and 7 rows
                    // (mid 3) show items 9, 10, 11, 0, 1, 2, 3. The count never exceeds the item
                    // count, so no item appears twice.
                    val item = items[Math.floorMod(selected - mid + i, items.size)]
                    val isSel = (i == mid)
                    // Row tops step by rowH from 44 design px below the box top. The selected row
                    // is raised by 3 × uiScale, 12 design px wider (starting 6 px further left)
                    // and a full row tall.
                    val cy = boxT + 44f + i * rowH
                    val selW = 548f
                    val selH = rowH
                    val sideW = 536f
                    val sideH = uiScale * 54f
                    place(row, if (isSel) 686f else 692f, if (isSel) cy - uiScale * 3f else cy,
                        if (isSel) selW else sideW, if (isSel) selH else sideH)
                    // A locked row gets only the lock prefix, so a locked favourites or history
                    // row loses its star or clock decoration.
                    row.text = when {
                        item.locked -> "\ud83d\udd12  ${item.text}"
                        // Favorites row: the star becomes a drawn span.
                        item.text.startsWith("\u2605") -> {
                            // The star and its spacing are stripped, then one star character is
                            // put back at index 0, where the span that draws it replaces it.
                            val clean = item.text.removePrefix("\u2605").trimStart()
                            SpannableString("\u2605 $clean").apply {
                                setSpan(RetroStar.Span(54f * sx * uiScale, 14f * sx), 0, 1,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        }
                        // History row: the coloured clock marker.
                        item.text.startsWith("\u25f7") -> ListIcons.decorate(
                            "\u25f7  ${ListIcons.strip(item.text)}", RetroStar.COLOR)
                        else -> item.text
                    }
                    size(row, (if (isSel) 40f else 38f) * uiScale)
                    // Marquee only the selected row.
                    RetroMarquee.apply(row, isSel)
                    // The selected row has wider left padding so its text clears the accent strip
                    // that selectedBar draws.
                    row.setPadding(px(if (isSel) 24f else 18f), 0, px(14f), 0)
                    // Favorites/history rows (not selected) take the gold text and bar.
                    val history = !isSel && isAppRow(item.key)
                    row.setTextColor(when {
                        isSel -> SELECTED_TEXT
                        history -> GOLD_TEXT
                        else -> 0xFFFFFFFF.toInt()
                    })
                    row.typeface = if (isSel) fontTextBold else fontText
                    // New drawables are made on every call because the corner radius depends on
                    // sx.
                    row.background = if (isSel) selectedBar(px(9f).toFloat()) else {
                        val c = px(7f).toFloat()
                        if (history) goldBar(c) else bar(c)
                    }
                    // The elevation lifts the selected plate above its neighbours.
                    row.elevation = if (isSel) px(10f).toFloat() else 0f
                    if (isSel || history)
                        // Shadowed text is turned off on the light selected plate and on gold
                        // rows.
                        row.setShadowLayer(0f, 0f, 0f, 0)
                    else
                        row.setShadowLayer(2f, 0f, 1f, 0x66000000)
                } else {
                    row.visibility = View.GONE
                }
            }
        }

        /**
         * Calls render(), not just showWheel, so tiles, cards and the clock refresh together when
         * the wheel changes.
         */
        fun refreshWheelIfChanged() {
            if (wheelSig != wheelSignature()) render()
        }

        fun refreshClock() {
            val now = Date()
            val locale = host.resources.configuration.locales.get(0) ?: Locale.getDefault()
            // The full date is formatted in the resolved locale; the time follows the device's 12
            // or 24 hour setting.
            dateText.text = DateFormat.getDateInstance(DateFormat.FULL, locale).format(now)
            timeText.text = android.text.format.DateFormat.getTimeFormat(host).format(now)
            // The time is anchored at a fixed right edge and grows left; the date
            // fills the space to its left.
            if (sx <= 0f || timeText.textSize <= 0f) return
            // Example: a time 180 px wide at sx 0.5 is 360 design px, so it starts at 1508. The
            // date box then runs from 1040 with width 1508 − 24 − 1040 = 444.
            val timeW = timeText.paint.measureText(timeText.text.toString()) / sx
            val timeLeft = 1868f - timeW
            place(timeText, timeLeft, 50f, timeW + 12f, 66f)
            place(dateText, 1040f, 56f, timeLeft - 24f - 1040f, 58f)
        }

        /**
         * Both cards are cleared and rebuilt from scratch on every call, so their text sizes
         * always follow the current sx.
         */
        fun refreshCards() {
            fillContinueCard()
            fillAccountCard()
        }

        private fun cardTitle(textRes: Int) = TextView(context).apply {
            text = host.getString(textRes)
            isAllCaps = true
            letterSpacing = 0.08f
            typeface = condensed
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 28f)
            setPadding(0, 0, 0, px(12f))
        }

        /**
         * Sizes are in design px and scaled by sx when the view is made. Lines are single-line and
         * ellipsised unless a caller changes that.
         */
        private fun line(value: CharSequence, colour: Int = TEXT_2, sizePx: Float = 26f, bold: Boolean = false) =
            TextView(context).apply {
                text = value
                setTextColor(colour)
                typeface = if (bold) fontTextBold else fontText
                setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * sx)
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }

        // Pill progress: a rounded translucent track with a gradient fill on top.
        private fun progress(fraction: Float) = FrameLayout(context).apply {
            // The track colour is translucent; the fill is a separate child drawn on top of it.
            background = GradientDrawable().apply {
                setColor(0x2EFFFFFF)
                cornerRadius = px(4f).toFloat()
            }
            val filled = View(context)
            filled.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(ACCENT_2, ACCENT)).apply { cornerRadius = px(4f).toFloat() }
            // The first width assumes the 384 design px track. The layout listener below corrects
            // it once the real width is known, for example after a caller widens the track to
            // MATCH_PARENT.
            addView(filled, FrameLayout.LayoutParams((px(384f) * fraction.coerceIn(0f, 1f)).toInt(), FrameLayout.LayoutParams.MATCH_PARENT))
            addOnLayoutChangeListener { v, left, _, right, _, _, _, _, _ ->
                val targetWidth = ((right - left) * fraction.coerceIn(0f, 1f)).toInt()
                // Only update when the width differs, posted out of the layout pass.
                if (filled.layoutParams.width != targetWidth) v.post {
                    val lp = filled.layoutParams
                    lp.width = targetWidth
                    filled.layoutParams = lp
                    filled.requestLayout()
                }
            }
            // Default params for use inside a LinearLayout card; fillAccountCard changes the width
            // and margins after creating it.
            layoutParams = LinearLayout.LayoutParams(px(384f), px(7f)).apply {
                topMargin = px(6f); bottomMargin = px(14f)
            }
        }

        // The left card follows the selected tile.
        private fun fillContinueCard() {
            // Each tile gets its own content. Host lookups are wrapped in runCatching, so a
            // failure shows a zero count or drops a section and the rest of the card still draws.
            val card = leftCard
            card.removeAllViews()
            val locale = host.resources.configuration.locales.get(0) ?: Locale.getDefault()
            when (TILES[tileIndex]) {
                Tile.TV -> {
                    continueHeading(host.getString(R.string.nav_live_tv))
                    // continueCount uses the locale's grouping. Example: 1234 reads "1,234" in an
                    // English locale and "1.234" in a German one.
                    continueFavouriteLine(continueCount(locale, host.favoriteLiveChannelIds.size))
                    // Adds a rule, a caption and up to RECENT_ON_CARD channels, but only when
                    // history is not empty. The first channel is brighter and bold.
                    runCatching { host.liveSection.historyChannelsForCurrentPortal().take(RECENT_ON_CARD) }
                        .getOrDefault(emptyList())
                        .takeIf { it.isNotEmpty() }?.let { channels ->
                            continueRule()
                            continueSmall(host.getString(R.string.retro_recent_channels))
                            channels.forEachIndexed { i, ch ->
                                val title = runCatching { host.liveSection.displayLiveChannelTitle(ch) }
                                    .getOrDefault(ch.title)
                                card.addView(line("${ch.number}  \u00b7  $title",
                                    if (i == 0) 0xFFFFFFFF.toInt() else TEXT_2, 25f, bold = i == 0))
                            }
                        }
                }
                Tile.VOD -> {
                    continueHeading(host.getString(R.string.nav_movies))
                    val favs = runCatching { host.movieCatalogSection.favoriteMoviesForCurrentPortal().size }.getOrDefault(0)
                    continueFavouriteLine(continueCount(locale, favs))
                    runCatching { host.movieCatalogSection.movieHistoryForCurrentPortal().take(RECENT_ON_CARD) }
                        .getOrDefault(emptyList())
                        .takeIf { it.isNotEmpty() }?.let { recents ->
                            continueRule()
                            continueSmall(host.getString(R.string.movie_history_category_title))
                            recents.forEachIndexed { i, entry ->
                                val name = entry.seriesParentTitle.takeIf { it.isNotBlank() } ?: entry.title
                                card.addView(line(name, if (i == 0) 0xFFFFFFFF.toInt() else TEXT_2, 25f, bold = i == 0))
                            }
                        }
                }
                Tile.FAVOURITE -> {
                    continueHeading(host.getString(R.string.favourite_category_title))
                    val movieFavs = runCatching { host.movieCatalogSection.favoriteMoviesForCurrentPortal().size }.getOrDefault(0)
                    continueBig(continueCount(locale, host.favoriteLiveChannelIds.size), host.getString(R.string.retro_card_channels))
                    continueBig(continueCount(locale, movieFavs), host.getString(R.string.retro_card_titles))
                    continueRule()
                    // Turns off single-line so the hint can wrap to three lines.
                    card.addView(line(host.getString(R.string.retro_card_fav_hint), TEXT_2, 22f).apply { isSingleLine = false; maxLines = 3 })
                }
                Tile.SEARCH -> {
                    continueHeading(host.getString(R.string.retro_card_recent))
                    // Movie searches come first, then live searches; duplicates across both
                    // histories are removed before the first five are kept.
                    val recents = (SearchHistory(host, "evnenix_movie_search_history").items() +
                        SearchHistory(host, "evnenix_live_search_history").items()).distinct().take(5)
                    if (recents.isEmpty()) card.addView(line(host.getString(R.string.retro_card_no_searches), TEXT_2, 23f))
                    recents.forEach { card.addView(line("\u2315  $it", 0xFFFFFFFF.toInt())) }
                }
                Tile.PORTAL -> {
                    continueHeading(host.getString(R.string.nav_server))
                    val portal = runCatching { host.currentActiveServerPortal() }.getOrNull()
                    // A missing or blank portal name shows a dash.
                    card.addView(line(portal?.name.orEmpty().ifBlank { "\u2013" }, 0xFFFFFFFF.toInt(), 34f, true))
                    // Counts as connected whenever the host holds a verified portal config.
                    val connected = host.verifiedConnectedPortalConfig != null
                    card.addView(line("\u25cf " + host.getString(if (connected) R.string.retro_connected else R.string.retro_not_connected),
                        if (connected) 0xFF7CFFB2.toInt() else 0xFFFF9AA4.toInt(), 24f, bold = true))
                    // One rule, then URL / MAC as label-above-value.
                    continueRule()
                    // The URL and MAC sections are added only when those values are present and
                    // not blank.
                    portal?.baseUrl?.takeIf { it.isNotBlank() }?.let {
                        continueSmall("URL")
                        card.addView(line(it, 0xFFFFFFFF.toInt(), 24f))
                    }
                    portal?.macAddress?.takeIf { it.isNotBlank() }?.let {
                        continueSmall("MAC")
                        card.addView(line(it, 0xFFFFFFFF.toInt(), 24f))
                    }
                }
                Tile.SETTINGS -> {
                    continueHeading(host.getString(R.string.nav_settings2))
                    // Label-above-value: a small muted caption, the value below.
                    continueSmall(host.getString(R.string.retro_card_version))
                    card.addView(line("EvneNix " + (runCatching { host.packageManager.getPackageInfo(host.packageName, 0).versionName }.getOrNull() ?: ""), 0xFFFFFFFF.toInt(), 26f, bold = true))
                    continueSmall(host.getString(R.string.settings2_layout_title))
                    card.addView(line(host.getString(R.string.settings2_style_retro), 0xFFFFFFFF.toInt(), 26f, bold = true))
                    continueSmall(host.getString(R.string.settings2_language_title))
                    // The language is named in its own language with the first letter in title
                    // case. Example: "français" becomes "Français".
                    val lang = locale.getDisplayLanguage(locale).let {
                        if (it.isEmpty()) it else it[0].titlecase(locale) + it.substring(1)
                    }
                    card.addView(line(lang, 0xFFFFFFFF.toInt(), 26f, bold = true))
                }
            }
        }

        /**
         * Adds to the left card only; fillContinueCard has already cleared it.
         */
        private fun continueHeading(text: String) {
            leftCard.addView(TextView(context).apply {
                this.text = text
                isAllCaps = true; letterSpacing = 0.1f; typeface = condensedBold
                setTextColor(ACCENT_2); setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 26f)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = px(12f) })
        }

        // A large value with its caption on the same baseline row.
        private fun continueBig(value: String, caption: String) {
            // Bottom gravity lines up the big value and its smaller caption along their lower
            // edges.
            leftCard.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
                addView(TextView(context).apply {
                    text = value
                    setTextColor(0xFFFFFFFF.toInt()); typeface = condensedBold
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 46f)
                    includeFontPadding = false
                })
                addView(TextView(context).apply {
                    text = caption
                    setTextColor(TEXT_2); typeface = fontText
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 24f)
                    setPadding(px(10f), 0, 0, px(4f))
                })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = px(6f) })
        }

        // Drawn star, the favourites count and the favourites title on one line.
        private fun continueFavouriteLine(value: String) {
            // The drawn star is a 60 design px square view, followed by the count and the
            // favourites title.
            leftCard.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(View(context).apply {
                    background = RetroStar.Drawable(58f * sx)
                }, LinearLayout.LayoutParams(px(60f), px(60f)).apply { marginEnd = px(14f) })
                addView(TextView(context).apply {
                    text = value
                    setTextColor(0xFFFFFFFF.toInt()); typeface = condensedBold
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 56f)
                    includeFontPadding = false
                })
                addView(TextView(context).apply {
                    text = host.getString(R.string.favourite_category_title)
                    setTextColor(RetroStar.COLOR); typeface = condensedBold
                    isAllCaps = true; letterSpacing = 0.06f
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 28f)
                    setPadding(px(14f), px(4f), 0, 0)
                })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = px(6f) })
        }

        /**
         * The rule is at least 1 px thick, so it stays visible when sx is small.
         */
        private fun continueRule() {
            leftCard.addView(View(context).apply { setBackgroundColor(LayoutAccent.retroBlue(0x3388C8FF)) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(2f).coerceAtLeast(1))
                    .apply { topMargin = px(8f); bottomMargin = px(10f) })
        }

        // Muted small-caps caption above its value.
        private fun continueSmall(text: String) {
            // Used as a caption above the value added right after it.
            leftCard.addView(TextView(context).apply {
                this.text = text
                isAllCaps = true; letterSpacing = 0.12f; typeface = condensed
                setTextColor(TEXT_3); setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 21f)
            })
        }

        // Counts with the locale's thousands separators.
        private fun continueCount(locale: Locale, n: Int): String =
            String.format(locale, "%,d", n)

        // The right card is a fixed account panel: ACCOUNT heading, then SERVER
        // and LICENCE split by a thin rule.
        private fun fillAccountCard() {
            // Rebuilt on every refresh: a heading, the server name with its connection pill, a
            // divider, then the licence row with an optional bar.
            val card = rightCard
            card.removeAllViews()

            card.addView(TextView(context).apply {
                text = host.getString(R.string.settings2_menu_group_account)
                isAllCaps = true; letterSpacing = 0.1f; typeface = condensedBold
                setTextColor(ACCENT_2); setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 26f)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = px(14f) })

            // SERVER: the portal's name on the left, the connection state pill on the right.
            card.addView(accountLabel(R.string.nav_server))
            val serverLine = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // A failed or blank portal lookup shows a dash.
            val portalName = runCatching { host.currentActiveServerPortal()?.name }.getOrNull().orEmpty()
                .ifBlank { "\u2013" }
            serverLine.addView(TextView(context).apply {
                text = portalName
                setTextColor(0xFFFFFFFF.toInt()); typeface = fontTextBold
                setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 34f)
                isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val connected = host.verifiedConnectedPortalConfig != null
            val state = TextView(context).apply {
                text = "\u25cf " + host.getString(if (connected) R.string.retro_connected else R.string.retro_not_connected)
                setTextColor(if (connected) 0xFF7CFFB2.toInt() else 0xFFFF9AA4.toInt())
                typeface = fontTextBold; setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 22f)
                setPadding(px(14f), px(4f), px(14f), px(5f))
                background = GradientDrawable().apply {
                    // The very large radius rounds the pill's ends completely at any realistic
                    // height.
                    cornerRadius = 999f
                    setColor(LayoutAccent.retroBlue(0xE6041030.toInt()))
                    setStroke(px(2f).coerceAtLeast(1),
                        if (connected) 0x807CFFB2.toInt() else 0x80FF9AA4.toInt())
                }
            }
            serverLine.addView(state)
            card.addView(serverLine, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = px(2f) })

            // Thin divider between SERVER and LICENCE.
            card.addView(View(context).apply { setBackgroundColor(LayoutAccent.retroBlue(0x3388C8FF)) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(2f).coerceAtLeast(1))
                    .apply { topMargin = px(16f); bottomMargin = px(14f) })

            // LICENCE: remaining days lead, the expiry text supports them, a bar closes it.
            card.addView(accountLabel(R.string.retro_card_licence))
            val activation = host.activationState
            // Null when the calculation throws or returns nothing; this null drives the checkmark
            // case below.
            val daysLeft = runCatching { LicenceCard.calendarDaysLeft(activation.expiryDate, activation.expiryEndIso) }.getOrNull()
            val expiry = runCatching { ActivationDisplay.expiryText(host, activation) }.getOrNull().orEmpty()
            // A negative count takes the same path as a missing one: a checkmark and the active
            // text, with no bar, while the licence gives paid access; without it, the status
            // (e.g. "Inactive") beside 0.
            val lifetime = (daysLeft == null || daysLeft < 0) && activation.allowsPaidAccess()
            val licenceRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            licenceRow.addView(TextView(context).apply {
                // No day count available: a checkmark instead.
                text = if (lifetime) "\u2713" else (daysLeft ?: 0).toString()
                setTextColor(ACCENT_2); typeface = condensedBold
                setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 66f)
                includeFontPadding = false
            })
            val words = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(px(16f), 0, 0, 0)
            }
            words.addView(TextView(context).apply {
                // When there is no paid access the status label always wins, whatever the day
                // count.
                text = if (!activation.allowsPaidAccess()) FormParts.licenceStatusLabel(host, activation.normalizedStatus)
                    else host.getString(if (lifetime) R.string.retro_licence_active else R.string.retro_card_days_left)
                setTextColor(0xFFFFFFFF.toInt()); typeface = fontTextBold
                setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 26f)
            })
            // The expiry line is added only when its text is not blank.
            if (expiry.isNotBlank()) words.addView(TextView(context).apply {
                text = expiry
                setTextColor(TEXT_2); typeface = fontText
                setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 22f)
                isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
            })
            licenceRow.addView(words, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(licenceRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = px(2f) })
            // Remaining-time bar: full span is 365 days.
            if (daysLeft != null && daysLeft >= 0) card.addView(
                progress((daysLeft / 365f).coerceIn(0.03f, 1f)).apply {
                    (layoutParams as LinearLayout.LayoutParams).apply { width = LinearLayout.LayoutParams.MATCH_PARENT; topMargin = px(10f); bottomMargin = 0 }
                })
        }

        /**
         * The same muted caption style as continueSmall, used for the SERVER and LICENCE labels.
         */
        private fun accountLabel(textRes: Int) = TextView(context).apply {
            text = host.getString(textRes)
            isAllCaps = true; letterSpacing = 0.12f; typeface = condensed
            setTextColor(TEXT_3); setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 21f)
        }

        // ---- helpers -------------------------------------------------------

        private fun clockText(seconds: Int): String {
            val h = seconds / 3600; val m = (seconds % 3600) / 60; val s = seconds % 60
            return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
            else String.format(Locale.US, "%02d:%02d", m, s)
        }

        /**
         * A vertical gradient fill with a stroke of at least 1 px, with a gloss layer on top that
         * shares the same radius.
         */
        private fun bar(radius: Float): Drawable {
            val fill = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(LayoutAccent.retroBlue(0xFF4D82FF.toInt()), LayoutAccent.retroBlue(0xFF2B55D6.toInt()), LayoutAccent.retroBlue(0xFF1A2F93.toInt()))).apply {
                cornerRadius = radius; setStroke(px(2f).coerceAtLeast(1), LayoutAccent.retroBlue(0xAAAAD7FF.toInt()))
            }
            // Soft top shine.
            val gloss = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x30FFFFFF, 0x05FFFFFF, 0x00FFFFFF)).apply { cornerRadius = radius }
            return LayerDrawable(arrayOf(fill, gloss))
        }

        // Same fill/stroke/gloss structure as bar(), with a gold gradient.
        private fun goldBar(radius: Float): Drawable {
            // The colours go through LayoutAccent.retro instead of retroBlue.
            val fill = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(LayoutAccent.retro(0xFFFF9A45.toInt()), LayoutAccent.retro(0xFFFF7A1A.toInt()), LayoutAccent.retro(0xFFEE6A0C.toInt()))).apply {
                cornerRadius = radius; setStroke(px(2f).coerceAtLeast(1), LayoutAccent.retro(0xFFFFC58F.toInt()))
            }
            val gloss = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x40FFFFFF, 0x08FFFFFF, 0x00FFFFFF)).apply { cornerRadius = radius }
            return LayerDrawable(arrayOf(fill, gloss))
        }

        // Light plate with an accent strip down its left edge.
        private fun selectedBar(radius: Float): Drawable {
            // An 8 design px strip is pinned to the start edge on top of the light plate, and
            // setSelected text padding leaves room for it.
            val fill = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFFFFFFFF.toInt(), 0xFFFDF3E4.toInt(), 0xFFF2CF9C.toInt())).apply {
                cornerRadius = radius
                setStroke(px(2f).coerceAtLeast(1), 0xCCFFFFFF.toInt())
            }
            val strip = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(LayoutAccent.retro(0xFFFFC24A.toInt()), LayoutAccent.retro(0xFFFF8A1F.toInt()))).apply {
                // Left corners follow the plate; the right edge stays straight.
                cornerRadii = floatArrayOf(radius, radius, 0f, 0f, 0f, 0f, radius, radius)
            }
            return LayerDrawable(arrayOf(fill, strip)).apply {
                setLayerWidth(1, px(8f)); setLayerGravity(1, Gravity.START)
            }
        }
    }

    // Wheel box joined by a neck to the tile plate below.
    private class ShapeView(context: Context) : View(context) {
        /**
         * Top of the wheel box in pixels, written by showWheel before it invalidates this view.
         */
        var popTop = 0f
        /**
         * A copy of the page's scale, set together with popTop.
         */
        var sx = 1f
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = LayoutAccent.retroBlue(0x8CDCEBFF.toInt())
        }
        private val path = Path()

        /**
         * Draws one closed outline, clockwise: the box top, its right side down to POP_BOTTOM, in
         * to the neck at se and down it, out along the plate top, around the plate, back along the
         * plate top to sw, up the neck, and back along the box bottom and left side. Each corner
         * uses quadTo, with rad for the box and plate and depth and dip for the neck. The plate,
         * from 666 to 988 and 668 to 1252, sits behind the middle tile and its label.
         */
        override fun onDraw(canvas: Canvas) {
            val l = 668 * sx; val r = 1252 * sx; val rad = 24 * sx
            val t = popTop; val pb = POP_BOTTOM * sx; val b = 988 * sx
            val sw = 830 * sx; val se = 1090 * sx; val shY = 666 * sx
            val depth = 18 * sx; val dip = 16 * sx
            path.reset()
            path.moveTo(l + rad, t); path.lineTo(r - rad, t)
            path.quadTo(r, t, r, t + rad)
            path.lineTo(r, pb - rad); path.quadTo(r, pb, r - rad, pb)
            path.lineTo(se + depth, pb); path.quadTo(se, pb, se, pb + dip)
            path.lineTo(se, shY - dip); path.quadTo(se, shY, se + depth, shY)
            path.lineTo(r - rad, shY); path.quadTo(r, shY, r, shY + rad)
            path.lineTo(r, b - rad); path.quadTo(r, b, r - rad, b)
            path.lineTo(l + rad, b); path.quadTo(l, b, l, b - rad)
            path.lineTo(l, shY + rad); path.quadTo(l, shY, l + rad, shY)
            path.lineTo(sw - depth, shY); path.quadTo(sw, shY, sw, shY - dip)
            path.lineTo(sw, pb + dip); path.quadTo(sw, pb, sw - depth, pb)
            path.lineTo(l + rad, pb); path.quadTo(l, pb, l, pb - rad)
            path.lineTo(l, t + rad); path.quadTo(l, t, l + rad, t)
            path.close()
            // The gradient runs from the box top to the plate bottom and is recreated on every
            // draw, because popTop changes with the row count.
            fillPaint.shader = LinearGradient(0f, t, 0f, b, intArrayOf(
                LayoutAccent.retroBlue(0x9E96B9FF.toInt()), 0x6B648CF0,
                LayoutAccent.retroBlue(0x7A466EDC)), null, Shader.TileMode.CLAMP)
            // The outline is at least 1 px wide, whatever the scale.
            linePaint.strokeWidth = (2 * sx).coerceAtLeast(1f)
            canvas.drawPath(path, fillPaint)
            canvas.drawPath(path, linePaint)
        }
    }

    /**
     * Fills its bounds as a four-sided shape whose bottom-left corner is cut in by 0.62 of the
     * height (58 px gives about 36 px), with a 2 px line along the bottom from the cut. Alpha and
     * colour filters are ignored.
     */
    private class DateTabDrawable : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = LayoutAccent.retroBlue(0x598CB4FF) }
        override fun draw(canvas: Canvas) {
            val bounds = bounds
            val slant = bounds.height() * 0.62f
            paint.shader = LinearGradient(bounds.left.toFloat(), 0f, bounds.right.toFloat(), 0f, LayoutAccent.retroBlue(0xD902081E.toInt()), LayoutAccent.retroBlue(0xEB040C28.toInt()), Shader.TileMode.CLAMP)
            canvas.drawPath(Path().apply {
                moveTo(bounds.left.toFloat(), bounds.top.toFloat()); lineTo(bounds.right.toFloat(), bounds.top.toFloat())
                lineTo(bounds.right.toFloat(), bounds.bottom.toFloat()); lineTo(bounds.left + slant, bounds.bottom.toFloat()); close()
            }, paint)
            canvas.drawRect(bounds.left + slant, bounds.bottom - 2f, bounds.right.toFloat(), bounds.bottom.toFloat(), rule)
        }
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
    }

    private class ArrowView(context: Context, private val left: Boolean) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = 0xD9FFFFFF.toInt(); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        override fun onDraw(canvas: Canvas) {
            val x = width.toFloat(); val y = height.toFloat()
            // Stroke width and every point are fractions of the view size, so the arrow scales
            // with whatever box place() gives it.
            paint.strokeWidth = x * 0.22f
            val path = Path()
            if (left) {
                path.moveTo(x * 0.73f, y * 0.10f); path.lineTo(x * 0.20f, y * 0.50f); path.lineTo(x * 0.73f, y * 0.90f)
            } else {
                path.moveTo(x * 0.27f, y * 0.10f); path.lineTo(x * 0.80f, y * 0.50f); path.lineTo(x * 0.27f, y * 0.90f)
            }
            canvas.drawPath(path, paint)
        }
    }

    // Scroll cue above and below the wheel.
    private class ChevronView(context: Context, private val up: Boolean) : View(context) {
        /**
         * Round caps and joins keep the thick stroke smooth at the chevron's point.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xE6FFFFFF.toInt(); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            // The stroke is 26% of the height; the up and down shapes mirror each other
            // vertically.
            paint.strokeWidth = h * 0.26f
            val path = if (up) Path().apply { moveTo(w * 0.11f, h * 0.83f); lineTo(w * 0.50f, h * 0.20f); lineTo(w * 0.89f, h * 0.83f) }
            else Path().apply { moveTo(w * 0.11f, h * 0.17f); lineTo(w * 0.50f, h * 0.80f); lineTo(w * 0.89f, h * 0.17f) }
            canvas.drawPath(path, paint)
        }
    }

    // ---- nested helpers ----------------------------------------------------

    private enum class Tile(@StringRes val labelRes: Int, @DrawableRes val artRes: Int) {
        /**
         * The declaration order is the carousel order. tileIndex, chosenKey and openGroup key on
         * these positions, and index 0 (TV) is the tile shown first.
         */
        TV(R.string.nav_live_tv, R.drawable.retro_tile_tv),
        VOD(R.string.nav_movies, R.drawable.retro_tile_vod),
        FAVOURITE(R.string.favourite_category_title, R.drawable.retro_tile_fav),
        SEARCH(R.string.retro_search, R.drawable.retro_tile_search),
        PORTAL(R.string.nav_server, R.drawable.retro_tile_portal),
        SETTINGS(R.string.nav_settings2, R.drawable.retro_tile_settings);
    }

    /**
     * Shared constants and colours for the outer class and all nested views.
     */
    private companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        /**
         * Interval between ticks; clock, cards, backdrop and the wheel check refresh no more often
         * than this.
         */
        private const val TICK_MS = 5_000L

        // Rows shown on a card's recent list.
        private const val RECENT_ON_CARD = 3

        // The wheel fills about WHEEL_SPACE design px with at most WHEEL_ROWS rows.
        private const val WHEEL_ROWS = 9
        /**
         * Design height the row count is fitted to; see showWheel for the rounding.
         */
        private const val WHEEL_SPACE = 420f

        // Fixed bottom edge of the wheel box; the box grows upward from it.
        private const val POP_BOTTOM = 642f

        /**
         * A fixed array from values(), so a tile's index never changes at runtime.
         */
        val TILES = Tile.values()

        // Resolved on each read, so accent changes apply.
        val ACCENT: Int get() = LayoutAccent.retro(0xFFFF8A1F.toInt())
        val ACCENT_2: Int get() = LayoutAccent.retro(0xFFFFC24A.toInt())
        val GOLD_TEXT: Int get() = LayoutAccent.onRetro(0xFF1F0D02.toInt())
        val LIVE = 0xFF2FE0C9.toInt()
        val DANGER = 0xFFFF5D6C.toInt()
        /**
         * Plain vals are resolved once when the companion is initialised, unlike the getters
         * above, so later accent changes do not reach these colours.
         */
        val TEXT_2 = LayoutAccent.retroBlue(0xFFB4C2EE.toInt())
        val TEXT_3 = LayoutAccent.retroBlue(0xFF7F8FC7.toInt())
        val SELECTED_TEXT = LayoutAccent.retroBlue(0xFF0D1A47.toInt())
    }
}
