/*
 * Keeps recent search queries as a JSON array in a private SharedPreferences file and builds a
 * focusable row of chips from them. items() re-reads and parses the stored array on every call.
 * remember() puts a query in front of the existing entries after dropping case-insensitive
 * matches. row() shows the current items plus a chip that calls clear() to remove the key.
 */
package com.evnenix.tv.main

import android.content.Context
import android.content.SharedPreferences
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import org.json.JSONArray

/**
 * Poslední hledané dotazy uložené v SharedPreferences jako JSON pole (nejvýše 6,
 * nejnovější první, bez duplicit bez ohledu na velikost písmen).
 */
class SearchHistory(
    private val host: MainActivity,
    private val prefsName: String,
    private val minChars: Int = 2,
) {
    private companion object {
        const val KEY = "queries"
        const val LIMIT = 6
    }

    private fun prefs(): SharedPreferences = host.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Any parse failure, such as a non-array value under the key, yields an empty list, and blank
     * entries are dropped.
     */
    fun items(): List<String> = runCatching {
        val arr = JSONArray(prefs().getString(KEY, "[]"))
        List(arr.length()) { arr.optString(it) }.filter { it.isNotBlank() }
    }.getOrDefault(emptyList())

    fun remember(rawQuery: String) {
        val q = rawQuery.trim()
        // The length is measured after trimming, so with minChars 2 the input " a " is ignored.
        if (q.length < minChars) return
        // For example, stored [Foo, bar] and the query "FOO" give [FOO, bar]. The new spelling
        // wins, and only the first LIMIT entries are kept.
        val merged = (listOf(q) + items().filterNot { it.equals(q, ignoreCase = true) })
            .take(LIMIT)
        prefs().edit().putString(KEY, JSONArray(merged).toString()).apply()
    }

    fun clear() {
        prefs().edit().remove(KEY).apply()
    }

    /** Titulek a vodorovný pruh čipů s posledními dotazy plus čip pro smazání historie.
     *  Vrací null, když je historie prázdná. */
    fun row(look: SearchBoxStyler, upTo: View, onPick: (String) -> Unit): Row? {
        val entries = items()
        if (entries.isEmpty()) return null
        val root = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        root.addView(TextView(host).apply {
            text = host.getString(R.string.movie_search_recent)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            look.styleCaption(this)
        })
        val cipRow = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(host.dpToPx(6), host.dpToPx(8), host.dpToPx(6), host.dpToPx(8))
            clipChildren = false
            clipToPadding = false
        }
        fun chip(text: String, accent: Boolean): TextView = TextView(host).apply {
            id = View.generateViewId()
            this.text = text
            maxLines = 1
            isFocusable = true
            isClickable = true
            look.styleChip(this, accent)
            nextFocusUpId = upTo.id
            // Pointing focus down at the chip itself keeps D-pad down from leaving the row.
            nextFocusDownId = id           //  fokus dolů zůstává na čipu
        }
        val clear = host.getString(R.string.movie_search_clear_history)
        val cips = entries.map { entry ->
            chip(entry, false).apply { setOnClickListener { onPick(entry) } }
        } + chip(clear, true).apply {
            // The row is hidden rather than rebuilt, and focus returns to upTo because the focused
            // chip disappears.
            setOnClickListener {
                this@SearchHistory.clear()
                root.visibility = View.GONE
                upTo.requestFocus()
            }
        }
        cips.forEachIndexed { i, cipe ->
            cipRow.addView(cipe,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    // Every chip after the first gets a 10 dp start margin.
                    if (i > 0) marginStart = host.dpToPx(10)
                })
        }
        //  fokus nevyjede za krajní čipy
        cips.first().nextFocusLeftId = cips.first().id
        cips.last().nextFocusRightId = cips.last().id
        root.addView(HorizontalScrollView(host).apply {
            isHorizontalScrollBarEnabled = false
            // The inner layouts disable clipping, so chips may draw into their padding. The scroll
            // view clips to its bounds outline, so nothing draws outside the row.
            clipChildren = true
            clipToPadding = true
            isFillViewport = false
            outlineProvider = ViewOutlineProvider.BOUNDS
            clipToOutline = true
            addView(cipRow)
        })
        // cips always ends with the clear chip, so first() cannot fail here.
        return Row(root, cips.first().id)
    }

    /** [view] k vložení do layoutu; [firstChipId] je id prvního čipu pro navázání fokusu. */
    class Row(val view: View, val firstChipId: Int)
}
