/*
 * Switches the main screen's navigation between a vertical side rail and a horizontal tab bar
 * above or below the content. It does this by moving the nav column (navRailView) between the side
 * scroll view and a horizontal scroller built on first use, then restyling each nav button for
 * that shape and the current look. apply() is the entry point. Before it changes anything, it
 * saves the layout params each view started with into originalParams, and the side-rail path later
 * restores those same objects. appliedPortrait records the last shape applied, so repeat calls do
 * nothing and buttons added later can be styled to match through styleLateButton. Look-specific
 * chrome (the Vivid rail, the per-look bar frame, the Cinema pills) is always applied after the
 * base layout, because it overwrites the base styling.
 */
package com.evnenix.tv.main

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.evnenix.tv.AppLayoutSpec
import com.evnenix.tv.AppLook
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.resolveThemeDrawable
import com.evnenix.tv.TouchBackButton
import com.evnenix.tv.model.AppStyleMode

/**
 * Lays the nav shell out either as a vertical side rail or as a horizontal
 * tab bar (Portrait), reaching the views through the [host] MainActivity.
 */
class NavRailLayout(private val host: MainActivity) {

    /**
     * Resolved Nav Rail side. null = not yet laid out (so the first apply()
     * always runs); afterwards true = Portrait bar, false = Side-by-Side rail.
     */
    private var appliedPortrait: Boolean? = null
    // Horizontal scroller that hosts the nav row in Portrait. Created lazily,
    // hidden in Side-by-Side.
    private var bottomScroller: HorizontalScrollView? = null
    // Snapshot of the layout params each view had in Side-by-Side, so we can
    // restore them when flipping back from Portrait.
    private val originalParams = mutableMapOf<View, ViewGroup.LayoutParams>()

    /**
     * Lay the nav shell out for [portrait]. No-op while the layout is
     * unchanged; always runs on the first pass.
     */
    fun apply(portrait: Boolean) {
        // Comparing a Boolean? with a Boolean is false while appliedPortrait is still null, so the
        // first call always falls through.
        if (appliedPortrait == portrait) return
        val binding = host.binding
        // Has to run before either layout pass, because both passes replace the params that
        // restoreRailItem and applySideRail later restore from this map.
        captureOriginalParams()
        if (portrait) applyBottomBar() else applySideRail()
        // Recorded before applyShellMetrics, so anything that code reads about the shell already
        // sees the new shape.
        appliedPortrait = portrait
        host.navigationSection.applyShellMetrics()
        // The shell changed shape; let it re-measure.
        binding.navRailFrame.requestLayout()
    }

    /**
     * Style one nav LinearLayout added after apply() ran, to match whatever
     * shell is current. Idempotent.
     */
    fun styleLateButton(button: LinearLayout) {
        // Saves the button's and its label's params only the first time it sees the button, so
        // calling this again never overwrites the side-rail params with tab params.
        if (!originalParams.containsKey(button)) {
            originalParams[button] = button.layoutParams
            labelOf(button)?.let { originalParams[it] = it.layoutParams }
        }
        // Mirrors the pass apply() last ran: tab styling for the bar, and for the rail the saved
        // params plus the Vivid pill when that look is active.
        when (appliedPortrait) {
            true -> styleAsTab(button)
            false -> {
                restoreRailItem(button)
                if (vividSideRail()) applyVividRailItem(button)
            }
            null -> Unit // apply() hasn't run yet; its own pass styles it
        }
    }

    /** The side rail gets the Vivid chrome only in the Vivid look. */
    private fun vividSideRail(): Boolean =
        AppLook.style(host) == AppStyleMode.VIVID

