package com.evnenix.tv.main

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieItem

/**
 * Vzhled vyhledávacího UI: dialogy, přepínač oboru, výsledky a styly jednotlivých prvků.
 */
interface SearchBoxStyler {
    /** Dialog s titulkem a obsahem. */
    fun dialog(activity: Activity, title: String, content: View): Dialog
    /** Zobrazí výsledky hledání; výchozí implementace nedělá nic. */
    fun showResults(activity: Activity, title: String, sections: List<SearchResultSection>,
                    emptyText: String,
                    bindPoster: (MovieItem, ImageView, TextView) -> Unit,
                    onChannel: (LiveChannel) -> Unit,
                    onMovie: (MovieItem) -> Unit): Unit = Unit
    /** Přepínač oboru vyhledávání; `onChange(index)` hlásí volbu. null → bez přepínače. */
    fun scopeSwitch(activity: Activity, caption: String, labels: List<String>, chosen: Int,
                    onChange: (Int) -> Unit): View? = null
    /** Tlačítko hlasového vstupu; rozpoznaný text předá `onText`. null → bez tlačítka. */
    fun voiceButton(activity: Activity, onText: (String) -> Unit): TextView? = null

    /**
     * These four have no default, so every styler must implement them.
     */
    fun styleButton(button: TextView, primary: Boolean)
    fun styleRow(row: TextView, accent: Boolean)
    /** Styl čipu; výchozí implementace nedělá nic. */
    fun styleChip(chip: TextView, accent: Boolean) = Unit
    /**
     * SearchHistory uses this to style the "recent" title above its chips.
     */
    fun styleCaption(label: TextView)
    fun styleField(input: EditText)
}
