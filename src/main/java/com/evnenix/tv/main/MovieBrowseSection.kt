/*
 * Drives the movie browsing screen: it picks panel sizes and visibility for each home layout mode,
 * builds the category rail, and loads, pages, merges and shows movie lists in the grid. State
 * lives on the host activity: per-category maps hold cached movies, total counts, last page, page
 * size and highest loaded page. The current* fields and displayed lists describe only what the
 * grid shows now. Category selection goes from openMovieCategory through a parental check to
 * selectMovieCategory, which uses local lists, group merging, the cache or a network load. Grid
 * focus then triggers loadNextMoviePageIfNeeded, which appends further pages through
 * appendMoviePage or storeMoviePageResult.
 */
package com.evnenix.tv.main

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.evnenix.tv.AppAppearanceHelper
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.data.MovieCatalogCache
import com.evnenix.tv.model.HomeLayoutMode
import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.MoviePage
import com.evnenix.tv.network.PortalClient
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.resolveThemeDrawable
import com.evnenix.tv.ui.TvListLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private const val CHIP_ROW_HEIGHT_DP = 56
private const val PAGE_MARGIN_DP = 28
private const val PAGE_MARGIN_TOP_DP = 20

/**
 * Holds no movie data of its own beyond the chip flag, retry counters and two load guards; every
 * list, map and cursor it reads or writes belongs to the host activity, so calls from other
 * sections see the same state.
 */
class MovieBrowseSection(internal val host: MainActivity) {
    private companion object {
        /**
         * Number of posters warmed right after a full grid render; appends warm up to
         * APPEND_WARM_COUNT of the new rows instead.
         */
        const val GRID_WARM_COUNT = 18

        /**
         * Rows of lookahead used by loadNextMoviePageIfNeeded; multiplied by the span count and
         * then raised to at least PAGE_AHEAD_MIN.
         */
        const val PAGE_AHEAD_ROWS = 6

        const val APPEND_WARM_COUNT = 24

        /**
         * selectMovieCategory keeps fetching initial pages until at least this many items are
         * loaded, or CATEGORY_INITIAL_MAX_PAGES extra pages have been requested, whichever comes
         * first.
         */
        const val CATEGORY_INITIAL_MIN_ITEMS = 36

        const val GROUP_CHILD_MAX_PAGES = 6

        const val GROUP_CHILD_MIN_ITEMS = 36

        const val CATEGORY_INITIAL_MAX_PAGES = 12

        const val PAGE_AHEAD_MIN = 30

        /**
         * Debounce for grid focus: only the card still focused after this many milliseconds gets
         * the settle runnable.
         */
        const val MOVIE_FOCUS_SETTLE_DELAY_MS = 160L
    }

    /**
     * Chooses one of six fixed specs from the layout mode and whether browse mode is on. In all
     * three modes browse mode hides the category panel and widens the grid, and the details panel
     * is shown only for CLASSIC in browse mode; the other fields are weights and dp paddings
     * applied verbatim by applyMovieBrowsePresentation.
     */
    private fun currentMovieBrowseLayoutSpec(): MovieBrowseLayoutSpec {
        return when (host.homeLayoutMode) {
            HomeLayoutMode.CLASSIC -> {
                if (host.isMovieBrowseMode) {
                    MovieBrowseLayoutSpec(
                        showCategoriesPanel = false,
                        showDetailsPanel = true,
                        categoryWeight = 1.05f,
                        gridWeight = 3.3f,
                        detailsWeight = 1.42f,
                        gridMarginStartDp = 0,
                        detailsMarginStartDp = 14,
                        categoriesPaddingDp = 12,
                        gridPanelPaddingDp = 16,
                        detailsPanelPaddingDp = 16,
                        recyclerPaddingTopDp = 6,
                        recyclerPaddingHorizontalDp = 6,
                        recyclerPaddingBottomDp = 8
                    )
                } else {
                    MovieBrowseLayoutSpec(
                        showCategoriesPanel = true,
                        showDetailsPanel = false,
                        categoryWeight = 1.05f,
                        gridWeight = 4.1f,
                        detailsWeight = 1.35f,
                        gridMarginStartDp = 14,
                        detailsMarginStartDp = 14,
                        categoriesPaddingDp = 12,
                        gridPanelPaddingDp = 16,
                        detailsPanelPaddingDp = 16,
                        recyclerPaddingTopDp = 6,
                        recyclerPaddingHorizontalDp = 6,
                        recyclerPaddingBottomDp = 8
                    )
                }
            }

            HomeLayoutMode.GRID -> {
                if (host.isMovieBrowseMode) {
                    MovieBrowseLayoutSpec(
                        showCategoriesPanel = false,
                        showDetailsPanel = false,
                        categoryWeight = 1.0f,
                        gridWeight = 5.35f,
                        detailsWeight = 1.0f,
                        gridMarginStartDp = 0,
                        detailsMarginStartDp = 0,
                        categoriesPaddingDp = 10,
                        gridPanelPaddingDp = 10,
                        detailsPanelPaddingDp = 0,
                        recyclerPaddingTopDp = 2,
                        recyclerPaddingHorizontalDp = 4,
                        recyclerPaddingBottomDp = 6
                    )
                } else {
                    MovieBrowseLayoutSpec(
                        showCategoriesPanel = true,
                        showDetailsPanel = false,
                        categoryWeight = 1.0f,
                        gridWeight = 4.7f,
                        detailsWeight = 1.0f,
                        gridMarginStartDp = 12,
                        detailsMarginStartDp = 0,
                        categoriesPaddingDp = 10,
                        gridPanelPaddingDp = 10,
                        detailsPanelPaddingDp = 0,
                        recyclerPaddingTopDp = 4,
                        recyclerPaddingHorizontalDp = 4,
                        recyclerPaddingBottomDp = 6
                    )
                }
            }

            HomeLayoutMode.MODERN -> {
                if (host.isMovieBrowseMode) {
                    MovieBrowseLayoutSpec(
                        showCategoriesPanel = false,
                        showDetailsPanel = false,
                        categoryWeight = 1.0f,
                        gridWeight = 5.3f,
                        detailsWeight = 1.0f,
                        gridMarginStartDp = 0,
                        detailsMarginStartDp = 0,
                        categoriesPaddingDp = 12,
                        gridPanelPaddingDp = 12,
                        detailsPanelPaddingDp = 0,
                        recyclerPaddingTopDp = 8,
                        recyclerPaddingHorizontalDp = 6,
                        recyclerPaddingBottomDp = 12
                    )
                } else {
                    MovieBrowseLayoutSpec(
                        showCategoriesPanel = true,
                        showDetailsPanel = false,
                        categoryWeight = 1.05f,
                        gridWeight = 4.85f,
                        detailsWeight = 1.0f,
                        gridMarginStartDp = 12,
                        detailsMarginStartDp = 0,
                        categoriesPaddingDp = 12,
                        gridPanelPaddingDp = 12,
                        detailsPanelPaddingDp = 0,
                        recyclerPaddingTopDp = 8,
                        recyclerPaddingHorizontalDp = 6,
                        recyclerPaddingBottomDp = 12
                    )
                }
            }
        }
    }

    /**
     * Applies the current layout spec to the three browse panels and the grid, then refreshes
     * styling, hero, backdrop, history hint and count text so they match the new layout. Calls
     * that change the layout mode, browse mode or full-layout flag are expected to go through
     * here.
     */
    fun applyMovieBrowsePresentation() {
        val spec = currentMovieBrowseLayoutSpec()
        with(host.binding) {
            movieCategoriesPanel.visibility = if (spec.showCategoriesPanel) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // The details panel also stays hidden while the host reports a full browse layout,
            // even when the spec asks for it.
            movieDetailsPanel.visibility = if (spec.showDetailsPanel && !host.browseLayoutFull) {
                View.VISIBLE
            } else {
                View.GONE
            }

            movieSearchButton.visibility = View.VISIBLE
            movieOptionsButton.visibility = View.VISIBLE

            (movieCategoriesPanel.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.weight = spec.categoryWeight
                movieCategoriesPanel.layoutParams = params
            }
            (movieGridPanel.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.weight = spec.gridWeight
                params.marginStart = host.dpToPx(spec.gridMarginStartDp)
                movieGridPanel.layoutParams = params
            }
            (movieDetailsPanel.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.weight = spec.detailsWeight
                params.marginStart = host.dpToPx(spec.detailsMarginStartDp)
                movieDetailsPanel.layoutParams = params
            }

            val categoriesPadding = host.dpToPx(spec.categoriesPaddingDp)
            movieCategoriesPanel.setPadding(
                categoriesPadding,
                categoriesPadding,
                categoriesPadding,
                categoriesPadding
            )

            val gridPadding = host.dpToPx(spec.gridPanelPaddingDp)
            movieGridPanel.setPadding(gridPadding, gridPadding, gridPadding, gridPadding)

            val detailsPadding = host.dpToPx(spec.detailsPanelPaddingDp)
            movieDetailsPanel.setPadding(detailsPadding, detailsPadding, detailsPadding, detailsPadding)

            // Horizontal padding is applied to both sides of the grid; top and bottom come from
            // their own spec values.
            movieRecycler.setPadding(
                host.dpToPx(spec.recyclerPaddingHorizontalDp),
                host.dpToPx(spec.recyclerPaddingTopDp),
                host.dpToPx(spec.recyclerPaddingHorizontalDp),
                host.dpToPx(spec.recyclerPaddingBottomDp)
            )
        }

        applyMoviePanelStyling()
        host.movieDetailSection.updateModernMovieHero(host.selectedMovie)
        host.moviePosterPipeline.updateModernMovieBackdrop(host.selectedMovie?.posterUrl)
        updateMovieHistoryHint()
        host.movieDetailSection.updateMovieCountText(null)
        host.moviePortraitLayout.afterPresentationApplied()
        // Runs last so the Picture home adjustments override the weights, paddings and visibility
        // just set above.
        applyPictureHomeMovieLayout()
    }

    /**
     * Lets other code ask whether the category rail is currently laid out as a horizontal chip
     * band rather than a vertical list.
     */
    val categoriesAreChips: Boolean
        get() = chipsApplied

    /**
     * Remembers which arrangement was last applied, so applyPictureHomeMovieLayout can tell a real
     * switch from a repeat call and rebuild the rail only on a switch.
     */
    private var chipsApplied = false