    // Vivid side rail: a wider panel, the brand row with a wordmark, the other
    // decorations hidden and every nav item drawn as a pill.
    private fun applyVividSideRail() {
        // Called at the end of applySideRail, after restoreRailItem, so its sizes and pills
        // replace the restored defaults; in any other look the plain rail stays as restored.
        if (!vividSideRail()) return
        val binding = host.binding
        val rail = binding.navRailView
        (binding.navRailFrame.layoutParams as? LinearLayout.LayoutParams)
            ?.let { params ->
                params.width = host.dpToPx(VIVID_RAIL_WIDTH_DP)
                // Reassigning the params object, instead of only mutating it, makes the frame pick
                // up the wider width on the next layout.
                binding.navRailFrame.layoutParams = params
            }
        rail.setPadding(host.dpToPx(16), host.dpToPx(22),
                        host.dpToPx(16), host.dpToPx(18))

        val deco = decorations()
        // The first FrameLayout decoration is the brand row.
        val brand = deco.filterIsInstance<FrameLayout>().firstOrNull()
        // If no FrameLayout decoration exists, brand is null, the filter below keeps every
        // decoration and all of them are hidden.
        if (brand != null) {
            val inner = (0 until brand.childCount).map { brand.getChildAt(it) }
            val glyph = inner.filterIsInstance<ImageView>().firstOrNull()
            // The 44dp glyph sits at the start, and the wordmark below gets a 56dp start margin,
            // leaving a 12dp gap after the glyph.
            glyph?.layoutParams = FrameLayout.LayoutParams(host.dpToPx(44), host.dpToPx(44), Gravity.CENTER_VERTICAL or Gravity.START)
            // Add the wordmark once; its last three letters take the accent colour.
            if (brand.findViewWithTag<View>(VIVID_WORDMARK_TAG) == null) {
                val accent = resolveThemeColor(host, R.attr.stbColorAccent)
                val wordmark = TextView(host).apply {
                    tag = VIVID_WORDMARK_TAG
                    text = SpannableString("EvneNix").apply {
                        // "EvneNix" has 8 characters; the span covers indices 5 to 7, which is
                        // "Fox".
                        setSpan(ForegroundColorSpan(accent), 5, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    setTextColor(resolveThemeColor(host, R.attr.stbColorText))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    typeface = Typeface.DEFAULT_BOLD
                    maxLines = 1
                }
                // The tag lookup above keeps repeated side-rail passes from adding a second
                // wordmark.
                brand.addView(wordmark, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL or Gravity.START
                ).also { it.marginStart = host.dpToPx(56) })
            }
            (brand.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.bottomMargin = host.dpToPx(14)
                brand.layoutParams = params
            }
            brand.setPadding(host.dpToPx(6), 0, host.dpToPx(6), 0)
        }
        // applySideRail has just made every decoration visible; this hides all of them again
        // except the brand row.
        for (other in deco.filter { it !== brand }) other.visibility = View.GONE
        for (btn in navButtons()) applyVividRailItem(btn)
    }

    private fun applyVividRailItem(button: LinearLayout) {
        // Builds a 14dp-radius rounded fill; the caller passes the colour as an ARGB Int.
        fun pill(color: Int): GradientDrawable = GradientDrawable().apply {
            setColor(color)
            cornerRadius = host.dpToPx(14).toFloat()
        }

        // Re-adding the child makes it pick up the button's drawable state.
        fun borrowParentState(child: View) {
            // Runs at most once per child, because the flag stays set after the first call; this
            // keeps later passes from removing and re-adding the same view.
            if (child.isDuplicateParentStateEnabled) return
            child.isDuplicateParentStateEnabled = true
            val index = button.indexOfChild(child)
            val params = child.layoutParams
            button.removeViewAt(index)
            button.addView(child, index, params)
        }

        // The ColorStateList below uses the first matching state: a focused item gets 0xFF111111,
        // and any other state falls through to the empty set and gets the text colour.
        val text = resolveThemeColor(host, R.attr.stbColorText)
        // Dark content on the focused (white) pill, the look's text colour otherwise.
        val tint = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
            intArrayOf(0xFF111111.toInt(), text)
        )
        button.tag = "accent"
        // -1 as an Int is 0xFFFFFFFF (opaque white) for the focused state, and 0 is fully
        // transparent, so unfocused items show no pill at all.
        button.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), pill(-1))
            addState(intArrayOf(), pill(0))
        }
        // Only the horizontal padding is set here; the 52dp height below sets how tall the pill
        // is.
        button.setPadding(host.dpToPx(16), 0, host.dpToPx(16), 0)
        (button.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
            params.height = host.dpToPx(52)
            params.topMargin = host.dpToPx(6)
            button.layoutParams = params
        }
        // The icon is resized and tinted only after it borrows the button's state, so the tint
        // follows the button's focus instead of the icon's.
        iconOf(button)?.let { icon ->
            icon.layoutParams = LinearLayout.LayoutParams(host.dpToPx(22), host.dpToPx(22))
            borrowParentState(icon)
            icon.imageTintList = tint
        }
        labelOf(button)?.let { label ->
            borrowParentState(label)
            label.setTextColor(tint)
            // Auto-sizing is turned off first, because TextView ignores setTextSize while
            // auto-size is on, and restoreRailItem turns it on.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                label, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            )
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            label.typeface = Typeface.DEFAULT_BOLD
            (label.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.marginStart = host.dpToPx(14)
                label.layoutParams = params
            }
        }
    }

    fun applyClassicNav() {
        val binding = host.binding
        // Favorites is always shown and Refresh always hidden; only Server and the second Settings
        // button depend on the classic check, and Downloads decides for itself.
        val classic = AppLook.isClassic(host)
        binding.navFavoritesButton.visibility = View.VISIBLE
        val nonClassicVisibility = if (classic) View.GONE else View.VISIBLE
        binding.navRefreshButton.visibility = View.GONE
        binding.navServerButton.visibility = nonClassicVisibility
        binding.navSettings2Button.visibility = nonClassicVisibility
        host.downloadsSection.refreshNavVisibility()
    }

    /**
     * listOfNotNull drops the Downloads button whenever navButtonOrNull returns null, so every
     * loop over nav buttons skips it in that case.
     */
    private fun navButtons(): List<LinearLayout> = with(host.binding) {
        listOfNotNull(
            navHomeButton, navLiveButton, navMoviesButton, navFavoritesButton,
            host.downloadsSection.navButtonOrNull(), navRefreshButton,
            navServerButton, navSettings2Button, navSettingsButton
        )
    }

    // Children of the nav rail that are not nav buttons.
    private fun decorations(): List<View> {
        // Reads the rail's current children each time, so the result matches whatever the rail
        // holds when it is called.
        val rail = host.binding.navRailView
        val kept = navButtons().toSet()
        return (0 until rail.childCount).map { rail.getChildAt(it) }.filterNot { it in kept }
    }

    private fun captureOriginalParams() {
        // The frame's entry acts as a marker that the snapshot was taken; later calls return
        // early, so the saved side-rail params are never replaced.
        if (originalParams.containsKey(host.binding.navRailFrame)) return
        val binding = host.binding
        originalParams[binding.navRailFrame] = binding.navRailFrame.layoutParams
        originalParams[binding.navRailStartupScrim] = binding.navRailStartupScrim.layoutParams
        for (btn in navButtons()) {
            originalParams[btn] = btn.layoutParams
            labelOf(btn)?.let { originalParams[it] = it.layoutParams }
        }
    }

    /**
     * Returns the first TextView child, or null if the button has none; every label step that uses
     * it is skipped for such buttons.
     */
    private fun labelOf(button: LinearLayout): TextView? =
        (0 until button.childCount).map { button.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()

    private fun iconOf(button: LinearLayout): ImageView? =
        (0 until button.childCount).map { button.getChildAt(it) }.filterIsInstance<ImageView>().firstOrNull()

    private fun applyBottomBar() {
        val binding = this.host.binding
        val navRail = binding.navRailView
        // The scroller is built once and reused, so switching shapes does not create more views
        // each time.
        val scroller = bottomScroller ?: buildBottomScroller().also { bottomScroller = it }

        binding.mainShell.orientation = LinearLayout.VERTICAL
        // menuOnTop pins the bar to the top in portrait; otherwise it sits
        // at the bottom.
        val listPage = AppLayoutSpec.of(this.host).menuOnTop
        // With the bar at the bottom, the target is the last index. If the frame sits anywhere
        // else, it is removed and re-added at the end. For example, with three children and the
        // frame at 0, the target is 2, and it is re-added last.
        val targetIndex = if (listPage) 0 else binding.mainShell.childCount - 1
        if (binding.mainShell.indexOfChild(binding.navRailFrame) != targetIndex) {
            binding.mainShell.removeView(binding.navRailFrame)
            if (listPage) {
                binding.mainShell.addView(binding.navRailFrame, 0)
            } else {
                binding.mainShell.addView(binding.navRailFrame)
            }
        }
        // Width MATCH_PARENT and height WRAP_CONTENT let the bar span the vertical shell; the 10dp
        // gap goes on the side that faces the content.
        binding.navRailFrame.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            val gapPx = this@NavRailLayout.host.dpToPx(10)
            if (listPage) {
                bottomMargin = gapPx
            } else {
                topMargin = gapPx
            }
        }

        // Hides the side scroll view, then detaches navRail from its parent; a View can have only
        // one parent, so scroller.addView below would throw otherwise.
        binding.navRailScroll.visibility = View.GONE
        (navRail.parent as? ViewGroup)?.removeView(navRail)
        navRail.orientation = LinearLayout.HORIZONTAL
        navRail.setPadding(
            this.host.dpToPx(6), this.host.dpToPx(6), this.host.dpToPx(6), this.host.dpToPx(6)
        )
        navRail.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The row is added to the scroller before the scroller is placed in the frame, so the
        // scroller never appears empty.
        scroller.addView(navRail)
        // The parent check keeps a second Portrait pass from adding the reused scroller to the
        // frame again; it goes in at index 0, behind the scrim.
        if (scroller.parent == null) binding.navRailFrame.addView(
            scroller, 0, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        scroller.visibility = View.VISIBLE

        // 76dp matches a 64dp tab (TAB_HEIGHT_DP) plus the row's 6dp top and bottom padding, so
        // the scrim covers exactly one bar height.
        binding.navRailStartupScrim.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.host.dpToPx(BOTTOM_BAR_HEIGHT_DP))
        // The scroller was inserted at index 0, so bringing the scrim to the front keeps it drawn
        // above the tabs.
        binding.navRailStartupScrim.bringToFront()

        // Tabs are sized first and the look is painted after, so the look's colours and icons
        // override the generic tab styling.
        for (deco in decorations()) deco.visibility = View.GONE
        for (btn in navButtons()) styleAsTab(btn)
        applyStyleToBottomBar()
        // Cinema: each tab gets an accent-tinted (selected) / panel (unselected) pill.
        if (AppLook.style(this.host) == AppStyleMode.CINEMA)
            // Runs last, so the Cinema pill backgrounds and tints replace those set in
            // applyStyleToTabs.
            for (btn in navButtons()) applyCinemaTabPill(btn)

        // Lift the touch Back button and the macOS badge clear of the bar.
        val bottomGap = this.host.dpToPx(if (listPage) 20 else 84)
        // The offsets are smaller when the bar is on top (20dp and 36dp) than at the bottom (84dp
        // and 100dp), where they have to clear the bar.
        TouchBackButton.setBottomOffset(host, bottomGap)
        setMacBadgeBottomMargin(
            this.host.dpToPx(if (listPage) 36 else 100), this.host.dpToPx(74)
        )
    }

    /** Paint the Portrait bar's frame for the current look, then its tabs. */
    private fun applyStyleToBottomBar() {
        val frame = host.binding.navRailFrame
        val mode = AppLook.style(host)
        // applyBottomBar has just set LinearLayout params on the frame, so the early return
        // applies only if something else replaced them.
        val params = frame.layoutParams as? LinearLayout.LayoutParams ?: return
        val panel = resolveThemeColor(host, R.attr.stbColorPanel)
        val border = resolveThemeColor(host, R.attr.stbColorBorder)
        val background = resolveThemeColor(host, R.attr.stbColorBg)
        // Margins and elevation are cleared first, so switching from Clarity to another look
        // leaves no card margins or shadow behind.
        params.marginStart = 0
        params.marginEnd = 0
        params.bottomMargin = 0
        frame.elevation = 0f
        when (mode) {
            AppStyleMode.CLARITY -> {
                // Floating rounded card.
                params.marginStart = host.dpToPx(12)
                params.marginEnd = host.dpToPx(12)
                params.bottomMargin = host.dpToPx(12)
                frame.background = GradientDrawable().apply {
                    setColor(panel)
                    cornerRadius = host.dpToPx(22).toFloat()
                    setStroke(host.dpToPx(1), border)
                }
                frame.elevation = host.dpToPx(8).toFloat()
            }
            AppStyleMode.CINEMA, AppStyleMode.BROADCAST, AppStyleMode.EDITORIAL, AppStyleMode.VIVID -> {
                // Flat bar with a top rule (2dp in the text colour for Editorial).
                val ruleDp = if (mode == AppStyleMode.EDITORIAL) 2 else 1
                val ruleColor = if (mode == AppStyleMode.EDITORIAL)
                    resolveThemeColor(host, R.attr.stbColorText) else border
                // Layer 0 is the rule colour across the whole frame. Layer 1, the background, is
                // inset from the top by ruleDp, so only a strip 1dp tall (2dp in Editorial) of the
                // rule shows.
                frame.background = LayerDrawable(
                    arrayOf<Drawable>(ColorDrawable(ruleColor), ColorDrawable(background))
                ).apply {
                    setLayerInset(1, 0, host.dpToPx(ruleDp), 0, 0)
                }
            }
            else -> frame.background = null
        }
        // Reassigned so the cleared or Clarity margins take effect on the next layout.
        frame.layoutParams = params
        applyStyleToTabs(mode)
    }

    private fun applyStyleToTabs(style: AppStyleMode) {
        // Look-specific icon variants are named "<base><suffix>".
        val suffix = when (style) {
            AppStyleMode.CLARITY -> "_clarity"
            AppStyleMode.CINEMA -> "_cinema"
            AppStyleMode.BROADCAST -> "_broadcast"
            AppStyleMode.VIVID -> "_vivid"
            else -> ""
        }
        val editorial = style == AppStyleMode.EDITORIAL
        val vivid = style == AppStyleMode.VIVID
        // States are checked in order, so a tab that is both selected and focused gets the accent;
        // only tabs with neither state get the muted colour.
        val tint = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf()
            ),
            intArrayOf(
                resolveThemeColor(host, R.attr.stbColorAccent),
                resolveThemeColor(host, R.attr.stbColorText),
                resolveThemeColor(host, R.attr.stbColorTextMuted)
            )
        )
        for (button in navButtons()) {
            // Vivid clears any pill background and uses the three-state tint; the other looks keep
            // their colours.
            if (vivid) {
                button.background = null
                labelOf(button)?.setTextColor(tint)
                iconOf(button)?.imageTintList = tint
            }
            val icon = iconOf(button)
            icon?.visibility = if (editorial) View.GONE else View.VISIBLE
            // Editorial hides icons entirely, and looks with no suffix keep the current icon
            // drawables.
            if (!editorial && suffix.isNotEmpty() && icon != null) {
                val base = baseIconName(button) ?: continue
                // For example, the Live button in Cinema resolves "nav_tv_cinema"; getIdentifier
                // returns 0 when no drawable has that name.
                val id = host.resources.getIdentifier(base + suffix, "drawable", host.packageName)
                // A missing variant leaves the icon as it was, instead of failing.
                if (id != 0) icon.setImageResource(id)
            }
            // Editorial labels are spaced, upper-case and 11sp; all other looks reset these to no
            // spacing, normal case and 10sp.
            labelOf(button)?.let { label ->
                label.letterSpacing = if (editorial) 0.12f else 0f
                label.setAllCaps(editorial)
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (editorial) 11f else 10f)
            }
        }
    }

    private fun baseIconName(button: LinearLayout): String? {
        val binding = host.binding
        // Only these buttons are mapped; Home, Downloads and any other button return null and so
        // never get look-specific icons.
        return when (button) {
            binding.navLiveButton -> "nav_tv"
            binding.navMoviesButton -> "nav_video"
            binding.navFavoritesButton -> "nav_favorite"
            binding.navRefreshButton -> "nav_refresh"
            binding.navServerButton -> "ic_server_nav"
            binding.navSettings2Button, binding.navSettingsButton -> "nav_setting"
            else -> null
        }
    }

    private fun setMacBadgeBottomMargin(marginPx: Int, endMarginPx: Int) {
        // Only applies when the badge has FrameLayout params; otherwise the margins are left
        // unchanged.
        val badge = host.binding.homeMacBadge
        (badge.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            params.bottomMargin = marginPx
            params.rightMargin = endMarginPx
            badge.layoutParams = params
        }
    }

    private fun styleAsTab(button: LinearLayout) {
        // The icon sits above the label in a vertical stack, centred within the tab.
        button.orientation = LinearLayout.VERTICAL
        button.gravity = Gravity.CENTER
        button.setPadding(host.dpToPx(4), host.dpToPx(6), host.dpToPx(4), host.dpToPx(6))
        val height = host.dpToPx(TAB_HEIGHT_DP)
        // Width 0 with weight 1 splits the row evenly between visible tabs; this works together
        // with isFillViewport on the scroller.
        button.layoutParams = LinearLayout.LayoutParams(0, height, 1f).also {
            it.marginStart = host.dpToPx(2)
            it.marginEnd = host.dpToPx(2)
        }
        val icon = iconOf(button)
        icon?.layoutParams = LinearLayout.LayoutParams(host.dpToPx(22), host.dpToPx(22))
        // Auto-size is cleared before the fixed 10sp is set, because restoreRailItem turns uniform
        // auto-size on and TextView ignores setTextSize while it is on.
        labelOf(button)?.let { label ->
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
                label,
                androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            )
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_LABEL_SP)
            label.maxLines = 2
            label.gravity = Gravity.CENTER
            label.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = host.dpToPx(3) }
            // Long labels auto-shrink to stay on one line.
            if (label.text.length >= LONG_TAB_LABEL_CHARS) {
                // For example, a 10-character label is at least 9 characters, so it gets one line
                // and shrinks in 1sp steps from 10sp down to 7sp as needed.
                label.maxLines = 1
                androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    label, LONG_TAB_LABEL_MIN_SP, TAB_LABEL_SP.toInt(), 1,
                    TypedValue.COMPLEX_UNIT_SP
                )
            }
        }
    }

    /** Cinema-only menu tab pill: an accent-tinted rounded capsule behind the
     *  selected or pressed tab, a bordered panel capsule on the others. */
    private fun applyCinemaTabPill(button: LinearLayout) {
        val accent = resolveThemeColor(host, R.attr.stbColorAccent)
        val muted = resolveThemeColor(host, R.attr.stbColorTextMuted)
        // The colour keeps the accent's RGB and sets alpha to 0x2E (46 of 255); for example,
        // accent 0xFFE53935 becomes 0x2EE53935.
        val selectedBg = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = host.dpToPx(14).toFloat()
            // ~18% accent tint of the selected pill
            setColor((accent and 0x00FFFFFF) or 0x2E000000)
        }
        val idleBg = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = host.dpToPx(14).toFloat()
            setColor(resolveThemeColor(host, R.attr.stbColorPanel))
            setStroke(host.dpToPx(1), resolveThemeColor(host, R.attr.stbColorBorder))
        }
        // The first matching state wins, so the idle capsule with the empty state set must come
        // last as the fallback.
        button.background = android.graphics.drawable.StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), selectedBg)
            addState(intArrayOf(android.R.attr.state_pressed), selectedBg)
            addState(intArrayOf(), idleBg)
        }
        button.tag = "menu-item"
        // Selected or pressed = accent icon+label; otherwise muted.
        val navTabTint = android.content.res.ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_selected),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(accent, accent, muted)
        )
        // Same colour for selected and pressed as the background uses, so the icon, label and
        // capsule change together.
        iconOf(button)?.imageTintList = navTabTint
        labelOf(button)?.setTextColor(navTabTint)
        // Selection = the tab matching the current page.
        val currentId = host.currentDestination.buttonId
        // A null buttonId selects no tab; otherwise only the tab whose view id matches the current
        // page's buttonId is selected.
        button.isSelected = currentId != null && currentId == button.id
    }

    /**
     * Put the nav shell back on the left of a horizontal main shell, move the
     * nav column from the Portrait scroller into the side scroll view and
     * restore the captured Side-by-Side params.
     */
    private fun applySideRail() {
        val binding = host.binding
        val navRail = binding.navRailView

        // In a horizontal shell, index 0 is the left edge, so the frame is moved to the front only
        // when it is somewhere else.
        binding.mainShell.orientation = LinearLayout.HORIZONTAL
        val shell = binding.navRailFrame
        if (binding.mainShell.indexOfChild(shell) != 0) {
            binding.mainShell.removeView(shell)
            binding.mainShell.addView(shell, 0)
        }
        // Restore the shell's Side-by-Side params.
        val origShell = originalParams[binding.navRailFrame]
        // If no snapshot exists, the frame keeps its current params.
        binding.navRailFrame.layoutParams = origShell ?: binding.navRailFrame.layoutParams

        // Reparent the nav tabs from the Portrait bar into the side column,
        // restoring their side-rail layout params + style.
        bottomScroller?.let { hs ->
            hs.removeView(navRail)
            // bottomScroller is null if the bar was never shown; then this block is skipped, and
            // navRail is still inside the side scroll view.
            hs.visibility = View.GONE
        }
        navRail.orientation = LinearLayout.VERTICAL
        navRail.setPadding(host.dpToPx(16), host.dpToPx(16), host.dpToPx(16), host.dpToPx(16))
        // navRail has no parent only after it was taken out of the scroller; on a first side-rail
        // pass it is still in navRailScroll and must not be added twice.
        if (navRail.parent == null) {
            binding.navRailScroll.addView(navRail, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        binding.navRailScroll.visibility = View.VISIBLE
        // The scrim's saved params undo the 76dp bar height set in Portrait.
        originalParams[binding.navRailStartupScrim]?.let {
            binding.navRailStartupScrim.layoutParams = it
        }
        binding.navRailStartupScrim.bringToFront()
        // Every decoration is made visible first; applyVividSideRail may hide them again below.
        for (deco in decorations()) deco.visibility = View.VISIBLE
        for (btn in navButtons()) restoreRailItem(btn)
        // Must come after restoreRailItem, so the Vivid pill sizes replace the restored params.
        applyVividSideRail()
        // Put the touch Back button and the macOS badge back to the side-rail
        // corner defaults.
        TouchBackButton.setBottomOffset(host, 0)
        // Back button offset 0 and badge margins of 22dp bottom and 24dp right are the side-rail
        // defaults.
        setMacBadgeBottomMargin(host.dpToPx(22), host.dpToPx(24))
    }

    /**
     * Shrink the vertical side rail's items so the column fits its scroll view.
     * Item heights and gaps are reduced evenly, but never below 44dp / 6dp.
     */
    private fun fitPhoneRail() {
        val scroller = host.binding.navRailScroll
        val rail = host.binding.navRailView
        if (rail.parent !== scroller || rail.orientation != LinearLayout.VERTICAL) return
        val available = scroller.height - scroller.paddingTop - scroller.paddingBottom
        val overflow = rail.height - available
        if (available <= 0 || overflow <= 0) return
        val items = navButtons().filter { it.visibility == View.VISIBLE }
        if (items.isEmpty()) return
        val minItemHeight = host.dpToPx(44)
        val minGap = host.dpToPx(6)
        val savePerItem = (overflow + items.size * 2 - 1) / (items.size * 2) // ceil
        for (item in items) {
            val lp = item.layoutParams as? LinearLayout.LayoutParams ?: continue
            val fresh = LinearLayout.LayoutParams(lp)
            val savedHeight = savePerItem.coerceAtMost(
                (fresh.height - minItemHeight).coerceAtLeast(0)
            )
            val savedGap = savePerItem.coerceAtMost(
                (fresh.topMargin - minGap).coerceAtLeast(0)
            )
            fresh.height -= savedHeight
            fresh.topMargin -= savedGap
            item.layoutParams = fresh
        }
    }

    /**
     * Reverses styleAsTab: horizontal row, start-aligned, saved params, and one-line labels that
     * auto-size between 11sp and 16sp.
     */
    private fun restoreRailItem(button: LinearLayout) {
        button.orientation = LinearLayout.HORIZONTAL
        button.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        button.setPadding(host.dpToPx(16), 0, host.dpToPx(16), 0)
        // Only buttons captured in originalParams get their old params back; any others keep their
        // current params.
        originalParams[button]?.let { button.layoutParams = it }
        iconOf(button)?.layoutParams = LinearLayout.LayoutParams(host.dpToPx(22), host.dpToPx(22))
        labelOf(button)?.let { label ->
            originalParams[label]?.let { label.layoutParams = it }
            label.maxLines = 1
            label.gravity = Gravity.CENTER_VERTICAL or Gravity.START
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                label, RAIL_LABEL_MIN_SP, RAIL_LABEL_MAX_SP, 1, TypedValue.COMPLEX_UNIT_SP
            )
        }
    }

    /**
     * Built without a parent; applyBottomBar places it in the nav frame.
     */
    private fun buildBottomScroller(): HorizontalScrollView =
        HorizontalScrollView(host).apply {
            isHorizontalScrollBarEnabled = false
            // Without this, the row would keep its wrapped width and the weighted tabs would not
            // stretch to the scroller's width.
            isFillViewport = true // let the LinearLayout weight=1 split rectangular nav tabs evenly
            // Panel background, not the screen background.
            background = resolveThemeDrawable(context, R.attr.stbPanelBackground)
        }

    private companion object {
        const val LONG_TAB_LABEL_MIN_SP = 7
        const val TAB_LABEL_SP = 10f
        /**
         * Labels of this many characters or more use one line with auto-size, instead of two lines
         * at a fixed size.
         */
        const val LONG_TAB_LABEL_CHARS = 9
        const val BAR_PADDING_DP = 6
        const val BOTTOM_BAR_HEIGHT_DP = 76
        const val TAB_HEIGHT_DP = 64
        const val MAC_BADGE_MARGIN_DP = 22
        const val BACK_CIRCLE_CLEARANCE_DP = 74

        /**
         * Used with findViewWithTag to tell whether the brand row already has its wordmark.
         */
        const val VIVID_WORDMARK_TAG = "vivid-wordmark"
        const val VIVID_RAIL_WIDTH_DP = 236

        /**
         * Upper bound of the rail label auto-size range; RAIL_LABEL_MIN_SP is the lower bound.
         */
        const val RAIL_LABEL_MAX_SP = 16

        const val RAIL_LABEL_MIN_SP = 11
    }
}
