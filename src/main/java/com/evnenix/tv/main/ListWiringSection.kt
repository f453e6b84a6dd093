package com.evnenix.tv.main

import android.content.res.Configuration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.MainActivity
import com.evnenix.tv.ui.HomeMovieHistoryAdapter
import com.evnenix.tv.ui.TvListLayoutManager

/**
 * Gives every list of the main screen its layout manager and adapter, and re-lays the lists
 * whose shape depends on the poster size or the orientation.
 */
internal class ListWiringSection(private val host: MainActivity) {

    /** Once, after the screen is inflated. */
    fun wireLists() {
        val binding = host.binding
        binding.categoriesRecycler.wire(TvListLayoutManager(host), host.categoryAdapter)
        binding.liveEmbeddedChannelsRecycler.wire(TvListLayoutManager(host), host.liveBrowseChannelAdapter)
        binding.channelsRecycler.wire(TvListLayoutManager(host), host.channelAdapter)
        binding.movieCategoriesRecycler.wire(TvListLayoutManager(host), host.movieCategoryAdapter)
        binding.movieDetailSeriesSeasonRecycler.wire(host.seriesSeasonLayoutManager, host.seriesSeasonAdapter)
        binding.movieDetailSeriesRecycler.wire(host.seriesBrowserLayoutManager, host.seriesBrowserAdapter)
        binding.settingsManageCategoriesTvRecycler.wire(LinearLayoutManager(host), host.settingsTvCategoryAdapter)
        binding.settingsManageCategoriesMovieRecycler.wire(LinearLayoutManager(host), host.settingsMovieCategoryAdapter)
        binding.homeTvHistoryRecycler.adapter = host.homeLiveHistoryAdapter
        binding.homeMovieHistoryRecycler.layoutManager = host.homeMovieHistoryLayoutManager
        binding.homeMovieHistoryRecycler.adapter = host.homeMovieHistoryAdapter
        binding.movieRecycler.adapter = host.movieAdapter
        configureMovieLeanbackGrid(host.moviePosterPipeline.effectiveMoviePosterSizeMode().spanCount)
        reconfigureHomeHistoryLayouts()
    }

    /** The film grid is a leanback grid: its column count is the grid's, not a layout manager's. */
    fun configureMovieLeanbackGrid(columns: Int) {
        val grid = host.binding.movieRecycler
        val count = columns.coerceAtLeast(1)
        host.movieGridSpanCount = count
        grid.setNumColumns(count)
        grid.setItemSpacing(host.dpToPx(GRID_SPACING_DP))
    }

    /**
     * Landscape keeps the home history side by side (TV as a column, films as a poster grid);
     * portrait stacks them, so both become rows.
     */
    fun reconfigureHomeHistoryLayouts() {
        if (!host.isBindingInitialized) return
        val portrait = portrait()
        val tvOrientation = if (portrait) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
        val tvList = host.binding.homeTvHistoryRecycler
        val current = tvList.layoutManager as? LinearLayoutManager
        if (current == null || current.orientation != tvOrientation) {
            tvList.layoutManager = TvListLayoutManager(host, tvOrientation)
        }
        val movieOrientation = if (portrait) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
        if (host.homeMovieHistoryLayoutManager.orientation != movieOrientation) {
            host.homeMovieHistoryLayoutManager.orientation = movieOrientation
            host.homeMovieHistoryAdapter.notifyDataSetChanged()
        }
        host.homeMovieHistoryLayoutManager.spanCount = if (portrait) 1
        else host.moviePosterPipeline.effectiveMoviePosterSizeMode().spanCount
    }

    /** What the film-history cards need to size themselves. */
    fun homeMovieHistoryLayoutInfo(): HomeMovieHistoryAdapter.LayoutInfo = HomeMovieHistoryAdapter.LayoutInfo(
        horizontal = host.homeMovieHistoryLayoutManager.orientation == RecyclerView.HORIZONTAL,
        listWidthPx = if (host.isBindingInitialized) host.binding.homeMovieHistoryRecycler.width else 0,
        columns = host.homeMovieHistoryLayoutManager.spanCount,
    )

    private fun portrait(): Boolean =
        host.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    private fun RecyclerView.wire(manager: RecyclerView.LayoutManager, listAdapter: RecyclerView.Adapter<*>) {
        layoutManager = manager
        adapter = listAdapter
    }

    private companion object {
        const val GRID_SPACING_DP = 12
    }
}
