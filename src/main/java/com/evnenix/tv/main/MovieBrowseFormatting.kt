/*
 * Cleans category titles and turns them into translated labels, a breadcrumb path for the search
 * scope, and a text filter over movies. A child category has its parent's name removed from the
 * front of its own title before translation, while the scope path lists that parent as a separate
 * segment.
 */
package com.evnenix.tv.main

import android.content.Context
import com.evnenix.tv.CategoryLabelTranslator
import com.evnenix.tv.R
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import java.util.Locale

internal object MovieBrowseFormatting {

    private val WHITESPACE_REGEX = Regex("\\s+")
    private val NON_ALNUM_REGEX = Regex("[^\\p{L}\\p{N}]")

    /**
     * Turns pipes into spaces and collapses runs of whitespace, so "Action |  Drama " becomes
     * "Action Drama".
     */
    fun sanitizeMovieCategoryDisplayTitle(title: String): String {
        return title
            .replace("|", " ")
            .replace(WHITESPACE_REGEX, " ")
            .trim()
    }

    fun stripParentTitleFromMovieCategory(title: String, parentTitle: String): String {
        val cleanTitle = sanitizeMovieCategoryDisplayTitle(title)
        val cleanParent = sanitizeMovieCategoryDisplayTitle(parentTitle)
        if (cleanTitle.isBlank() || cleanParent.isBlank()) return cleanTitle
        val prefix = "$cleanParent "
        // Only a whole-word prefix is removed, with case ignored: "Kids Animation" under parent
        // "kids" gives "Animation", but "Kidsmovies" and a title equal to "Kids" stay unchanged.
        return if (cleanTitle.startsWith(prefix, ignoreCase = true)) {
            cleanTitle.substring(prefix.length).trimStart()
        } else {
            cleanTitle
        }
    }

    fun movieCategoryDisplayTitle(context: Context, category: MovieCategory): String {
        val raw = if (category.isChild) {
            stripParentTitleFromMovieCategory(category.title, category.parentGroupTitle)
        } else {
            sanitizeMovieCategoryDisplayTitle(category.title)
        }
        return CategoryLabelTranslator.translate(context, raw)
    }

    fun buildMovieSearchScopeSegments(context: Context, scopeCategory: MovieCategory?): List<String> {
        val moviesLabel = context.getString(R.string.nav_movies)
        if (scopeCategory == null) return listOf(moviesLabel)

        val titleClean = if (scopeCategory.isChild) {
            stripParentTitleFromMovieCategory(scopeCategory.title, scopeCategory.parentGroupTitle)
        } else {
            sanitizeMovieCategoryDisplayTitle(scopeCategory.title)
        }
        // The chain yields null unless the category is a child whose parent title is still
        // nonblank after cleaning, so top-level categories get no parent segment.
        val parentClean = scopeCategory.parentGroupTitle
            .takeIf { scopeCategory.isChild && it.isNotBlank() }
            ?.let(::sanitizeMovieCategoryDisplayTitle)
            .orEmpty()
            .takeIf { it.isNotBlank() }
        // A null scope gives only the movies label; a child "Kids Animation" under "Kids" gives
        // the movies label, then "Kids", then "Animation", each translated.
        val segments = mutableListOf<String>()
        segments.add(moviesLabel)
        parentClean?.let {
            segments.add(CategoryLabelTranslator.translate(context, it))
        }
        if (titleClean.isNotBlank()) segments.add(CategoryLabelTranslator.translate(context, titleClean))
        return segments
    }

    fun buildMovieSearchScopeLabel(context: Context, scopeCategory: MovieCategory?): String {
        return buildMovieSearchScopeSegments(context, scopeCategory).joinToString(" > ")
    }

    fun filterMoviesByQuery(movies: List<MovieItem>, rawQuery: String): List<MovieItem> {
        // Lowercasing with Locale.US keeps matching independent of the device locale.
        val query = rawQuery.trim().lowercase(Locale.US)
        val tokens = query.split(WHITESPACE_REGEX).filter { it.isBlank().not() }
        // A blank or whitespace-only query returns the input list unchanged.
        if (tokens.isEmpty()) return movies
        // The compact form keeps only letters and digits, so the query "spider-man" becomes
        // "spiderman" and still matches a title written "Spider Man".
        val compactQuery = query.replace(NON_ALNUM_REGEX, "")
        return movies.filter { movie ->
            val hay = "${movie.title} ${movie.year} ${movie.genre} ${movie.duration}"
                .lowercase(Locale.US)
            val compactHay = hay.replace(NON_ALNUM_REGEX, "")
            // Match when every token appears, or when the query matches with punctuation and spaces ignored.
            tokens.all { hay.contains(it) } ||
                (compactQuery.isNotEmpty() && compactHay.contains(compactQuery))
        }
    }
}
