package com.evnenix.tv.main

import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import java.util.Locale

internal class LiveSection(private val host: MainActivity) {

    private fun updatePanelWeight(view: View, weight: Float) {
        // Non-LinearLayout params are ignored. Reassigning layoutParams is what makes the new
        // weight take effect, so an unchanged weight skips it.
        val params = (view.layoutParams as? LinearLayout.LayoutParams) ?: return
        if (params.weight == weight) return
        params.weight = weight
        view.layoutParams = params
    }

    /**
     * Prefers the instance shown in the filtered list, checking top-level entries before group
     * children, then a lookup by id, then the argument itself. Null stays null.
     */
    private fun resolveLiveSearchScopeCategory(category: LiveCategory? = host.selectedLiveCategory): LiveCategory? {
        category ?: return null
        val visibleCategories = filteredLivePortalCategories()
        visibleCategories.firstOrNull { it.id == category.id }?.let { return it }
        visibleCategories.forEach { group ->
            group.children.firstOrNull { it.id == category.id }?.let { return it }
        }
        return findLiveCategoryById(category.id) ?: category
    }

    private fun buildLiveSearchScopeLabel(category: LiveCategory? = host.selectedLiveCategory): String {
        return LiveBrowseFormatting.buildLiveSearchScopeLabel(host, resolveLiveSearchScopeCategory(category))
    }

    private fun resolveLiveSearchSourceChannels(category: LiveCategory? = host.selectedLiveCategory): List<LiveChannel> {
        // With no scope category, the search covers every channel.
        val scopedCategory = resolveLiveSearchScopeCategory(category) ?: return host.allChannels
        if (!scopedCategory.isGroup) {
            return resolveChannelsForCategory(scopedCategory)
        }
        // Child ids are trimmed and lowercased and blanks are dropped, so a channel's category ids
        // match case-insensitively and ignore surrounding spaces.
        val childIds = scopedCategory.children
            .map { it.id.trim() }
            .filter { it.isNotBlank() }
            .map { it.lowercase(Locale.US) }
            .toSet()
        // A group with no usable child ids falls back to the group's own channel list.
        if (childIds.isEmpty()) return resolveChannelsForCategory(scopedCategory)
        return host.allChannels.filter { channel ->
            channel.categoryIds.any { categoryId ->
                categoryId.trim().lowercase(Locale.US) in childIds
            }
        }
    }

