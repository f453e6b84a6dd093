/*
 * Runs the movie options dialog. When it opens, it copies the host activity's sort mode, poster
 * size, font size and movie filters into draft fields, and clears any filter value that the loaded
 * movies no longer offer. The inner OptionViews class then builds the dialog, and clicks inside it
 * change only those drafts. Applying compares each draft with the host's live value and acts only
 * on the ones that differ: a new sort reloads the source, filter changes refresh the display,
 * poster size resizes the grids and font size rescales text. Grid sizing and adapter text refresh
 * are also exposed for the activity to call directly, and all lasting state is read from and
 * written to the host.
 */
package com.evnenix.tv.main

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.evnenix.tv.AppAppearanceHelper
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.AppLook
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.data.AppFontSizeStorage
import com.evnenix.tv.data.MoviePosterSizeStorage
import com.evnenix.tv.model.AppFontSizeMode
import com.evnenix.tv.model.HomeLayoutMode
import com.evnenix.tv.model.MoviePosterSizeMode
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.resolveThemeDrawable
import java.util.Locale
import kotlin.math.max

/**
 * All reads and writes of movie state go through the host activity. This class keeps only the
 * dialog drafts, the current tab and the current filter type, and each of these is reseeded from
 * the host whenever the menu opens.
 */
internal class MovieOptionsSection(private val host: MainActivity) {

    /**
     * The active tab for the dialog. It is reset to SORT on every opening and decides which view
     * gets focus when the dialog shows.
     */
    private var currentTab: MovieOptionsTab = MovieOptionsTab.SORT
    /**
     * The filter type whose values fill the right-hand value column.
     */
    private var currentFilterType: MovieFilterType = MovieFilterType.GENRE
    /**
     * The drafts below are edited by the dialog and reach the host only through
     * applyDraftSelections. If the dialog is dismissed any other way, they are simply overwritten
     * the next time the menu opens.
     */
    private var draftSortMode: MovieSortMode = MovieSortMode.DEFAULT
    /**
     * An empty string stands for "no genre filter". Any other value is compared with genres
     * case-insensitively.
     */
    private var draftGenreFilter: String = ""
    /**
     * A year held as text. An empty string means no year filter, and a value must match an
     * available year string exactly.
     */
    private var draftYearFilter: String = ""
    private var draftQualityFilter: MovieQualityFilter = MovieQualityFilter.ANY
    private var draftPosterSize: MoviePosterSizeMode = MoviePosterSizeMode.STANDARD
    private var draftFontSize: AppFontSizeMode = AppFontSizeMode.STANDARD

    /**
     * Each call builds a fresh dialog with new views. Drafts are reseeded from the host here, so
     * edits from an earlier opening that were never applied are discarded.
     */
    fun showMovieOptionsMenu() {
        val themed = ContextThemeWrapper(host, AppLook.dialogTheme(host))
        // The available values are gathered before the drafts are seeded, because each filter
        // draft is checked against them.
        val availableGenres = currentMovieAvailableGenres()
        val availableYears = currentMovieAvailableYears()
        val availableQualities = currentMovieAvailableQualityFilters()
        currentTab = MovieOptionsTab.SORT
        draftSortMode = host.movieSortMode
        draftPosterSize = host.moviePosterSizeMode
        draftFontSize = host.appFontSizeMode
        // A genre filter survives only if some available genre matches it, ignoring case. The
        // host's own spelling is kept: "drama" against an available "Drama" stays "drama". A
        // filter with no match becomes empty, so applying afterwards writes the cleared value back
        // to the host.
        draftGenreFilter = host.activeMovieGenreFilter.let { current ->
            if (current.isNotBlank() && availableGenres.any { it.equals(current, ignoreCase = true) }) {
                current
            } else {
                ""
            }
        }
        // The year filter must be present exactly in the available list. For example, "2019" with
        // years ["2021", "2020"] becomes empty.
        draftYearFilter = host.activeMovieYearFilter.let { current ->
            if (current.isNotBlank() && current in availableYears) current else ""
        }
        // ANY is always kept. Any other quality falls back to ANY when no loaded movie has that
        // quality.
        draftQualityFilter = host.activeMovieQualityFilter.let { current ->
            if (current == MovieQualityFilter.ANY || current in availableQualities) current else MovieQualityFilter.ANY
        }
        // The column that opens first belongs to the first active filter in the order genre, year,
        // quality. For example, no genre plus year "2019" opens YEAR, and no active filter opens
        // GENRE.
        currentFilterType = when {
            draftGenreFilter.isNotBlank() -> MovieFilterType.GENRE
            draftYearFilter.isNotBlank() -> MovieFilterType.YEAR
            draftQualityFilter != MovieQualityFilter.ANY -> MovieFilterType.QUALITY
            else -> MovieFilterType.GENRE
        }

        // OptionViews captures the available lists as computed above, so they stay fixed while
        // this dialog is open.
        val views = OptionViews(
            themed = themed,
            availableGenres = availableGenres,
            availableYears = availableYears,
            availableQualities = availableQualities
        )
        // build() must come before show(), because show() uses the dialog field that build()
        // assigns.
        views.build()
        views.show()
    }

