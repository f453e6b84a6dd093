package com.evnenix.tv.main

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.evnenix.tv.AppLook
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.RetroLook
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.data.TvShellStorage
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.TvShellMode

import java.util.WeakHashMap

/**
 * Phone shell: the menu is the bottom bar, there is no side strip and no
 * chained menu. On top of that it dresses the Retro look and the Classic
 * (Red Carpet) look.
 */
class PhoneShell(private val host: MainActivity) : TvShell {

    override fun mode(): TvShellMode = TvShellStorage.load(host)

    // The menu lays out as a column unless the bar is horizontal.
    override fun menuIsAColumn() = !host.isBindingInitialized
        || host.binding.navRailView.orientation == LinearLayout.VERTICAL

    /**
     * Null leaves the choice to the default; Retro forces the menu off other pages.
     */
    override fun keepsMenuOnEveryPage(): Boolean? = if (retro()) false else null

    override fun apply(force: Boolean) {
        // Views are not reachable before binding exists; nothing is applied until then.
        if (!host.isBindingInitialized) return
        syncRetro()
        syncRedCarpet()
    }

    // --- Retro -------------------------------------------------------------------

    private fun retro(): Boolean = AppLook.style(host) == AppStyleMode.RETRO

    private val retroHome by lazy { RetroPhoneHome(host) }
    private val retroHandler = Handler(Looper.getMainLooper())
    private var retroShown = false
    private var stockBackground: Drawable? = null
    private val retroDressed = WeakHashMap<View, Drawable>()
    // Re-dresses the server page on a timer while Retro is on.
    private val retroTick = object : Runnable {
        override fun run() {
            // Not reposting here ends the loop once Retro is switched off.
            if (!retro()) return
            if (host.currentDestination == NavDestination.SERVER) {
                dressRetroPage(host.binding.serverContentView)
            }
            retroHandler.postDelayed(this, 500L)
        }
    }

    /**
     * Switches the Retro look on or off: swaps the content background, hides
     * the menu bar and shows or pauses the Retro home.
     */
    private fun syncRetro() {
        val on = retro()
        val content = host.binding.contentColumn
        if (on) {
            // Without this guard a second apply would save the Retro drawable as the stock
            // background and never restore the real one.
            if (!retroShown) {
                // Kept so it can be restored when Retro is switched off.
                stockBackground = content.background
                content.background = ResourcesCompat
                    .getDrawable(host.resources, R.drawable.retro_background, null)
                retroShown = true
            }
            host.binding.navRailFrame.visibility = View.GONE
            if (host.currentDestination == NavDestination.HOME) retroHome.show()
            else retroHome.pause()
            // Removing before posting keeps repeated apply calls from stacking several tick loops;
            // the first run comes after 300 ms, then every 500 ms.
            retroHandler.removeCallbacks(retroTick)
            retroHandler.postDelayed(retroTick, 300L)
        } else if (retroShown) {
            retroHome.hide()
            host.binding.navRailFrame.visibility = View.VISIBLE
            content.background = stockBackground
            stockBackground = null
            retroShown = false
            retroHandler.removeCallbacks(retroTick)
        }
    }

    /** Restyles the page's view tree in the Retro look, if it is on screen. */
    private fun dressRetroPage(page: View) {
        // Hidden pages are skipped so off-screen trees are not restyled on every tick.
        if (!page.isShown) return
        val accent = host.resolveThemeColor(R.attr.stbColorAccent)
        RetroLook.dressTree(page, { dp -> host.dpToPx(dp) }, accent, "", retroDressed)
    }

    // --- Red Carpet --------------------------------------------------------------

    private var redCarpetShown = false

    private val redCarpetFavourite by lazy { RedCarpetFavourite(host) }
    private var redCarpetFavouriteShown = false

    private val redCarpetHome by lazy { RedCarpetPhoneHome(host) }

    /** Keeps the bar dressed and the favourites overlay in sync while Classic is on. */
    private val redCarpetTick = object : Runnable {
        override fun run() {
            // The loop stops itself once Classic is off.
            if (!AppLook.isClassic(host)) return
            dressRedCarpetBar()
            syncRedCarpetFavourite()
            retroHandler.postDelayed(this, 400L)
        }
    }

    /** Shows the favourites overlay on the Favourites page, or refreshes it if already in front. */
    private fun syncRedCarpetFavourite() {
        val onFavourites = host.currentDestination == NavDestination.FAVORITES
        // Show again if the overlay has lost its place in front, not just on first entry.
        if (onFavourites && (!redCarpetFavouriteShown || !redCarpetFavourite.inFront())) {
            redCarpetFavourite.show()
            redCarpetFavouriteShown = true
        } else if (onFavourites) {
            redCarpetFavourite.refresh()
        } else if (redCarpetFavouriteShown) {
            // Only the flag is cleared, so the next visit to Favourites calls show() again.
            redCarpetFavouriteShown = false
        }
    }

