/*
 * Decides whether live and movie categories need parental protection, which password unlocks live
 * content, and the scope keys that identify a category. Live checks use, in order, exclusions,
 * explicit flags, title keywords, and whether any protected channel lists the category. The
 * channel scan is cached in a volatile field, keyed by the identity of the list. Movie checks rely
 * only on title keywords. Group and synthetic categories are never protected.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieCategory
import java.util.Locale

object ParentalControl {
    @Volatile private var flaggedCache: FlaggedCategories? = null
    private val PARENTAL_KEYWORDS = listOf("ADULT", "18+", "XXX", "PORN", "SEX", "HOT", "EROTIC")
    private val SYNTHETIC_MOVIE_CATEGORY_IDS = setOf("", "all", "__movie_history__", "__movie_favorites__", "__movie_search__")

    /**
     * Matches substrings after upper-casing, so "Hot News" becomes "HOT NEWS", contains "HOT" and
     * counts as flagged.
     */
    fun hasParentalKeyword(value: String): Boolean {
        val normalized = value.trim().uppercase(Locale.US)
        return normalized.isNotBlank() && PARENTAL_KEYWORDS.any(normalized::contains)
    }

    fun isSyntheticLiveCategoryId(categoryId: String): Boolean {
        return categoryId.startsWith("__")
    }

    /**
     * The check trims and ignores case, so " ALL " is treated as catch-all.
     */
    fun isCatchAllLiveCategoryId(categoryId: String): Boolean {
        return categoryId.trim().equals("all", ignoreCase = true)
    }

    fun isLiveCategoryProtected(
        category: LiveCategory,
        allChannels: List<LiveChannel>
    ): Boolean {
        // These exclusions run first, so a group titled "Adult" is still reported as unprotected.
        if (category.isGroup || isSyntheticLiveCategoryId(category.id) || isCatchAllLiveCategoryId(category.id)) {
            return false
        }
        if (category.isProtected || hasParentalKeyword(category.title)) {
            return true
        }
        val categoryId = category.id.trim()
        val flaggedCategories = categoriesWithFlaggedChannels(allChannels)
        // A category with a blank id is protected whenever any channel in the whole list is
        // protected.
        if (categoryId.isBlank()) {
            return flaggedCategories.anyFlagged
        }
        // Both sides are lowercased, so ids match regardless of case. Channel ids are not trimmed,
        // though.
        return flaggedCategories.ids.contains(categoryId.lowercase(Locale.US))
    }

    // The result is cached and reused as long as the same channel list instance is passed in.
    private fun categoriesWithFlaggedChannels(allChannels: List<LiveChannel>): FlaggedCategories {
        // Only a reference comparison is made, so a list changed in place keeps returning the
        // earlier result.
        flaggedCache?.takeIf { it.source === allChannels }?.let { return it }

        val ids = HashSet<String>()
        var anyFlagged = false
        val source = allChannels
        for (channel in source) {
            if (!channel.isProtected) continue
            channel.categoryIds.forEach { ids += it.lowercase(Locale.US) }
            anyFlagged = true
        }

        val flagged = FlaggedCategories(
            source = source,
            ids = ids,
            anyFlagged = anyFlagged
        )
        flaggedCache = flagged
        return flagged
    }

    fun buildLiveCategoryScopeKey(category: LiveCategory?): String {
        // For example, " News " yields "tv|catid:news". A null category or a blank id yields "".
        val categoryId = category?.id?.trim().orEmpty()
        if (categoryId.isBlank()) return ""
        return "tv|catid:${categoryId.lowercase(Locale.US)}"
    }

    fun expectedLiveProtectionPassword(
        category: LiveCategory?,
        channel: LiveChannel?,
        categoryChannels: (LiveCategory) -> List<LiveChannel>?,
        portalParentalPassword: String
    ): String {
        // Precedence runs from the channel's own password, to the first non-blank password among
        // the category's channels, to the portal password.
        val channelPassword = channel?.protectionPassword?.trim().orEmpty()
        if (channelPassword.isNotBlank()) {
            return channelPassword
        }

        // Group or synthetic categories, or a null list from categoryChannels, fall through to the
        // portal password.
        val categoryPassword = category
            ?.takeIf { !it.isGroup && !isSyntheticLiveCategoryId(it.id) }
            ?.let(categoryChannels)
            ?.firstNotNullOfOrNull { categoryChannel ->
                categoryChannel.protectionPassword.trim().takeIf(String::isNotBlank)
            }
        if (categoryPassword != null) {
            return categoryPassword
        }

        return portalParentalPassword.trim()
    }

    fun isSyntheticMovieCategoryId(categoryId: String): Boolean {
        // Only whitespace is trimmed before the lookup, so "ALL" does not count as synthetic here.
        return categoryId.trim() in SYNTHETIC_MOVIE_CATEGORY_IDS
    }

    fun isMovieCategoryProtected(category: MovieCategory): Boolean {
        if (category.isGroup || isSyntheticMovieCategoryId(category.id)) {
            return false
        }
        return hasParentalKeyword(category.title) || hasParentalKeyword(category.parentGroupTitle)
    }

    fun buildMovieCategoryScopeKey(category: MovieCategory?): String {
        val categoryId = category?.id?.trim().orEmpty()
        // Group and synthetic categories get "", the same key as a missing category.
        if (categoryId.isBlank() || category?.isGroup == true || isSyntheticMovieCategoryId(categoryId)) return ""
        return "movie|catid:${categoryId.lowercase(Locale.US)}"
    }

    private class FlaggedCategories(
        val source: List<LiveChannel>,
        val ids: Set<String>,
        val anyFlagged: Boolean
    )
}
