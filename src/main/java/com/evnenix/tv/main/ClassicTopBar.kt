/*
 * Builds the top bar as a FrameLayout of absolutely placed children: a logo, a row of six tab
 * columns (each a label over an underline), a clock and a gear. init creates and styles the views
 * once. scale sets every size and margin from design coordinates times the factor and stores the
 * factor in sx, which bind and the clock backing reuse for corner radii, so scale should run
 * before bind. bind restyles each tab from the current and focused ClassicTab and hides Downloads
 * when there are none. solid switches the bar's background and the clock's dark backing.
 */
package com.evnenix.tv.main

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.evnenix.tv.MainActivity
import com.evnenix.tv.R

/**
 * The top bar: EVNENIX logo, nav tabs, clock and a settings gear, laid out from design coordinates
 * scaled by [scale].
 */
class ClassicTopBar(private val host: MainActivity) : FrameLayout(host) {

    private val logo = TextView(host)
    private val tabs = LinearLayout(host)
    private val labels = mutableListOf<TextView>()
    private val lines = mutableListOf<View>()
    private val clock = TextView(host)
    private val gear = ImageView(host)
    /**
     * Last factor passed to scale, starting at 1; bind and clockBacking size their corner radii
     * with it, so they use 1 until scale runs.
     */
    private var sx = 1f

    init {
        logo.text = "EVNENIX"
        logo.setTextColor(ClassicTv.RED)
        // Bundled display face; ClassicTv.black is the fallback if the font fails to load.
        logo.typeface = runCatching { ResourcesCompat.getFont(host, R.font.anton_regular) }
            .getOrNull() ?: ClassicTv.black
        logo.letterSpacing = 0.02f
        logo.isSingleLine = true
        logo.setShadowLayer(8f, 0f, 3f, 0x99000000.toInt())
        logo.includeFontPadding = false
        logo.gravity = Gravity.CENTER_VERTICAL
        addView(logo)

        tabs.orientation = LinearLayout.HORIZONTAL
        tabs.gravity = Gravity.CENTER_VERTICAL
        addView(tabs)
        // Order matters: bind pairs label i with ClassicTab.entries[i], so these six follow HOME
        // through SEARCH, and SETTINGS gets no label, only the gear.
        val tabLabels = listOf(
            R.string.nav_home,
            R.string.nav_live_tv,
            R.string.nav_movies,
            R.string.favourite_category_title,
            R.string.nav_downloads,
            R.string.retro_search
        )
        // Each tab is a vertical column: the label on top, then a thin view that bind colours as
        // the active underline.
        for (res in tabLabels) {
            val item = LinearLayout(host)
            item.orientation = LinearLayout.VERTICAL
            item.gravity = Gravity.CENTER
            item.clipChildren = false
            item.clipToPadding = false
            val label = TextView(host)
            label.text = host.getString(res)
            label.setTextColor(ClassicTv.TEXT_2)
            label.typeface = ClassicTv.medium
            label.gravity = Gravity.CENTER
            label.isSingleLine = true
            label.includeFontPadding = false
            val line = View(host)
            item.addView(label)
            item.addView(line)
            labels.add(label)
            lines.add(line)
            tabs.addView(item)
        }
        // Clipping is off up the chain so a focused label scaled to 1.08 can draw past its column
        // and row bounds.
        tabs.clipChildren = false
        tabs.clipToPadding = false
        clipChildren = false

        clock.setTextColor(ClassicTv.TEXT_2)
        clock.typeface = ClassicTv.medium
        clock.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        clock.isSingleLine = true
        addView(clock)

        gear.setImageResource(R.drawable.ic_classic_gear)
        gear.imageTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
        gear.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(gear)
    }

