/*
 * Inserts a search field into the movie header row in place of the header, and runs movie searches
 * from it. toggle creates the field once through build, which connects the IME search action, a
 * text watcher and a list touch listener. Typed text goes through onTextChanged, which waits for a
 * pause and then calls runPendingSearch. close and restoreList end the search and restore the
 * category that was saved when it began. searchActive and categoryBeforeSearch are shared by these
 * paths, so the category saved at the first search is the one restored.
 */
package com.evnenix.tv.main

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.resolveThemeColor

/**
 * Inline movie search field shown inside the movies group row.
 *
 * The field is a sibling EditText, NOT an overlay. Toggling it hides the "Movies" header and reveals
 * an EditText in the same slot; the movie RecyclerView keeps its normal height.
 *
 * - Input: ENTER or a 450 ms pause runs the search.
 * - Dismiss: the search button again. Closing restores the full catalog.
 */
class MovieHeaderSearch(private val host: MainActivity) {

    private var input: EditText? = null
    /**
     * Saved when a search session starts, set again on each search so the selection stays put, and
     * handed back by restoreList.
     */
    private var categoryBeforeSearch: MovieCategory? = null
    /**
     * True from the first runPendingSearch until restoreList, which returns early when it is
     * false, so a second restore does nothing.
     */
    private var searchActive = false
    /**
     * Set while close clears the text, so the watcher ignores that change.
     */
    private var suppress = false
    /**
     * Trimmed query waiting for the pause or ENTER; runPendingSearch reads this value, not the
     * field.
     */
    private var pendingQuery = ""

    /**
     * Toggled by the header search icon. true = search EVERYWHERE across every category.
     * false = search ONLY the category currently in view (the default).
     */
    var everythingMode: Boolean = false

    val isOpen: Boolean
        get() = input?.visibility == View.VISIBLE

    fun toggle() {
        if (isOpen) {
            close()
            return
        }
        // build returns null when the header's parent is not a LinearLayout; toggle then does
        // nothing.
        val field = input ?: build() ?: return
        field.hint = if (everythingMode) host.getString(R.string.search_scope_everything) + "…"
        else host.getString(R.string.movie_search_hint)
        host.binding.movieListHeader.visibility = View.GONE
        field.visibility = View.VISIBLE
        field.requestFocus()
        (host.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
    }

    fun close() {
        // Runs before the null check, so the mode is reset even if the field was never built.
        everythingMode = false // restore default (category-scoped) for the next open
        val field = input ?: return
        hideKeyboard()
        host.uiHandler.removeCallbacks(searchRunnable)
        // Clearing under suppress skips onTextChanged; restoreList below restores the list once.
        if (!field.text.isNullOrEmpty()) {
            suppress = true
            field.setText("")
            suppress = false
        }
        field.visibility = View.GONE
        host.binding.movieListHeader.visibility = View.VISIBLE
        restoreList()
    }

    /**
     * Dismiss ONLY the soft keyboard, KEEPING search mode + the typed query visible.
     */
    fun hideKeyboard() {
        val field = input ?: return
        val imm = host.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(field.windowToken, 0)
        field.clearFocus()
    }

    private fun build(): EditText? {
        val container = host.binding.movieListHeader.parent as? LinearLayout ?: return null
        val density = host.resources.displayMetrics.density
        val field = EditText(host).apply {
            setTextColor(resolveThemeColor(host, R.attr.stbColorText))
            setHintTextColor(resolveThemeColor(host, R.attr.stbColorTextMuted))
            setHint(R.string.movie_search_hint)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12 * density
                setColor(resolveThemeColor(host, R.attr.stbColorPanel))
                setStroke((1 * density).toInt(), resolveThemeColor(host, R.attr.stbColorBorder))
            }
            setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_FULLSCREEN or
                EditorInfo.IME_FLAG_NO_EXTRACT_UI
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    host.uiHandler.removeCallbacks(searchRunnable)
                    // ENTER cancels the pending delayed search and searches now; in category mode
                    // runPendingSearch still ignores queries under MIN_CHARS.
                    pendingQuery = (text?.toString().orEmpty()).trim()
                    if (everythingMode) {
                        // The mode returns to category scope only when run reports true; otherwise
                        // everywhere mode stays on.
                        if (SearchEverywhere(host).run(pendingQuery)) everythingMode = false
                    } else {
                        runPendingSearch()
                    }
                    hideKeyboard() // get the on-screen keyboard out of the way
                    true
                } else false
            }
            addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (suppress) return
                    onTextChanged(s?.toString().orEmpty())
                }
            })
            visibility = View.GONE
        }
        // Placed directly after the header so the field takes the header's slot while the header
        // is GONE.
        val index = container.indexOfChild(host.binding.movieListHeader) + 1
        // A width of 0 with weight 1 makes the field fill the row's remaining width; its height is
        // 50 dp.
        container.addView(
            field,
            index,
            LinearLayout.LayoutParams(0, (50 * density).toInt(), 1f).apply {
                marginEnd = (12 * density).toInt()
            },
        )
        host.binding.movieRecycler.addOnItemTouchListener(
            object : RecyclerView.SimpleOnItemTouchListener() {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    // A touch on the list while the field has focus hides the keyboard; returning
                    // false still lets the list handle the touch.
                    if (e.actionMasked == MotionEvent.ACTION_DOWN && field.hasFocus()) {
                        hideKeyboard()
                    }
                    return false
                }
            }
        )
        SearchFieldDecor.attachClear(field)
        input = field
        return field
    }

    private fun onTextChanged(query: String) {
        // In everywhere mode typing never searches; only the ENTER action does.
        if (everythingMode) return
        val trimmed = query.trim()
        host.uiHandler.removeCallbacks(searchRunnable)
        // For example, "a" cancels the delayed search and runs nothing, while clearing to ""
        // during an active search restores the list at once.
        if (trimmed.length < MIN_CHARS) {
            if (trimmed.isEmpty() && searchActive) restoreList()
            return
        }
        pendingQuery = trimmed
        host.uiHandler.postDelayed(searchRunnable, DEBOUNCE_MS)
    }

    private val searchRunnable = Runnable { runPendingSearch() }

    private fun runPendingSearch() {
        if (pendingQuery.length < MIN_CHARS) return
        if (!searchActive) {
            searchActive = true
            // Saved only on the first search of a session; the "__movie_search__" category is
            // never saved, and "all" is used instead.
            categoryBeforeSearch = (host.selectedMovieCategory
                ?.takeUnless { it.id == "__movie_search__" }
                ?: host.movieCatalogSection.findMovieCategoryById("all"))
        }
        // Keep the selection on the category that was active before the search.
        host.selectedMovieCategory = categoryBeforeSearch
        host.movieSearchSection.runMovieSearch(pendingQuery, false)
    }

    private fun restoreList() {
        host.uiHandler.removeCallbacks(searchRunnable)
        // No search has run, for example after typing one character, so the selection is left
        // alone.
        if (!searchActive) return
        searchActive = false
        host.selectedMovieCategory = categoryBeforeSearch
        categoryBeforeSearch = null
        host.movieSearchSection.clearActiveMovieSearchState()
    }

    private companion object {
        const val DEBOUNCE_MS = 450L
        const val MIN_CHARS = 2
    }
}
