package com.evnenix.tv.main

import com.evnenix.tv.model.MoviePage
import com.evnenix.tv.network.PortalClient

/**
 * Fürs Nachladen (Blättern).
 */
suspend fun fetchMoviesPage(
    client: PortalClient,
    cmd: String,
    page: Int,
    state: RetroMoviePage
): MoviePage = client.loadMoviesPage(cmd, page, state.sortKey)