    fun promptLiveChannelSearch() {
        // The search prompt never opens when the current scope has no channels to search.
        if (resolveLiveSearchSourceChannels().isEmpty()) {
            host.updateStatus(host.getString(R.string.empty_channels), isError = true)
            return
        }
        // When the styled search box is available, it replaces the plain dialog built below.
        FormParts.searchBoxStyler(host)?.let { styler ->
            LiveSearchBox(host, styler).show(
                title = host.getString(R.string.live_search_title_scoped, buildLiveSearchScopeLabel()),
                initialQuery = host.activeLiveSearchQuery
            ) { query -> runLiveChannelSearch(query) }
            return
        }
        val input = EditText(host).apply {
            setSingleLine(true)
            hint = host.getString(R.string.live_search_hint)
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            if (host.activeLiveSearchQuery.isNotBlank()) {
                setText(host.activeLiveSearchQuery)
                setSelection(host.activeLiveSearchQuery.length)
            }
        }
        val everywhere = SearchEverywhere(host)
        val content = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        everywhere.scopeSwitch(showHint = true)?.let { scopeView ->
            content.addView(
                scopeView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = host.dpToPx(14) }
            )
        }
        // Replaced once the dialog exists; the voice button forwards its result here.
        var onSaid: (String) -> Unit = {}
        val voiceButton = FormParts.searchBoxStyler(host)?.voiceButton(host) { said -> onSaid(said) }
        val entryRow = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            clipToPadding = false
            addView(
                input,
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
            if (voiceButton != null) {
                addView(
                    voiceButton,
                    LinearLayout.LayoutParams(
                        host.dpToPx(64),
                        host.dpToPx(50)
                    ).apply {
                        marginStart = host.dpToPx(12)
                        marginEnd = host.dpToPx(8)
                        topMargin = host.dpToPx(6)
                        bottomMargin = host.dpToPx(6)
                    }
                )
            }
        }
        content.addView(entryRow)
        val dialog = host.appDialogBuilder()
            .setTitle(host.getString(R.string.live_search_title_scoped, buildLiveSearchScopeLabel()))
            .setView(host.dialogContentView(content))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.live_search_button, null)
            .create()
        fun runSearchFromField(): Boolean {
            // A null field text becomes an empty query.
            val query = input.text?.toString().orEmpty()
            // The order matters: the other-page VOD search wins over everything-search, and live
            // search runs only when neither is set. A true result dismisses the dialog.
            return if (everywhere.otherPage) {
                everywhere.searchVod(query)
            } else if (everywhere.everything) {
                everywhere.run(query)
            } else {
                runLiveChannelSearch(query)
            }
        }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (runSearchFromField()) dialog.dismiss()
                true
            } else {
                false
            }
        }
        // a voice result fills the field and searches immediately; ignored if the dialog
        // was already dismissed.
        onSaid = { said ->
            if (dialog.isShowing) {
                input.setText(said)
                input.setSelection(input.text?.length ?: 0)
                if (runSearchFromField()) dialog.dismiss()
            }
        }
        dialog.setOnShowListener {
            host.styleAppDialog(dialog)
            // The click listener is replaced only after show, when getButton can return the
            // button. This way the dialog stays open whenever the search returns false, such as on
            // a blank query.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (runSearchFromField()) {
                    dialog.dismiss()
                }
            }
        }
        // Keep the window from adjusting for the keyboard while the dialog is open,
        // then restore the original mode on dismiss.
        val searchWindow = host.window
        val restingSoftInputMode = searchWindow.attributes.softInputMode
        // Clears only the adjust bits (mask 0xF0) and keeps the state bits, then sets
        // ADJUST_NOTHING. For example 0x12 (STATE_HIDDEN | ADJUST_RESIZE) becomes 0x32.
        searchWindow.setSoftInputMode(
            (restingSoftInputMode and 0xF0.inv()) or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        // Restores the exact mode read before the change, however the dialog is dismissed.
        dialog.setOnDismissListener { searchWindow.setSoftInputMode(restingSoftInputMode) }
        host.showAppDialog(dialog)
        // Focus is requested after the dialog is shown.
        input.requestFocus()
    }

    fun runLiveChannelSearch(
        rawQuery: String,
        requestFocus: Boolean = true,
        searchAllChannels: Boolean = false
    ): Boolean {
        // Returning false keeps the caller's dialog open. The stored query is the trimmed one.
        val query = rawQuery.trim()
        if (query.isBlank()) {
            host.updateStatus(host.getString(R.string.status_live_search_blank), isError = true)
            return false
        }
        if (host.allChannels.isEmpty()) {
            host.updateStatus(host.getString(R.string.empty_channels), isError = true)
            return false
        }

        host.updateStatus(host.getString(R.string.status_searching_live))
        host.activeLiveSearchQuery = query
        // A fresh search drops any pending return category.
        host.liveCategoryReturnIdAfterSearch = null

        // searchAllChannels bypasses the selected scope entirely.
        val results = LiveBrowseFormatting.filterLiveChannelsByQuery(
            if (searchAllChannels) host.allChannels else resolveLiveSearchSourceChannels(),
            query
        )
        updateScopedLiveSearchResults(results = results, requestFocusOnResults = requestFocus)
        host.updateStatus(
            if (results.isEmpty()) {
                host.getString(R.string.status_live_search_empty, query)
            } else {
                host.getString(R.string.status_live_search_results, results.size, query)
            }
        )
        return true
    }

    private fun updateScopedLiveSearchResults(
        results: List<LiveChannel>,
        requestFocusOnResults: Boolean,
        preferredChannelId: String = host.selectedLiveChannel?.id.orEmpty()
    ) {
        // Sorting happens before the list is stored as displayed, so the adapter and the later
        // focus lookup see the same order.
        val sortedResults = applyLiveChannelSort(results)
        host.displayedLiveChannels = sortedResults
        val embeddedLayout = host.currentDestination == NavDestination.LIVE_TV_CATEGORIES
        if (embeddedLayout) {
            host.liveBrowseChannelAdapter.submitItems(sortedResults)
            host.binding.liveEmbeddedChannelsHeader.text = host.getString(R.string.channels_title)
            host.binding.liveEmbeddedChannelsEmptyText.text =
                host.getString(R.string.empty_search_channels)
            host.binding.liveEmbeddedChannelsEmptyText.visibility =
                if (sortedResults.isEmpty()) View.VISIBLE else View.GONE
        } else {
            host.channelAdapter.submitItems(sortedResults)
            host.binding.channelsHeader.text = host.selectedLiveCategory?.title
                ?: buildLiveSearchScopeLabel()
            host.binding.channelsEmptyText.text = host.getString(R.string.empty_search_channels)
            host.binding.channelsEmptyText.visibility =
                if (sortedResults.isEmpty()) View.VISIBLE else View.GONE
        }

        if (sortedResults.isNotEmpty()) {
            if (embeddedLayout) setLiveBrowsePanelsCollapsed(true, animated = true)
            // Keeps the previously selected channel focused if it is among the results; otherwise
            // the first result gets focus.
            val preferredChannel = sortedResults.find { it.id == preferredChannelId }
            focusLiveChannel(
                preferredChannel ?: sortedResults.first(),
                schedulePreview = false
            )
            // Focus moves only when the caller asked for it and the shell does not already own the
            // live list.
            if (requestFocusOnResults && !host.tvShellLayout.ownsLiveList()) {
                if (embeddedLayout) {
                    setLiveBrowsePreviewActionsArmed(true)
                    host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(true)
                    requestFocusOnSelectedEmbeddedLiveChannel()
                } else {
                    requestFocusOnSelectedLiveChannel()
                }
            }
        } else {
            // With no results, the preview is cleared and shows the empty-search message.
            clearLivePreviewSelection(host.getString(R.string.empty_search_channels))
        }
        updateLiveChannelCounter()
    }

    fun restoreLiveCategoryAfterSearchIfNeeded() {
        // Acts only while the synthetic search category is selected.
        if (host.selectedLiveCategory?.id != "__search__") return
        val returnCategory = host.liveCategoryReturnIdAfterSearch
            ?.let { previousId -> findLiveCategoryById(previousId) }
        // Fallbacks run in order: the saved category, then the first non-group with channels, then
        // any entry with channels, then the first entry. With no categories, restored is null.
        val restored = returnCategory
            ?: host.categories.firstOrNull { !it.isGroup && it.channelCount > 0 }
            ?: host.categories.firstOrNull { it.channelCount > 0 }
            ?: host.categories.firstOrNull()
        // When returning into a child category, expand its parent group.
        returnCategory?.takeIf { it.parentGroupId.isNotBlank() }?.let { child ->
            host.expandedLiveCategoryGroupId = child.parentGroupId
            refreshLiveCategories(refreshHomeHistory = false)
        }
        host.selectedLiveCategory = restored
        host.activeLiveSearchQuery = ""
        host.liveCategoryReturnIdAfterSearch = null
    }

    /** Apply the active sort mode to [channels]. */
    fun applyLiveChannelSort(channels: List<LiveChannel>): List<LiveChannel> =
        BrowseFiltering.applyBrowseSort(channels, host.liveChannelSortMode)
}
