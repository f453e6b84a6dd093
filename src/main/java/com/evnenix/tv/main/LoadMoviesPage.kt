/*
 * Loads movie page next for id on the IO dispatcher, passing this page's sortKey; client errors
 * propagate.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MoviePage
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ClassicVodPage.fetchMoviesPage(client: PortalClient, id: String, next: Int): MoviePage =
    withContext(Dispatchers.IO) { client.loadMoviesPage(id, next, sortKey) }