    // On Picture home the category rail becomes a chip band above the grid, which then
    // takes the whole width with no detail panel.
    private fun applyPictureHomeMovieLayout() {
        // In this branch the method pads the browse view with fixed dp values and, in browse mode,
        // hides the details panel, then returns without touching the rail or the chip flag.
        if (host.tvShellLayout.picturIsHome()) {
            // Picture home owns the stage layout; only pad the browse view and hide the details panel.
            val pad = host.dpToPx(28)
            host.binding.movieBrowseView.setPadding(pad, host.dpToPx(20), pad, host.dpToPx(20))
            if (host.isMovieBrowseMode) host.binding.movieDetailsPanel.visibility = View.GONE
            return
        }
        val chips = host.tvShellLayout.picturIsHome()
        // Returns early when chips are off and were never applied, so the normal side-rail layout
        // from applyMovieBrowsePresentation is left as it is.
        if (!chips && !chipsApplied) return
        // changed is true only on a switch between the two arrangements; the background, layout
        // manager and listener are replaced only then.
        val changed = chips != chipsApplied
        chipsApplied = chips
        val b = host.binding
        // Chips stack the rail above the grid vertically; otherwise the rail and grid sit side by
        // side.
        b.movieBrowseView.orientation = if (chips) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Classic (side-rail) layouts show the header; Picture home uses big text chips instead.
        b.movieCategoriesHeader.visibility = if (chips) View.GONE else View.VISIBLE
        if (chips) {
            b.movieCategoriesPanel.visibility = View.VISIBLE
            b.movieDetailsPanel.visibility = View.GONE
            val pad = host.dpToPx(28)
            b.movieBrowseView.setPadding(pad, host.dpToPx(20), pad, host.dpToPx(20))
            b.movieCategoriesPanel.background = null
            b.movieCategoriesPanel.setPadding(0, 0, 0, 0)
        } else if (changed) {
            b.movieBrowseView.setPadding(0, 0, 0, 0)
            // Going back to the side rail restores the themed panel background that the chip
            // arrangement cleared.
            b.movieCategoriesPanel.background = b.movieCategoriesPanel.context
                .resolveThemeDrawable(R.attr.stbPanelBackground)
        }
        (b.movieCategoriesPanel.layoutParams as LinearLayout.LayoutParams).apply {
            width = if (chips) LinearLayout.LayoutParams.MATCH_PARENT else 0
            height = if (chips) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT
            if (chips) weight = 0f
            b.movieCategoriesPanel.layoutParams = this
        }
        // The category rail is a fixed-height band in Picture home (clamps when there are
        // many categories); chipSizer sizes the individual chips to their content.
        (b.movieCategoriesRecycler.layoutParams as LinearLayout.LayoutParams).apply {
            height = if (chips) host.dpToPx(56) else 0
            weight = if (chips) 0f else 1f
            topMargin = if (chips) 0 else host.dpToPx(8)
            b.movieCategoriesRecycler.layoutParams = this
        }
        (b.movieGridPanel.layoutParams as LinearLayout.LayoutParams).apply {
            width = if (chips) LinearLayout.LayoutParams.MATCH_PARENT else 0
            height = if (chips) 0 else LinearLayout.LayoutParams.MATCH_PARENT
            if (chips) {
                weight = 1f
                marginStart = 0
                leftMargin = 0
                topMargin = host.dpToPx(8)
            } else {
                topMargin = 0
            }
            b.movieGridPanel.layoutParams = this
        }
        // A new layout manager is needed because the rail's scroll direction changes with the
        // arrangement.
        if (changed) {
            // Rebind so the per-item chip sizing picks up the new orientation.
            b.movieCategoriesRecycler.layoutManager = TvListLayoutManager(host, if (chips) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL)
            // The sizer is removed first so it is never registered twice, then added only for
            // chips.
            b.movieCategoriesRecycler.removeOnChildAttachStateChangeListener(chipSizer)
            if (chips) b.movieCategoriesRecycler.addOnChildAttachStateChangeListener(chipSizer)
            // Reassigning the same adapter makes the RecyclerView discard and rebind its item
            // views, so the sizer runs on every chip.
            b.movieCategoriesRecycler.adapter = b.movieCategoriesRecycler.adapter
        }
        // When leaving chips, chipsApplied is already false, so the nested
        // applyMovieBrowsePresentation call ends at the early return above and cannot loop.
        if (!chips) applyMovieBrowsePresentation()
    }