    /**
     * Each draft is compared with the host's current value, and only the parts that differ are
     * applied. When the host and the drafts already agree, nothing is written and no status is
     * posted.
     */
    private fun applyDraftSelections() {
        val sortChanged = draftSortMode != host.movieSortMode
        val posterChanged = draftPosterSize != host.moviePosterSizeMode
        val fontChanged = draftFontSize != host.appFontSizeMode
        // A single flag covers all three filters. Changing only the quality counts the same as
        // changing the genre.
        val filterChanged = draftGenreFilter != host.activeMovieGenreFilter || draftYearFilter != host.activeMovieYearFilter ||
            draftQualityFilter != host.activeMovieQualityFilter
        if (!sortChanged && !posterChanged && !fontChanged && !filterChanged) {
            return
        }
        // The filters narrow the loaded list on the device; a new sort reloads it, filtered, anyway.
        host.activeMovieGenreFilter = draftGenreFilter
        host.activeMovieYearFilter = draftYearFilter
        host.activeMovieQualityFilter = draftQualityFilter
        // The refresh focuses the first movie in the grid. When the sort also changed, this
        // refresh is skipped, because the sort reload below rebuilds the display anyway.
        if (filterChanged && !sortChanged) host.movieBrowseSection.refreshCurrentMovieDisplay(requestBrowseFocus = true, focusFirstMovie = true)
        if (sortChanged) {
            applyMovieSortMode(draftSortMode, requestBrowseFocus = true)
        }
        if (posterChanged) {
            // Poster size is saved to storage here, and focus is asked back on the movie grid.
            applyMoviePosterSizeMode(draftPosterSize, persist = true, requestBrowseFocus = true)
        }
        if (fontChanged) {
            applyAppFontSizeMode(draftFontSize, persist = true)
        }
        // The sort-specific message appears only when sort was the sole change. It repeats the
        // message applyMovieSortMode just posted. Any mix of changes, for example sort plus poster
        // size, replaces it with the generic "options applied" message.
        host.updateStatus(
            if (sortChanged && !posterChanged && !fontChanged && !filterChanged) {
                host.getString(
                    R.string.status_movie_sort_applied,
                    currentMovieSortLabel()
                )
            } else {
                host.getString(R.string.status_movie_options_applied)
            }
        )
    }

    /**
     * Stores the new sort mode on the host before anything else, then reloads the movie source
     * through reloadMovieSourceForServerSort. The status label is read afterwards, so it names the
     * new mode.
     */
    fun applyMovieSortMode(
        sortMode: MovieSortMode,
        requestBrowseFocus: Boolean
    ) {
        host.movieSortMode = sortMode
        reloadMovieSourceForServerSort(requestBrowseFocus)
        host.updateStatus(
            host.getString(
                R.string.status_movie_sort_applied,
                currentMovieSortLabel()
            )
        )
    }

    /**
     * Reads the host's mode, not the draft. Callers therefore set host.movieSortMode before asking
     * for the label.
     */
    private fun currentMovieSortLabel(): String = host.getString(host.movieSortMode.labelResId)

    /**
     * Empties every per-category page cache and the group child cursors, and puts paging back to
     * page 1 with zero page size, last page and total. It also clears both displayed lists and the
     * page-load flag, so the reload that follows starts from an empty state.
     */
    private fun clearMovieServerPageCachesForSort() {
        host.movieCacheByCategory.clear()
        host.movieTotalCountByCategory.clear()
        host.movieLastPageByCategory.clear()
        host.moviePageSizeByCategory.clear()
        host.movieLoadedPageByCategory.clear()
        host.movieGroupNextChildCursorByGroupId.clear()
        host.currentMoviePage = 1
        host.currentMovieLastPage = 0
        host.currentMoviePageSize = 0
        host.currentMovieTotalCount = 0
        host.displayedMovieBaseSourceMovies = emptyList()
        host.displayedMovies = emptyList()
        host.moviePageLoadInProgress = false
    }

    /**
     * Picks what to reload after the caches are cleared. An active search is rerun first;
     * otherwise, with no usable category, the display is refreshed; otherwise the chosen category
     * is selected again.
     */
    private fun reloadMovieSourceForServerSort(requestBrowseFocus: Boolean) {
        val searchQuery = host.activeMovieSearchQuery
        // The category is resolved before the caches are cleared. The lookup tries, in order: the
        // catalog match for the selected category's identity, the selected object itself, the
        // category with id "all", and the first known category. It is null only when all four
        // fail.
        val fallbackCategory = host.movieCatalogSection.findMovieCategoryByIdentity(host.selectedMovieCategory)
            ?: host.selectedMovieCategory
            ?: host.movieCatalogSection.findMovieCategoryById("all")
            ?: host.movieCategories.firstOrNull()

        clearMovieServerPageCachesForSort()
        when {
            // The stored query is blanked and the saved text is passed to runMovieSearch, so the
            // search runs again with the new sort mode.
            searchQuery.isNotBlank() -> {
                host.activeMovieSearchQuery = ""
                host.movieSearchSection.runMovieSearch(searchQuery, requestBrowseFocus)
            }

            // With no category at all, this only refreshes the display from the lists that were
            // just emptied.
            fallbackCategory == null -> {
                host.movieBrowseSection.refreshCurrentMovieDisplay(
                    requestBrowseFocus = requestBrowseFocus,
                    focusFirstMovie = true
                )
            }

            else -> host.movieBrowseSection.selectMovieCategory(
                category = fallbackCategory,
                requestFocus = requestBrowseFocus
            )
        }
    }

    /**
     * changed is taken before the assignment, because it decides whether the grids must be
     * resized. persist controls whether the mode is also written to MoviePosterSizeStorage.
     */
    fun applyMoviePosterSizeMode(
        mode: MoviePosterSizeMode,
        persist: Boolean,
        requestBrowseFocus: Boolean = false
    ) {
        val changed = host.moviePosterSizeMode != mode
        host.moviePosterSizeMode = mode
        if (persist) {
            MoviePosterSizeStorage.save(host, mode)
        }
        updateMovieOptionsButtonLabel()
        // Focus target: the selected movie's id if it is not blank, otherwise the id of the first
        // displayed movie. It is null when neither exists.
        val targetId = host.selectedMovie?.id?.takeIf { it.isNotBlank() }
            ?: host.displayedMovies.firstOrNull()?.id

        // The pending restore id is recorded and browse mode switched on before any resize, so
        // that the later focus restore finds the target.
        if (requestBrowseFocus && targetId != null) {
            host.pendingMovieGridFocusRestoreId = targetId
            host.movieBrowseSection.setMovieBrowseMode(true)
        }

        // When the mode is unchanged, no sizing work is done. A forced focus restore still happens
        // if focus was requested.
        if (!changed) {
            if (requestBrowseFocus) {
                host.movieBrowseSection.restoreMovieGridFocusIfNeeded(force = true)
            }
            return
        }

        applyMovieGridSizing(requestBrowseFocus)
    }

