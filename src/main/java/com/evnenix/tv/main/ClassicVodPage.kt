package com.evnenix.tv.main

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The Classic look's film page: the chosen category's titles as a poster grid that pages from
 * the portal as focus nears its end. The focused row stays anchored under a peek of the row
 * above it; OK opens the film's detail.
 */
internal class ClassicVodPage(private val host: MainActivity) : FrameLayout(host) {

    val grid = RecyclerView(host)
    val cols = COLUMNS
    val films: MutableList<MovieItem> = ArrayList()

    /** The grid row kept at the top while focus moves inside the visible rows. */
    var gridTopRow = 0
        private set

    /** True while the grid is being rebuilt, so the layout manager leaves its anchor alone. */
    var reflowing = false
        private set

    /** The portal's sort key the titles are paged with. */
    var sortKey: String = host.movieSortMode.serverSortBy
        private set

    private val title = TextView(host)
    private val status = TextView(host)
    private var categoryId = ""
    private var nextPage = 1
    private var lastPage = Int.MAX_VALUE
    private var loading: Job? = null

    init {
        setBackgroundColor(ClassicTv.BG)
        val column = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(host.dpToPx(32), host.dpToPx(16), host.dpToPx(32), 0)
        }
        title.setTextColor(ClassicTv.TEXT)
        title.typeface = ClassicTv.bold
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        status.setTextColor(ClassicTv.TEXT_2)
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        status.text = host.getString(R.string.classic_tv_vod_hint)
        column.addView(title)
        column.addView(status)
        grid.layoutManager = ClassicVodGridLayoutManager(host, this)
        grid.adapter = FilmAdapter()
        grid.clipToPadding = false
        grid.setPadding(0, rowPeek(), 0, host.dpToPx(24))
        column.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(column, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** How much of the row above the anchored one stays in view, in pixels. */
    fun rowPeek(): Int = host.dpToPx(28)

    /** Shows [category]; a new category or sort starts the grid over. */
    fun show(category: MovieCategory) {
        val key = host.movieSortMode.serverSortBy
        title.text = MovieBrowseFormatting.sanitizeMovieCategoryDisplayTitle(category.title)
        if (category.id == categoryId && key == sortKey && films.isNotEmpty()) return
        reflowing = true
        loading?.cancel()
        categoryId = category.id
        sortKey = key
        films.clear()
        nextPage = 1
        lastPage = Int.MAX_VALUE
        gridTopRow = 0
        grid.adapter?.notifyDataSetChanged()
        reflowing = false
        val cached = host.movieCacheByCategory[category.id]
        if (category.id.startsWith("__") || (cached != null && host.movieLastPageByCategory[category.id] == 1)) {
            films.addAll(localFilms(category.id) ?: cached.orEmpty())
            lastPage = 0
            grid.adapter?.notifyDataSetChanged()
            updateStatus()
        } else {
            loadMore()
        }
    }

    /** Puts focus on [film] when it is on the page, else on the first title. */
    fun focusFilm(film: MovieItem?) {
        val index = films.indexOfFirst { it.id == film?.id }.coerceAtLeast(0)
        if (films.isEmpty()) return
        grid.scrollToPosition(index)
        host.requestFocusOnRecyclerPosition(grid, index)
    }

    /** Back to the first row; false when already there. */
    fun scrollToStart(): Boolean {
        if (gridTopRow == 0) return false
        gridTopRow = 0
        grid.scrollToPosition(0)
        host.requestFocusOnRecyclerPosition(grid, 0)
        return true
    }

    private fun localFilms(id: String): List<MovieItem>? = when (id) {
        "__movie_history__" -> runCatching { host.movieCatalogSection.movieHistoryForCurrentPortal() }.getOrNull()
        "__movie_favorites__" -> runCatching { host.movieCatalogSection.favoriteMoviesForCurrentPortal() }.getOrNull()
        else -> null
    }

    private fun loadMore() {
        if (loading?.isActive == true || nextPage > lastPage || categoryId.isBlank()) return
        val client = host.currentClient ?: return
        val id = categoryId
        status.text = host.getString(R.string.classic_vod_loading)
        loading = host.lifecycleScope.launch {
            try {
                val page = fetchMoviesPage(client, id, nextPage)
                if (id != categoryId) return@launch
                val seen = films.mapTo(HashSet()) { it.id }
                val start = films.size
                page.movies.filter { seen.add(it.id) }.forEach { films.add(it) }
                grid.adapter?.notifyItemRangeInserted(start, films.size - start)
                lastPage = if (page.movies.isEmpty()) 0 else page.lastPage.takeIf { it > 0 } ?: Int.MAX_VALUE
                nextPage++
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLogging.w("EvneNix", "classic_vod_page_failed ${error.javaClass.simpleName}: ${error.message}")
                lastPage = 0
            }
            updateStatus()
        }
    }

    private fun updateStatus() {
        status.text = if (films.isEmpty()) host.getString(R.string.retro_empty)
        else host.getString(R.string.classic_tv_vod_hint)
    }

    private fun onFilmFocused(position: Int) {
        val row = position / cols
        // The anchor follows focus only when it leaves the two rows on screen.
        if (row < gridTopRow || row > gridTopRow + 1) {
            gridTopRow = (row - 1).coerceAtLeast(0)
            grid.requestLayout()
        }
        if (position >= films.size - cols * 2) loadMore()
    }

    private inner class FilmAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = films.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val width = (parent.width - parent.paddingLeft - parent.paddingRight).coerceAtLeast(host.dpToPx(600)) / cols
            val card = LinearLayout(host).apply {
                orientation = LinearLayout.VERTICAL
                isFocusable = true
                isClickable = true
                setPadding(host.dpToPx(6), host.dpToPx(6), host.dpToPx(6), host.dpToPx(6))
                layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val poster = ImageView(host).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            card.addView(poster, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (width - host.dpToPx(12)) * 3 / 2))
            card.addView(TextView(host).apply {
                setTextColor(ClassicTv.TEXT)
                typeface = ClassicTv.medium
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                maxLines = 1
                gravity = Gravity.CENTER_HORIZONTAL
                setTypeface(typeface, Typeface.BOLD)
            })
            return object : RecyclerView.ViewHolder(card) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val film = films[position]
            val card = holder.itemView as LinearLayout
            val poster = card.getChildAt(0) as ImageView
            (card.getChildAt(1) as TextView).text = ClassicTv.nameOf(film)
            poster.setImageDrawable(null)
            poster.setBackgroundColor(ClassicTv.tileColour(film.title))
            if (film.posterUrl.isNotBlank()) {
                ClassicTv.loadPoster(host, film.posterUrl, poster, poster.layoutParams.width.coerceAtLeast(1), poster.layoutParams.height)
            }
            card.setOnClickListener { host.movieBrowseSection.openMovieDetail(film) }
            card.setOnFocusChangeListener { view, focused ->
                view.background = if (focused) ClassicTv.focus(12f, 1f) else null
                if (focused) onFilmFocused(holder.bindingAdapterPosition)
            }
        }
    }

    private companion object {
        const val COLUMNS = 4
    }
}
