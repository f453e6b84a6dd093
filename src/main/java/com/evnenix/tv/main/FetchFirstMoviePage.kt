/*
 * Fetches page 1 of a category's movies through the client, using the given server sort key.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MoviePage
import com.evnenix.tv.network.PortalClient

fun fetchFirstMoviePage(client: PortalClient, category: MovieCategory, serverSortBy: String): MoviePage =
    client.loadMoviesPage(category.id, 1, serverSortBy)
