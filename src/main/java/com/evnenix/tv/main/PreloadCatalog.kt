/*
 * Returns the client's movie catalog directly, with no caching or error handling.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.network.PortalClient

internal fun preloadCatalog(client: PortalClient): MovieCatalog? {
    return client.loadMovieCatalog()
}
