/*
 * Saves a home catalog to the catalog cache for this host and config.
 */
package com.evnenix.tv.main

import com.evnenix.tv.data.MovieCatalogCache
import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.model.PortalConfig

fun MovieBrowseSection.saveHomeCatalog(config: PortalConfig, catalog: MovieCatalog) {
    MovieCatalogCache.save(host, config, catalog)
}
