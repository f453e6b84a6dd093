package com.evnenix.tv.main

import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.resolveThemeColor

/**
 * The "Favorites" screen: one place for everything the user has starred, split into two tabs.
 *
 *  - LIVE tab lists favourite channels; clicking a row plays that channel.
 *  - MOVIES tab shows a poster grid of favourite films; clicking a poster opens the movie detail.
 *
 * The favourites are read for the current portal from the live and movie catalogue sections.
 */
class FavoritesSection(private val host: MainActivity) {

    /**
     * This is a getter, so each use reads host.binding at that moment.
     */
    private val binding get() = host.binding

    private var built = false
    private var vodTab = false  // false=Live, true=Movies
    private lateinit var liveLabel: TextView
    private lateinit var movieLabel: TextView
    private lateinit var liveRule: View
    private lateinit var movieRule: View
    // The scrolling list/grid the active tab fills. Cleared on each render; lives in a ScrollView.
    private lateinit var body: LinearLayout

    private fun dp(v: Int) = host.dpToPx(v)
    private fun color(attr: Int) = resolveThemeColor(host, attr)

    private fun text(s: String, sp: Float, colorAttr: Int, bold: Boolean = false) = TextView(host).apply {
        text = s
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color(colorAttr))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    fun show() {
        // The layout is built once, but it is re-rendered on every show, so favourites changed
        // elsewhere appear on the next visit.
        if (!built) build()
        render()
    }

