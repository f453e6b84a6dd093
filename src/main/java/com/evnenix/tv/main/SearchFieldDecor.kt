package com.evnenix.tv.main

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import androidx.core.content.ContextCompat

/** Small additions the search fields share. */
internal object SearchFieldDecor {
    /** Adds a clear mark at the end of [field] while it holds text; a tap on the mark empties it. */
    @SuppressLint("ClickableViewAccessibility")
    fun attachClear(field: EditText) {
        val mark = ContextCompat.getDrawable(field.context, android.R.drawable.ic_menu_close_clear_cancel)?.mutate()
        mark?.setBounds(0, 0, field.lineHeight, field.lineHeight)
        fun refresh() {
            val end = if (field.text.isNullOrEmpty()) null else mark
            val current = field.compoundDrawablesRelative
            field.setCompoundDrawablesRelative(current[0], current[1], end, current[3])
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = refresh()
        })
        field.setOnTouchListener { view, event ->
            val end = field.compoundDrawablesRelative[2] ?: return@setOnTouchListener false
            // The mark sits inside the end padding; a tap there clears instead of moving the caret.
            val onMark = if (view.layoutDirection == android.view.View.LAYOUT_DIRECTION_RTL) {
                event.x <= view.paddingStart + end.bounds.width()
            } else {
                event.x >= view.width - view.paddingEnd - end.bounds.width()
            }
            if (onMark && event.actionMasked == MotionEvent.ACTION_UP) {
                field.text?.clear()
                return@setOnTouchListener true
            }
            false
        }
        refresh()
    }
}
