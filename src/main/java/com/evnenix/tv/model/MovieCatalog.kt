/*
 * Holds movies and their categories together with the total count and paging numbers.
 */
package com.evnenix.tv.model

data class MovieCatalog(
    val categories: List<MovieCategory> = emptyList(),
    val movies: List<MovieItem> = emptyList(),
    val totalCount: Int = 0,
    val lastPage: Int = 1,
    val pageSize: Int = 0
)
