/*
 * Opens a live category in three steps: an optional parental check, then a quick channel list if
 * one is available, then the fully resolved list. The pending category id is cleared only when it
 * still names this category, so a newer open is not disturbed. When a quick list is shown first,
 * the full list only adds the channels that are missing from it.
 */
package com.evnenix.tv.main

import android.os.SystemClock
import com.evnenix.tv.AppLogging
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel

internal suspend fun openLiveCategory(
    section: LiveSection,
    promptForUnlock: Boolean,
    category: LiveCategory,
    quickFirst: Boolean,
    embedded: Boolean,
    requestFocus: Boolean
) {
    // The gate is asked with true, and a refusal ends the open before anything is loaded.
    if (promptForUnlock &&
        !section.host.liveParentalGate.ensureLiveCategoryAccessAllowed(category, true)
    ) {
        if (section.pendingLiveCategoryId == category.id) {
            section.pendingLiveCategoryId = null
        }
        return
    }
    val started = SystemClock.uptimeMillis()
    val quick = if (quickFirst) {
        section.quickChannelsFor(category)
    } else {
        null
    }
    if (quick != null) {
        if (embedded) {
            section.applyEmbeddedLiveCategorySelection(category, requestFocus, quick)
        } else {
            section.applyLiveCategorySelection(category, requestFocus, quick)
        }
        if (section.pendingLiveCategoryId == category.id) {
            section.pendingLiveCategoryId = null
        }
        AppLogging.i("EvneNix", "live_category_quick id=${category.id} channels=${quick.size}")
    }
    // On failure the pending id is cleared before rethrowing, so a failed load leaves no pending
    // id for this category.
    val items = try {
        section.resolveChannelsForCategoryWithFallback(category)
    } catch (e: Throwable) {
        if (section.pendingLiveCategoryId == category.id) {
            section.pendingLiveCategoryId = null
        }
        throw e
    }
    AppLogging.i(
        "EvneNix",
        "live_category_loaded id=${category.id} channels=${items.size} " +
            "ms=${SystemClock.uptimeMillis() - started} quick=${quick?.size ?: -1}"
    )
    if (quick != null) {
        val quickIds = quick.mapTo(HashSet()) { it.id }
        val extra = items.filter { it.id !in quickIds }
        // Numeric numbers sort ascending, and non-numeric ones fall after them as MAX_VALUE,
        // ordered by their text and then by title. For example, "2", "10" and "A1" sort in that
        // order.
        val merged = (quick + extra).sortedWith(
            compareBy<LiveChannel> { it.number.toLongOrNull() ?: Long.MAX_VALUE }
                .thenBy { it.number }
                .thenBy { it.title }
        )
        // The sizes differ only when the quick list held channels that the full fetch lacked, so
        // only then is the union cached.
        if (merged.size != items.size) {
            section.liveCategoryFetchCache[category.id] = merged
        }
        // With nothing new, the quick list already on screen stays as it is.
        if (extra.isEmpty()) {
            return
        }
        val selectedId = section.host.selectedLiveCategory?.id
        // The merged list is reapplied only if this category is still selected and no other open
        // is pending, and focus is not requested again.
        if (selectedId == category.id && section.pendingLiveCategoryId == null) {
            // The layout is chosen from the current destination, not from the embedded flag.
            if (section.host.currentDestination == NavDestination.LIVE_TV_CATEGORIES) {
                section.applyEmbeddedLiveCategorySelection(category, false, merged)
            } else {
                section.applyLiveCategorySelection(category, false, merged)
            }
        }
        return
    }
    if (embedded) {
        section.applyEmbeddedLiveCategorySelection(category, requestFocus, items)
    } else {
        section.applyLiveCategorySelection(category, requestFocus, items)
    }
    if (section.pendingLiveCategoryId == category.id) {
        section.pendingLiveCategoryId = null
    }
}
