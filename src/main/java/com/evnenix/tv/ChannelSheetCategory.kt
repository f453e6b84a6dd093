package com.evnenix.tv

import com.evnenix.tv.model.LiveChannel

/**
 * One entry of the channel sheet's category list. [channels] is asked only when the entry is
 * opened; a group lists its [children] under an "all channels" row.
 */
class ChannelSheetCategory(
    val id: String,
    val title: String,
    val channels: () -> List<LiveChannel>,
    val children: List<ChannelSheetCategory> = emptyList(),
)
