/*
 * Fetches the requested page number of a category's movies by category id and server sort key.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MoviePage
import com.evnenix.tv.network.PortalClient

fun fetchMoviePage(
    client: PortalClient,
    category: MovieCategory,
    page: Int,
    serverSortBy: String,
): MoviePage = client.loadMoviesPage(category.id, page, serverSortBy)