    /**
     * The adapters take the effective mode from the poster pipeline, which can differ from the
     * stored mode. In the modern home layout the grid width comes from the stored mode instead:
     * COMPACT 9 columns, STANDARD 8, LARGE 7. Every other layout uses the effective mode's span
     * count.
     */
    private fun applyMovieGridSizing(requestBrowseFocus: Boolean) {
        val mode = host.moviePosterPipeline.effectiveMoviePosterSizeMode()
        host.movieAdapter.setPosterSizeMode(mode)
        host.homeMovieHistoryAdapter.setPosterSizeMode(mode)
        val visualColumns = if (host.homeLayoutMode == HomeLayoutMode.MODERN) {
            when (host.moviePosterSizeMode) {
                MoviePosterSizeMode.COMPACT -> 9
                MoviePosterSizeMode.STANDARD -> 8
                MoviePosterSizeMode.LARGE -> 7
            }
        } else {
            mode.spanCount
        }
        host.listWiringSection.configureMovieLeanbackGrid(visualColumns)
        // The history grid always follows the effective mode's span count. Its prefetch covers two
        // rows, for example 10 items at 5 columns.
        host.homeMovieHistoryLayoutManager.spanCount = mode.spanCount
        host.homeMovieHistoryLayoutManager.setInitialPrefetchItemCount(mode.spanCount * 2)
        // View caches scale with the column count but have floors. At 8 columns the cache holds 56
        // views and the pool 96. At 3 columns the floors apply: max(21, 24) = 24 and max(36, 48) =
        // 48.
        host.binding.movieRecycler.setItemViewCacheSize(max(visualColumns * 7, 24))
        host.binding.movieRecycler.recycledViewPool.setMaxRecycledViews(0, max(visualColumns * 12, 48))
        // History row caches follow the same idea. Span 5 gives a cache of 15 and a pool of 20,
        // while span 3 hits the floors of 12 and 16.
        host.binding.homeMovieHistoryRecycler.setItemViewCacheSize(max(mode.spanCount * 3, 12))
        host.binding.homeMovieHistoryRecycler.recycledViewPool.setMaxRecycledViews(0, max(mode.spanCount * 4, 16))
        // Preload bookkeeping is reset before the anchor is chosen and the relayout is posted.
        host.moviePosterPipeline.resetMoviePosterPreloadState()
        // The anchor is read now, before layout, so it reflects the item that had focus or
        // selection at the old size.
        val anchorId = currentMovieGridAnchorId()
        if (requestBrowseFocus && anchorId != null) {
            // Storing the anchor as the pending restore id makes a later currentMovieGridAnchorId
            // call return it first.
            host.pendingMovieGridFocusRestoreId = anchorId
        }
        // The outer post asks both recyclers for layout on a later turn of the main thread queue.
        // The nested post runs after that, so rebinding and focus happen once the layout request
        // has been queued.
        host.binding.movieRecycler.post {
            host.binding.movieRecycler.requestLayout()
            host.binding.homeMovieHistoryRecycler.requestLayout()
            host.binding.movieRecycler.post {
                // Poster bindings are refreshed only while the movies destination is current.
                if (host.currentDestination == NavDestination.MOVIES) {
                    host.movieAdapter.refreshPosterBindings()
                }
                // The anchor gets focus only when the movie grid is showing in browse mode. In
                // every other case, posters around the anchor are preloaded instead.
                if (host.currentDestination == NavDestination.MOVIES && host.isMovieBrowseMode) {
                    host.movieBrowseSection.restoreMovieGridFocusIfNeeded(anchorId, force = requestBrowseFocus)
                } else {
                    host.moviePosterPipeline.preloadUpcomingMoviePosters(anchorId)
                }
            }
        }
    }

    /**
     * Returns the first non-blank id from: the pending restore id, the focused child's String tag,
     * the movie at the grid's selected or focused position, the selected movie, and the first
     * displayed movie. It returns null when all of these are missing or blank.
     */
    private fun currentMovieGridAnchorId(): String? {
        host.pendingMovieGridFocusRestoreId.takeIf { it.isNotBlank() }?.let { return it }
        (host.binding.movieRecycler.focusedChild?.tag as? String)?.takeIf { it.isNotBlank() }?.let { return it }
        // A position outside displayedMovies gives null through getOrNull. The lookup then moves
        // on to the selected movie.
        val selectedFromAdapter = movieGridSelectedPosition()
            .takeIf { it != RecyclerView.NO_POSITION }
            ?.let(host.displayedMovies::getOrNull)
            ?.id
            ?.takeIf { it.isNotBlank() }
        if (selectedFromAdapter != null) {
            return selectedFromAdapter
        }
        host.selectedMovie?.id?.takeIf { it.isNotBlank() }?.let { return it }
        return host.displayedMovies.firstOrNull()?.id?.takeIf { it.isNotBlank() }
    }

    /**
     * Prefers the grid's own selected position. If there is none, it falls back to the adapter
     * position of the focused child, and returns NO_POSITION when no child has focus.
     */
    private fun movieGridSelectedPosition(): Int {
        val recycler = host.binding.movieRecycler
        val selectedPosition = recycler.selectedPosition
        if (selectedPosition != RecyclerView.NO_POSITION) {
            return selectedPosition
        }
        val focusedChild = recycler.focusedChild ?: return RecyclerView.NO_POSITION
        return recycler.getChildAdapterPosition(focusedChild)
    }

