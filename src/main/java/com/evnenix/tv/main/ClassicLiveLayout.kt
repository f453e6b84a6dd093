package com.evnenix.tv.main

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.resolveThemeColor

import java.net.URI

/**
 * The phone **Classic** Live-TV layout: a scrollable group list with a page title and search button,
 * then favourites / "All" / history, then the server groups (expandable groups and their indented
 * sub-groups).  Tap a list to open its channels.  The page is added to the live content view and
 * hides its other children while shown; they are restored when the channels are shown again.
 */
class ClassicLiveLayout(private val host: MainActivity) {
    /**
     * Converts a dp value to pixels through the host.
     */
    private fun dp(v: Int): Int = host.dpToPx(v)
    private fun colour(attr: Int): Int = resolveThemeColor(host, attr)
    /**
     * Builds a label sized in sp with a colour taken from a theme attribute, bolded when asked.
     */
    private fun text(s: String, sp: Float, attr: Int, bold: Boolean = false): TextView =
        TextView(host).apply {
            text = s; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(colour(attr))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private var page: View? = null
    private var list: LinearLayout? = null
    /** List ↔ channels toggle: TRUE while the group list is shown in place of the channels. */
    private var listShowing = false
    /** Views hidden in favour of the list page, and their old visibility — restored on exit. */
    private val hidden = LinkedHashMap<View, Int>()

    /** The layout is currently never active. */
    private fun active(): Boolean = false

    /** Re-apply when the Live-TV section / content changes.  Present content shows the channels;
     *  opening Live TV with no channels shows THIS group list. */
    fun apply() {
        if (!active()) {
            deactivate()
            return
        }
        // Only the categories destination shows this page; elsewhere the current views stay
        // untouched.
        if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return
        // Content present → a list was chosen, show its channels; nothing yet → show this list.
        if (listShowing || host.displayedLiveChannels.isEmpty()) showList()
    }

    /** Show the group list in the content view (built once, inserted first). */
    fun showList() {
        if (!active()) return
        val content = host.binding.liveContentView
        if (page == null) {
            page = build().also {
                // Inserted at index 0 with MATCH_PARENT on both axes, so the page sits ahead of
                // the channel views it covers.
                content.addView(it, 0, LinearLayout.LayoutParams(-1, -1))
            }
        }
        // Stop the channel previews underneath: cancel pending previews, release the card player
        // and hide every other view.
        host.liveSection.cancelLivePreviewRequests()
        host.liveSection.releaseLivePreviewPlayer()
        // The page is skipped by identity. Every other child is hidden, including ones added since
        // the last call.
        for (i in 0 until content.childCount) {
            val ch = content.getChildAt(i)
            if (ch === page) continue
            hidden.putIfAbsent(ch, ch.visibility)   // keep the ORIGINAL (restored) visibility only
            ch.visibility = View.GONE
        }
        page?.visibility = View.VISIBLE
        listShowing = true
        render()
    }

    /** Reveal the channels again and take the list page off the content view. */
    private fun showChannels() {
        page?.visibility = View.GONE
        // LinkedHashMap restores views in the order they were hidden. Clearing lets the next
        // showList record fresh visibilities.
        for ((ch, vis) in hidden) ch.visibility = vis
        hidden.clear()
        listShowing = false
    }

    /** Leave the layout: hide the page + restore the views. */
    private fun deactivate() {
        // Before the first showList there is no page and nothing saved, so apply() can call this
        // every time at no cost.
        if (page == null && hidden.isEmpty()) return
        showChannels()
    }

    /** Back while this layout is on screen: if the CHANNELS are showing, return to the group list; if
     *  the LIST is showing, leave it to the host.  Returns true when consumed. */
    fun handleBack(): Boolean {
        if (!active() || host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return false
        if (listShowing) return false      // on the list → host handles back
        showList()                         // on the channels → back to the list
        return true
    }

    private fun build(): View {
        val col = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(4), 0, dp(24))
        }
        // Big page title + a magnifier pinned top-right that triggers the live search button.
        col.addView(LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(text(host.getString(R.string.favorites_tab_live), 26f, R.attr.stbColorText, true),
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(ImageView(host).apply {
                setImageResource(R.drawable.ic_search_black_24)
                setColorFilter(colour(R.attr.stbColorText))
                isClickable = true; isFocusable = true
                setPadding(dp(10), dp(10), dp(10), dp(10))
                setBackgroundResource(R.drawable.bg_list_item)
                setOnClickListener {
                    // Flip to the channels so the search button is visible, then click it.
                    showChannels()
                    host.binding.liveSearchButton.performClick()
                }
            }, LinearLayout.LayoutParams(dp(44), dp(44)))
        })
        // The group-list container, filled by render().
        col.addView(LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
            .also { list = it }, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(10) })
        return ScrollView(host).apply { isVerticalScrollBarEnabled = false; addView(col) }
    }

    /** Rebuild the group list from the categories: favourites/all/history first, then the server
     *  groups, with sub-groups (a parent group id) indented. */
    fun render() {
        // list stays null until build() has run, so rendering before the first showList does
        // nothing.
        val cont = list ?: return
        if (!active() || !listShowing) return
        cont.removeAllViews()
        val cats = host.categories

        // Special lists in a pinned order.
        val specialOrder = listOf("__favorites__", "all", "__history__")
        // Specials follow specialOrder, not category order. An id missing from the categories is
        // dropped, and for duplicate ids only the first match is used.
        val specials = specialOrder.mapNotNull { id -> cats.firstOrNull { it.id == id } }
        if (specials.isNotEmpty()) {
            cont.addView(sectionHeader(host.getString(R.string.classic_live_my_groups)))
            for (c in specials) cont.addView(row(c, indent = false), rowParams())
        }
        // The server's groups; sub-groups (a parent_group_id) are indented.
        val groups = cats.filter { it.id !in specialOrder }
        if (groups.isNotEmpty()) {
            // Label the section with the portal URL's host; fall back to the generic server label.
            val label = host.currentPortalConfig?.baseUrl
                ?.let { url -> runCatching { URI(url).host }.getOrNull()?.takeIf { it.isNotBlank() } }
                ?: host.getString(R.string.nav_server)
            cont.addView(sectionHeader(label),
                LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(10) })
            for (c in groups) cont.addView(row(c, indent = c.parentGroupId.isNotBlank()), rowParams())
        }
        // The empty message shows only when there are no categories at all; a lone special list
        // suppresses it.
        if (cats.isEmpty()) {
            cont.addView(TextView(host).apply {
                text = host.getString(R.string.empty_channels)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setTextColor(colour(R.attr.stbColorTextMuted))
                setPadding(dp(8), dp(24), dp(8), 0)
            })
        }
    }

    /**
     * Full width, height wrapped to the row's content.
     */
    private fun rowParams() = LinearLayout.LayoutParams(-1, -2)

    /** An outlined pill label with a faint hairline running out to the row's right edge. */
    private fun sectionHeader(label: String): View = LinearLayout(host).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(8), 0, dp(8))
        addView(text(label, 15f, R.attr.stbColorText, bold = true).apply {
            maxLines = 1; setPadding(dp(16), dp(8), dp(16), dp(8))
            background = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setStroke(dp(1), colour(R.attr.stbColorBorder))   // transparent + hairline outline
            }
        })
        // Zero width with weight 1 stretches the hairline across whatever width the label leaves.
        addView(View(host).apply { setBackgroundColor(colour(R.attr.stbColorBorder)) },
            LinearLayout.LayoutParams(0, dp(1), 1f).apply { marginStart = dp(14) })
    }

    /** One list row: leading icon (favourites / parental), the title, and either a chevron (group;
     *  pointing down when expanded) or a channel-count chip (leaf list).  Non-group rows open the
     *  list and drop back to the channels. */
    private fun row(cat: LiveCategory, indent: Boolean): View = LinearLayout(host).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        isClickable = true; isFocusable = true
        setBackgroundResource(R.drawable.bg_list_item)
        setPadding(dp(if (indent) 36 else 16), dp(14), dp(12), dp(14))
        // Only the single group matching the host's expanded id shows as open, so at most one
        // group is expanded.
        val expanded = cat.isGroup && host.expandedLiveCategoryGroupId == cat.id
        val icon = when {
            // The favourites icon takes precedence; a protected favourites list still shows the
            // star.
            cat.id == "__favorites__" -> R.drawable.nav_favorite
            cat.isProtected -> R.drawable.ic_parental_lock
            else -> 0
        }
        if (icon != 0) {
            addView(ImageView(host).apply {
                setImageResource(icon); setColorFilter(colour(R.attr.stbColorTextMuted))
            }, LinearLayout.LayoutParams(dp(20), dp(20)).also { it.marginEnd = dp(14) })
        }
        addView(text(cat.title, if (cat.isGroup || expanded) 17f else 16f,
            R.attr.stbColorText, bold = cat.isGroup).apply { maxLines = 1 },
            LinearLayout.LayoutParams(0, -2, 1f))
        if (cat.isGroup) {
            addView(text(if (expanded) "\u2304" else "\u203A", 18f, R.attr.stbColorTextMuted))
        } else if (cat.channelCount > 0) {
            addView(text(cat.channelCount.toString(), 12.5f, R.attr.stbColorTextMuted, bold = true).apply {
                setPadding(dp(10), dp(3), dp(10), dp(3))
                background = GradientDrawable().apply { cornerRadius = dp(12).toFloat()
                    setColor(colour(R.attr.stbColorPanelAlt)) }
            })
        }
        setOnClickListener {
            // The group row re-renders after this call, so the chevron and text size pick up the
            // host's new expanded group.
            host.liveSection.openLiveCategory(cat, requestFocus = false)
            // A leaf list drops back to THE CHANNELS; a group stays on the list and re-renders.
            if (cat.isGroup) render() else showChannels()
        }
    }
}
