/*
 * Bundles a live channel id, preferred category id and channel snapshot immutably.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel

data class PendingHomeLiveReturnContext(
    val channelId: String,
    val preferredCategoryId: String,
    val channelSnapshot: LiveChannel
)
