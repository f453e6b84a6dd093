/*
 * Runs film search from a search box or voice input and shows the results in the film browse grid.
 * Input from either source ends in runMovieSearch. That method cancels any earlier search, records
 * the query on the host and starts a coroutine that asks the portal, or searches cached films when
 * there is no client. A result is drawn only if that query is still the active one. The results
 * are tagged with a search pseudo-category id, which clearActiveMovieSearchState uses to tell that
 * search results are on screen and to bring the chosen category back.
 */
package com.evnenix.tv.main

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.MoviePage
import com.evnenix.tv.resolveThemeColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Back-close double-press window (ms). */
private const val BACK_CLOSE_WINDOW_MS = 1500L

/** Queries shorter than this are not searched live. */
private const val LIVE_SEARCH_MIN_CHARS = 3

/** How long the typed query must settle before it is submitted. */
private const val LIVE_SEARCH_PAUSE_MS = 450L

/** Preferences key of the persisted recent-search list. */
private const val HISTORY_KEY = "queries"

/** Maximum number of recent-search entries kept. */
private const val HISTORY_LIMIT = 6

/**
 * Film and series search on the films page: a search box (typing searches once the query is
 * long enough and the typing pauses, OK searches at once, recent queries come back as chips),
 * voice input where the device has it, and the result grid under the pseudo-category
 * "__movie_search__".
 */
internal class MovieSearchSection(private val host: MainActivity) {

    /**
     * Created on first use, so no history store is built until a search is opened.
     */
    private val history by lazy { SearchHistory(host, "evnenix_movie_search_history") }
    /**
     * The search in flight; it is cancelled when a new search starts or the search is left, so at
     * most one runs at a time.
     */
    private var searchJob: Job? = null

    /** Opens the search: voice first when asked for and possible, else the search box. */
    fun promptMovieSearch(voice: Boolean = false) {
        // VoiceSearch.listen is called only when voice is asked for. If it returns true, voice
        // handles the search and the box is skipped. A spoken query is stored in the history
        // before it is searched.
        if (voice && VoiceSearch.listen(host, host.getString(R.string.movie_search_hint)) { said ->
                history.remember(said)
                runMovieSearch(said)
            }
        ) {
            return
        }
        showSearchBox()
    }

