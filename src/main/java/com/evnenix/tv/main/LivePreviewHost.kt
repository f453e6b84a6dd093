package com.evnenix.tv.main

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView

/**
 * References to the views of the inline live-preview widget, kept together so they
 * don't have to be looked up in the view tree again.
 */
internal data class LivePreviewHost(
    val playerView: PlayerView,
    val overlay: View,
    val loading: View,
    val statusText: TextView,
    val titleText: TextView,
    val metaText: TextView,
    val favoriteButton: View,
    val favoriteIcon: ImageView,
    val favoriteText: TextView,
)
