/*
 * Loads the home catalog with a single client catalog request.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.network.PortalClient

fun fetchHomeCatalog(client: PortalClient): MovieCatalog = client.loadMovieCatalog()
