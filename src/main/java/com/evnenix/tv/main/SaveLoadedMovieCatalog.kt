/*
 * Passes a loaded catalog, with host and config, to the catalog cache's save.
 */
package com.evnenix.tv.main

import com.evnenix.tv.data.MovieCatalogCache
import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.model.PortalConfig

fun MovieBrowseSection.saveLoadedMovieCatalog(config: PortalConfig, catalog: MovieCatalog) {
    MovieCatalogCache.save(host, config, catalog)
}