    /**
     * Searches the portal for [rawQuery] within the selected category (everything when none is
     * chosen) and shows the results; [requestBrowseFocus] moves focus onto them.
     */
    fun runMovieSearch(rawQuery: String, requestBrowseFocus: Boolean = true) {
        val query = rawQuery.trim()
        if (query.isBlank()) {
            host.updateStatus(host.getString(R.string.status_movie_search_blank), isError = true)
            return
        }
        // The scope is empty for "all" or any id starting with "__", such as the search
        // pseudo-category. This way a repeated search while results are shown covers all films,
        // not the results pseudo-category.
        val scope = host.selectedMovieCategory?.id?.takeUnless { it == "all" || it.startsWith("__") }.orEmpty()
        // Recorded before launch so a late result for an older query can be recognised and
        // dropped.
        host.activeMovieSearchQuery = query
        host.updateStatus(host.getString(R.string.status_searching_movies))
        searchJob?.cancel()
        // The client is captured before launch; when it is null, only the locally cached films are
        // searched.
        val client = host.currentClient
        searchJob = host.lifecycleScope.launch {
            host.setBusy(true, host.getString(R.string.status_searching_movies))
            val page = try {
                if (client == null) {
                    localSearch(query)
                } else {
                    withContext(Dispatchers.IO) {
                        client.searchMovies(query, 1, host.movieSortMode.serverSortBy, scope)
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown, so a search replaced by a newer one reports no
                // failure; the finally block still clears the busy state.
                throw error
            } catch (error: Exception) {
                AppLogging.w("EvneNix", "movie_search_failed summary=${host.buildThrowableMessageSummary(error)}")
                host.updateStatus(host.getString(R.string.status_movie_load_failed), isError = true)
                null
            } finally {
                host.setBusy(false)
            }
            // A result is dropped if loading failed, the screen can no longer be updated, or the
            // active query changed, as happens after a newer search or after leaving the search.
            if (page == null || !host.canUpdateActivityUi() || host.activeMovieSearchQuery != query) return@launch
            host.movieBrowseSection.renderMovieGrid(
                headerTitle = host.getString(R.string.status_movie_search_results),
                movies = page.movies,
                requestFocus = requestBrowseFocus,
                emptyMessage = host.getString(R.string.status_movie_search_empty),
                totalCount = page.totalCount,
                sourceCategoryId = SEARCH_CATEGORY_ID,
                page = page.page,
                lastPage = page.lastPage,
                pageSize = page.pageSize,
            )
            host.updateStatus(
                host.getString(if (page.movies.isEmpty()) R.string.status_movie_search_empty else R.string.status_movie_search_results),
            )
        }
    }

    /** Leaves the search: the category chosen before it comes back. */
    fun clearActiveMovieSearchState() {
        // The pending search is always cancelled. The rest runs only if a query is active or
        // search results are on screen.
        searchJob?.cancel()
        if (host.activeMovieSearchQuery.isBlank() && host.displayedMovieSourceCategoryId != SEARCH_CATEGORY_ID) return
        host.activeMovieSearchQuery = ""
        // Falls back to the "all" category. If neither exists, the query is cleared but the grid
        // is left as it is.
        val category = host.selectedMovieCategory ?: host.movieCatalogSection.findMovieCategoryById("all") ?: return
        host.movieBrowseSection.selectMovieCategory(category, false)
    }

    /** Without a portal connection the films already loaded are searched by title. */
    private fun localSearch(query: String): MoviePage {
        // A film cached under several categories appears once because of distinctBy. Example:
        // "mat" matching one film cached in two categories gives one entry and totalCount 1 on a
        // single page, with pageSize 0 when nothing matches.
        val found = host.movieCacheByCategory.values.asSequence().flatten()
            .filter { it.title.contains(query, ignoreCase = true) }
            .distinctBy { it.id }
            .toList()
        return MoviePage(movies = found, totalCount = found.size, page = 1, lastPage = 1, pageSize = found.size)
    }

    private fun showSearchBox() {
        val input = EditText(host).apply {
            id = View.generateViewId()
            setSingleLine(true)
            hint = host.getString(R.string.movie_search_hint)
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_FULLSCREEN
            setTextColor(resolveThemeColor(host, R.attr.stbColorText))
            setHintTextColor(resolveThemeColor(host, R.attr.stbColorTextMuted))
            // Reopening the box shows the active query with the cursor at its end.
            if (host.activeMovieSearchQuery.isNotBlank()) {
                setText(host.activeMovieSearchQuery)
                setSelection(host.activeMovieSearchQuery.length)
            }
        }
        SearchFieldDecor.attachClear(input)
        val content = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        content.addView(input)
        // Reads the text when it runs, not when it is posted. Example: "ab" does nothing, and
        // "abc" searches after the pause without moving focus, so typing can continue in the box.
        val typingSearch = Runnable {
            val typed = input.text?.toString().orEmpty().trim()
            if (typed.length >= LIVE_SEARCH_MIN_CHARS) runMovieSearch(typed, false)
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Each edit reposts the search, so it fires only after typing has paused for
                // LIVE_SEARCH_PAUSE_MS.
                host.uiHandler.removeCallbacks(typingSearch)
                host.uiHandler.postDelayed(typingSearch, LIVE_SEARCH_PAUSE_MS)
            }
        })
        // lateinit because submit refers to the dialog, which is built further down.
        lateinit var dialog: AlertDialog
        fun submit(query: String) {
            // A pending typed search is removed first so it cannot run after the submitted one. A
            // blank query shows an error and keeps the box open.
            host.uiHandler.removeCallbacks(typingSearch)
            if (query.isBlank()) {
                host.updateStatus(host.getString(R.string.status_movie_search_blank), isError = true)
                return
            }
            history.remember(query)
            SearchKeyboard.hide(input)
            dialog.dismiss()
            runMovieSearch(query)
        }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submit(input.text?.toString().orEmpty().trim())
                true
            } else {
                false
            }
        }
        // The styled field and the recent-query chips appear only when a styler is available;
        // picking a chip fills the field and submits it at once.
        FormParts.searchBoxStyler(host)?.let { look ->
            look.styleField(input)
            history.row(look, input) { picked ->
                input.setText(picked)
                submit(picked)
            }?.let { recent -> content.addView(recent.view) }
        }
        // The positive button gets no listener here; the one set when the dialog is shown stops it
        // from closing on its own, so submit decides whether to dismiss.
        dialog = host.appDialogBuilder()
            .setView(host.dialogContentView(content))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.live_search_button, null)
            .create()
        dialog.setOnShowListener {
            host.styleAppDialog(dialog)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                submit(input.text?.toString().orEmpty().trim())
            }
            input.requestFocus()
        }
        // Closing the box in any way drops a pending typed search, so none runs after it closes.
        dialog.setOnDismissListener { host.uiHandler.removeCallbacks(typingSearch) }
        host.showAppDialog(dialog)
    }

    private companion object {
        /**
         * Starts with "__", so runMovieSearch never uses it as a search scope.
         */
        const val SEARCH_CATEGORY_ID = "__movie_search__"
    }
}