    /**
     * Switches the Classic look on or off: shows or pauses the Classic home,
     * syncs the favourites overlay and dresses the menu bar.
     */
    private fun syncRedCarpet() {
        if (AppLook.isClassic(host)) {
            redCarpetShown = true
            if (host.currentDestination == NavDestination.HOME) redCarpetHome.show()
            else redCarpetHome.pause()
            syncRedCarpetFavourite()
            dressRedCarpetBar()
            // Keep re-dressing the bar on a timer.
            retroHandler.removeCallbacks(redCarpetTick)
            // Both ticks share the main-thread handler because they touch views; this loop starts
            // after 1 s, then runs every 400 ms.
            retroHandler.postDelayed(redCarpetTick, 1000L)
        } else if (redCarpetShown) {
            redCarpetHome.hide()
            redCarpetFavourite.hide()
            redCarpetFavouriteShown = false
            redCarpetShown = false
            retroHandler.removeCallbacks(redCarpetTick)
        }
    }

    private val redCarpetDressed = WeakHashMap<View, Drawable>()

    /**
     * Paints the menu bar in the Classic look: a dark bar with a divider line
     * on top, and a red pip under the selected item. Views already dressed are
     * left alone.
     */
    private fun dressRedCarpetBar() {
        val container = host.binding.navRailFrame
        // Identity check against the stored drawable: if anything else has replaced the bar
        // background since it was dressed, it is dressed again; otherwise no new layers are built
        // on each 400 ms tick.
        if (container.background !== redCarpetDressed[container]) {
            val dressed = LayerDrawable(arrayOf<Drawable>(
                ColorDrawable(0xFF262626.toInt()), ColorDrawable(0xFF141414.toInt())
            ))
            // Insetting the dark layer 1 dp from the top leaves a 1 dp strip of the lighter first
            // layer showing as the divider line.
            dressed.setLayerInset(1, 0, host.dpToPx(1), 0, 0)
            container.background = dressed
            redCarpetDressed[container] = dressed
        }
        val navRailView = host.binding.navRailView
        // Inner backgrounds are cleared so only the container's dark layers paint the bar.
        if (navRailView.background != null) navRailView.background = null
        val navRailScroll = host.binding.navRailScroll
        if (navRailScroll.background != null) navRailScroll.background = null
        for (index in 0 until container.childCount) {
            val child = container.getChildAt(index)
            if (child is HorizontalScrollView && child.background != null) child.background = null
        }
        val active = host.currentDestination.buttonId
        // Selected items are white, the rest grey.
        val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
        val ink = ColorStateList(states, intArrayOf(Color.WHITE, 0xFF8F8F8F.toInt()))
        val inBar = host.binding.navRailView
        for (index in 0 until inBar.childCount) {
            val item = inBar.getChildAt(index) as? LinearLayout ?: continue
            // With no active button id, no item is selected.
            val selected = active != null && item.id == active
            // Only changing isSelected when it differs avoids needless state refreshes each tick.
            if (item.isSelected != selected) item.isSelected = selected
            // The null check is needed because a fresh item with no background has no map entry
            // either, and null !== null is false, so it would be skipped.
            if (item.background == null || item.background !== redCarpetDressed[item]) {
                // A short red bar at the bottom of the selected item.
                val pip = LayerDrawable(arrayOf<Drawable>(GradientDrawable().apply {
                    setColor(0xFFE50914.toInt())
                    cornerRadius = host.dpToPx(2).toFloat()
                }))
                pip.setLayerGravity(0, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                pip.setLayerSize(0, host.dpToPx(20), host.dpToPx(3))
                // The pip is 20 x 3 dp, centred, sitting 3 dp above the item's bottom edge.
                pip.setLayerInsetBottom(0, host.dpToPx(3))
                val paint = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_selected), pip)
                    addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
                }
                item.background = paint
                redCarpetDressed[item] = paint
                // Tints are set only when an item is first dressed; the state list then follows
                // isSelected on its own, so ticks need not repaint them.
                for (child in 0 until item.childCount) {
                    when (val view = item.getChildAt(child)) {
                        is ImageView -> view.imageTintList = ink
                        is TextView -> view.setTextColor(ink)
                    }
                }
            }
        }
    }

    /** Classic masthead; its search opens in the given scope, clamped to the known ones. */
    override fun redCarpetMasthead(scope: Int): View = RedCarpetKit.masthead(host) {
        // Any scope outside 0..2 is clamped, so 5 opens scope 2 and -1 opens scope 0.
        RedCarpetSearch.open(host, RedCarpetSearch.Scope.values()[scope.coerceIn(0, 2)])
    }

    override fun picturIsHome(): Boolean = false

    override fun sideStripOnEveryPage(): Boolean = false

    override fun usesSideRail(): Boolean = true

    override fun chainMenu(contentTargetId: Int) = Unit

}
