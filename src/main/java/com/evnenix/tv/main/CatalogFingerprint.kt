/*
 * Returns LiveCatalogCache's fingerprint for a live catalog, one comparison key for callers here.
 */
package com.evnenix.tv.main

import com.evnenix.tv.data.LiveCatalogCache
import com.evnenix.tv.model.LiveCatalog

internal fun catalogFingerprint(catalog: LiveCatalog): String =
    LiveCatalogCache.fingerprint(catalog)
