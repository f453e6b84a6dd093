/*
 * Reformats MAC address input as the user types, using the editor views' formatter.
 */
package com.evnenix.tv.main

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class MacFormattingWatcher(
    private val editText: EditText,
    private val views: ServerPortalEditorSection.EditorViews,
) : TextWatcher {
    /**
     * setText below fires afterTextChanged again, and this flag stops that nested call from
     * reformatting.
     */
    private var editing = false

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) {}

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {}

    override fun afterTextChanged(s: Editable?) {
        if (editing) return
        val raw = s?.toString().orEmpty()
        // Only reformat while the cursor sits at the end of the input.
        if (editText.selectionStart != raw.length) return
        val formatted = views.formatMacInput(raw)
        // Returning when nothing changed also ends any reformat loop.
        if (formatted == raw) return
        editing = true
        editText.setText(formatted)
        // setText moves the cursor, so putting it back at the end keeps the end-of-input check
        // true for the next keystroke.
        editText.setSelection(formatted.length)
        editing = false
    }
}
