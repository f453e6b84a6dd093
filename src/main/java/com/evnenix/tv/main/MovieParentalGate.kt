/*
 * Decides whether protected film categories and films may be browsed or played, and asks for the
 * unlock when they may not. The host holds one unlocked-category key, and a blank key means
 * nothing is unlocked. The two ensure methods first check whether the content is protected, then
 * compare against that key, and only then prompt. The prompt uses the PIN flow when the PIN store
 * is enabled, otherwise a password dialog. A successful prompt can store the category's key, and
 * clearActiveMovieCategoryUnlock wipes it again and stops playback that relied on it.
 */
package com.evnenix.tv.main

import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem

class MovieParentalGate(private val host: MainActivity) {

    /**
     * The isNotBlank check keeps a blank built key from matching the blank stored value that means
     * nothing is unlocked.
     */
    fun isMovieCategoryUnlocked(category: MovieCategory?): Boolean {
        val movieScopeKey = ParentalControl.buildMovieCategoryScopeKey(category)
        return movieScopeKey.isNotBlank() && movieScopeKey == host.activeUnlockedMovieCategoryScopeKey
    }

    fun clearActiveMovieCategoryUnlock() {
        // Returns early when nothing is unlocked, so the preview and playback stop calls run only
        // when an unlock is actually withdrawn.
        if (host.activeUnlockedMovieCategoryScopeKey.isBlank()) {
            return
        }
        // The key is cleared before the stop calls, so any lock check they make already sees no
        // unlocked category.
        host.activeUnlockedMovieCategoryScopeKey = ""
        host.moviePortraitLayout.stopPreviewIfLocked()
        host.liveParentalGate.stopLockedPlayback()
    }

    /**
     * Gives the same answer as ensureMoviePlaybackAllowed with promptForUnlock false, but without
     * suspending, for callers that only need the lock state.
     */
    fun isMoviePlaybackLocked(movie: MovieItem): Boolean {
        val protectedCategory = resolveProtectedMovieCategoryForMovie(movie)
        if (protectedCategory == null && !movie.isProtected) {
            return false
        }
        return !isMovieCategoryUnlocked(protectedCategory ?: resolveMovieScopeCategoryForMovie(movie))
    }

    /**
     * Overwrites any earlier key, so at most one category is unlocked at a time; a blank key is
     * ignored and the current unlock is kept.
     */
    private fun rememberMovieCategoryUnlocked(category: MovieCategory?) {
        val movieScopeKey = ParentalControl.buildMovieCategoryScopeKey(category)
        if (movieScopeKey.isBlank()) {
            return
        }
        host.activeUnlockedMovieCategoryScopeKey = movieScopeKey
    }

    fun resolveMovieScopeCategoryForMovie(
        movie: MovieItem,
        preferredCategory: MovieCategory? = host.selectedMovieCategory
    ): MovieCategory? {
        // The preferred category is used only when it is a real, non-group, non-synthetic category
        // the film belongs to. Otherwise the film's own categoryId is looked up, so browsing a
        // group still locks against the film's actual category.
        return preferredCategory
            ?.takeIf { !it.isGroup && !ParentalControl.isSyntheticMovieCategoryId(it.id) && movie.matchesCategory(it.id) }
            ?: host.movieCatalogSection.findMovieCategoryById(movie.categoryId)
    }

    private fun resolveProtectedMovieCategoryForMovie(movie: MovieItem): MovieCategory? {
        // A film flagged isProtected makes its whole scope category the lock target, even when
        // that category is not protected itself.
        return resolveMovieScopeCategoryForMovie(movie)
            ?.takeIf { ParentalControl.isMovieCategoryProtected(it) || movie.isProtected }
    }

    /** The movie's own password, else the first one cached in its category, else the live password. */
    private fun expectedMovieProtectionPassword(category: MovieCategory?, movie: MovieItem? = null): String {
        // Each source is trimmed and a blank value counts as missing. The sequence stops at the
        // first non-blank cached password, and group or synthetic categories skip the cache. The
        // live password can still be blank, which the caller reports as a missing password.
        return movie?.protectionPassword?.trim().orEmpty().takeIf { it.isNotBlank() }
            ?: category
                ?.takeIf { !it.isGroup && !ParentalControl.isSyntheticMovieCategoryId(it.id) }
                ?.let { host.movieBrowseSection.cachedMoviesForCategory(it) }
                ?.asSequence()
                ?.mapNotNull { item -> item.protectionPassword?.trim().takeIf { password -> !password.isNullOrBlank() } }
                ?.firstOrNull()
            ?: host.liveParentalPassword.trim()
    }

