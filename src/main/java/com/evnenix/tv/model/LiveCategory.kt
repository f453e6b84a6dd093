package com.evnenix.tv.model

/**
 * channelCount and childCount are stored separately from children, so nothing keeps them equal to
 * the list sizes.
 */
data class LiveCategory(
    val id: String,
    val title: String,
    val channelCount: Int = 0,
    val isProtected: Boolean = false,
    val isGroup: Boolean = false,
    val childCount: Int = 0,
    val children: List<LiveCategory> = emptyList(),
    val parentGroupId: String = "",
    val parentGroupTitle: String = "",
    val isExpanded: Boolean = false
) {
    /** Returns true if this category is a child within a group */
    val isChild: Boolean get() = parentGroupId.isNotBlank()
}
