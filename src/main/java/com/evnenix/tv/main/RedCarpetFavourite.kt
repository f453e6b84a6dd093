/*
 * Builds a favourites screen inside the activity's favourites container and swaps it in front of
 * whatever that container already holds. show() builds the view tree once through build(), hides
 * each sibling while recording its prior visibility, and then forces refresh(). hide() reverses
 * that by detaching the page and restoring the recorded visibilities. refresh() reads both
 * favourite lists, compares a signature of mode plus ids with the last painted one, and rebuilds
 * the chip row and body only on a change. The chips and body references are filled by build(), so
 * painting does nothing until show() has run once.
 */
package com.evnenix.tv.main

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.evnenix.tv.ClassicFonts
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.ui.ChannelAdapter

/**
 * The Red Carpet "Favourite" tab: the favourited films and channels for
 * the current portal, with a films / channels switch.
 *
 * The view is built once and re-parented into favourites_content_view;
 * the lists are only repainted when they change (or when forced). The
 * lists come from the existing movie/channel section code, and tapping an
 * item opens it through those sections.
 */
class RedCarpetFavourite(private val host: MainActivity) {

    /**
     * Every size on the page goes through this, so layouts scale with the host's pixel density.
     */
    private fun dp(v: Int) = host.dpToPx(v)

    /**
     * Null until the first show(); hide() only detaches it, so later show() calls re-attach the
     * same tree instead of rebuilding it.
     */
    private var page: View? = null
    /**
     * Maps each sibling that show() hid to the visibility it had before, and keeps insertion
     * order.
     */
    private val hidden = LinkedHashMap<View, Int>()

    /**
     * False paints films plus a sideways channel strip; true paints only a channel grid.
     */
    private var channelsOnly = false
    /**
     * Signature of the last painted state, so a non-forced refresh can skip identical repaints.
     */
    private var shownKey = ""
    /**
     * Both stay null until build() runs; refresh() and paintChips() return early while they are
     * null.
     */
    private var body: LinearLayout? = null
    private var chips: LinearLayout? = null

