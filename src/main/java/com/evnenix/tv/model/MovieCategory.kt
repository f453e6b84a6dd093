/*
 * Describes a movie category or group with nested children; it counts as a child only when its
 * parent group id is non-blank.
 */
package com.evnenix.tv.model

data class MovieCategory(
    val id: String,
    val title: String,
    val movieCount: Int = 0,
    val isGroup: Boolean = false,
    val childCount: Int = 0,
    val children: List<MovieCategory> = emptyList(),
    val parentGroupId: String = "",
    val parentGroupTitle: String = "",
    val isExpanded: Boolean = false
) {
    val isChild: Boolean
        get() = parentGroupId.isNotBlank()
}
