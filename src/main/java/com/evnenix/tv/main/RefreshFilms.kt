/*
 * Fetches a fresh movie catalog from the client; errors reach the caller uncaught.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.network.PortalClient

internal fun refreshFilms(client: PortalClient): MovieCatalog = client.loadMovieCatalog()
