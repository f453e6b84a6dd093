package com.evnenix.tv

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import java.util.WeakHashMap
import kotlin.ranges.IntRange

/**
 * Runtime drawables and text recoloring that give an existing view tree the
 * retro blue look without changing its hierarchy, ids or click handlers.
 */
object RetroLook {
    // Marks a status TextView that fixContrast gave a pill background, so a
    // later pass can remove that pill again.
    private val STATUS_PILL = R.id.retroStatusPill

    /**
     * Outer panel: a translucent vertical blue gradient with a thin light stroke.
     */
    fun panel(dp: (Int) -> Int, radius: Int): Drawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(LayoutAccent.retroBlue(0xE00A1A55.toInt()), LayoutAccent.retroBlue(0xE0061240.toInt()))
    ).apply {
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(1), LayoutAccent.retroBlue(0x5588C8FF))
    }

    /**
     * Nested panel inside an already dressed one: no fill, only a thin outline.
     */
    fun inner(dp: (Int) -> Int, radius: Int): Drawable = GradientDrawable().apply {
        cornerRadius = dp(radius).toFloat()
        setColor(Color.TRANSPARENT)
        setStroke(dp(1), LayoutAccent.retroBlue(0x4488C8FF))
    }

    /**
     * Dialog frame: a light outer slab with a 2dp stroke around a dark inner
     * screen inset by 8dp.
     */
    fun frame(dp: (Int) -> Int): Drawable = LayerDrawable(
        arrayOf(
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(LayoutAccent.retroBlue(0xE696B9FF.toInt()), LayoutAccent.retroBlue(0xCC466EDC.toInt()))
            ).apply {
                cornerRadius = dp(24).toFloat()
                setStroke(
                    dp(2),
                    LayoutAccent.retroBlue(0x8CDCEBFF.toInt())
                )
            },
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(LayoutAccent.retroBlue(0xFF0F2A7A.toInt()), LayoutAccent.retroBlue(0xFF081A52.toInt()))
            ).apply {
                // 16dp is the 24dp outer radius minus the 8dp inset, so both corner curves stay
                // concentric.
                cornerRadius = dp(16).toFloat()
            }
        )
    ).apply {
        // Insets layer 1, the dark screen, so 8dp of the outer slab and its stroke show around it.
        setLayerInset(
            1,
            dp(8),
            dp(8),
            dp(8),
            dp(8)
        )
    }

    /**
     * The caller owns the map, and its weak keys let dropped views be collected. The cached
     * drawable is reused while it is still this view's background, so repeated passes keep the
     * same instance and its state. A view with another background, or no cached entry, gets a
     * fresh drawable. The tint list is cleared so a layout tint cannot recolor it.
     */
    private fun dress(
        dressed: WeakHashMap<View, Drawable>, view: View, drawable: () -> Drawable
    ) {
        val current = dressed[view]
        if (current != null && view.background === current) return
        val next = drawable()
        dressed[view] = next
        view.background = next
        view.backgroundTintList = null
    }

    /**
     * panels counts panel and card backgrounds on the path from root. It is passed by value, so
     * siblings share their parent's count and only descendants see an increment. The root itself
     * is never dressed, recolored or hidden; only its children are. A view that returns early is
     * not descended into.
     */
    private fun walk(
        root: View,
        prefix: String,
        accent: Int,
        dp: (Int) -> Int,
        dressed: WeakHashMap<View, Drawable>,
        view: View,
        startPanels: Int
    ) {
        var panels = startPanels
        if (view !== root) {
            when (view) {
                // Media, images, inputs and progress views are left as they are.
                is EditText, is ImageView, is ProgressBar,
                is SurfaceView, is TextureView -> return
            }
            // Matched by class name, so any media3 view and its whole subtree are skipped.
            if (view.javaClass.name.startsWith("androidx.media3")) return

            if (view is TextView && prefix.isNotEmpty()) {
                val text = view.text
                if (text != null && text.startsWith(prefix)) {
                    // Text starting with the clock prefix is hidden.
                    view.visibility = View.INVISIBLE
                    return
                }
            }
            when {
                // Clickable or focusable text with a background becomes a row.
                view is TextView && (view.isFocusable || view.isClickable)
                    && view.background != null -> {
                    // Strongly red text keeps its color; everything else turns white.
                    val tint = view.currentTextColor
                    // Example: red 224, green 64, blue 64 passes all three tests and keeps its
                    // color.
                    val lightText = Color.red(tint) > 200 && Color.green(tint) < 110
                        && Color.blue(tint) < 110
                    // Rows do not add to the panel depth.
                    dress(dressed, view) { row(dp, 10) }
                    if (!lightText) {
                        view.setTextColor(Color.WHITE)
                    }
                }
                // Text in the accent color switches to the retro highlight color.
                view is TextView && view.currentTextColor == accent ->
                    view.setTextColor(LayoutAccent.retro(0xFFFFC24A.toInt()))
                // Only containers that already have a background are dressed.
                view is ViewGroup && view.background != null -> {
                    // Scroll containers never become rows or cards, even when focusable; they
                    // always take the panel or inner look.
                    val canScroll = view is ScrollView
                        || view is RecyclerView
                        || view is NestedScrollView
                        || view is HorizontalScrollView
                    // Clickable containers without focusable children become one row.
                    val buttons = !canScroll && (view.isFocusable || view.isClickable)
                    when {
                        buttons && !holdsButtons(view) -> dress(dressed, view) { row(dp, 14) }
                        buttons -> {
                            // Clickable containers hosting focusable children take the card look.
                            dress(dressed, view) { card(dp, 16) }
                            panels++
                        }
                        else -> {
                            // The outermost panel gets the full panel look, nested ones the inner look.
                            val depth = panels
                            dress(dressed, view) {
                                if (depth == 0) panel(dp, 18)
                                else inner(dp, 16)
                            }
                            panels++
                        }
                    }
                }
            }
        }
        val group = view as? ViewGroup ?: return
        for (index in 0 until group.childCount) {
            walk(root, prefix, accent, dp, dressed, group.getChildAt(index), panels)
        }
    }

    fun dressTree(
        root: View,
        dp: (Int) -> Int,
        accent: Int,
        clockPrefix: String,
        dressed: WeakHashMap<View, Drawable>
    ) {
        // Contrast runs after the walk so it sees the text colors and backgrounds the walk has
        // just set.
        walk(root, clockPrefix, accent, dp, dressed, root, 0)
        fixContrast(root)
    }

    /** True when the container hosts a visible focusable control at any depth. */
    private fun holdsButtons(group: ViewGroup): Boolean {
        for (index in 0 until group.childCount) {
            val child = group.getChildAt(index)
            if (child.visibility == View.VISIBLE && child.isFocusable) return true
            if (child is ViewGroup && holdsButtons(child)) return true
        }
        return false
    }

    /**
     * Card: a 2dp highlight outline when selected or activated, a thin faint
     * outline otherwise.
     */
    fun card(dp: (Int) -> Int, radius: Int): Drawable = StateListDrawable().apply {
        // The first matching state wins, so selected is tested before activated. The empty spec
        // matches anything, so it must stay last.
        addState(
            intArrayOf(android.R.attr.state_selected),
            cardShape(dp, radius, LayoutAccent.retro(0xFFFF8A1F.toInt()), 2)
        )
        addState(
            intArrayOf(android.R.attr.state_activated),
            cardShape(dp, radius, LayoutAccent.retro(0xFFFF8A1F.toInt()), 2)
        )
        addState(intArrayOf(), cardShape(dp, radius, LayoutAccent.retroBlue(0x8088C8FF.toInt()), 1))
    }

    /**
     * All card states share this fill; only the stroke color and width differ.
     */
    private fun cardShape(
        dp: (Int) -> Int, radius: Int, strokeColor: Int, strokeWidth: Int
    ): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(LayoutAccent.retroBlue(0xF0143A9A.toInt()), LayoutAccent.retroBlue(0xF00B2470.toInt()))
    ).apply {
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(strokeWidth), strokeColor)
    }

    /**
     * Converts an sRGB channel to linear light per WCAG. 255 gives 1.0 and 0 gives 0.0. 10/255 ≈
     * 0.0392 still takes the linear branch; 11/255 takes the power branch.
     */
    private fun luminanceChannel(channel: Int): Double {
        val value = channel / 255.0
        return if (value <= 0.03928) value / 12.92 else Math.pow((value + 0.055) / 1.055, 2.4)
    }

    /** WCAG relative luminance of an opaque color. */
    private fun luminance(color: Int): Double =
        luminanceChannel(Color.red(color)) * 0.2126 +
            luminanceChannel(Color.green(color)) * 0.7152 +
            luminanceChannel(Color.blue(color)) * 0.0722

    /**
     * Recolors visible text whose contrast against the retro blue surface is
     * below 3:1, turns green status text into pill labels, and tints the
     * backgrounds of small non-focusable labels.
     */
    fun fixContrast(root: View) = fixContrastWalk(luminance(LayoutAccent.retroBlue(0xFF4D82FF.toInt())), root)

    /**
     * surface is the luminance of one fixed blue. Text is judged against it, not against its real
     * background.
     */
    private fun fixContrastWalk(surface: Double, view: View) {
        // Edit fields are left untouched.
        if (view is TextView && view !is EditText && view.visibility == View.VISIBLE) {
            val color = view.currentTextColor
            // Text with alpha at or below 0x40 is left alone. Above that, luminance ignores alpha
            // and treats the color as opaque.
            if (Color.alpha(color) > 0x40) {
                val textLum = luminance(color)
                // WCAG contrast ratio, from 1 to 21. Example: white text has luminance 1.0, so
                // against a surface luminance of 0.2 the ratio is 1.05 / 0.25 = 4.2.
                val ratio = (maxOf(textLum, surface) + 0.05) / (minOf(textLum, surface) + 0.05)
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                when {
                    // Greenish status text.
                    green > red + 30 && green > blue - 10 -> {
                        // This test comes before the ratio, so green text is always recolored
                        // whatever its contrast. Example: red 90, green 200, blue 150 passes both
                        // tests (200 > 120 and 200 > 140).
                        view.setTextColor(0xFF7CFFB2.toInt())
                        // Wrap-content labels without a layout weight are shown as pills.
                        val width = view.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT
                        val chip = width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                            ((view.layoutParams as? LinearLayout.LayoutParams)?.weight ?: 0f) == 0f
                        // Only a pill set here is removed; a background from elsewhere is never
                        // cleared.
                        if (!chip && view.getTag(STATUS_PILL) == true) {
                            // A pill from an earlier pass no longer fits: drop it, the text stays.
                            view.background = null
                            view.setTag(STATUS_PILL, false)
                        }
                        // A foreign background is never replaced; an existing pill of ours is
                        // rebuilt on each pass.
                        if (chip && (view.background == null || view.getTag(STATUS_PILL) == true)) {
                            view.setTag(STATUS_PILL, true)
                            view.background = GradientDrawable().apply {
                                // A radius far above half the label height gives fully round ends.
                                cornerRadius = 999f
                                setColor(LayoutAccent.retroBlue(0xCC041030.toInt()))
                            }
                            // Padding follows text size: 40px text gives 18px sides and 6px top
                            // and bottom. It is applied only while the left padding is smaller,
                            // and then it replaces all four sides. After that the check fails, so
                            // later passes leave it.
                            val horizontal = (view.textSize * 0.45f).toInt()
                            val vertical = (view.textSize * 0.15f).toInt()
                            if (view.paddingLeft < horizontal) {
                                view.setPadding(
                                    horizontal, vertical, horizontal, vertical
                                )
                            }
                        }
                    }
                    // Strongly red low-contrast text becomes light pink; all other low-contrast
                    // text turns white.
                    ratio < 3.0 ->
                        view.setTextColor(
                            if (red > green + 60 && red > blue + 60) 0xFFFF9AA4.toInt() else Color.WHITE
                        )
                }
            }
            // Small non-focusable labels with a shape background get the dark pill fill.
            if (!view.isFocusable && view.background is GradientDrawable && view.getTag(STATUS_PILL) != true) {
                // This runs even when the text color was left alone. Row drawables are
                // StateListDrawables, so dressed rows never match, and status pills are excluded
                // by their tag.
                val length = view.text?.length
                // Height 0 means the view is not laid out yet, so it is skipped. The height is in
                // pixels.
                if (view.height in 1..120 && length != null && IntRange(1, 24).contains(length)) {
                    val labelBackground = view.background as GradientDrawable
                    // Mutating keeps the new fill from reaching other views whose backgrounds
                    // share the same drawable state.
                    labelBackground.mutate()
                    labelBackground.setColor(LayoutAccent.retroBlue(0xCC041030.toInt()))
                }
            }
        }
        val group = view as? ViewGroup ?: return
        for (index in 0 until group.childCount) {
            fixContrastWalk(surface, group.getChildAt(index))
        }
    }

    /**
     * Row or chip: three-stop blue bars for the focused, selected and resting
     * states, each with its own stroke color and width.
     */
    fun row(dp: (Int) -> Int, radius: Int): Drawable = StateListDrawable().apply {
        // The first match wins, so a row that is both focused and selected shows the focused bar.
        // The empty spec stays last.
        addState(
            intArrayOf(android.R.attr.state_focused),
            rowBar(
                dp, radius,
                LayoutAccent.retroBlue(0xFF5A8CFF.toInt()), LayoutAccent.retroBlue(0xFF2E5BE0.toInt()),
                LayoutAccent.retroBlue(0xFF1C3399.toInt()), LayoutAccent.retro(0xFFFFC24A.toInt()), 3
            )
        )
        // Selected but not focused: a darker fill.
        addState(
            intArrayOf(android.R.attr.state_selected),
            rowBar(
                dp, radius,
                LayoutAccent.retroBlue(0xFF1F3A99.toInt()), LayoutAccent.retroBlue(0xFF182F82.toInt()),
                LayoutAccent.retroBlue(0xFF13266B.toInt()), LayoutAccent.retro(0xFFFF8A1F.toInt()), 2
            )
        )
        addState(
            intArrayOf(),
            rowBar(
                dp, radius,
                LayoutAccent.retroBlue(0xFF14286E.toInt()), LayoutAccent.retroBlue(0xFF102260.toInt()),
                LayoutAccent.retroBlue(0xFF0C1A50.toInt()), LayoutAccent.retroBlue(0x5588C8FF), 1
            )
        )
    }

    /**
     * The three colors are spread evenly, with the middle one at half height.
     */
    private fun rowBar(
        dp: (Int) -> Int,
        radius: Int,
        top: Int,
        middle: Int,
        bottom: Int,
        stroke: Int,
        strokeWidth: Int
    ): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(top, middle, bottom)
    ).apply {
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(strokeWidth), stroke)
    }
}