    suspend fun ensureMovieCategoryAccessAllowed(
        category: MovieCategory,
        promptForUnlock: Boolean
    ): Boolean {
        // Only categories that are protected themselves are checked here; films flagged one by one
        // go through ensureMoviePlaybackAllowed.
        if (!ParentalControl.isMovieCategoryProtected(category)) {
            return true
        }
        if (isMovieCategoryUnlocked(category)) {
            return true
        }
        if (!promptForUnlock) {
            return false
        }
        // A category unlock is always remembered, so browsing into that category does not prompt
        // again until the key is cleared or replaced.
        return requestMovieProtectionUnlock(
            category = category,
            movie = null,
            subjectTitle = category.title,
            rememberUnlock = true
        )
    }

    suspend fun ensureMoviePlaybackAllowed(
        movie: MovieItem,
        promptForUnlock: Boolean = true,
        subjectTitle: String? = movie.seriesParentTitle.takeIf { !it.isNullOrBlank() } ?: movie.title
    ): Boolean {
        // The scope category is resolved even for unprotected films, so a flagged film with no
        // protected category still unlocks against its own category.
        val protectedCategory = resolveProtectedMovieCategoryForMovie(movie)
        val scopeCategory = protectedCategory ?: resolveMovieScopeCategoryForMovie(movie)
        if (protectedCategory == null && !movie.isProtected) {
            return true
        }
        if (isMovieCategoryUnlocked(scopeCategory)) {
            return true
        }
        if (!promptForUnlock) {
            return false
        }
        // The unlock is remembered only while the films page is the current destination; an unlock
        // asked for elsewhere admits just this one playback.
        return requestMovieProtectionUnlock(
            category = scopeCategory,
            movie = movie,
            subjectTitle = subjectTitle,
            rememberUnlock = host.currentDestination == NavDestination.MOVIES
        )
    }

    private suspend fun requestMovieProtectionUnlock(
        category: MovieCategory?,
        movie: MovieItem?,
        subjectTitle: String?,
        rememberUnlock: Boolean
    ): Boolean {
        // A category name is shown in the prompt only for a real category with a non-blank title;
        // otherwise the prompt names the film or series title.
        val categoryTitle = category
            ?.takeIf { !it.isGroup && !ParentalControl.isSyntheticMovieCategoryId(it.id) }
            ?.title
            ?.takeIf { it.isNotBlank() }
        // Without the PIN store, the typed password is compared with the expected one. If there is
        // none, an error is shown and false is returned early, so neither an unlock nor the locked
        // status is recorded.
        val unlocked = if (!ParentalPinStore.isEnabled(host)) {
            val expectedPassword = expectedMovieProtectionPassword(category, movie)
            if (expectedPassword.isBlank()) {
                host.updateStatus(host.getString(R.string.live_parental_missing_password), true)
                return false
            }
            val prompt = if (categoryTitle != null) {
                host.getString(R.string.live_parental_prompt_category, categoryTitle)
            } else {
                host.getString(R.string.live_parental_prompt_channel, subjectTitle)
            }
            host.liveParentalGate.showProtectionUnlockDialog(expectedPassword, prompt)
        } else {
            val prompt = if (categoryTitle != null) {
                host.getString(R.string.live_parental_prompt_category, categoryTitle)
            } else {
                host.getString(R.string.live_parental_prompt_channel, subjectTitle)
            }
            ParentalFlows.awaitContentUnlock(host, prompt)
        }
        // The key is stored only on success and only when the caller asked for it.
        if (unlocked && rememberUnlock) {
            rememberMovieCategoryUnlocked(category)
        }
        if (!unlocked) {
            host.updateStatus(host.getString(R.string.live_parental_locked_status), true)
        }
        return unlocked
    }
}
