package com.evnenix.tv

import android.view.View
import com.google.android.material.switchmaterial.SwitchMaterial

/** One row of the playback explainer: the row view, its switch and the icon, title and body resources. */
data class PlaybackExplainerItem(val row: View, val switch: SwitchMaterial, val icon: Int, val title: Int, val body: Int) {
    override fun toString(): String {
        // Output starts with "Item(", not the class name; resource IDs print as raw ints.
        return "Item(row=" + row + ", switch=" + switch + ", icon=" + icon + ", title=" + title + ", body=" + body + ")"
    }
}
