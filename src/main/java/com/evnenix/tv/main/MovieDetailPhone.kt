package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesSeason

/**
 * Phone-specific hooks the movie detail screen calls as its content changes.
 */
internal interface MovieDetailPhone {
        /**
         * Called with the current orientation; true means portrait.
         */
        fun apply(portrait: Boolean)
        fun onDetailsShown(movie: MovieItem?)
        fun onSeriesRendered(state: SeriesDialogState?, seasons: List<SeriesSeason>)
        /** Показывается ли кнопка избранного в разметке. */
        val showsFavoritePill: Boolean
        /** Обновляет кнопку избранного и её доступность. */
        fun onFavoriteUpdated(isFavorite: Boolean, enabled: Boolean)
    }