    /**
     * Resizes each category item as it attaches; nothing needs undoing on detach because the next
     * attach sizes the view again.
     */
    private val chipSizer = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) = sizeAsChip(view)
        override fun onChildViewDetachedFromWindow(view: View) {}
    }

    // Wrap each category chip to its content, with the title in a single line (no
    // wrapping) and a little space between consecutive chips.
    private fun sizeAsChip(child: View) {
        (child.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.marginEnd = host.dpToPx(10)
            lp.topMargin = 0
            lp.bottomMargin = 0
            child.layoutParams = lp
        }
        child.findViewById<View?>(R.id.categoryTitleText)?.let { title ->
            (title.layoutParams as? LinearLayout.LayoutParams)?.let { tlp ->
                tlp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                tlp.weight = 0f
                title.layoutParams = tlp
            }
        }
        child.findViewById<View?>(R.id.categoryCountText)?.let { count ->
            (count.layoutParams as? ViewGroup.MarginLayoutParams)?.let { clp ->
                clp.marginStart = host.dpToPx(10)
                count.layoutParams = clp
            }
        }
    }

    /**
     * Skipped while the activity cannot take UI updates. Background tints are cleared so the
     * themed drawables show their own colours, and the detail view gets an opaque panel colour
     * under a freshly built scrim.
     */
    private fun applyMoviePanelStyling() {
        if (!host.canUpdateActivityUi()) return
        val panelColor = AppAppearanceHelper.resolveSurfaceColor(
            host,
            R.attr.stbColorPanel,
        )
        host.binding.movieCategoriesPanel.backgroundTintList = null
        host.binding.movieGridPanel.backgroundTintList = null
        host.binding.movieDetailsPanel.backgroundTintList = null
        host.binding.movieHeaderRow.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        host.binding.movieDetailContentView.setBackgroundColor(panelColor)
        host.binding.movieDetailBackdropScrim.background = buildMovieDetailOverlayDrawable()
    }

    /**
     * Rebuilds only the scrim, for callers whose theme or background state changed without a full
     * presentation pass.
     */
    fun refreshMovieDetailOverlay() {
        if (!host.canUpdateActivityUi()) return
        host.binding.movieDetailBackdropScrim.background = buildMovieDetailOverlayDrawable()
    }

    /**
     * Builds the scrim from the panel colour at three alpha levels. Portrait layout fades top to
     * bottom from 236 to 96. Otherwise it fades left to right, lighter (134 to 18) when an image
     * background is set and stronger (176 to 36) without one.
     */
    private fun buildMovieDetailOverlayDrawable(): android.graphics.drawable.GradientDrawable {
        val panelColor = host.resolveThemeColor(R.attr.stbColorPanel)
        val hasBackground = AppAppearanceHelper.hasImageBackground(host)
        return if (host.moviePortraitLayout.isActive) {
            android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    ColorUtils.setAlphaComponent(panelColor, 236),
                    ColorUtils.setAlphaComponent(panelColor, 200),
                    ColorUtils.setAlphaComponent(panelColor, 96)
                )
            )
        } else if (hasBackground) {
            android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    ColorUtils.setAlphaComponent(panelColor, 134),
                    ColorUtils.setAlphaComponent(panelColor, 82),
                    ColorUtils.setAlphaComponent(panelColor, 18)
                )
            )
        } else {
            android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    ColorUtils.setAlphaComponent(panelColor, 176),
                    ColorUtils.setAlphaComponent(panelColor, 114),
                    ColorUtils.setAlphaComponent(panelColor, 36)
                )
            )
        }
    }

    /**
     * Leaving browse mode also leaves detail mode first, so the detail view is never left showing
     * after browse mode is switched off.
     */
    fun setMovieBrowseMode(enabled: Boolean) {
        if (!enabled && host.isMovieDetailMode) {
            setMovieDetailMode(false)
        }
        host.isMovieBrowseMode = enabled
        applyMovieBrowsePresentation()
        // Let the navigation section chain the menu's focus into the page now showing.
        if (host.currentDestination == NavDestination.MOVIES) host.navigationSection.chainMenuIntoCurrentPage()
    }

    /**
     * Swaps the browse view and the detail content view, then refreshes every detail element for
     * host.selectedMovie. With requestFocus, the play button is focused if it is visible and
     * enabled, and requestMovieDetailPrimaryFocus runs after that either way.
     */
    fun setMovieDetailMode(enabled: Boolean, requestFocus: Boolean = false) {
        host.isMovieDetailMode = enabled
        host.binding.movieBrowseView.visibility = if (enabled) View.GONE else View.VISIBLE
        host.binding.movieDetailContentView.visibility = if (enabled) View.VISIBLE else View.GONE
        applyMoviePanelStyling()
        host.movieDetailSection.updateModernMovieHero(host.selectedMovie)
        host.moviePosterPipeline.updateModernMovieBackdrop(host.selectedMovie?.posterUrl)
        host.moviePosterPipeline.updateMovieDetailBackdrop(host.selectedMovie?.posterUrl)
        // The full poster loads only when the detail view opens; closing keeps whatever poster was
        // last loaded.
        if (enabled) {
            host.selectedMovie?.let { selected ->
                host.moviePosterPipeline.loadMoviePoster(selected.posterUrl)
            }
        }
        updateMovieHistoryHint()
        host.movieDetailSection.updateMovieDetailPlayButton(host.selectedMovie)
        host.movieDetailSection.updateMovieDetailFavoriteButton(host.selectedMovie)
        host.movieDetailSection.renderSeriesBrowser(host.selectedMovie)
        if (enabled && requestFocus) {
            val detailPlayButton = host.binding.movieDetailPlayButton
            if (detailPlayButton.visibility == View.VISIBLE && detailPlayButton.isEnabled) {
                detailPlayButton.requestFocus()
            }
            host.requestMovieDetailPrimaryFocus()
        }
    }

    /**
     * The hint shows only on the movies page in browse mode, outside detail mode, while the
     * history list is the grid source. The clear button also needs a non-empty history for the
     * current portal.
     */
    fun updateMovieHistoryHint() {
        val show = host.currentDestination == NavDestination.MOVIES &&
            host.isMovieBrowseMode &&
            !host.isMovieDetailMode &&
            host.displayedMovieSourceCategoryId == "__movie_history__"
        host.binding.movieHistoryHintText.visibility = if (show) View.VISIBLE else View.GONE
        val isEmpty = host.movieCatalogSection.movieHistoryForCurrentPortal().isEmpty()
        host.binding.movieClearHistoryButton.visibility = if (show && !isEmpty) View.VISIBLE else View.GONE
    }

    /**
     * Builds the rail in a fixed order: favourites, history and "all", then each live category.
     * Directly after the one expanded group it inserts that group's children. The "all" count
     * prefers a positive server total, then the cached size, then 0.
     */
    private fun buildMovieCategoriesForDisplay(): List<MovieCategory> {
        val allCount = host.movieTotalCountByCategory["all"]
            ?.takeIf { it > 0 }
            ?: host.movieCacheByCategory["all"]?.size
            ?: 0
        val liveCategories = host.movieCatalogSection.filteredMoviePortalCategories()
        val validGroupIds = liveCategories.filter { it.isGroup }.map { it.id }.toSet()
        // An expanded id that no longer names a live group, for example after the category list
        // was refetched, is cleared, so no children are inserted for it.
        if (host.expandedMovieCategoryGroupId.isNotBlank() &&
            host.expandedMovieCategoryGroupId !in validGroupIds
        ) {
            host.expandedMovieCategoryGroupId = ""
        }

        val visibleCategories = buildList {
            liveCategories.forEach { category ->
                val isExpanded = category.id == host.expandedMovieCategoryGroupId
                // Every category is copied with its expanded flag, so only the matching group is
                // marked expanded in the list that is shown.
                add(
                    category.copy(
                        isExpanded = isExpanded
                    )
                )
                if (isExpanded) {
                    addAll(category.children)
                }
            }
        }

        return listOf(
            MovieCategory(
                "__movie_favorites__",
                host.getString(R.string.favourite_category_title),
                host.movieCatalogSection.favoriteMoviesForCurrentPortal().size
            ),
            MovieCategory(
                "__movie_history__",
                host.getString(R.string.movie_history_category_title),
                host.movieCatalogSection.movieHistoryForCurrentPortal().size
            ),
            MovieCategory(
                "all",
                host.getString(R.string.movie_all_category_title),
                allCount
            )
        ) + visibleCategories
    }

    /**
     * Rebuilds and resubmits the rail, shows the empty text when the list is empty, and re-marks
     * the selected id, because a fresh submit does not keep the previous highlight.
     */
    fun refreshMovieCategories() {
        host.movieCategories = buildMovieCategoriesForDisplay()
        host.movieCategoryAdapter.submitItems(host.movieCategories)
        host.binding.movieCategoriesEmptyText.visibility = if (host.movieCategories.isEmpty()) View.VISIBLE else View.GONE
        host.selectedMovieCategory?.let { host.movieCategoryAdapter.setSelectedId(it.id) }
        host.refreshSetupPageDetails()
        host.refreshHomeHistorySections()
    }

    /**
     * Clicking the expanded group collapses it (expanded id set to ""); clicking any other group
     * expands it and collapses the previous one, since only one id is stored. The group stays
     * selected either way and focus is restored onto it after the rebuild.
     */
    private fun toggleMovieCategoryGroup(category: MovieCategory) {
        val toExpand = host.expandedMovieCategoryGroupId != category.id
        val expandedId = if (toExpand) category.id else ""
        host.expandedMovieCategoryGroupId = expandedId
        host.selectedMovieCategory = host.movieCatalogSection.findMovieCategoryById(category.id)
        refreshMovieCategories()
        focusSelectedMovieCategory()
        host.updateStatus(
            host.getString(
                if (expandedId.isBlank()) R.string.status_movie_group_collapsed else R.string.status_movie_group_expanded,
                category.title
            )
        )
    }

    /**
     * Returns true only if a live group was expanded and has now been collapsed with itself
     * selected; returns false without changes when nothing is expanded or the id is stale.
     */
    fun restoreExpandedMovieCategoryRootView(): Boolean {
        if (host.expandedMovieCategoryGroupId.isBlank()) return false
        val rootGroup = host.movieCatalogSection.filteredMoviePortalCategories()
            .firstOrNull { it.id == host.expandedMovieCategoryGroupId }
            ?: return false
        host.expandedMovieCategoryGroupId = ""
        host.selectedMovieCategory = rootGroup
        refreshMovieCategories()
        host.updateStatus(host.getString(R.string.status_movie_group_collapsed, rootGroup.title))
        return true
    }

    /**
     * Rebuilds the rail only when the group is not already expanded, avoiding an extra resubmit on
     * repeated selects.
     */
    private fun ensureMovieCategoryGroupExpanded(category: MovieCategory) {
        if (host.expandedMovieCategoryGroupId == category.id) return
        host.expandedMovieCategoryGroupId = category.id
        refreshMovieCategories()
    }

    /**
     * A selected child of a collapsed group would not be in the rail at all, so its parent is
     * expanded first; top-level selections and already expanded parents return without a rebuild.
     */
    private fun ensureSelectedMovieCategoryVisible() {
        val parentGroupId = host.selectedMovieCategory?.parentGroupId.orEmpty()
        if (parentGroupId.isBlank() || host.expandedMovieCategoryGroupId == parentGroupId) return
        host.expandedMovieCategoryGroupId = parentGroupId
        refreshMovieCategories()
    }

    /**
     * Posts the lookup so it runs after any rail rebuild above has been laid out. Matching on both
     * id and parent picks the right row if an id appears at more than one level. A missing
     * category gives -1, which is raised to position 0.
     */
    fun focusSelectedMovieCategory() {
        ensureSelectedMovieCategoryVisible()
        val rv = host.binding.movieCategoriesRecycler
        rv.post {
            val targetId = host.selectedMovieCategory?.id
            val targetParent = host.selectedMovieCategory?.parentGroupId
            val targetPos = host.movieCategories.indexOfFirst {
                it.id == targetId && it.parentGroupId == targetParent
            }.coerceAtLeast(0)
            val vh = rv.findViewHolderForAdapterPosition(targetPos)
            if (vh != null) {
                vh.itemView.requestFocus()
            } else {
                rv.scrollToPosition(targetPos)
                // The target isn't attached yet, so re-find it after the scroll and only
                // then move focus onto it, falling back to the list itself.
                rv.post {
                    val settled = rv.findViewHolderForAdapterPosition(targetPos)
                    settled?.itemView?.requestFocus() ?: rv.requestFocus()
                }
            }
        }
    }

    /**
     * Selecting a category with a different parental scope key clears any active unlock, so access
     * granted for one scope does not carry over. The first selection, when no scope is unlocked
     * yet, clears nothing.
     */
    fun focusMovieCategory(category: MovieCategory) {
        val newScopeKey = ParentalControl.buildMovieCategoryScopeKey(category)
        val switchingScope = host.activeUnlockedMovieCategoryScopeKey.isNotBlank() &&
            host.activeUnlockedMovieCategoryScopeKey != newScopeKey
        host.selectedMovieCategory = category
        if (switchingScope) {
            host.movieParentalGate.clearActiveMovieCategoryUnlock()
        }
        host.movieCategoryAdapter.setSelectedId(category.id)
    }

    /**
     * After the rail changes, re-resolves the selected category by id, falling back to "all" and
     * then to the first entry. The grid is reloaded only if it was showing the old selection and
     * that selection is now replaced by a different id.
     */
    fun syncVisibleMovieCategorySelection() {
        val previouslyDisplayedCategoryId = host.selectedMovieCategory?.id.orEmpty()
        val target = host.movieCatalogSection.findMovieCategoryById(previouslyDisplayedCategoryId)
            ?: host.movieCatalogSection.findMovieCategoryById("all")
            ?: host.movieCategories.firstOrNull()
            ?: return

        host.selectedMovieCategory = target
        host.movieCategoryAdapter.setSelectedId(target.id)

        if (host.displayedMovieSourceCategoryId == previouslyDisplayedCategoryId &&
            previouslyDisplayedCategoryId != target.id
        ) {
            selectMovieCategory(target, false)
        }
    }

    /**
     * Replaces all movie state with a full catalog: local history and favourite flags are merged
     * into the movies, every per-category map is cleared, and "all" is seeded as page 1. The rail
     * is rebuilt after the "all" count is written, so it shows the new total.
     */
    fun applyMovieCatalog(catalog: MovieCatalog, requestFocus: Boolean) {
        val enrichedMovies = MovieIdentity.enrichMoviesWithLocalState(
            movies = catalog.movies,
            historyMovies = host.movieCatalogSection.movieHistoryForCurrentPortal(),
            favoriteMovieKeys = host.favoriteMovieKeys
        )
        // A connected client may regroup the raw categories; without a client the catalog's own
        // list is used.
        host.portalMovieCategories =
            host.currentClient?.regroupMovieCategories(catalog.categories) ?: catalog.categories
        host.movieCacheByCategory.clear()
        host.movieTotalCountByCategory.clear()
        host.movieLastPageByCategory.clear()
        host.moviePageSizeByCategory.clear()
        host.movieLoadedPageByCategory.clear()
        host.movieCacheByCategory["all"] = enrichedMovies
        host.homeLayoutSkin.onFilmsChanged()
        host.movieTotalCountByCategory["all"] = catalog.totalCount
        host.movieLastPageByCategory["all"] = catalog.lastPage
        host.moviePageSizeByCategory["all"] = catalog.pageSize
        host.movieLoadedPageByCategory["all"] = 1
        refreshMovieCategories()
        // The previous selection is matched again in the new catalog, falling back to "all" and
        // then to the first rail entry; it can end up null only when the rail is empty.
        host.selectedMovieCategory =
            host.movieCatalogSection.findMovieCategoryByIdentity(host.selectedMovieCategory)
                ?: host.movieCatalogSection.findMovieCategoryById("all")
                ?: host.movieCategories.firstOrNull()
        host.selectedMovieCategory?.let { host.movieCategoryAdapter.setSelectedId(it.id) }
        renderMovieGrid(
            headerTitle = host.getString(R.string.movies_title),
            movies = enrichedMovies,
            requestFocus = requestFocus,
            emptyMessage = host.getString(R.string.empty_movies),
            totalCount = catalog.totalCount,
            sourceCategoryId = "all",
            page = 1,
            lastPage = catalog.lastPage,
            pageSize = catalog.pageSize
        )
        host.refreshSetupPageDetails()
    }

    /**
     * Shows one category's movies: it clears any search query, marks the category selected and
     * picks an empty-state message for the history and favourites lists, then delegates to
     * renderMovieGrid.
     */
    fun applyMovieList(
        category: MovieCategory,
        movies: List<MovieItem>,
        requestFocus: Boolean,
        totalCount: Int,
        page: Int,
        lastPage: Int,
        pageSize: Int
    ) {
        host.activeMovieSearchQuery = ""
        host.selectedMovieCategory = category
        host.movieCategoryAdapter.setSelectedId(category.id)
        host.binding.movieCategoriesEmptyText.visibility = if (host.movieCategories.isEmpty()) View.VISIBLE else View.GONE
        val headerTitle = MovieBrowseFormatting.movieCategoryDisplayTitle(host, category)
        val emptyMessage = when (category.id) {
            "__movie_history__" -> host.getString(R.string.empty_history_movies)
            "__movie_favorites__" -> host.getString(R.string.empty_favourite_movies)
            else -> host.getString(R.string.empty_movies)
        }
        renderMovieGrid(headerTitle, movies, requestFocus, emptyMessage, totalCount, category.id, page, lastPage, pageSize)
    }

    /**
     * Replaces the whole grid and derives paging state from partial inputs. Example: page 0,
     * lastPage 0, pageSize 40, total 95 gives currentMoviePage 1 and an inferred last page of
     * (95+39)/40 = 3. When the page size or total is 0 it falls back to movies.size.
     */
    fun renderMovieGrid(
        headerTitle: String,
        movies: List<MovieItem>,
        requestFocus: Boolean,
        emptyMessage: String,
        totalCount: Int = movies.size,
        sourceCategoryId: String = host.displayedMovieSourceCategoryId,
        page: Int = 1,
        lastPage: Int = 0,
        pageSize: Int = 0
    ) {
        host.displayedMovieSourceCategoryId = sourceCategoryId
        host.currentMoviePage = max(page, 1)
        // A known last page is never allowed below the current page; 0 keeps it unknown unless it
        // can be inferred below.
        host.currentMovieLastPage = if (lastPage > 0) max(lastPage, host.currentMoviePage) else 0
        host.currentMoviePageSize = if (pageSize > 0) pageSize else movies.size
        host.currentMovieTotalCount = if (totalCount > 0) totalCount else movies.size
        if (host.currentMovieLastPage <= 0 && host.currentMovieTotalCount > 0 && host.currentMoviePageSize > 0) {
            val inferredLastPage = (host.currentMovieTotalCount + host.currentMoviePageSize - 1) / host.currentMoviePageSize
            host.currentMovieLastPage = max(inferredLastPage, host.currentMoviePage)
        }
        // A full render ends any paging in progress and resets poster preload tracking, so a late
        // page load does not skip its next attempt.
        host.moviePageLoadInProgress = false
        host.moviePosterPipeline.resetMoviePosterPreloadState()
        // The unfiltered source is kept next to the filtered list so filter and sort changes can
        // be reapplied later without reloading.
        host.displayedMovieBaseSourceMovies = movies
        host.displayedMovies = buildDisplayedMovieList(movies)
        host.movieAdapter.submitItems(host.displayedMovies)
        host.moviePosterPipeline.warmMoviePosterBatch(host.displayedMovies, maxCount = GRID_WARM_COUNT, priority = Priority.NORMAL)
        val searchQuery = host.activeMovieSearchQuery.trim()
        // The search query is appended to the header only if the title does not already contain
        // it, ignoring case.
        host.binding.movieListHeader.text = if (searchQuery.isNotBlank() && !headerTitle.contains(searchQuery, ignoreCase = true)) {
            "$headerTitle > $searchQuery"
        } else {
            headerTitle
        }
        updateMovieHistoryHint()
        host.binding.movieListEmptyText.text = emptyMessage
        host.binding.movieListEmptyText.visibility = if (host.displayedMovies.isEmpty()) View.VISIBLE else View.GONE
        // With no movies and requestFocus, browse mode still opens so the empty message shows; the
        // details are cleared in both cases.
        if (host.displayedMovies.isEmpty()) {
            if (requestFocus) {
                setMovieBrowseMode(true)
            } else {
                host.movieDetailSection.updateMovieCountText(null)
            }
            host.movieDetailSection.showMovieDetails(null)
        } else {
            // A focus request always starts at the first movie; otherwise the previously selected
            // movie is kept if its id is still in the list.
            val preferredSelection = if (requestFocus) {
                host.displayedMovies.first()
            } else {
                host.selectedMovie?.let { current ->
                    host.displayedMovies.firstOrNull { candidate -> candidate.id == current.id } ?: host.displayedMovies.first()
                } ?: host.displayedMovies.first()
            }
            host.movieDetailSection.showMovieDetails(preferredSelection)
            if (requestFocus) {
                host.moviePosterPipeline.preloadUpcomingMoviePosters(preferredSelection.id)
                setMovieBrowseMode(true)
                focusMovieCard(preferredSelection.id)
            }
        }
        // Restores a pending return from the home screen only while detail mode is open, after the
        // grid contents are in place.
        if (host.pendingHomeMovieReturnContext != null && host.isMovieDetailMode) {
            host.homeStageSection.restorePendingHomeMovieReturnContextIfNeeded()
        }
        host.moviePortraitLayout.onGridRendered()
    }

    /**
     * Re-derives the grid from its current source with the current filters and sort, without any
     * network call. It keeps the selected movie when it is still listed, unless a browse focus or
     * first-movie focus is asked for.
     */
    fun refreshCurrentMovieDisplay(requestBrowseFocus: Boolean = false, focusFirstMovie: Boolean = false) {
        val sourceMovies = resolveCurrentMovieDisplaySourceMovies()
        host.displayedMovieBaseSourceMovies = sourceMovies
        host.displayedMovies = buildDisplayedMovieList(sourceMovies)
        host.movieAdapter.submitItems(host.displayedMovies)
        host.binding.movieListEmptyText.visibility = if (host.displayedMovies.isEmpty()) View.VISIBLE else View.GONE

        val preferredSelection = when {
            host.displayedMovies.isEmpty() -> null
            requestBrowseFocus || focusFirstMovie -> host.displayedMovies.first()
            else -> MovieIdentity.findMatchingMovie(host.displayedMovies, host.selectedMovie) ?: host.displayedMovies.first()
        }
        host.movieDetailSection.showMovieDetails(preferredSelection)

        // Focus moves only on request. With no movies left, focus goes to the options button when
        // it is visible.
        if (!requestBrowseFocus) return
        if (preferredSelection != null) {
            host.pendingMovieGridFocusRestoreId = preferredSelection.id
            setMovieBrowseMode(true)
            restoreMovieGridFocusIfNeeded(force = true)
        } else if (host.binding.movieOptionsButton.visibility == View.VISIBLE) {
            host.binding.movieOptionsButton.requestFocus()
        }
    }

    /**
     * Picks what the grid is built from. History and favourites are always read fresh. Search
     * results and ids missing from the cache reuse the last base list, or the displayed list when
     * that is empty. Any other id reads its cache entry.
     */
    private fun resolveCurrentMovieDisplaySourceMovies(): List<MovieItem> {
        return when {
            host.displayedMovieSourceCategoryId == "__movie_history__" -> host.movieCatalogSection.movieHistoryForCurrentPortal()
            host.displayedMovieSourceCategoryId == "__movie_favorites__" -> host.movieCatalogSection.favoriteMoviesForCurrentPortal()
            host.displayedMovieSourceCategoryId == "__movie_search__" &&
                host.displayedMovieBaseSourceMovies.isNotEmpty() -> host.displayedMovieBaseSourceMovies
            !host.movieCacheByCategory.containsKey(host.displayedMovieSourceCategoryId) ->
                host.displayedMovieBaseSourceMovies.ifEmpty { host.displayedMovies }
            else -> host.movieCacheByCategory[host.displayedMovieSourceCategoryId].orEmpty()
        }
    }

    /**
     * Filters by genre, year and quality first, then sorts the remaining movies.
     */
    fun buildDisplayedMovieList(sourceMovies: List<MovieItem>): List<MovieItem> {
        val sourceList = BrowseFiltering.applyMovieFilters(
            sourceMovies,
            activeGenre = host.activeMovieGenreFilter,
            activeYear = host.activeMovieYearFilter,
            activeQuality = host.activeMovieQualityFilter
        )
        return BrowseFiltering.applyMovieSort(sourceList)
    }

    /**
     * True when a search, any filter or a non-default sort is in effect; appendMoviePage then
     * rebuilds the list instead of appending rows.
     */
    fun hasActiveMovieDisplayTransforms(): Boolean {
        return host.activeMovieSearchQuery.isNotBlank() ||
            BrowseFiltering.hasActiveMovieFilters(
                host.activeMovieGenreFilter,
                host.activeMovieYearFilter,
                host.activeMovieQualityFilter
            ) ||
            host.movieSortMode != MovieSortMode.DEFAULT
    }

    /**
     * Without updateStatus only the filter fields are reset, and callers are left to rerender;
     * with it the grid is rebuilt, the first movie is preferred and a status message is shown.
     */
    fun clearMovieFilters(
        updateStatus: Boolean = false,
        requestBrowseFocus: Boolean = false
    ) {
        host.activeMovieGenreFilter = ""
        host.activeMovieYearFilter = ""
        host.activeMovieQualityFilter = MovieQualityFilter.ANY
        if (!updateStatus) return
        refreshCurrentMovieDisplay(requestBrowseFocus, true)
        host.updateStatus(host.getString(R.string.status_movie_filters_reset))
    }

    /**
     * An id that is not displayed still records the pending restore and selects index 0. Focus is
     * taken from the category rail first so it does not stay there, and the selection is posted so
     * it runs after the adapter has laid out the new list.
     */
    fun focusMovieCard(targetMovieId: String) {
        if (targetMovieId.isBlank()) return
        val targetIndex = host.displayedMovies.indexOfFirst { it.id == targetMovieId }.takeIf { it >= 0 } ?: 0
        host.pendingMovieGridFocusRestoreId = targetMovieId
        host.movieAdapter.setSelectedId(targetMovieId)
        // Drop focus from the category rail, then settle onto the title card.
        host.binding.movieCategoriesRecycler.clearFocus()
        host.binding.movieRecycler.post {
            host.binding.movieRecycler.setSelectedPosition(targetIndex)
            host.binding.movieRecycler.requestFocus()
        }
    }

    /**
     * Uses the given id or the pending one. Outside browse mode it does nothing unless forced, and
     * if the id is not in the list it keeps the pending id for a later call. Focus is requested
     * only when forced; otherwise just the selected position is set.
     */
    fun restoreMovieGridFocusIfNeeded(targetMovieId: String? = null, force: Boolean = false) {
        val effectiveTargetId = targetMovieId ?: host.pendingMovieGridFocusRestoreId
        if (effectiveTargetId.isBlank()) return
        if (!force && !host.isMovieBrowseMode) return
        val targetIndex = host.displayedMovies.indexOfFirst { it.id == effectiveTargetId }
        if (targetIndex < 0) return
        host.pendingMovieGridFocusRestoreId = ""
        host.movieAdapter.setSelectedId(effectiveTargetId)
        host.binding.movieRecycler.post {
            host.binding.movieRecycler.setSelectedPosition(targetIndex)
            if (force) host.binding.movieRecycler.requestFocus()
        }
    }

    /**
     * Writes one loaded page into the category cache without touching the grid. Page 1 or lower
     * replaces the cache; later pages are added after the existing rows, dropping movies whose
     * display key is already cached or repeats within the page. Zero page size or total falls back
     * to stored values, then to the page's own size.
     */
    fun storeMoviePageResult(categoryId: String, pageResult: MoviePage) {
        val effectivePageSize = pageResult.pageSize.takeIf { it > 0 }
            ?: host.moviePageSizeByCategory[categoryId]
            ?: pageResult.movies.size
        val effectiveTotalCount = pageResult.totalCount.takeIf { it > 0 }
            ?: host.movieTotalCountByCategory[categoryId]
            ?: pageResult.movies.size
        val existingMovies = if (pageResult.page <= 1) {
            emptyList()
        } else {
            host.movieCacheByCategory[categoryId].orEmpty()
        }
        val seenKeys = existingMovies
            .mapTo(HashSet()) { MovieIdentity.movieDisplayKey(it) }
        val pageMovies = MovieIdentity.enrichMoviesWithLocalState(
            movies = pageResult.movies,
            historyMovies = host.movieCatalogSection.movieHistoryForCurrentPortal(),
            favoriteMovieKeys = host.favoriteMovieKeys
        )
            .let { movies ->
                if (pageResult.page > 1) {
                    movies.filter { seenKeys.add(MovieIdentity.movieDisplayKey(it)) }
                } else {
                    movies
                }
            }
        val mergedMovies = if (pageResult.page <= 1) {
            pageMovies
        } else {
            existingMovies + pageMovies
        }
        // Example: lastPage 0, total 95 and page size 40 resolve to max(3, page); a reported
        // lastPage is raised to at least the page number.
        val resolvedLastPage = when {
            pageResult.lastPage > 0 -> max(pageResult.lastPage, pageResult.page)
            effectiveTotalCount > 0 && effectivePageSize > 0 ->
                max(((effectiveTotalCount + effectivePageSize - 1) / effectivePageSize), pageResult.page)
            else -> pageResult.page
        }
        host.movieCacheByCategory[categoryId] = mergedMovies
        host.movieTotalCountByCategory[categoryId] = effectiveTotalCount
        host.movieLastPageByCategory[categoryId] = resolvedLastPage
        host.moviePageSizeByCategory[categoryId] = effectivePageSize
        // The highest page seen is kept, so storing an older page never lowers the loaded-page
        // marker.
        host.movieLoadedPageByCategory[categoryId] = max(host.movieLoadedPageByCategory[categoryId] ?: 0, pageResult.page)
    }

    /**
     * Adds a later page to the category that is showing. Pages not above currentMoviePage are
     * ignored, which drops duplicates and out-of-order results. Rows are deduplicated by movie id
     * here, unlike storeMoviePageResult, which uses display keys.
     */
    fun appendMoviePage(categoryId: String, pageResult: MoviePage) {
        if (pageResult.page <= host.currentMoviePage) return
        val existing = host.movieCacheByCategory[categoryId].orEmpty()
        val existingIds = existing.mapTo(HashSet()) { it.id }
        val incoming = MovieIdentity.enrichMoviesWithLocalState(
            movies = pageResult.movies,
            historyMovies = host.movieCatalogSection.movieHistoryForCurrentPortal(),
            favoriteMovieKeys = host.favoriteMovieKeys
        ).filter { existingIds.add(it.id) }
        val effectivePageSize = pageResult.pageSize.takeIf { it > 0 } ?: host.currentMoviePageSize
        // For search results the total is never below the number of rows held, since the server
        // total may not be usable there.
        val effectiveTotalCount = if (categoryId == "__movie_search__") {
            max(existing.size + incoming.size, host.currentMovieTotalCount)
        } else {
            pageResult.totalCount.takeIf { it > 0 } ?: max(host.currentMovieTotalCount, existing.size + incoming.size)
        }
        host.currentMoviePage = pageResult.page
        host.currentMoviePageSize = effectivePageSize
        host.currentMovieTotalCount = effectiveTotalCount
        // Last-page order: the page's own value, then the known value, then a value inferred from
        // the total and page size, else 0 for unknown.
        host.currentMovieLastPage = when {
            pageResult.lastPage > 0 -> max(pageResult.lastPage, pageResult.page)
            host.currentMovieLastPage > 0 -> max(host.currentMovieLastPage, pageResult.page)
            effectiveTotalCount > 0 && effectivePageSize > 0 -> max(((effectiveTotalCount + effectivePageSize - 1) / effectivePageSize), pageResult.page)
            else -> 0
        }
        // A page that adds nothing new still records its paging state, so
        // hasMoreMoviePagesForCategory and the last-page check can stop further requests; an
        // unknown last page is then set to the current page.
        if (incoming.isEmpty()) {
            if (host.currentMovieLastPage <= 0) host.currentMovieLastPage = host.currentMoviePage
            host.movieLoadedPageByCategory[categoryId] = host.currentMoviePage
            host.movieTotalCountByCategory[categoryId] = host.currentMovieTotalCount
            host.movieLastPageByCategory[categoryId] = host.currentMovieLastPage
            host.moviePageSizeByCategory[categoryId] = host.currentMoviePageSize
            host.movieDetailSection.updateMovieCountText(null)
            return
        }
        val combined = existing + incoming
        // A page shorter than the page size marks the end when no last page is known. Example:
        // page size 40 and 12 rows returned makes this page the last.
        if (host.currentMovieLastPage <= 0 && host.currentMoviePageSize > 0 && pageResult.movies.size < host.currentMoviePageSize) {
            host.currentMovieLastPage = host.currentMoviePage
        }
        host.movieCacheByCategory[categoryId] = combined
        host.displayedMovieBaseSourceMovies = combined
        host.movieLoadedPageByCategory[categoryId] = host.currentMoviePage
        host.movieTotalCountByCategory[categoryId] = host.currentMovieTotalCount
        host.movieLastPageByCategory[categoryId] = host.currentMovieLastPage
        host.moviePageSizeByCategory[categoryId] = host.currentMoviePageSize
        // With no search, filters or sort, the new rows are appended to the adapter and the
        // selection is re-marked; refreshCurrentMovieDisplay then rebuilds from the cache and
        // keeps the selected movie. With transforms, the whole list is filtered again and
        // resubmitted. A category not on screen only has its cache updated.
        if (!hasActiveMovieDisplayTransforms() && host.displayedMovieSourceCategoryId == categoryId) {
            host.displayedMovies = combined
            host.movieAdapter.appendItems(incoming)
            val selectedId = host.selectedMovie?.id?.takeIf { it.isNotBlank() }
            if (selectedId != null) {
                host.movieAdapter.setSelectedId(selectedId)
            }
            host.movieDetailSection.updateMovieCountText(null)
            refreshCurrentMovieDisplay()
        } else if (host.displayedMovieSourceCategoryId == categoryId) {
            host.displayedMovies = buildDisplayedMovieList(combined)
            host.movieAdapter.submitItems(host.displayedMovies)
            host.movieDetailSection.updateMovieCountText(null)
        }
        host.moviePosterPipeline.warmMoviePosterBatch(incoming, maxCount = APPEND_WARM_COUNT, priority = Priority.NORMAL)
        host.moviePosterPipeline.preloadUpcomingMoviePosters()
        val recycler = host.binding.movieRecycler
        // Moves the grid down by one row only if the selected card is still the one that was
        // waiting for more rows and the grid still has focus once the post runs.
        if (recycler.hasFocus()) {
            // Keep focus put. Only scroll when the user was explicitly walking down this
            // same column; otherwise leave the selection and layout untouched.
            host.pendingMovieGridFocusRestoreId = ""
            val waitedId = host.movieGridDownWaitingAnchorId
            host.movieGridDownWaitingAnchorId = ""
            if (waitedId.isNotBlank()) {
                recycler.post {
                    val currentIndex = recycler.selectedPosition
                    val nextIndex = currentIndex + host.movieGridSpanCount.coerceAtLeast(1)
                    val currentIsWaited = host.displayedMovies.getOrNull(currentIndex)?.id == waitedId
                    if (currentIsWaited && recycler.hasFocus() && nextIndex <= host.displayedMovies.lastIndex) {
                        recycler.setSelectedPositionSmooth(nextIndex)
                    }
                }
            }
        } else {
            // When the grid is not focused, any pending focus target is applied now that more rows
            // may contain it.
            restoreMovieGridFocusIfNeeded()
        }
    }

    /**
     * With a known last page, more pages exist only if at least page 1 is loaded and the loaded
     * page is below the last. Example: loaded 2 of 5 gives true; nothing loaded gives false.
     * Otherwise it compares cached rows with the stored total or fallbackCount, and a total of 0
     * or less gives false.
     */
    fun hasMoreMoviePagesForCategory(categoryId: String, fallbackCount: Int): Boolean {
        val loadedPage = host.movieLoadedPageByCategory[categoryId] ?: 0
        val lastPage = host.movieLastPageByCategory[categoryId] ?: 0
        if (lastPage > 0) return loadedPage in 1..<lastPage
        val totalCount = host.movieTotalCountByCategory[categoryId]?.takeIf { it > 0 } ?: fallbackCount
        if (totalCount <= 0) return false
        val cached = host.movieCacheByCategory[categoryId].orEmpty()
        return cached.size < totalCount
    }

    /**
     * Fetches pages in order from startPage, running each fetch one after another, until maxPages
     * fetches are done or a stop rule hits. The rules are an empty page, the known last page
     * reached, a short page, or at least minItems counted from initialCount. Example: initialCount
     * 20 with pages of 20 and minItems 36 stops after one fetch at 40 items.
     */
    suspend fun loadMoviePagesBatch(
        startPage: Int,
        initialCount: Int,
        minItems: Int,
        maxPages: Int,
        fetch: suspend (Int) -> MoviePage
    ): List<MoviePage> {
        val pages = mutableListOf<MoviePage>()
        var page = startPage.coerceAtLeast(1)
        var itemsLoaded = initialCount
        var lastPage = 0
        var pageSize = 0
        var loadedPages = 0
        // loadedPages counts only pages that are followed by another fetch, so the loop makes at
        // most maxPages calls.
        while (loadedPages < maxPages) {
            if (lastPage > 0 && page > lastPage) break
            val moviePage = fetch(page)
            pages += moviePage
            itemsLoaded += moviePage.movies.size
            if (moviePage.lastPage > 0) {
                lastPage = if (lastPage > 0) max(lastPage, moviePage.lastPage) else moviePage.lastPage
            }
            // The page size is taken from each page; a short page means no more pages exist.
            pageSize = moviePage.pageSize.takeIf { it > 0 } ?: moviePage.movies.size
            if (moviePage.movies.isEmpty()) break
            if (lastPage > 0 && moviePage.page >= lastPage) break
            if (pageSize > 0 && moviePage.movies.size < pageSize) break
            if (itemsLoaded >= minItems) break
            page += 1
            loadedPages += 1
        }
        return pages
    }

    /**
     * Groups and synthetic ids return nothing. Rows come from the category's own cache, then
     * matching rows in "all", the displayed grid and the selected movie; the first copy of each
     * display key is kept, so the category cache order comes first.
     */
    fun cachedMoviesForCategory(category: MovieCategory): List<MovieItem> {
        if (category.isGroup || ParentalControl.isSyntheticMovieCategoryId(category.id)) {
            return emptyList()
        }
        val merged = ArrayList<MovieItem>()
        merged += host.movieCacheByCategory[category.id].orEmpty()
        merged += host.movieCacheByCategory["all"].orEmpty().filter { item ->
            item.matchesCategory(category.id)
        }
        merged += host.displayedMovies.filter { it.matchesCategory(category.id) }
        host.selectedMovie?.takeIf { it.matchesCategory(category.id) }?.let { merged += it }
        val unique = HashSet<String>()
        val result = ArrayList<MovieItem>()
        merged.forEach { item ->
            if (unique.add(MovieIdentity.movieDisplayKey(item))) {
                result += item
            }
        }
        return result
    }

    /**
     * Collects cached movies for every child of a group. Child ids are trimmed and lowercased for
     * matching against movie categoryId values, while child caches are read by the raw id. A group
     * with no children returns nothing.
     */
    fun cachedMoviesForMovieGroup(category: MovieCategory): List<MovieItem> {
        if (!category.isGroup) return cachedMoviesForCategory(category)
        val childIds = category.children
            .map { it.id.trim().lowercase(Locale.US) }
            .toSet()
        if (childIds.isEmpty()) return emptyList()

        val seen = LinkedHashSet<String>()
        val result = ArrayList<MovieItem>()
        // Local helper that keeps the first movie for each display key, in the order offered.
        fun offer(item: MovieItem) {
            val key = MovieIdentity.movieDisplayKey(item)
            if (seen.add(key)) result += item
        }
        category.children.forEach { child ->
            host.movieCacheByCategory[child.id].orEmpty().forEach(::offer)
        }
        host.movieCacheByCategory["all"].orEmpty()
            .filter { item -> item.categoryId.trim().lowercase(Locale.US) in childIds }
            .forEach(::offer)
        // Displayed movies are only added when this group is what the grid shows, so another
        // category's list is not mixed in.
        if (host.displayedMovieSourceCategoryId == category.id) {
            host.displayedMovies
                .filter { item -> item.categoryId.trim().lowercase(Locale.US) in childIds }
                .forEach(::offer)
        }
        host.selectedMovie
            ?.takeIf { item -> item.categoryId.trim().lowercase(Locale.US) in childIds }
            ?.let(::offer)
        return result
    }

    /**
     * Sums the children's positive server totals, each falling back to the child's own count.
     * Example: totals 120 and 0 with counts 50 and 30 give 120 + 30 = 150.
     */
    fun resolveMovieGroupTotalCount(category: MovieCategory): Int {
        if (!category.isGroup) return category.movieCount
        return category.children.sumOf { child ->
            host.movieTotalCountByCategory[child.id]?.takeIf { it > 0 } ?: child.movieCount
        }
    }

    /**
     * Round-robin over the group's children, starting at the stored cursor (clamped into range)
     * and returning the first child that still has pages. The cursor moves past the chosen child.
     * Example: three children with cursor 2, where child 2 is done and child 0 is not, returns
     * child 0 and sets the cursor to 1.
     */
    private fun nextMovieGroupChildToPage(group: MovieCategory): MovieCategory? {
        if (!group.isGroup || group.children.isEmpty()) return null
        val children = group.children
        val cursor = host.movieGroupNextChildCursorByGroupId[group.id]?.coerceIn(0, children.lastIndex) ?: 0
        for (offset in children.indices) {
            val index = (cursor + offset) % children.size
            val child = children[index]
            if (hasMoreMoviePagesForCategory(child.id, child.movieCount)) {
                host.movieGroupNextChildCursorByGroupId[group.id] = (index + 1) % children.size
                return child
            }
        }
        return null
    }

    /**
     * Groups only expand or collapse here. Other categories clear filters when a different
     * category is picked, then wait for the parental gate in a coroutine, so selection happens
     * only after access is granted, possibly after an unlock prompt.
     */
    fun openMovieCategory(category: MovieCategory, browseRequested: Boolean = false) {
        if (category.isGroup) {
            toggleMovieCategoryGroup(category)
            return
        }
        if (host.selectedMovieCategory?.id != category.id) {
            clearMovieFilters()
        }
        host.moviePortraitLayout.onCategoryChosen()
        host.lifecycleScope.launch {
            val granted = host.movieParentalGate.ensureMovieCategoryAccessAllowed(category, promptForUnlock = true)
            if (!granted) return@launch
            selectMovieCategory(category, true)
        }
    }

    /**
     * History and favourites are shown from local lists and seeded into the cache as a single
     * page. Groups go to selectMovieGroup. A category with a cache entry renders from it with its
     * stored paging. Any other category loads page 1 from the portal and then more pages in the
     * background.
     */
    fun selectMovieCategory(category: MovieCategory, requestFocus: Boolean) {
        host.selectedMovieCategory = category
        host.activeMovieSearchQuery = ""
        when (category.id) {
            "__movie_history__" -> {
                val history = host.movieCatalogSection.movieHistoryForCurrentPortal()
                seedLocalCategoryCache(category.id, history)
                // A page size of at least 1 keeps renderMovieGrid and paging math from dividing by
                // zero on an empty list.
                applyMovieList(category, history, requestFocus, history.size, 1, 1, pageSize = history.size.coerceAtLeast(1))
                return
            }

            "__movie_favorites__" -> {
                val favorites = host.movieCatalogSection.favoriteMoviesForCurrentPortal()
                seedLocalCategoryCache(category.id, favorites)
                applyMovieList(category, favorites, requestFocus, favorites.size, 1, 1, pageSize = favorites.size.coerceAtLeast(1))
                return
            }
        }

        if (category.isGroup) {
            selectMovieGroup(category, requestFocus)
            return
        }

        host.movieCacheByCategory[category.id]?.let { cached ->
            val totalCount = host.movieTotalCountByCategory[category.id]?.takeIf { it > 0 }
                ?: category.movieCount.takeIf { it > 0 }
                ?: cached.size
            applyMovieList(
                category,
                cached,
                requestFocus,
                totalCount,
                host.movieLoadedPageByCategory[category.id] ?: 1,
                host.movieLastPageByCategory[category.id] ?: 0,
                host.moviePageSizeByCategory[category.id] ?: 0
            )
            return
        }

        // With no connected client the user is told to connect, and the grid keeps what it had.
        val currentClient = host.currentClient ?: run {
            host.updateStatus(host.getString(R.string.status_connect_portal_first), true)
            return
        }
        host.movieCategoryAdapter.setSelectedId(category.id)
        host.binding.movieListHeader.text = MovieBrowseFormatting.movieCategoryDisplayTitle(host, category)
        host.binding.movieCountText.text = host.getString(R.string.movie_titles_count, category.movieCount)
        host.binding.movieListEmptyText.visibility = View.GONE
        host.movieDetailSection.clearMovieSeriesState()
        host.moviePosterPipeline.showMoviePosterState(host.getString(R.string.movie_poster_loading))
        host.setBusy(true, host.getString(R.string.status_loading_movies))
        // The sort key is read once, so all pages of this load use the same server sort.
        val serverSortBy = host.movieSortMode.serverSortBy
        host.lifecycleScope.launch {
            try {
                val moviePage = currentClient.loadMoviePage(
                    category = category,
                    page = 1,
                    pageSize = MovieCatalogSection.MOVIE_PAGE_SIZE,
                    search = "",
                    sortBy = serverSortBy,
                )
                // The result is dropped if the user left the movies page or picked another
                // category while the request was running.
                if (host.currentDestination != NavDestination.MOVIES) return@launch
                if (host.selectedMovieCategory?.id != category.id) return@launch
                storeMoviePageResult(category.id, moviePage)
                applyMovieList(
                    category,
                    moviePage.movies,
                    requestFocus,
                    moviePage.totalCount.takeIf { it > 0 } ?: category.movieCount,
                    moviePage.page,
                    moviePage.lastPage,
                    moviePage.pageSize.takeIf { it > 0 } ?: moviePage.movies.size
                )

                // && binds tighter than ||, so more pages are fetched when the last page is
                // unknown, when it is above 1, or when the first page came back full. An empty
                // first page always stops.
                val needsMore = moviePage.lastPage <= 0 ||
                    moviePage.lastPage > 1 ||
                    moviePage.pageSize > 0 && moviePage.movies.size >= moviePage.pageSize
                if (!needsMore || moviePage.movies.isEmpty()) return@launch

                val pages = loadMoviePagesBatch(
                    startPage = 2,
                    initialCount = moviePage.movies.size,
                    minItems = CATEGORY_INITIAL_MIN_ITEMS,
                    maxPages = CATEGORY_INITIAL_MAX_PAGES
                ) { page ->
                    currentClient.loadMoviePage(
                        category = category,
                        page = page,
                        pageSize = MovieCatalogSection.MOVIE_PAGE_SIZE,
                        search = "",
                        sortBy = serverSortBy,
                    )
                }
                // Each extra page is checked again before it is appended; return@forEach skips
                // only that page, not the rest of the loop.
                pages.forEach { extra ->
                    if (host.currentDestination != NavDestination.MOVIES) return@forEach
                    if (host.selectedMovieCategory?.id != category.id) return@forEach
                    appendMoviePage(category.id, extra)
                }
            } catch (error: Exception) {
                // The rate-limit check only schedules a retry when the message carries a delay;
                // the error status is shown in every case.
                retryCategoryAfterRateLimit(category, requestFocus, error)
                val message = error.message ?: host.getString(R.string.status_movie_load_failed)
                host.updateStatus(host.getString(R.string.status_portal_load_error, message), true)
            } finally {
                // Busy is cleared only while still on the movies page, leaving any busy state set
                // by another page alone.
                if (host.currentDestination == NavDestination.MOVIES) host.setBusy(false)
            }
        }
    }

    /**
     * Remaining retry attempts per category id; an entry is dropped once it runs out or when
     * loadMovieCategory succeeds.
     */
    private val categoryRetries = HashMap<String, Int>()

    // When the portal reports a rate limit with a retry delay, re-open the category
    // after that delay, a few attempts at most, instead of staying empty.
    private fun retryCategoryAfterRateLimit(category: MovieCategory, requestFocus: Boolean, error: Exception) {
        // Only messages that match this pattern with a number of seconds lead to a retry; any
        // other error returns here.
        val seconds = Regex("rate limited; retry after (\\d+)s")
            .find(error.message.orEmpty())?.groupValues?.get(1)?.toLongOrNull() ?: return
        // A category starts with 3 attempts; each scheduled retry uses one, and at 0 the entry is
        // removed without retrying.
        val attempts = categoryRetries.getOrDefault(category.id, 3)
        if (attempts <= 0) {
            categoryRetries.remove(category.id)
            return
        }
        categoryRetries[category.id] = attempts - 1
        // One second is added and the delay clamped to 2..180 s. Example: "retry after 5s" waits
        // 6000 ms, and 0 s waits 2000 ms.
        val waitMs = (seconds + 1).coerceIn(2, 180) * 1000
        host.uiHandler.postDelayed({
            if (host.isFinishing || host.isDestroyed) return@postDelayed
            if (host.currentDestination != NavDestination.MOVIES) return@postDelayed
            if (host.selectedMovieCategory?.id != category.id) return@postDelayed
            // Nothing to do if the category got filled in the meantime.
            if (host.movieCacheByCategory[category.id].orEmpty().isNotEmpty()) return@postDelayed
            selectMovieCategory(category, requestFocus)
        }, waitMs)
    }

    /**
     * Records a local list as a complete single page, so paging checks see no further pages for
     * it.
     */
    private fun seedLocalCategoryCache(categoryId: String, movies: List<MovieItem>) {
        host.movieCacheByCategory[categoryId] = movies
        host.movieTotalCountByCategory[categoryId] = movies.size
        host.movieLastPageByCategory[categoryId] = 1
        host.moviePageSizeByCategory[categoryId] = movies.size.coerceAtLeast(1)
        host.movieLoadedPageByCategory[categoryId] = 1
    }

    /**
     * Clears the selected movie and the pending focus target, since a group's merged list is new.
     * It shows cached child movies at once when there are any, or when nothing is missing, then
     * fetches page 1 for each child that has no cache yet. Without a client, nothing counts as
     * missing.
     */
    private fun selectMovieGroup(category: MovieCategory, requestFocus: Boolean) {
        host.selectedMovieCategory = category
        host.selectedMovie = null
        host.pendingMovieGridFocusRestoreId = ""
        host.activeMovieSearchQuery = ""
        ensureMovieCategoryGroupExpanded(category)
        host.movieCategoryAdapter.setSelectedId(category.id)

        val cached = cachedMoviesForMovieGroup(category)
        val totalCount = resolveMovieGroupTotalCount(category)
        val currentClient = host.currentClient
        val missingChildren = currentClient?.let {
            category.children.filter { child -> host.movieCacheByCategory[child.id].isNullOrEmpty() }
        }.orEmpty()
        // The merged list is cached under the group's id, so later cache reads and paging treat
        // the group like a category.
        if (cached.isNotEmpty() || missingChildren.isEmpty()) {
            host.movieCacheByCategory[category.id] = cached
            applyMovieList(
                category = category,
                movies = cached,
                requestFocus = requestFocus,
                totalCount = totalCount,
                page = 1,
                lastPage = 0,
                pageSize = cached.size.coerceAtLeast(1)
            )
            // Without a browse request, focus stays in the category rail so the user can
            // keep browsing sub-categories with D-pad DOWN.
            if (!requestFocus) focusSelectedMovieCategory()
        }
        if (currentClient == null) {
            if (cached.isEmpty()) host.updateStatus(host.getString(R.string.status_connect_portal_first), true)
            return
        }
        if (missingChildren.isEmpty()) return

        // Keeps the current grid visible when there are cached rows to show; otherwise the grid is
        // cleared to a loading state.
        showMovieGroupLoadingState(category, keepCurrentMoviesVisible = cached.isNotEmpty())
        host.setBusy(true, host.getString(R.string.status_loading_movie_group, MovieBrowseFormatting.sanitizeMovieCategoryDisplayTitle(category.title)))
        val serverSortBy = host.movieSortMode.serverSortBy
        host.lifecycleScope.launch {
            try {
                val loaded = LinkedHashMap<String, MoviePage>()
                // Children load one at a time and the loop stops if the user leaves or changes
                // selection. A failed child is skipped by runCatching, so the others still load.
                for (child in missingChildren) {
                    if (host.currentDestination != NavDestination.MOVIES) return@launch
                    if (host.selectedMovieCategory?.id != category.id) return@launch
                    runCatching {
                        currentClient.loadMoviePage(
                            category = child,
                            page = 1,
                            pageSize = MovieCatalogSection.MOVIE_PAGE_SIZE,
                            search = "",
                            sortBy = serverSortBy,
                        )
                    }.onSuccess { page ->
                        loaded[child.id] = page
                    }
                }
                if (host.currentDestination != NavDestination.MOVIES) return@launch
                if (host.selectedMovieCategory?.id != category.id) return@launch
                // A child cached in the meantime, for example by a paging call, is not replaced by
                // this page 1.
                loaded.forEach { (childId, page) ->
                    if (!host.movieCacheByCategory.containsKey(childId)) storeMoviePageResult(childId, page)
                }
                val merged = cachedMoviesForMovieGroup(category)
                host.movieCacheByCategory[category.id] = merged
                val mergedTotal = resolveMovieGroupTotalCount(category)
                applyMovieList(
                    category = category,
                    movies = merged,
                    requestFocus = requestFocus,
                    totalCount = mergedTotal,
                    page = 1,
                    lastPage = 0,
                    pageSize = merged.size.coerceAtLeast(1)
                )
                // Group content arrives async and rebuilds the rail; refocus the group header
                // (it stays put above the new children) so focus doesn't get stranded.
                if (!requestFocus) host.binding.movieCategoriesRecycler.post { focusSelectedMovieCategory() }
            } finally {
                if (host.currentDestination == NavDestination.MOVIES) host.setBusy(false)
            }
        }
    }

    /**
     * Shows the group's title, its summed count and a loading message. Unless current movies stay
     * visible, it also resets all grid paging state to the group and empties the grid and details.
     */
    private fun showMovieGroupLoadingState(category: MovieCategory, keepCurrentMoviesVisible: Boolean) {
        val title = MovieBrowseFormatting.movieCategoryDisplayTitle(host, category)
        host.binding.movieListHeader.text = title
        host.binding.movieCountText.text = host.getString(R.string.movie_titles_count, resolveMovieGroupTotalCount(category))
        host.binding.movieListEmptyText.text = host.getString(R.string.status_loading_movie_group, title)
        host.binding.movieListEmptyText.visibility = View.VISIBLE
        if (keepCurrentMoviesVisible) return
        host.displayedMovieSourceCategoryId = category.id
        host.displayedMovieBaseSourceMovies = emptyList()
        host.displayedMovies = emptyList()
        host.currentMoviePage = 1
        host.currentMovieLastPage = 0
        host.currentMoviePageSize = 0
        host.currentMovieTotalCount = resolveMovieGroupTotalCount(category)
        host.moviePosterPipeline.resetMoviePosterPreloadState()
        host.movieAdapter.submitItems(emptyList())
        host.movieDetailSection.showMovieDetails(null)
    }

    /**
     * Without a client, it connects when a portal is configured, otherwise it reports an error.
     * With categories already loaded, it reselects the current category, then "all", then the
     * first entry, without a network call. Otherwise it loads the full catalog.
     */
    fun loadMoviesIfNeeded(forceRefresh: Boolean = false) {
        val currentClient = host.currentClient
        if (currentClient == null) {
            if (host.currentPortalConfig != null) {
                host.updateStatus(host.getString(R.string.status_connect_before_movies))
                host.connectPortal()
            } else {
                host.updateStatus(host.getString(R.string.status_connect_portal_first), true)
            }
            return
        }
        if (!forceRefresh && host.movieCategories.isNotEmpty()) {
            val target = host.movieCatalogSection.findMovieCategoryByIdentity(host.selectedMovieCategory)
                ?: host.movieCatalogSection.findMovieCategoryById("all")
                ?: host.movieCategories.firstOrNull()
            if (target != null) {
                selectMovieCategory(target, false)
                return
            }
        }
        host.setBusy(true, host.getString(R.string.status_loading_movies))
        host.lifecycleScope.launch {
            try {
                val loadConfig = host.currentPortalConfig
                // A kept catalog is read on the IO dispatcher and applied at once, so the screen
                // fills before the network load; a forced refresh skips showing it.
                val cachedHomeCatalog = if (loadConfig != null) {
                    withContext(Dispatchers.IO) {
                        loadKeptMovieCatalog(loadConfig)
                    }
                } else {
                    null
                }
                if (cachedHomeCatalog != null && !forceRefresh) {
                    applyMovieCatalog(cachedHomeCatalog, false)
                    host.setBusy(false)
                }
                val catalog = withContext(Dispatchers.IO) {
                    fetchMovieCatalog(currentClient)
                }
                // Re-apply only when nothing was kept, a reload was forced, or the fresh
                // catalog differs from the kept one.
                val shouldApply = cachedHomeCatalog == null ||
                    forceRefresh ||
                    MovieCatalogCache.fingerprint(cachedHomeCatalog) != MovieCatalogCache.fingerprint(catalog)
                if (shouldApply) applyMovieCatalog(catalog, false)
                if (loadConfig != null) {
                    // Saving runs in its own IO coroutine, so the status update does not wait for
                    // the write.
                    host.lifecycleScope.launch(Dispatchers.IO) {
                        saveHomeCatalog(loadConfig, catalog)
                    }
                }
                host.updateStatus(host.getString(R.string.status_movies_catalog_loaded, catalog.movies.size))
            } catch (error: Exception) {
                host.updateStatus(error.message ?: host.getString(R.string.status_movie_load_failed), true)
            } finally {
                host.setBusy(false)
            }
        }
    }

    /**
     * Loads the home catalog in the background, at most one load at a time, and only when "all" is
     * empty, a client exists and the portal reports no active rate limit. Failures are ignored and
     * the flag is cleared in finally, so the next call can try again.
     */
    fun ensureHomeCatalogLoaded() {
        if (homeCatalogLoadInFlight) return
        val cached = host.movieCacheByCategory["all"].orEmpty()
        if (cached.isNotEmpty()) return
        val client = host.currentClient ?: return
        if (client.portalRateLimitRemainingMs() > 0L) return
        homeCatalogLoadInFlight = true
        host.lifecycleScope.launch {
            try {
                val loadConfig = host.currentPortalConfig
                val catalog = withContext(Dispatchers.IO) {
                    fetchHomeCatalog(client)
                }
                applyMovieCatalog(catalog, requestFocus = false)
                if (loadConfig != null) {
                    host.lifecycleScope.launch(Dispatchers.IO) {
                        saveHomeCatalog(loadConfig, catalog)
                    }
                }
            } catch (error: Exception) {
                // Home rows stay empty until the next attempt.
            } finally {
                homeCatalogLoadInFlight = false
            }
        }
    }

    /**
     * Returns the highest adapter position among attached grid children. With none attached it
     * returns the last index of the list, so the distance check treats the view as at the end and
     * lets a load proceed.
     */
    private fun lastVisibleMovieIndex(): Int {
        val recycler = host.binding.movieRecycler
        var lastVisible = -1
        for (index in 0 until recycler.childCount) {
            val pos = recycler.getChildAdapterPosition(recycler.getChildAt(index))
            if (pos != RecyclerView.NO_POSITION && pos > lastVisible) {
                lastVisible = pos
            }
        }
        return if (lastVisible >= 0) lastVisible else host.displayedMovies.lastIndex
    }

    /**
     * Posts the check so it runs after the grid has laid out the rows just added.
     */
    internal fun scheduleMoviePageFollowUp() {
        host.binding.movieRecycler.post {
            loadNextMoviePageIfNeeded()
        }
    }

    /**
     * Loads the next page when the focused or last visible card is within the lookahead of the
     * list end. Each skip logs its reason through pageGate. Only one load runs at a time, and
     * history, favourites and a reached last page never load.
     */
    fun loadNextMoviePageIfNeeded(anchorMovieId: String? = null) {
        val recyclerFocused = host.binding.movieRecycler.hasFocus()
        if (!host.isMovieBrowseMode && !recyclerFocused) {
            pageGate("not_browse_mode")
            return
        }
        if (host.moviePageLoadInProgress) return
        if (host.displayedMovies.isEmpty()) {
            pageGate("no_movies")
            return
        }
        if (host.currentMovieLastPage > 0 && host.currentMoviePage >= host.currentMovieLastPage) {
            pageGate("last_page page=${host.currentMoviePage} last=${host.currentMovieLastPage}")
            return
        }

        // Start pulling the next page well before the user reaches the end of what is
        // loaded, so pagination runs ahead of rendering instead of stalling at the
        // boundary. Keyed off the focused card when known, otherwise the last attached row.
        val lookaheadItems = (host.movieGridSpanCount.coerceAtLeast(1) * PAGE_AHEAD_ROWS)
            .coerceAtLeast(PAGE_AHEAD_MIN)
        val anchorIndex = if (anchorMovieId != null) {
            val found = host.displayedMovies.indexOfFirst { it.id == anchorMovieId }
            if (found >= 0) found else lastVisibleMovieIndex()
        } else {
            lastVisibleMovieIndex()
        }
        // Example: 119 as the last index, anchor 80 and a lookahead of 30 give a gap of 39 > 30,
        // so no load yet.
        if (host.displayedMovies.lastIndex - anchorIndex > lookaheadItems) {
            pageGate("far_from_end last=${host.displayedMovies.lastIndex} anchor=$anchorIndex threshold=$lookaheadItems")
            return
        }

        val currentClient = host.currentClient ?: return
        val activeCategory = host.selectedMovieCategory
        val displayedCategoryId = host.displayedMovieSourceCategoryId
        if (displayedCategoryId == "__movie_history__" || displayedCategoryId == "__movie_favorites__") return
        // When the grid shows a group, the next page comes from one child chosen round-robin,
        // using that child's own loaded-page count. Otherwise the next page after currentMoviePage
        // of the shown category is used.
        val groupToPage = activeCategory?.takeIf {
            it.isGroup && it.id == displayedCategoryId
        }?.let(::nextMovieGroupChildToPage)
        val requestCategoryId = groupToPage?.id
            ?: displayedCategoryId
        val pageToLoad = if (groupToPage != null) {
            (host.movieLoadedPageByCategory[requestCategoryId] ?: 0) + 1
        } else {
            host.currentMoviePage + 1
        }
        // Set before the coroutine starts so a second focus event cannot start a second load;
        // cleared in finally on every path, and also by a full grid render.
        host.moviePageLoadInProgress = true
        val serverSortBy = host.movieSortMode.serverSortBy
        host.lifecycleScope.launch {
            try {
                val moviePage = currentClient.loadMoviePage(
                    category = groupToPage ?: activeCategory ?: MovieCategory(requestCategoryId, "", 0),
                    page = pageToLoad,
                    pageSize = MovieCatalogSection.MOVIE_PAGE_SIZE,
                    search = "",
                    sortBy = serverSortBy,
                )
                if (host.currentDestination != NavDestination.MOVIES) return@launch
                // A late result is dropped if the selected category or the grid's source has
                // changed since the request. A group child's page is still stored while its
                // group is on screen.
                if (host.selectedMovieCategory?.id != activeCategory?.id ||
                    host.displayedMovieSourceCategoryId != displayedCategoryId
                ) return@launch
                // A plain category's page is merged by appendMoviePage; stored first, it would find its
                // rows already cached and show nothing new.
                if (groupToPage != null) {
                    storeMoviePageResult(requestCategoryId, moviePage)
                    activeCategory?.let { group ->
                        host.movieCacheByCategory[group.id] = cachedMoviesForMovieGroup(group)
                    }
                    // The rail is rebuilt so group and child counts show the new totals, then the
                    // header and count are rewritten for the group before the grid is rebuilt from
                    // the merged cache.
                    refreshMovieCategories()
                    host.binding.movieListHeader.text = MovieBrowseFormatting.movieCategoryDisplayTitle(host, activeCategory?.takeIf { it.id == requestCategoryId } ?: groupToPage)
                    host.binding.movieCountText.text = host.getString(R.string.movie_titles_count, resolveMovieGroupTotalCount(activeCategory ?: groupToPage))
                    host.binding.movieListEmptyText.visibility = View.GONE
                    refreshCurrentMovieDisplay()
                } else {
                    appendMoviePage(requestCategoryId, moviePage)
                }
                // When the child just paged has no more pages, the round-robin cursor is advanced
                // past it again before the follow-up check.
                if (groupToPage != null && !hasMoreMoviePagesForCategory(groupToPage.id, groupToPage.movieCount)) {
                    nextMovieGroupChildToPage(activeCategory!!)
                }
                // Checks again after layout, so loading continues while the anchor is still within
                // the lookahead.
                scheduleMoviePageFollowUp()
            } catch (error: Exception) {
                host.updateStatus(error.message ?: host.getString(R.string.status_movie_load_failed), true)
            } finally {
                host.moviePageLoadInProgress = false
            }
        }
    }

    private var homeCatalogLoadInFlight = false
    private var lastPageGate = ""

    /**
     * Logs a gate reason only when it differs from the previous one, so repeated focus events do
     * not spam the log with the same reason.
     */
    private fun pageGate(reason: String) {
        if (reason == lastPageGate) return
        lastPageGate = reason
        AppLogging.i("EvneNix", "movie_page_gate $reason")
    }

    /**
     * Returns every piece of movie state to empty, as before any portal load: categories, caches,
     * paging, selection, filters, failed poster sets and both adapters. It leaves detail mode
     * before browse mode and resets the text fields to their empty defaults.
     */
    fun resetMovieState() {
        host.portalMovieCategories = emptyList()
        host.movieCategories = emptyList()
        host.expandedMovieCategoryGroupId = ""
        host.activeUnlockedMovieCategoryScopeKey = ""
        host.movieCacheByCategory.clear()
        host.movieTotalCountByCategory.clear()
        host.movieLastPageByCategory.clear()
        host.moviePageSizeByCategory.clear()
        host.movieLoadedPageByCategory.clear()
        host.movieGroupNextChildCursorByGroupId.clear()
        host.selectedMovieCategory = null
        host.selectedMovie = null
        host.movieDetailSection.clearMovieSeriesState()
        host.activeMovieSearchQuery = ""
        clearMovieFilters()
        host.displayedMovies = emptyList()
        host.displayedMovieBaseSourceMovies = emptyList()
        host.displayedMovieSourceCategoryId = "all"
        host.currentMoviePage = 1
        host.currentMovieLastPage = 0
        host.currentMoviePageSize = 0
        host.currentMovieTotalCount = 0
        host.moviePageLoadInProgress = false
        host.moviePosterPipeline.resetMoviePosterPreloadState()
        host.failedMoviePosterSources.clear()
        host.failedMoviePosterRequestUrls.clear()
        host.movieCategoryAdapter.submitItems(emptyList())
        host.movieAdapter.submitItems(emptyList())
        setMovieDetailMode(false)
        setMovieBrowseMode(false)
        host.binding.movieCategoriesEmptyText.visibility = View.VISIBLE
        host.binding.movieListEmptyText.visibility = View.VISIBLE
        host.binding.movieListHeader.text = host.getString(R.string.movies_title)
        host.binding.movieCountText.text = host.getString(R.string.movie_titles_count, 0)
        updateMovieHistoryHint()
        host.movieDetailSection.showMovieDetails(null)
        host.refreshSetupPageDetails()
    }

    /**
     * Records the card as the pending focus target, marks it selected and updates the count, then
     * debounces the detail refresh and checks paging with this card as the anchor.
     */
    fun handleMovieGridFocus(movie: MovieItem) {
        // Grid focus only refreshes the preview in place; it never moves focus elsewhere.
        host.pendingMovieGridFocusRestoreId = movie.id
        host.movieAdapter.setSelectedId(movie.id)
        host.movieDetailSection.updateMovieCountText(movie)
        scheduleMovieFocusSettle(movie)
        loadNextMoviePageIfNeeded(movie.id)
    }

    /**
     * Removing the previous callback before posting means only the last card focused within the
     * delay runs the settle runnable; blank ids are ignored.
     */
    private fun scheduleMovieFocusSettle(movie: MovieItem) {
        val movieId = movie.id.takeIf { it.isNotBlank() } ?: return
        host.pendingMovieFocusSettleMovieId = movieId
        host.uiHandler.removeCallbacks(host.movieFocusSettleRunnable)
        host.uiHandler.postDelayed(host.movieFocusSettleRunnable, MOVIE_FOCUS_SETTLE_DELAY_MS)
    }

    /**
     * Clears the pending id as well, so a runnable that has already been dequeued finds no movie
     * to settle.
     */
    fun cancelPendingMovieFocusSettle() {
        host.pendingMovieFocusSettleMovieId = ""
        host.uiHandler.removeCallbacks(host.movieFocusSettleRunnable)
    }

    /**
     * Opens details for the given movie, entering browse mode first if needed. Playback options
     * are prepared and a prefetch may start for whichever movie showMovieDetails left selected.
     */
    fun openMovieDetail(movie: MovieItem) {
        if (!host.isMovieBrowseMode) setMovieBrowseMode(true)
        host.movieDetailSection.showMovieDetails(movie)
        setMovieDetailMode(true, requestFocus = true)
        host.selectedMovie?.let { selected ->
            host.movieDetailSection.prepareMoviePlaybackOptions(selected, true)
        }
        host.selectedMovie?.let { selected ->
            host.movieDetailSection.prefetchMoviePlaybackIfEligible(selected)
        }
    }

    /**
     * Returns a page fetcher for loadMoviePagesBatch that loads one page of the given child by id
     * on the IO dispatcher.
     */
    private fun movieGroupPages(
        client: PortalClient,
        child: MovieCategory,
        serverSortBy: String
    ): suspend (Int) -> MoviePage {
        return { p ->
            withContext(Dispatchers.IO) {
                client.loadMoviesPage(child.id, p, serverSortBy)
            }
        }
    }

    /**
     * Loads a category by id: it stores page 1 and shows it, then, if that page had fewer than 36
     * rows and more exist, fetches up to 11 more pages until 36 rows are loaded. Both results are
     * dropped when the sort mode or the selected category has changed, and failures lead to the
     * rate-limit retry.
     */
    private suspend fun loadMovieCategory(
        serverSortBy: String,
        category: MovieCategory,
        focusFirstItem: Boolean,
        client: PortalClient
    ) {
        try {
            val firstPage = withContext(Dispatchers.IO) {
                client.loadMoviesPage(category.id, 1, serverSortBy)
            }
            // Drop the result if the user changed sort mode or category meanwhile
            if (serverSortBy != host.movieSortMode.serverSortBy || host.selectedMovieCategory?.id != category.id) {
                return
            }

            storeMoviePageResult(category.id, firstPage)
            showWhatIsLoaded(this, category, focusFirstItem)
            host.setBusy(false)

            val listPageSize = firstPage.pageSize.takeIf { it > 0 } ?: 0
            // More exists only when page 1 was non-empty, is below a known last page or has no
            // last page, and was full or had no page size.
            val hasMoreFromServer = firstPage.movies.isNotEmpty() &&
                (firstPage.lastPage <= 0 || firstPage.page < firstPage.lastPage) &&
                (listPageSize <= 0 || firstPage.movies.size >= listPageSize)
            val hasMorePages = hasMoreFromServer && firstPage.movies.size < 36
            if (!hasMorePages) {
                return
            }

            val sizeAfterFirstPage = firstPage.movies.size
            val remainingPages = loadMoviePagesBatch(
                startPage = 2,
                initialCount = sizeAfterFirstPage,
                minItems = 36,
                maxPages = 11,
                fetch = movieGroupPages(client, category, serverSortBy)
            )
            if (serverSortBy != host.movieSortMode.serverSortBy || host.selectedMovieCategory?.id != category.id) {
                return
            }
            if (remainingPages.isEmpty()) {
                return
            }

            // Pages are stored in order, so each one adds after the rows already cached and the
            // loaded-page marker climbs.
            for (pageResult in remainingPages) {
                storeMoviePageResult(category.id, pageResult)
            }
            showWhatIsLoaded(this, category, false)
            categoryRetries.remove(category.id)
        } catch (error: Exception) {
            host.updateStatus(error.message ?: host.getString(R.string.status_movie_load_failed), true)
            retryCategoryAfterRateLimit(category, focusFirstItem, error)
        } finally {
            host.setBusy(false)
        }
    }

    /**
     * Renders whatever the cache holds for the category, using its stored total, loaded page, last
     * page and page size, with defaults of the cached size, 1, 0 and 0.
     */
    private fun showWhatIsLoaded(section: MovieBrowseSection, category: MovieCategory, focusFirstItem: Boolean) {
        section.applyMovieList(category, section.host.movieCacheByCategory[category.id].orEmpty(), focusFirstItem,
            section.host.movieTotalCountByCategory[category.id] ?: section.host.movieCacheByCategory[category.id].orEmpty().size,
            section.host.movieLoadedPageByCategory[category.id] ?: 1, section.host.movieLastPageByCategory[category.id] ?: 0,
            section.host.moviePageSizeByCategory[category.id] ?: 0)
    }
}
