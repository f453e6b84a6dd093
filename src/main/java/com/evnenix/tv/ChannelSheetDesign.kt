package com.evnenix.tv

import android.graphics.Typeface

/** The colours and type the player hands the channel sheet, so it matches the player's look. */
class ChannelSheetDesign(
    val accent: Int,
    val panel: Int,
    val text: Int,
    val muted: Int,
    val typeface: Typeface? = null,
)