    /**
     * Position and font the bar from the absolute design coordinates, scaled by [scale].
     * The inter-tab gap is exactly 0.
     */
    fun scale(scale: Float) {
        sx = scale
        logo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 64f * scale)
        // Logo and tab row share the 110-unit bar height; at scale 0.5 the row starts 225 px from
        // the left and is 55 px tall.
        logo.layoutParams = LayoutParams(WRAP_CONTENT, p(scale, 110f)).apply { leftMargin = p(scale, 80f) }
        tabs.layoutParams = LayoutParams(WRAP_CONTENT, p(scale, 110f)).apply { leftMargin = p(scale, 450f) }
        for (i in labels.indices) {
            tabs.getChildAt(i).layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, p(scale, 110f)).apply { marginEnd = p(scale, 0f) }
            labels[i].layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            labels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * scale)
            labels[i].setPadding(p(scale, 30f), p(scale, 16f), p(scale, 30f), p(scale, 16f))
            // The underline is 46 by 5 design units; p truncates, so at scale 0.5 it is 23 by 2
            // px.
            lines[i].layoutParams = LinearLayout.LayoutParams(p(scale, 46f), p(scale, 5f)).apply {
                topMargin = p(scale, 4f)
            }
        }
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f * scale)
        // The clock is anchored to the top and end of the bar with a 162-unit right margin.
        clock.layoutParams = LayoutParams(WRAP_CONTENT, p(scale, 60f), Gravity.TOP or Gravity.END).apply {
            topMargin = p(scale, 25f)
            rightMargin = p(scale, 162f)
        }
        clock.setPadding(p(scale, 18f), 0, p(scale, 18f), 0)
        // The backing only shows while the bar lies over the picture; see [solid].
        clock.background = clockBacking()
        gear.layoutParams = LayoutParams(p(scale, 64f), p(scale, 64f)).apply {
            leftMargin = p(scale, 1774f)
            topMargin = p(scale, 23f)
        }
        gear.setPadding(p(scale, 12f), p(scale, 12f), p(scale, 12f), p(scale, 12f))
    }

    /**
     * The tabs to show: Downloads only appears when there are downloads. A failed check hides it.
     */
    fun visibleTabs(): List<ClassicTab> {
        val hasDownloads = runCatching { host.downloadsSection.hasDownloads() }.getOrDefault(false)
        return ClassicTab.entries.filter { it != ClassicTab.DOWNLOADS || hasDownloads }
    }

    fun bind(current: ClassicTab, focused: ClassicTab?) {
        val visible = visibleTabs()
        // Labels cover only the first six entries, so the loop never touches SETTINGS; the gear is
        // styled separately below.
        labels.forEachIndexed { i, label ->
            val tab = ClassicTab.entries[i]
            tabs.getChildAt(i).visibility = if (tab in visible) VISIBLE else GONE
            val isActive = tab == current
            val isFocused = tab == focused
            // Focus wins over active: a focused tab uses ON_FOCUS even when it is also current;
            // otherwise the current tab is white and the rest TEXT_2.
            label.setTextColor(if (isFocused) ClassicTv.ON_FOCUS else if (isActive) 0xFFFFFFFF.toInt() else ClassicTv.TEXT_2)
            label.typeface = if (isActive || isFocused) ClassicTv.bold else ClassicTv.medium
            label.background = if (isFocused) ClassicTv.focusRound(18f * sx, sx) else null
            // Focus scales the label to 1.08 without changing the tab's layout.
            if (label.scaleX != if (isFocused) 1.08f else 1f) {
                label.scaleX = if (isFocused) 1.08f else 1f
                label.scaleY = if (isFocused) 1.08f else 1f
            }
            // The red underline shows only on the current tab while focus is elsewhere; a focused
            // current tab gets the focus background instead.
            lines[i].background = when {
                isActive && !isFocused -> ClassicTv.box(ClassicTv.RED, sx * 3f)
                else -> null
            }
        }
        // SETTINGS focus lands on the gear: a focus ring, otherwise a faint translucent box with a
        // 32-unit radius.
        gear.background = when (focused) {
            ClassicTab.SETTINGS -> ClassicTv.focusRound(32f * sx, sx)
            else -> ClassicTv.box(0x14FFFFFF, sx * 32f)
        }
        // Each bind also refreshes the clock text.
        tickClock()
    }

    fun tickClock() {
        clock.text = ClassicTv.clockText(host)
    }

    /**
     * [on] gives the bar a near-opaque dark field; off gives it a vertical dark-to-transparent wash
     * that lets the picture show through the bar.
     */
    fun solid(on: Boolean) {
        background = if (on) {
            ColorDrawable(0xF5141414.toInt())
        } else {
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xE6000000.toInt(), 0))
        }
        // The clock backing is only needed over the picture.
        clockOverPicture = !on
        // Rebuilt here because scale also sets the backing; the flag has to be updated first.
        clock.background = clockBacking()
    }

    /**
     * Starts false, so the clock has no backing until solid(false) runs.
     */
    private var clockOverPicture = false

    private fun clockBacking() = if (clockOverPicture) {
        ClassicTv.box(0xB3000000.toInt(), sx * 6f)
    } else null

    /**
     * Converts a design value to whole pixels by truncation, e.g. 30 at scale 0.667 gives 20.
     */
    private fun p(scale: Float, dp: Float): Int = (dp * scale).toInt()
}
