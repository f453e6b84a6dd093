/*
 * Loads the movie catalog through one client catalog request.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.network.PortalClient

fun fetchMovieCatalog(client: PortalClient): MovieCatalog = client.loadMovieCatalog()