    /** Bring the Favourite page to the front (building it on first use). */
    fun show() {
        val container = host.binding.favoritesContentView
        val v = page ?: build().also { page = it }
        // The page is detached after hide(), so it is added back here; on later calls while it is
        // attached this is skipped.
        if (v.parent == null) {
            container.addView(v, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        }
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child !== v) {
                // Only the first visibility seen is stored, so a second show() does not overwrite
                // the real value with GONE.
                if (child !in hidden) hidden[child] = child.visibility
                child.visibility = View.GONE
            }
        }
        container.background = null
        container.setPadding(0, 0, 0, 0)
        v.visibility = View.VISIBLE
        // Makes the page the last child, which is what inFront() checks for.
        v.bringToFront()
        refresh(force = true)
    }

    /** True when the page is the topmost child and every other child is gone. */
    fun inFront(): Boolean {
        val container = host.binding.favoritesContentView
        val v = page ?: return false
        // The page must be attached to this container and be its last, topmost-drawn child.
        if (v.parent !== container || container.getChildAt(container.childCount - 1) !== v) return false
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child !== v && child.visibility != View.GONE) return false
        }
        return true
    }

    /** Undo [show]: detach the page and restore the hidden views' visibility. */
    fun hide() {
        page?.let { p -> (p.parent as? ViewGroup)?.removeView(p) }
        // Restores each sibling to its recorded visibility, then clears the map so the next show()
        // records fresh values.
        hidden.forEach { (child, vis) -> child.visibility = vis }
        hidden.clear()
    }

    /** Repaint the lists when the favourites have changed, or always when
     *  [force] is set. */
    fun refresh(force: Boolean = false) {
        val v = page
        // Skips work unless the page is on screen (attached, with all ancestors visible) or the
        // caller forces it.
        if (!(v != null && v.isShown || force)) return
        // A failing lookup is treated as having no favourites rather than breaking the page.
        val films = runCatching { host.movieCatalogSection.favoriteMoviesForCurrentPortal() }
            .getOrDefault(emptyList())
        val live = runCatching { host.liveSection.favoriteChannelsForCurrentPortal() }
            .getOrDefault(emptyList())
        // For example, films mode with film ids a,b and channel c gives "falsea,b|c"; toggling the
        // mode changes the prefix, so the key changes too.
        val key = channelsOnly.toString() +
            films.joinToString(",") { it.id } + "|" + live.joinToString(",") { it.id }
        if (!force && key == shownKey) return
        shownKey = key
        // Chips are repainted first so the highlighted chip matches the mode of the body drawn
        // below.
        paintChips()
        val b = body ?: return
        b.removeAllViews()
        if (!channelsOnly) {
            b.addView(if (films.isEmpty()) empty(R.string.empty_favourite_movies)
            else filmGrid(films))
            // Live favourites appear beneath the films.
            b.addView(heading(host.getString(R.string.red_carpet_fav_channels_heading)))
            if (live.isEmpty()) b.addView(empty(R.string.empty_favourite_channels))
            else {
                // One swipe row keeps the section compact; overflow scrolls sideways.
                val row = HorizontalScrollView(host).apply {
                    isHorizontalScrollBarEnabled = false
                    clipToPadding = false
                    // With clipToPadding off, tiles scroll through the 16dp side padding instead
                    // of being cut at its edge.
                    setPadding(dp(16), 0, dp(16), 0)
                }
                val strip = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
                live.forEach { ch ->
                    strip.addView(channelTile(ch),
                        LinearLayout.LayoutParams(dp(112), dp(64)).apply { marginEnd = dp(8) })
                }
                row.addView(strip)
                b.addView(row)
            }
        } else {
            b.addView(if (live.isEmpty()) empty(R.string.empty_favourite_channels)
            else channelGrid(live))
        }
    }

    /**
     * Builds the masthead, title, chip row and body inside a vertical scroller, and keeps the chip
     * row and body for later repaints.
     */
    private fun build(): View {
        val inner = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(28))
        }

        // Standard Red Carpet masthead; its search action searches everything.
        inner.addView(RedCarpetKit.masthead(host) {
            RedCarpetSearch.open(host, RedCarpetSearch.Scope.EVERYTHING)
        })

        inner.addView(TextView(host).apply {
            text = host.getString(R.string.favourite_category_title)
            setTextColor(Color.WHITE)
            textSize = 24f
            typeface = ClassicFonts.black(host)
            setPadding(dp(16), dp(4), dp(16), dp(6))
        })

        val switchRow = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(16), dp(6), dp(16), dp(12))
        }
        chips = switchRow
        inner.addView(switchRow)

        val content = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        body = content
        inner.addView(content)

        return NestedScrollView(host).apply {
            setBackgroundColor(0xFF141414.toInt())
            isVerticalScrollBarEnabled = false
            // A clickable view consumes touches, so taps on empty background stay on the page
            // instead of falling through.
            isClickable = true
            addView(inner)
        }
    }

    /**
     * Rebuilds both chips on each call, and the one matching channelsOnly is drawn as selected.
     */
    private fun paintChips() {
        val row = chips ?: return
        row.removeAllViews()
        // Inside this loop, chips is the Boolean from each pair, not the field.
        listOf(R.string.red_carpet_fav_films to false,
            R.string.red_carpet_fav_channels to true).forEach { (res, chips) ->
            row.addView(RedCarpetKit.chip(host, host.getString(res), channelsOnly == chips) {
                // Tapping the chip that is already selected does nothing; otherwise the mode flips
                // and a forced refresh repaints the chips and the body.
                if (channelsOnly != chips) {
                    channelsOnly = chips
                    refresh(force = true)
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(34)).apply { marginEnd = dp(8) })
        }
    }

    private fun heading(label: String) = TextView(host).apply {
        text = label
        setTextColor(Color.WHITE)
        textSize = 17f
        typeface = ClassicFonts.bold(host)
        setPadding(dp(16), dp(18), dp(16), dp(8))
    }

    private fun empty(res: Int) = TextView(host).apply {
        text = host.getString(res)
        setTextColor(0xFFBDBDBD.toInt())
        textSize = 14f
        typeface = ClassicFonts.medium(host)
        setPadding(dp(16), dp(6), dp(16), dp(6))
    }

    /**
     * Screen width minus 32dp of side padding and two 9dp gaps, split three ways; at 1080px and
     * density 3 this gives (1080-96-54)/3 = 310px.
     */
    private fun cardWidth(): Int =
        (host.resources.displayMetrics.widthPixels - dp(32) - dp(9) * 2) / 3

    private fun filmGrid(films: List<MovieItem>): View {
        val grid = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), 0)
        }
        val w = cardWidth()
        // Seven films make rows of 3, 3 and 1; the short last row keeps fixed widths and sits at
        // the start.
        films.chunked(3).forEach { row ->
            val line = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
            row.forEachIndexed { col, film ->
                line.addView(filmCard(film, w), LinearLayout.LayoutParams(w, (w * 1.5f).toInt()).apply {
                    // Only the first two columns get a gap, so three cards plus two gaps fill the
                    // padded width.
                    if (col < 2) marginEnd = dp(9)
                })
            }
            grid.addView(line, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
        return grid
    }

    /** Poster card with a gold ★ that removes it from favourites. */
    private fun filmCard(film: MovieItem, w: Int): View {
        val card = FrameLayout(host).apply {
            background = GradientDrawable().apply {
                setColor(0xFF2A2A2A.toInt())
                cornerRadius = dp(6).toFloat()
            }
            // Clips the poster to the rounded corners of the card background.
            clipToOutline = true
            foreground = RedCarpetKit.ripple(host)
            setOnClickListener { openFilm(film) }
        }
        val poster = ImageView(host).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        card.addView(poster, FrameLayout.LayoutParams(-1, -1))
        RedCarpetKit.loadPoster(host, film.posterUrl, poster, w, (w * 1.5f).toInt())

        val text = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), dp(26), dp(6), dp(6))
            // The gradient runs from transparent to near-black behind the caption so white text
            // stays readable over bright posters.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x00000000, 0xE6000000.toInt()))
        }
        text.addView(TextView(host).apply {
            this.text = RedCarpetLists.nameOf(film)
            setTextColor(Color.WHITE)
            textSize = 12f
            typeface = ClassicFonts.bold(host)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })
        // Shows at most the first four characters of the trimmed year, and adds no line when that
        // is blank.
        film.year.trim().take(4).takeIf { it.isNotBlank() }?.let { year ->
            text.addView(TextView(host).apply {
                this.text = year
                setTextColor(0xFFCFCFCF.toInt())
                textSize = 10f
                typeface = ClassicFonts.medium(host)
            })
        }
        card.addView(text, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        card.addView(TextView(host).apply {
            this.text = "★"
            setTextColor(0xFFF5C518.toInt())
            textSize = 18f
            gravity = Gravity.CENTER
            setShadowLayer(dp(3).toFloat(), 0f, 0f, 0xCC000000.toInt())
            contentDescription = host.getString(R.string.retro_fav_remove)
            setOnClickListener {
                // The toggle works on host.selectedMovie, so the film is selected first; this
                // leaves it selected on the host afterwards.
                host.selectedMovie = film
                runCatching { host.movieCatalogSection.toggleFavoriteForSelectedMovie() }
                refresh(force = true)
            }
        }, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.TOP or Gravity.END))
        return card
    }

    /** Channel tile coloured by its title, showing the title's initials and
     *  display name; tap plays the channel. */
    private fun channelTile(channel: LiveChannel): View {
        val tile = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(4), dp(4), dp(4), dp(4))
            background = GradientDrawable().apply {
                // The colour is derived from the title, so the same channel gets the same tile
                // colour each time.
                setColor(HomeLayoutSkin.tileColour(channel.title))
                cornerRadius = dp(6).toFloat()
            }
            foreground = RedCarpetKit.ripple(host)
            setOnClickListener { host.liveSection.playChannel(channel) }
            // Long-press removes the channel from favourites and refreshes the page.
            setOnLongClickListener {
                runCatching { host.liveSection.toggleFavouriteForChannel(channel) }
                refresh(force = true)
                true
            }
        }
        tile.addView(TextView(host).apply {
            text = ChannelAdapter.initialsOf(channel.title.trim())
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = ClassicFonts.black(host)
            maxLines = 1
        })
        // Name caption: the display title, or the raw title if that fails.
        // Skipped when it equals the initials above.
        val raw = ChannelAdapter.initialsOf(channel.title.trim())
        val name = runCatching { host.liveSection.displayLiveChannelTitle(channel) }
            .getOrDefault(channel.title)
        if (!name.trim().equals(raw, ignoreCase = true)) {
            tile.addView(TextView(host).apply {
                text = name
                setTextColor(0xFFE0E0E0.toInt())
                textSize = 10f
                typeface = ClassicFonts.medium(host)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
        }
        return tile
    }

    /**
     * Channels-only layout: the same three-column arithmetic as filmGrid, with tiles 72dp tall and
     * 9dp between rows.
     */
    private fun channelGrid(channels: List<LiveChannel>): View {
        val grid = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), 0)
        }
        val w = cardWidth()
        channels.chunked(3).forEach { row ->
            val line = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
            row.forEachIndexed { col, channel ->
                line.addView(channelTile(channel), LinearLayout.LayoutParams(w, dp(72)).apply {
                    if (col < 2) marginEnd = dp(9)
                })
            }
            grid.addView(line, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) })
        }
        return grid
    }

    private fun openFilm(film: MovieItem) {
        // Switches to the movies destination and makes sure its list is loading before the film is
        // opened.
        host.navigationSection.selectNavDestination(NavDestination.MOVIES)
        host.movieBrowseSection.loadMoviesIfNeeded()
        // Posting defers the open to a later pass of the main thread's queue, after this click
        // handler returns. The classic layout is tried first, and the detail screen is used only
        // when it reports that it did not open the film.
        host.binding.root.post {
            if (!host.classicMovieLayout.openFilmFromElsewhere(film))
                host.movieBrowseSection.openMovieDetail(film)
        }
    }

    private companion object {
        const val MATCH = -1
        const val WRAP = -2
    }
}
