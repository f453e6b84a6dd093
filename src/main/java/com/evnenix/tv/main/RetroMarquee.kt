package com.evnenix.tv.main

import android.text.TextUtils
import android.widget.TextView

/** Retro lists scroll the selected row's text when it is too long; the others end in "…". */
internal object RetroMarquee {
    fun apply(text: TextView, selected: Boolean) {
        text.isSingleLine = true
        if (selected) {
            if (text.ellipsize != TextUtils.TruncateAt.MARQUEE) {
                text.ellipsize = TextUtils.TruncateAt.MARQUEE
                text.marqueeRepeatLimit = -1
            }
            // A marquee only runs on a selected view; the row itself never takes focus.
            text.isSelected = true
        } else {
            text.ellipsize = TextUtils.TruncateAt.END
            text.isSelected = false
        }
    }
}
