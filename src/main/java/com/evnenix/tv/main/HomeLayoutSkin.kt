package com.evnenix.tv.main

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evnenix.tv.AppLook
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.resolveThemeColor

/**
 * The home page's dress in the looks that bring their own: Vivid lays a magazine home over the
 * history panels (shortcut tiles, then rails of films), Classic names the history rows the
 * Classic way. Both also lend their pieces (poster rail, section heading) to other pages.
 */
class HomeLayoutSkin(private val host: MainActivity) {

    private var vividPage: ScrollView? = null
    private var vividRails: LinearLayout? = null
    private var hiddenColumn: View? = null

    /** Shows or removes the Vivid home for the current style. */
    fun apply() {
        if (!host.isBindingInitialized) return
        if (AppLook.style(host) != AppStyleMode.VIVID || host.currentDestination != NavDestination.HOME) {
            removeVivid()
            return
        }
        val home = host.binding.homeContentView
        val page = vividPage ?: buildVivid().also { vividPage = it }
        if (page.parent == null) home.addView(page, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        home.getChildAt(0)?.takeIf { it !== page && it.visibility != View.GONE }?.let {
            hiddenColumn = it
            it.visibility = View.GONE
        }
        fillRails()
    }

    /** The Classic look titles the home history rows its own way. */
    fun applyClassicTv() {
        if (!host.isBindingInitialized || !ClassicTv.active(host)) return
        host.binding.homeTvHistoryTitleText.setText(R.string.classic_home_recent_tv)
        host.binding.homeMovieHistoryTitleText.setText(R.string.classic_home_recent_vod)
    }

    /** A new film catalog arrived: the Vivid rails are built from it. */
    fun onFilmsChanged() {
        if (vividPage?.parent != null) fillRails()
    }

    /** A horizontal row of poster cards; each opens its film. */
    fun posterRail(picks: List<MovieItem>): View {
        val row = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        picks.forEach { movie -> row.addView(posterCard(movie)) }
        return HorizontalScrollView(host).apply {
            isHorizontalScrollBarEnabled = false
            clipToPadding = false
            addView(row)
        }
    }

    /** A rail title with a focusable "See all" that runs [onSeeAll]. */
    fun sectionHeading(title: String, onSeeAll: (() -> Unit)? = null): View {
        val row = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, host.dpToPx(8))
        }
        row.addView(TextView(host).apply {
            text = title
            setTextColor(resolveThemeColor(host, R.attr.stbColorText))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (onSeeAll != null) {
            row.addView(TextView(host).apply {
                setText(R.string.vivid_see_all)
                setTextColor(resolveThemeColor(host, R.attr.stbColorAccent))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                isFocusable = true
                isClickable = true
                background = host.resolveThemeDrawable(R.attr.stbListItemBackground)
                setPadding(host.dpToPx(12), host.dpToPx(4), host.dpToPx(12), host.dpToPx(4))
                setOnClickListener { onSeeAll() }
            })
        }
        return row
    }

    private fun posterCard(movie: MovieItem): View {
        val width = host.dpToPx(CARD_WIDTH_DP)
        val card = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true
            isClickable = true
            background = host.resolveThemeDrawable(R.attr.stbListItemBackground)
            setPadding(host.dpToPx(4), host.dpToPx(4), host.dpToPx(4), host.dpToPx(4))
            contentDescription = movie.title
            setOnClickListener { ClassicTvBridge.openFilm(host, movie, host.currentDestination) }
            setOnFocusChangeListener { view, focused ->
                view.animate().scaleX(if (focused) 1.06f else 1f).scaleY(if (focused) 1.06f else 1f).setDuration(120L).start()
            }
        }
        val poster = ImageView(host).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply {
                setColor(tileColour(movie.title))
                cornerRadius = host.dpToPx(8).toFloat()
            }
            clipToOutline = true
        }
        card.addView(poster, LinearLayout.LayoutParams(width, width * 3 / 2))
        card.addView(TextView(host).apply {
            text = movie.title
            maxLines = 1
            setTextColor(resolveThemeColor(host, R.attr.stbColorTextSoft))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }, LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        host.moviePosterPipeline.posterRequestModels(movie.posterUrl).firstOrNull()?.second?.let { model ->
            runCatching { Glide.with(host).load(model).centerCrop().into(poster) }
        }
        return card.apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = host.dpToPx(14)
            }
        }
    }

    private fun buildVivid(): ScrollView {
        val column = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(host.dpToPx(32), host.dpToPx(24), host.dpToPx(32), host.dpToPx(24))
        }
        column.addView(TextView(host).apply {
            setText(R.string.vivid_home_title)
            setTextColor(resolveThemeColor(host, R.attr.stbColorText))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
            typeface = Typeface.DEFAULT_BOLD
        })
        column.addView(TextView(host).apply {
            setText(R.string.vivid_home_subtitle)
            setTextColor(resolveThemeColor(host, R.attr.stbColorTextMuted))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(0, 0, 0, host.dpToPx(16))
        })
        val tiles = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        listOf<Pair<Int, () -> Unit>>(
            R.string.vivid_tile_live to { host.startupSection.autoStartLiveTvFromNav() },
            R.string.vivid_tile_movies to {
                host.navigationSection.selectNavDestination(NavDestination.MOVIES)
                host.movieBrowseSection.loadMoviesIfNeeded()
            },
            R.string.vivid_search_hint to {
                host.navigationSection.selectNavDestination(NavDestination.MOVIES)
                host.movieBrowseSection.loadMoviesIfNeeded()
                host.binding.root.post { host.movieSearchSection.promptMovieSearch() }
            },
        ).forEach { (label, open) -> tiles.addView(tile(label, open)) }
        column.addView(tiles)
        val rails = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        vividRails = rails
        column.addView(rails)
        return ScrollView(host).apply {
            isFillViewport = true
            addView(column)
        }
    }

    private fun tile(label: Int, open: () -> Unit): View = TextView(host).apply {
        setText(label)
        gravity = Gravity.CENTER
        setTextColor(resolveThemeColor(host, R.attr.stbColorText))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        typeface = Typeface.DEFAULT_BOLD
        isFocusable = true
        isClickable = true
        background = GradientDrawable().apply {
            setColor(tileColour(host.getString(label)))
            cornerRadius = host.dpToPx(14).toFloat()
        }
        setOnClickListener { open() }
        layoutParams = LinearLayout.LayoutParams(host.dpToPx(TILE_WIDTH_DP), host.dpToPx(96)).apply {
            marginEnd = host.dpToPx(16)
            bottomMargin = host.dpToPx(20)
        }
    }

    /** Continue watching (film history), new releases and recommended picks of the catalog. */
    private fun fillRails() {
        val rails = vividRails ?: return
        rails.removeAllViews()
        val history = runCatching { host.movieCatalogSection.movieHistoryForCurrentPortal() }.getOrDefault(emptyList())
        val all = host.movieCacheByCategory["all"].orEmpty().filter { it.title.isNotBlank() }
        fun addRail(title: Int, movies: List<MovieItem>) {
            if (movies.isEmpty()) return
            rails.addView(sectionHeading(host.getString(title)) {
                host.navigationSection.selectNavDestination(NavDestination.MOVIES)
                host.movieBrowseSection.loadMoviesIfNeeded()
            })
            rails.addView(posterRail(movies.take(RAIL_SIZE)), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = host.dpToPx(20)
            })
        }
        addRail(R.string.vivid_continue_watching, history)
        addRail(R.string.vivid_new_releases, all)
        addRail(R.string.vivid_recommended, all.filter { it.id !in history.map(MovieItem::id) }.shuffled().take(RAIL_SIZE))
    }

    private fun removeVivid() {
        vividPage?.let { (it.parent as? ViewGroup)?.removeView(it) }
        hiddenColumn?.visibility = View.VISIBLE
        hiddenColumn = null
    }

    companion object {
        private const val CARD_WIDTH_DP = 120
        private const val TILE_WIDTH_DP = 200
        private const val RAIL_SIZE = 12

        /** The fill of a tile without art, stable for the same [seed]. */
        fun tileColour(seed: String): Int = ClassicTv.tileColour(seed)
    }
}