    /**
     * Sets the mode on the host, saves it unless persist is false, and rescales text across the
     * whole view tree from the root. The text colour override is applied after scaling, and then
     * every list adapter is told to rebind so recycled rows pick up the new size.
     */
    fun applyAppFontSizeMode(
        fontSizeMode: AppFontSizeMode,
        persist: Boolean = true
    ) {
        host.appFontSizeMode = fontSizeMode
        if (persist) {
            AppFontSizeStorage.save(host, fontSizeMode)
        }
        AppFontScaleHelper.applyToViewTree(host.binding.root)
        AppAppearanceHelper.applyTextColorOverrideToViewTree(host.binding.root)
        refreshScaledTextAdapters()
    }

    /**
     * A public entry point to the private adapter refresh.
     */
    fun refreshScaledTextAdaptersPublic() {
        refreshScaledTextAdapters()
    }

    /**
     * A public entry point to the private grid sizing, without the mode checks done in
     * applyMoviePosterSizeMode.
     */
    fun applyMovieGridSizingPublic(requestBrowseFocus: Boolean) {
        applyMovieGridSizing(requestBrowseFocus)
    }

    /**
     * Returns early until the binding is initialized, since the adapters are reached through the
     * host. Otherwise it notifies a full data change on each listed adapter so every visible row
     * binds again with the current text settings.
     */
    private fun refreshScaledTextAdapters() {
        if (!host.isBindingInitialized) {
            return
        }
        host.categoryAdapter.notifyDataSetChanged()
        host.channelAdapter.notifyDataSetChanged()
        host.liveBrowseChannelAdapter.notifyDataSetChanged()
        host.movieCategoryAdapter.notifyDataSetChanged()
        host.movieAdapter.notifyDataSetChanged()
        host.homeLiveHistoryAdapter.notifyDataSetChanged()
        host.homeMovieHistoryAdapter.notifyDataSetChanged()
        host.seriesSeasonAdapter.notifyDataSetChanged()
        host.seriesBrowserAdapter.notifyDataSetChanged()
        host.serverPortalAdapter.notifyDataSetChanged()
        host.settingsTvCategoryAdapter.notifyDataSetChanged()
        host.settingsMovieCategoryAdapter.notifyDataSetChanged()
    }

    /**
     * Always sets the same fixed string resource, whatever the poster or font mode is.
     */
    fun updateMovieOptionsButtonLabel() {
        host.binding.movieOptionsButtonLabel.text = host.getString(R.string.movie_options_button)
    }

    /**
     * Returns focus to the control that opened the menu: the home display button on HOME, the
     * options button on MOVIES. Any other destination is left as it is.
     */
    private fun requestMovieOptionsTriggerFocus() {
        when (host.currentDestination) {
            NavDestination.HOME -> {
                host.binding.homeDisplayButton.requestFocus()
            }

            NavDestination.MOVIES -> {
                host.binding.movieOptionsButton.requestFocus()
            }

            else -> Unit
        }
    }

    /**
     * Genres come from the base source list, not the filtered one. Duplicates that differ only in
     * case collapse to the first spelling, and the result is sorted ignoring case: "Drama",
     * "drama", "Action" gives ["Action", "Drama"].
     */
    private fun currentMovieAvailableGenres(): List<String> {
        return host.displayedMovieBaseSourceMovies
            .flatMap(BrowseFiltering::extractMovieGenres)
            .distinctBy { it.lowercase(Locale.US) }
            .sortedBy { it.lowercase(Locale.US) }
    }

    /**
     * Only movies with a year sort value count. Years are de-duplicated, sorted newest first and
     * turned into strings: 2019, 2021, 2019 gives ["2021", "2019"].
     */
    private fun currentMovieAvailableYears(): List<String> {
        return host.displayedMovieBaseSourceMovies
            .mapNotNull(BrowseFiltering::movieYearSortValue)
            .distinct()
            .sortedDescending()
            .map(Int::toString)
    }

    /**
     * Keeps the enum order, leaves out ANY, and keeps a quality only if at least one base movie is
     * detected with it. This costs one detection per movie for each quality checked.
     */
    private fun currentMovieAvailableQualityFilters(): List<MovieQualityFilter> {
        return MovieQualityFilter.entries
            .filter { it != MovieQualityFilter.ANY }
            .filter { filter ->
                host.displayedMovieBaseSourceMovies.any {
                    BrowseFiltering.detectMovieQuality(it) == filter
                }
            }
    }

