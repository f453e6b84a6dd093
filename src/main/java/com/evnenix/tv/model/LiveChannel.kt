/*
 * Holds one live channel's data and tests whether it belongs to a selected category, where a blank
 * or "all" selection matches every channel.
 */
package com.evnenix.tv.model

data class LiveChannel(
    val id: String,
    val title: String,
    val number: String = "",
    val cmd: String = "",
    val categoryIds: List<String> = emptyList(),
    val isProtected: Boolean = false,
    val protectionPassword: String = ""
) {
    fun matchesCategory(categoryId: String): Boolean {
        val selectedId = categoryId.trim()
        if (selectedId.isBlank() || selectedId.equals(CATEGORY_ALL, ignoreCase = true)) {
            return true
        }
        // Only the selection is trimmed and case is ignored, so " News" matches "news".
        return categoryIds.any { it.equals(selectedId, ignoreCase = true) }
    }

    companion object {
        const val CATEGORY_ALL = "all"
    }
}