    /** One-time layout: title header, a Live/Movies tab row, then the scrolling body. */
    private fun build() {
        val content = binding.favoritesContentView
        // Whatever the container already holds is removed before the column is added, so this
        // screen's column is its only child.
        content.removeAllViews()

        val column = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), 0)
        }
        column.addView(text(host.getString(R.string.favourite_category_title), 26f,
            R.attr.stbColorText, bold = true))

        // Tab row. Each tab is a focusable label over a thin underline that is shown when active.
        data class Tab(val wrap: LinearLayout, val label: TextView, val rule: View)
        fun tab(title: String, onClick: () -> Unit): Tab {
            val label = text(title, 18f, R.attr.stbColorTextMuted, bold = true).apply {
                setPadding(dp(10), dp(8), dp(10), dp(8))
            }
            val rule = View(host).apply { setBackgroundColor(color(R.attr.stbColorText)) }
            val wrap = LinearLayout(host).apply {
                orientation = LinearLayout.VERTICAL
                isClickable = true
                isFocusable = true
                setBackgroundResource(R.drawable.bg_list_item)
                addView(label, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(rule, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)))
                setOnClickListener { onClick() }
            }
            return Tab(wrap, label, rule)
        }
        // Each tab only flips vodTab and re-renders. The layout is not rebuilt.
        val liveTab = tab(host.getString(R.string.favorites_tab_live)) { vodTab = false; render() }
        val movieTab = tab(host.getString(R.string.favorites_tab_vod)) { vodTab = true; render() }
        liveLabel = liveTab.label; movieLabel = movieTab.label
        liveRule = liveTab.rule; movieRule = movieTab.rule

        val tabs = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        tabs.addView(liveTab.wrap)
        tabs.addView(movieTab.wrap, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = dp(8) })
        column.addView(tabs, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(14) })

        // Scrolling list/grid body — clipChildren off so a focused card's scale-on-focus border has
        // headroom.
        body = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            setPadding(dp(12), dp(14), dp(12), dp(24))
        }
        val scroll = ScrollView(host).apply {
            isVerticalScrollBarEnabled = false
            addView(body)
        }
        // Height 0 with weight 1 makes the scroll area take all the height left under the title
        // and the tab row.
        column.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(8) })

        content.addView(column, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        built = true
    }

    /** Rebuild the active tab's body from the current favourites (idempotent). */
    private fun render() {
        // The tab colours and underlines are set on every render so the active tab always matches
        // vodTab.
        liveLabel.setTextColor(color(if (vodTab) R.attr.stbColorTextMuted else R.attr.stbColorText))
        movieLabel.setTextColor(color(if (vodTab) R.attr.stbColorText else R.attr.stbColorTextMuted))
        // INVISIBLE rather than GONE keeps the 3dp rule's space, so both tabs stay the same height
        // whichever one is active.
        liveRule.visibility = if (vodTab) View.INVISIBLE else View.VISIBLE
        movieRule.visibility = if (vodTab) View.VISIBLE else View.INVISIBLE

        // The body is cleared first, so repeated renders replace the list instead of adding to it.
        body.removeAllViews()
        if (vodTab) renderMovies() else renderChannels()
    }

    private fun empty(msg: String) {
        body.addView(text(msg, 20f, R.attr.stbColorText, bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(150), 0, dp(150))
        })
    }

    /** LIVE tab: one wide row per favourite channel; click plays it. */
    private fun renderChannels() {
        // The list is read fresh on every render, for the current portal only. An empty list shows
        // a message instead of rows.
        val favs = host.liveSection.favoriteChannelsForCurrentPortal()
        if (favs.isEmpty()) {
            empty(host.getString(R.string.favorites_empty_live))
            return
        }
        favs.forEach { channel ->
            val row = channelRow(channel)
            body.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) })
        }
    }

    /** A focusable, clickable favourite-channel row: channel icon + the title [LiveSection] gives
     *  for the channel, wired to play that channel. */
    private fun channelRow(channel: LiveChannel): View = LinearLayout(host).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        setBackgroundResource(R.drawable.bg_list_item)
        setPadding(dp(6), dp(6), dp(12), dp(6))

        val icon = ImageView(host).apply {
            setImageResource(R.drawable.nav_tv)
            setColorFilter(color(R.attr.stbColorText))
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable().apply {
                setColor(color(R.attr.stbColorPanelAlt))
                cornerRadius = dp(14).toFloat()
            }
        }
        addView(icon, LinearLayout.LayoutParams(dp(76), dp(58)))

        addView(text(host.liveSection.displayLiveChannelTitle(channel), 16f, R.attr.stbColorText, bold = true).apply {
            maxLines = 1
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { marginStart = dp(14) })

        setOnClickListener { host.liveSection.playChannel(channel) }
    }

    /** MOVIES tab: favourite films as a poster grid; click opens that film's movie detail. */
    private fun renderMovies() {
        val favs = host.movieCatalogSection.favoriteMoviesForCurrentPortal()
        if (favs.isEmpty()) {
            empty(host.getString(R.string.favorites_empty_vod))
            return
        }
        // Six poster cards per row, built as explicit rows; cards are at most 170dp wide and the
        // poster keeps a 118:160 aspect.
        val columns = 6
        val gap = dp(12)
        // Width left for six cards after the column's 20dp and the body's 12dp side padding and
        // six gaps (every card has an end gap). At density 1 on a 1920px-wide display:
        // (1920 - 40 - 24) - 12 * 6 = 1784, and 1784 / 6 = 297, which is capped to 170.
        val usable = (host.resources.displayMetrics.widthPixels - dp(40) - dp(24)) - gap * columns
        val cardW = minOf(usable / columns, dp(170))
        // Keeps the 118:160 poster ratio and truncates toward zero; a 170px card gives 170 * 160 /
        // 118 = 230.5, so 230px.
        val posterH = (cardW * 160f / 118f).toInt()

        var row: LinearLayout? = null
        favs.forEachIndexed { index, film ->
            if (index % columns == 0) {
                row = LinearLayout(host).apply {
                    orientation = LinearLayout.HORIZONTAL
                    clipChildren = false
                    clipToPadding = false
                }
                body.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14) })
            }
            row?.addView(posterCard(film, cardW, posterH),
                LinearLayout.LayoutParams(cardW, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = gap })
        }
    }

    /** A focusable poster card (image over title) for one favourite film. */
    private fun posterCard(film: MovieItem, w: Int, h: Int): View = LinearLayout(host).apply {
        orientation = LinearLayout.VERTICAL
        isClickable = true
        isFocusable = true
        setPadding(dp(3), dp(3), dp(3), dp(3))
        setOnClickListener { openFilm(film) }
        setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) GradientDrawable().apply {
                // The transparent fill means only the focus stroke is drawn around the card.
                cornerRadius = dp(16).toFloat(); setColor(Color.TRANSPARENT)
                setStroke(dp(3), color(R.attr.stbColorBorderFocus))
            } else null
            // Cancels any running scale so that a quick focus in-then-out starts from the current
            // scale instead of finishing the old target first.
            v.animate().cancel()
            v.animate().scaleX(if (hasFocus) 1.06f else 1f)
                .scaleY(if (hasFocus) 1.06f else 1f).setDuration(120).start()
            // Raised elevation draws the focused, enlarged card above its neighbours in the row,
            // so they do not cover its border.
            v.elevation = if (hasFocus) dp(8).toFloat() else 0f
        }
        addView(ImageView(host).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply {
                setColor(color(R.attr.stbColorPanelAlt)); cornerRadius = dp(14).toFloat()
            }
            // The rounded background alone does not clip the loaded bitmap. Clipping to this 14dp
            // outline gives the poster the same corners as its placeholder.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, dp(14).toFloat())
                }
            }
            // With a blank URL nothing is loaded, and the rounded panel colour stays as the
            // placeholder.
            if (film.posterUrl.isNotBlank()) Glide.with(host).load(film.posterUrl).centerCrop().into(this)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h))
        addView(text(film.title, 13f, R.attr.stbColorText, bold = true).apply {
            maxLines = 2
            setPadding(0, dp(8), 0, 0)
            ellipsize = TextUtils.TruncateAt.END
        })
    }

    private fun openFilm(film: MovieItem) {
        // The movie destination is selected and movie loading is requested before the detail for
        // this film is opened.
        host.navigationSection.selectNavDestination(NavDestination.MOVIES)
        host.movieBrowseSection.loadMoviesIfNeeded()
        host.movieBrowseSection.openMovieDetail(film)
    }
}
