/*
 * Reads a catalog saved earlier for this config from the catalog cache, returning null when there
 * is none.
 */
package com.evnenix.tv.main

import com.evnenix.tv.data.MovieCatalogCache
import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.model.PortalConfig

fun MovieBrowseSection.loadKeptMovieCatalog(config: PortalConfig): MovieCatalog? =
        MovieCatalogCache.load(host, config)