    /**
     * One instance is made per opening of the dialog. It builds the view tree, wires explicit
     * focus links between views by id, and reads and writes the outer section's drafts directly.
     */
    private inner class OptionViews(
        private val themed: ContextThemeWrapper,
        private val availableGenres: List<String>,
        private val availableYears: List<String>,
        private val availableQualities: List<MovieQualityFilter>
    ) {
        /**
         * These insertion-ordered maps keep enum order. The refresh methods rely on that order to
         * chain up and down focus from one entry to the next.
         */
        private val tabViews = linkedMapOf<MovieOptionsTab, TextView>()
        private val sortRows = linkedMapOf<MovieSortMode, LinearLayout>()
        private val sortSwitches = linkedMapOf<MovieSortMode, SwitchMaterial>()
        private val filterTypeViews = linkedMapOf<MovieFilterType, TextView>()
        private val posterButtons = linkedMapOf<MoviePosterSizeMode, RadioButton>()
        private val fontButtons = linkedMapOf<AppFontSizeMode, RadioButton>()

        /**
         * Assigned in build(). Every refresh reads applyView, which buildButtons sets near the end
         * of build(), so refreshes run only from the show listener onward.
         */
        private lateinit var sortContainer: LinearLayout
        private lateinit var filterContainer: LinearLayout
        private lateinit var filterTypeColumn: LinearLayout
        private lateinit var filterValueColumn: LinearLayout
        private lateinit var posterContainer: LinearLayout
        private lateinit var fontSizeContainer: LinearLayout
        private lateinit var applyView: TextView
        private lateinit var resetView: TextView
        private lateinit var cancelView: TextView
        private lateinit var dialog: AlertDialog
        /**
         * Stays true unless Apply or a sort row was clicked. The dismiss listener returns focus to
         * the trigger only while it is still true.
         */
        private var dismissedWithoutApplying: Boolean = true
        /**
         * The value view added just before the current one during a render. addValueOption uses it
         * to link up and down focus.
         */
        private var previousValueView: TextView? = null
        /**
         * firstValueView and selectedValueView are reset on each render. The selected view, or
         * failing that the first, becomes the right-focus target of the type column.
         */
        private var firstValueView: TextView? = null
        private var selectedValueView: TextView? = null

        /**
         * Builds containers first, then the rows, then the buttons, and finally the dialog. Text,
         * check states and focus links are filled in later by showVisibleTabContent, once the
         * dialog is shown.
         */
        fun build() {
            val root = LinearLayout(themed).apply {
                orientation = LinearLayout.VERTICAL
            }
            val tabRow = LinearLayout(themed).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            val contentFrame = LinearLayout(themed).apply {
                orientation = LinearLayout.VERTICAL
            }
            val buttonRow = LinearLayout(themed).apply {
                orientation = LinearLayout.HORIZONTAL
            }

            sortContainer = LinearLayout(themed).apply { this.orientation = LinearLayout.VERTICAL }
            filterContainer = LinearLayout(themed).apply { this.orientation = LinearLayout.HORIZONTAL }
            filterTypeColumn = LinearLayout(themed).apply { this.orientation = LinearLayout.VERTICAL }
            filterValueColumn = LinearLayout(themed).apply { this.orientation = LinearLayout.VERTICAL }
            posterContainer = LinearLayout(themed).apply { this.orientation = LinearLayout.VERTICAL }
            fontSizeContainer = LinearLayout(themed).apply { this.orientation = LinearLayout.VERTICAL }

            buildTabs(tabRow)
            buildSortRows()
            buildFilterTypeRows()
            buildPosterRows()
            buildFontRows()
            // With weights 1 and 1.35, the value column gets about 57% of the leftover width and
            // the type column the rest, less a 10dp gap.
            filterContainer.addView(
                filterTypeColumn,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = host.dpToPx(10)
                }
            )
            filterContainer.addView(
                filterValueColumn,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.35f)
            )
            // All four containers are stacked in one frame. Their visibility decides which of them
            // shows.
            contentFrame.addView(
                sortContainer,
                matchWidthWrapHeight()
            )
            contentFrame.addView(
                filterContainer,
                matchWidthWrapHeight()
            )
            contentFrame.addView(
                posterContainer,
                matchWidthWrapHeight()
            )
            contentFrame.addView(
                fontSizeContainer,
                matchWidthWrapHeight()
            )
            buildButtons(buttonRow)

            // The content goes first, followed by the tab row and then the button row. An 8dp gap
            // separates the content from the rows below.
            root.addView(
                contentFrame,
                matchWidthWrapHeight().apply {
                    bottomMargin = host.dpToPx(8)
                }
            )
            root.addView(tabRow, matchWidthWrapHeight())
            root.addView(buttonRow, matchWidthWrapHeight())

