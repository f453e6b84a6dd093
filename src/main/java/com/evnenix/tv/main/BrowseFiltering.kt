/*
 * Sorts live channels by title and filters movies by genre, year and quality, which it reads from
 * each movie's free-text fields. The object holds no state; its patterns are compiled once and
 * shared by every call.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieItem
import java.util.Locale

internal object BrowseFiltering {
    /**
     * DEFAULT leads into title order, and after that the cycle toggles between ascending and
     * descending, so it never returns to DEFAULT.
     */
    fun nextBrowseSortMode(currentMode: BrowseSortMode): BrowseSortMode {
        return when (currentMode) {
            BrowseSortMode.DEFAULT -> BrowseSortMode.TITLE_ASC
            BrowseSortMode.TITLE_ASC -> BrowseSortMode.TITLE_DESC
            BrowseSortMode.TITLE_DESC -> BrowseSortMode.TITLE_ASC
        }
    }

    /**
     * Titles are trimmed and uppercased, so case and padding don't affect order. A null result
     * means the list keeps its given order.
     */
    fun browseSortComparator(mode: BrowseSortMode): Comparator<LiveChannel>? {
        return when (mode) {
            BrowseSortMode.DEFAULT -> null
            BrowseSortMode.TITLE_ASC -> compareBy<LiveChannel> { it.title.trim().uppercase(Locale.US) }
                .thenBy { it.number.toIntOrNull() ?: Int.MAX_VALUE }
            BrowseSortMode.TITLE_DESC -> compareByDescending<LiveChannel> { it.title.trim().uppercase(Locale.US) }
                .thenByDescending { it.number.toIntOrNull() ?: Int.MIN_VALUE }
        }
    }

    fun applyBrowseSort(channels: List<LiveChannel>, mode: BrowseSortMode): List<LiveChannel> {
        // With DEFAULT, the same list instance is returned unsorted.
        val comparator = browseSortComparator(mode) ?: return channels
        return channels.sortedWith(comparator)
    }

    fun movieYearSortValue(movie: MovieItem): Int? {
        // Takes the first four-digit run starting with 19 or 20, so "Released 1999-05" gives 1999.
        // It gives null when there is no such run.
        return YEAR_REGEX.find(movie.year)?.value?.toIntOrNull()
    }

    fun extractMovieGenres(movie: MovieItem): List<String> {
        // Splits on commas, pipes and slashes, so "Action | Drama/" gives ["Action", "Drama"].
        return movie.genre
            .split(GENRE_SPLIT_REGEX)
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    fun movieMatchesGenreFilter(movie: MovieItem, activeGenre: String): Boolean {
        if (activeGenre.isBlank()) return true
        return extractMovieGenres(movie).any { it.equals(activeGenre, ignoreCase = true) }
    }

    fun movieMatchesYearFilter(movie: MovieItem, activeYear: String): Boolean {
        if (activeYear.isBlank()) return true
        // A movie with no parsable year fails every non-blank year filter.
        return movieYearSortValue(movie)?.toString() == activeYear
    }

    fun detectMovieQuality(movie: MovieItem): MovieQualityFilter {
        val haystack = listOf(movie.title, movie.description, movie.rowHint)
            .joinToString(" ")
            .lowercase(Locale.US)
        // The order of these checks decides overlaps. Text with both "hd" and "ts" counts as CAM,
        // and "4k" beats both. Word boundaries keep "hd" from matching inside "hdcam".
        return when {
            QUALITY_4K_REGEX.containsMatchIn(haystack) -> MovieQualityFilter.FOUR_K
            QUALITY_CAM_REGEX.containsMatchIn(haystack) -> MovieQualityFilter.CAM
            QUALITY_HD_REGEX.containsMatchIn(haystack) -> MovieQualityFilter.HD
            else -> MovieQualityFilter.ANY
        }
    }

    fun movieMatchesQualityFilter(movie: MovieItem, activeQuality: MovieQualityFilter): Boolean {
        if (activeQuality == MovieQualityFilter.ANY) return true
        // A movie with no quality keywords is detected as ANY, so it never matches a specific
        // quality.
        return detectMovieQuality(movie) == activeQuality
    }

    fun applyMovieFilters(
        movies: List<MovieItem>,
        activeGenre: String,
        activeYear: String,
        activeQuality: MovieQualityFilter
    ): List<MovieItem> {
        // A blank genre or year, or ANY quality, passes every movie. The checks in
        // hasActiveMovieFilters match these conditions.
        return movies.filter { movie ->
            movieMatchesGenreFilter(movie, activeGenre) &&
                movieMatchesYearFilter(movie, activeYear) &&
                movieMatchesQualityFilter(movie, activeQuality)
        }
    }

    fun applyMovieSort(movies: List<MovieItem>): List<MovieItem> {
        return movies
    }

    fun hasActiveMovieFilters(
        activeGenre: String,
        activeYear: String,
        activeQuality: MovieQualityFilter
    ): Boolean {
        return activeGenre.isNotBlank() || activeYear.isNotBlank() || activeQuality != MovieQualityFilter.ANY
    }

    private val YEAR_REGEX = Regex("(19|20)\\d{2}")
    private val GENRE_SPLIT_REGEX = Regex("[,|/]")
    private val QUALITY_4K_REGEX = Regex("\\b(4k|uhd|2160p?)\\b")
    private val QUALITY_CAM_REGEX = Regex("\\b(hdcam|cam|telesync|ts)\\b")
    private val QUALITY_HD_REGEX = Regex("\\b(fhd|hd|1080p?|720p?)\\b")
}
