/*
 * Holds one page of movie results plus paging counts; the defaults describe an empty page.
 */
package com.evnenix.tv.model

data class MoviePage(
    val movies: List<MovieItem> = emptyList(),
    val totalCount: Int = 0,
    val page: Int = 1,
    val lastPage: Int = 1,
    val pageSize: Int = 0
)