            dialog = host.appDialogBuilder()
                .setTitle(
                    host.dialogStyledText(
                        host.getString(R.string.movie_sort_dialog_title),
                        R.attr.stbColorTextSoft
                    )
                )
                .setView(host.dialogContentView(root))
                .create()
            // When the dialog shows, all views are refreshed and focus goes to the current tab's
            // anchor.
            dialog.setOnShowListener {
                showVisibleTabContent()
                currentTabAnchorView()?.requestFocus()
            }
            // Leaving through Cancel or back sends focus back to the control that opened the menu.
            dialog.setOnDismissListener {
                if (dismissedWithoutApplying) {
                    requestMovieOptionsTriggerFocus()
                }
            }
        }

        fun show() {
            host.showAppDialog(dialog)
        }

        private fun matchWidthWrapHeight(): LinearLayout.LayoutParams {
            return LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        /**
         * Creates one equal-width tab per entry of MOVIE_OPTIONS_TABS, with an 8dp margin after
         * every tab but the last. Either focus or a click selects the tab.
         */
        private fun buildTabs(tabRow: LinearLayout) {
            MOVIE_OPTIONS_TABS.forEachIndexed { index, tab ->
                val view = createBaseTabView().apply {
                    text = host.getString(tab.labelResId)
                    setOnClickListener { selectTab(tab) }
                    setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) {
                            selectTab(tab)
                        }
                    }
                }
                tabRow.addView(
                    view,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        if (index < MOVIE_OPTIONS_TABS.lastIndex) {
                            marginEnd = host.dpToPx(8)
                        }
                    }
                )
                tabViews[tab] = view
            }
        }

        /**
         * Reselecting the current tab does nothing, so a repeated focus change does not rerun the
         * full refresh.
         */
        private fun selectTab(tab: MovieOptionsTab) {
            if (currentTab == tab) {
                return
            }
            currentTab = tab
            showVisibleTabContent()
        }

        /**
         * Relabels each tab and colours the active one with the soft text colour, the others with
         * the normal text colour.
         */
        private fun refreshTabViews() {
            tabViews.forEach { (tab, view) ->
                view.text = host.getString(tab.labelResId)
                view.setTextColor(
                    resolveThemeColor(
                        host,
                        if (tab == currentTab) R.attr.stbColorTextSoft else R.attr.stbColorText
                    )
                )
            }
        }

        /**
         * Each sort row is a focusable 48dp-minimum line with a label and a switch. The switch is
         * neither clickable nor focusable, so the row takes both focus and clicks.
         */
        private fun buildSortRows() {
            MovieSortMode.entries.forEachIndexed { index, mode ->
                val row = LinearLayout(themed).apply {
                    id = View.generateViewId()
                    background = resolveThemeDrawable(context, R.attr.stbListItemBackground)
                    isFocusable = true
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = host.dpToPx(48)
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(host.dpToPx(16), host.dpToPx(8), host.dpToPx(10), host.dpToPx(8))
                }
                val textView = TextView(themed).apply {
                    text = host.getString(mode.labelResId)
                    setTextColor(resolveThemeColor(host, R.attr.stbColorText))
                    textSize = 16f
                }
                row.addView(
                    textView,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )

                val toggle = SwitchMaterial(themed).apply {
                    id = View.generateViewId()
                    isClickable = false
                    isFocusable = false
                    text = ""
                    minWidth = host.dpToPx(44)
                    thumbTintList = AppCompatResources.getColorStateList(
                        themed,
                        R.color.settings2_switch_thumb_tint
                    )
                    trackTintList = AppCompatResources.getColorStateList(
                        themed,
                        R.color.settings2_switch_track_tint
                    )
                }
                row.addView(
                    toggle,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                sortSwitches[mode] = toggle

                // Choosing a sort applies at once. It also applies any filter, poster or font
                // drafts already changed in this dialog, then closes it.
                row.setOnClickListener {
                    draftSortMode = mode
                    refreshSortViews()
                    dismissedWithoutApplying = false
                    applyDraftSelections()
                    dialog.dismiss()
                }
                sortContainer.addView(
                    row,
                    matchWidthWrapHeight().apply {
                        if (index < MovieSortMode.entries.lastIndex) {
                            bottomMargin = host.dpToPx(10)
                        }
                    }
                )
                sortRows[mode] = row
            }
        }

        /**
         * Checks only the draft mode's switch. The first row links up to the SORT tab (NO_ID when
         * there is none), each row links to its neighbours, and the last row links down to Apply.
         */
        private fun refreshSortViews() {
            val firstFocusId = tabViews[MovieOptionsTab.SORT]?.id ?: View.NO_ID
            val viewsInOrder = sortRows.entries.toList()
            viewsInOrder.forEachIndexed { index, (mode, row) ->
                sortSwitches[mode]?.isChecked = mode == draftSortMode
                row.nextFocusUpId = if (index > 0) viewsInOrder[index - 1].value.id else firstFocusId
                row.nextFocusDownId = if (index < viewsInOrder.lastIndex) viewsInOrder[index + 1].value.id else applyView.id
            }
        }

        /**
         * Type labels are filled in by refreshFilterTypeViews. Focusing a type selects it, so
         * moving down the column swaps the value column as focus passes.
         */
        private fun buildFilterTypeRows() {
            MovieFilterType.entries.forEachIndexed { index, type ->
                val view = createBaseOptionView().apply {
                    setOnClickListener { selectFilterType(type) }
                    setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) {
                            selectFilterType(type)
                        }
                    }
                }
                filterTypeColumn.addView(
                    view,
                    matchWidthWrapHeight().apply {
                        if (index < MovieFilterType.entries.lastIndex) {
                            bottomMargin = host.dpToPx(10)
                        }
                    }
                )
                filterTypeViews[type] = view
            }
        }

        /**
         * Switching type relabels the column, with brackets moving to the new type, and rebuilds
         * the value list without moving focus.
         */
        private fun selectFilterType(type: MovieFilterType) {
            if (currentFilterType == type) {
                return
            }
            currentFilterType = type
            refreshFilterTypeViews()
            renderFilterValueViews(requestFocus = false)
        }

        /**
         * The current type is bracketed and every type shows its draft value. For example, GENRE
         * with draft "Drama" reads "[label] (Drama)", and blank drafts show the short "all"
         * string.
         */
        private fun filterTypeLabel(type: MovieFilterType): String {
            val baseLabel = host.getString(type.labelResId)
            val prefixed = if (type == currentFilterType) "[$baseLabel]" else baseLabel
            return "$prefixed (${filterValueSummary(type)})"
        }

        private fun filterValueSummary(type: MovieFilterType): String {
            return when (type) {
                MovieFilterType.GENRE -> draftGenreFilter.ifBlank { host.getString(R.string.movie_filter_all_short) }
                MovieFilterType.YEAR -> draftYearFilter.ifBlank { host.getString(R.string.movie_filter_all_short) }
                MovieFilterType.QUALITY -> if (draftQualityFilter == MovieQualityFilter.ANY) {
                    host.getString(R.string.movie_filter_all_short)
                } else {
                    host.getString(draftQualityFilter.labelResId)
                }
            }
        }

        /**
         * Updates the type labels and chains up and down focus: the first type goes up to the
         * FILTER tab, and the last goes down to Apply.
         */
        private fun refreshFilterTypeViews() {
            val firstFocusId = tabViews[MovieOptionsTab.FILTER]?.id ?: View.NO_ID
            val viewsInOrder = filterTypeViews.entries.toList()
            viewsInOrder.forEachIndexed { index, (type, view) ->
                view.text = filterTypeLabel(type)
                view.nextFocusUpId = if (index > 0) viewsInOrder[index - 1].value.id else firstFocusId
                view.nextFocusDownId = if (index < viewsInOrder.lastIndex) viewsInOrder[index + 1].value.id else applyView.id
            }
        }

        /**
         * Removes every old value view and rebuilds the list as an "all" option plus the available
         * values. Clicking a value stores it, relabels the types, rerenders, and puts focus back
         * on the current type view, since the clicked view has just been removed.
         */
        private fun renderFilterValueViews(requestFocus: Boolean = false) {
            filterValueColumn.removeAllViews()
            // The current type's view serves as the left-focus target for each value view.
            val previousView: TextView? = filterTypeViews[currentFilterType]
            previousValueView = null
            firstValueView = null
            selectedValueView = null
            when (currentFilterType) {
                MovieFilterType.GENRE -> {
                    val options = buildList {
                        // An empty value is the "all genres" option. It shows as selected when the
                        // genre draft is blank, because the comparison ignores case.
                        add("" to host.getString(R.string.movie_filter_all_genres))
                        availableGenres.forEach { add(it to it) }
                    }
                    options.forEachIndexed { index, (value, label) ->
                        addValueOption(
                            previousView = previousView,
                            label = label,
                            selected = value.equals(draftGenreFilter, ignoreCase = true),
                            index = index,
                            count = options.size
                        ) {
                            draftGenreFilter = value
                            refreshFilterTypeViews()
                            renderFilterValueViews(requestFocus = false)
                            filterTypeViews[currentFilterType]?.requestFocus()
                        }
                    }
                }

                MovieFilterType.YEAR -> {
                    val options = buildList {
                        // The empty value again means "all years". Years are matched exactly.
                        add("" to host.getString(R.string.movie_filter_all_years))
                        availableYears.forEach { add(it to it) }
                    }
                    options.forEachIndexed { index, (value, label) ->
                        addValueOption(
                            previousView = previousView,
                            label = label,
                            selected = value == draftYearFilter,
                            index = index,
                            count = options.size
                        ) {
                            draftYearFilter = value
                            refreshFilterTypeViews()
                            renderFilterValueViews(requestFocus = false)
                            filterTypeViews[currentFilterType]?.requestFocus()
                        }
                    }
                }

                MovieFilterType.QUALITY -> {
                    val options = buildList {
                        // ANY comes first as the "all qualities" option, followed by the qualities
                        // actually found.
                        add(MovieQualityFilter.ANY)
                        addAll(availableQualities)
                    }
                    options.forEachIndexed { index, value ->
                        val label = if (value == MovieQualityFilter.ANY) {
                            host.getString(R.string.movie_filter_all_quality)
                        } else {
                            host.getString(value.labelResId)
                        }
                        addValueOption(
                            previousView = previousView,
                            label = label,
                            selected = value == draftQualityFilter,
                            index = index,
                            count = options.size
                        ) {
                            draftQualityFilter = value
                            refreshFilterTypeViews()
                            renderFilterValueViews(requestFocus = false)
                            filterTypeViews[currentFilterType]?.requestFocus()
                        }
                    }
                }
            }
            // Right-focus from every type view goes to this render's selected value, or to the
            // first value if none is selected. It is left unchanged if either view is missing.
            val primaryValueView = selectedValueView ?: firstValueView
            if (previousView != null && primaryValueView != null) {
                filterTypeViews.values.forEach { view ->
                    view.nextFocusRightId = primaryValueView.id
                }
            }
            // With requestFocus, the value view gets focus, or the type view when the list is
            // empty.
            if (requestFocus) {
                (primaryValueView ?: previousView)?.requestFocus()
            }
        }

        /**
         * Adds one value view, marking it "[x]" when selected, and links focus as it goes: left to
         * the type view, up to the view added before it, and down from that one to this. The last
         * view links down to Apply.
         */
        private fun addValueOption(
            previousView: TextView?,
            label: String,
            selected: Boolean,
            index: Int,
            count: Int,
            onClick: () -> Unit
        ) {
            val view = createBaseOptionView().apply {
                text = if (selected) "[x] $label" else label
                setOnClickListener { onClick() }
            }
            filterValueColumn.addView(
                view,
                matchWidthWrapHeight().apply {
                    if (index < count - 1) {
                        bottomMargin = host.dpToPx(10)
                    }
                }
            )
            if (previousView != null) {
                view.nextFocusLeftId = previousView.id
            }
            this.previousValueView?.let { previous ->
                previous.nextFocusDownId = view.id
                view.nextFocusUpId = previous.id
            }
            if (index == count - 1) {
                view.nextFocusDownId = applyView.id
            }
            if (firstValueView == null) {
                firstValueView = view
            }
            if (selected) {
                selectedValueView = view
            }
            this.previousValueView = view
        }

        /**
         * Poster and font radios only change their draft and check state. The host is not touched
         * until Apply.
         */
        private fun buildPosterRows() {
            MoviePosterSizeMode.entries.forEachIndexed { index, mode ->
                val button = createBaseRadioOptionView().apply {
                    text = host.getString(mode.labelResId)
                    setOnClickListener {
                        draftPosterSize = mode
                        refreshPosterViews()
                    }
                }
                posterContainer.addView(
                    button,
                    matchWidthWrapHeight().apply {
                        if (index < MoviePosterSizeMode.entries.lastIndex) {
                            bottomMargin = host.dpToPx(10)
                        }
                    }
                )
                posterButtons[mode] = button
            }
        }
        /**
         * Font size rows behave like the poster rows: a click sets the draft and updates the check
         * marks.
         */
        private fun buildFontRows() {
            AppFontSizeMode.entries.forEachIndexed { index, mode ->
                val button = createBaseRadioOptionView().apply {
                    text = host.getString(mode.labelResId)
                    setOnClickListener {
                        draftFontSize = mode
                        refreshFontSizeViews()
                    }
                }
                fontSizeContainer.addView(
                    button,
                    matchWidthWrapHeight().apply {
                        if (index < AppFontSizeMode.entries.lastIndex) {
                            bottomMargin = host.dpToPx(10)
                        }
                    }
                )
                fontButtons[mode] = button
            }
        }

        /**
         * The radios sit in a plain LinearLayout, not a RadioGroup, so only the draft's button is
         * checked by hand. Focus is chained like the other lists: up from the first goes to its
         * tab, and down from the last goes to Apply.
         */
        private fun refreshPosterViews() {
            val firstFocusId = tabViews[MovieOptionsTab.POSTER_SIZE]?.id ?: View.NO_ID
            val viewsInOrder = posterButtons.entries.toList()
            viewsInOrder.forEachIndexed { index, (mode, button) ->
                button.isChecked = mode == draftPosterSize
                button.nextFocusUpId = if (index > 0) viewsInOrder[index - 1].value.id else firstFocusId
                button.nextFocusDownId = if (index < viewsInOrder.lastIndex) viewsInOrder[index + 1].value.id else applyView.id
            }
        }

        /**
         * Same check and focus chaining as the poster buttons, using the font draft.
         */
        private fun refreshFontSizeViews() {
            val firstFocusId = tabViews[MovieOptionsTab.FONT_SIZE]?.id ?: View.NO_ID
            val viewsInOrder = fontButtons.entries.toList()
            viewsInOrder.forEachIndexed { index, (mode, button) ->
                button.isChecked = mode == draftFontSize
                button.nextFocusUpId = if (index > 0) viewsInOrder[index - 1].value.id else firstFocusId
                button.nextFocusDownId = if (index < viewsInOrder.lastIndex) viewsInOrder[index + 1].value.id else applyView.id
            }
        }


        /**
         * Apply marks the dialog as applied, applies all drafts and closes it. Reset returns only
         * the sort, poster and font drafts to their defaults, leaving filters alone, and redraws.
         * Cancel just closes, keeping the trigger-focus behaviour.
         */
        private fun buildButtons(buttonRow: LinearLayout) {
            applyView = createBaseTabView().apply {
                text = host.getString(R.string.movie_options_apply_button)
                setOnClickListener {
                    dismissedWithoutApplying = false
                    applyDraftSelections()
                    dialog.dismiss()
                }
            }
            resetView = createBaseTabView().apply {
                text = host.getString(R.string.movie_options_reset_button)
                setOnClickListener {
                    draftSortMode = MovieSortMode.DEFAULT
                    draftPosterSize = MoviePosterSizeMode.STANDARD
                    draftFontSize = AppFontSizeMode.STANDARD
                    showVisibleTabContent()
                }
            }
            cancelView = createBaseTabView().apply {
                text = host.getString(android.R.string.cancel)
                setOnClickListener { dialog.dismiss() }
            }
            // Apply and Cancel share the row equally, with an 8dp gap after the first.
            listOf(applyView, cancelView).forEachIndexed { index, button ->
                buttonRow.addView(
                    button,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        if (index < 1) {
                            marginEnd = host.dpToPx(8)
                        }
                    }
                )
            }
        }

        /**
         * Makes the sort container visible and hides the other three. Every section's views are
         * refreshed whatever is visible, and the buttons' up focus then points at the current
         * tab's anchor.
         */
        private fun showVisibleTabContent() {
            sortContainer.visibility = View.VISIBLE
            filterContainer.visibility = View.GONE
            posterContainer.visibility = View.GONE
            fontSizeContainer.visibility = View.GONE
            refreshTabViews()
            refreshSortViews()
            refreshFilterTypeViews()
            renderFilterValueViews(requestFocus = false)
            refreshPosterViews()
            refreshFontSizeViews()
            val anchor = currentTabAnchorView()
            if (anchor != null) {
                applyView.nextFocusUpId = anchor.id
                resetView.nextFocusUpId = anchor.id
                cancelView.nextFocusUpId = anchor.id
            }
        }

        /**
         * The anchor is the view for the draft value, or the first view in its section. The FILTER
         * tab always anchors on the GENRE type view, whatever type is current. It returns null
         * when the section has no views.
         */
        private fun currentTabAnchorView(): View? {
            return when (currentTab) {
                MovieOptionsTab.SORT -> sortRows[draftSortMode] ?: sortRows.values.firstOrNull()
                MovieOptionsTab.FILTER -> filterTypeViews[MovieFilterType.GENRE] ?: filterTypeViews.values.firstOrNull()
                MovieOptionsTab.POSTER_SIZE -> posterButtons[draftPosterSize] ?: posterButtons.values.firstOrNull()
                MovieOptionsTab.FONT_SIZE -> fontButtons[draftFontSize] ?: fontButtons.values.firstOrNull()
            }
        }

        /**
         * Each option gets a generated id, because every focus link in this dialog refers to views
         * by id.
         */
        private fun createBaseOptionView(): TextView {
            return TextView(themed).apply {
                id = View.generateViewId()
                background = resolveThemeDrawable(context, R.attr.stbListItemBackground)
                isFocusable = true
                gravity = Gravity.CENTER_VERTICAL
                setPadding(host.dpToPx(16), host.dpToPx(12), host.dpToPx(16), host.dpToPx(12))
                setTextColor(resolveThemeColor(host, R.attr.stbColorText))
                textSize = 16f
            }
        }

        /**
         * A tab or button is an option view with centred, slightly smaller text.
         */
        private fun createBaseTabView(): TextView {
            return createBaseOptionView().apply {
                gravity = Gravity.CENTER
                textSize = 15f
            }
        }

        /**
         * A radio styled like the option rows, with its button tinted in the theme accent colour.
         */
        private fun createBaseRadioOptionView(): RadioButton {
            return RadioButton(themed).apply {
                id = View.generateViewId()
                background = resolveThemeDrawable(context, R.attr.stbListItemBackground)
                isFocusable = true
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = host.dpToPx(48)
                buttonTintList = ColorStateList.valueOf(
                    resolveThemeColor(host, R.attr.stbColorAccent)
                )
                setPadding(host.dpToPx(16), host.dpToPx(12), host.dpToPx(16), host.dpToPx(12))
                setTextColor(resolveThemeColor(host, R.attr.stbColorText))
                textSize = 16f
            }
        }
    }

    private companion object {
        /**
         * buildTabs creates one tab view per entry, in list order.
         */
        val MOVIE_OPTIONS_TABS: List<MovieOptionsTab> = emptyList()
    }
}
