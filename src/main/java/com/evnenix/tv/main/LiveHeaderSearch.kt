/*
 * Swaps the live categories header for a search field that is built on first use, and turns what
 * is typed into channel searches on the host's live section. toggle builds the field, hides the
 * header, focuses the field and asks for the keyboard. close reverses this and restores the
 * category list. Typed text flows from the watcher into onTextChanged. searchActive and
 * searchedAll carry state between keystrokes so that restoreList reopens a category only after a
 * search actually ran.
 */
package com.evnenix.tv.main

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor

/**
 * Live channel search that replaces the categories header with a slim EditText while active.
 */
class LiveHeaderSearch(private val host: MainActivity) {

    private var input: EditText? = null
    private var searchActive = false
    /** `true` when the search started with no category selected (search all channels). */
    private var searchedAll = false
    /** Set while the text is cleared programmatically so the watcher ignores it. */
    private var suppress = false

    /**
     * False until build has created the field, and false again after close hides it.
     */
    val isOpen: Boolean get() = input?.visibility == View.VISIBLE

    fun toggle() {
        if (isOpen) {
            close()
            return
        }
        // Reuses the field once built. If build fails, toggle returns early and the header stays
        // visible.
        val field = input ?: build() ?: return
        host.binding.categoriesHeader.visibility = View.GONE
        field.visibility = View.VISIBLE
        field.requestFocus()
        val imm = host.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
    }

    fun close() {
        val field = input ?: return
        hideKeyboard()
        // suppress keeps this programmatic clear from reaching onTextChanged, so restoring happens
        // once, in the restoreList call below.
        if (!field.text.isNullOrEmpty()) {
            suppress = true
            field.setText("")
            suppress = false
        }
        field.visibility = View.GONE
        host.binding.categoriesHeader.visibility = View.VISIBLE
        restoreList()
    }

    /**
     * Also called by the IME search action, so pressing search only dismisses the keyboard and
     * leaves the current results on screen.
     */
    fun hideKeyboard() {
        val field = input ?: return
        val imm = host.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(field.windowToken, 0)
        field.clearFocus()
    }

    private fun build(): EditText? {
        // Returns null when the header's parent is not a LinearLayout, so input stays null and
        // later calls do nothing.
        val parent = host.binding.categoriesHeader.parent as? LinearLayout ?: return null
        val dp = host.resources.displayMetrics.density
        val edit = EditText(host).apply {
            setTextColor(resolveThemeColor(host, R.attr.stbColorText))
            setHintTextColor(resolveThemeColor(host, R.attr.stbColorTextMuted))
            setHint(R.string.live_search_hint)
            textSize = 16f
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12f * dp
                setColor(resolveThemeColor(host, R.attr.stbColorPanel))
                setStroke((1 * dp).toInt(), resolveThemeColor(host, R.attr.stbColorBorder))
            }
            setPadding((14 * dp).toInt(), 0, (14 * dp).toInt(), 0)
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_FLAG_NO_FULLSCREEN
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { hideKeyboard(); true } else false
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, r: Int) {}
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (suppress) return
                    this@LiveHeaderSearch.onTextChanged(s?.toString().orEmpty())
                }
            })
            visibility = View.GONE
        }
        // Inserts the field just after the header in the same row; width 0 with weight 1 lets it
        // fill the remaining horizontal space.
        val idx = parent.indexOfChild(host.binding.categoriesHeader) + 1
        val params = LinearLayout.LayoutParams(
            0, (44 * dp).toInt(), 1f,
        ).apply { marginEnd = (12 * dp).toInt() }
        parent.addView(edit, idx, params)
        SearchFieldDecor.attachClear(edit)
        input = edit
        return edit
    }

    private fun onTextChanged(query: String) {
        val q = query.trim()
        // Digits-only queries search from the first character; other text needs MIN_CHARS.
        val minChars = if (q.isNotEmpty() && q.all { ch -> ch.isDigit() }) 1 else MIN_CHARS
        if (q.length < minChars) {
            // Deleting all text ends the search, but a short non-empty query keeps the last
            // results showing.
            if (q.isEmpty() && searchActive) restoreList()
            return
        }
        if (!searchActive) {
            searchActive = true
            // Capture the current scope once when search begins so subsequent keystrokes
            // don't keep flipping it.
            searchedAll = host.selectedLiveCategory == null
        }
        // Passes the scope fixed at search start, so changing the selected category mid-search
        // does not change this flag.
        host.liveSection.runLiveChannelSearch(q, false, searchedAll)
    }

    private fun restoreList() {
        // Skipped when no search ran, so closing an unused field does not reload the category.
        if (!searchActive) return
        searchActive = false
        host.activeLiveSearchQuery = ""
        // With no category selected, only the stored query is cleared and no category list is
        // reopened.
        val cat = host.selectedLiveCategory ?: return
        host.liveSection.openLiveCategory(cat, false, false, false)
    }

    private companion object {
        const val MIN_CHARS = 2
    }
}
