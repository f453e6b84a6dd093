/*
 * Drops focus from the field, then hides the soft keyboard for its window; without an
 * InputMethodManager only the focus change happens.
 */
package com.evnenix.tv.main

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Zruší fokus pole a skryje softwarovou klávesnici.
 */
object SearchKeyboard {

    fun hide(field: View) {
        field.clearFocus()
        val imm = field.context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager
        imm?.hideSoftInputFromWindow(field.windowToken, 0)
    }
}
