/*
 * Delegates to LiveCatalogCache.ageMs for the section's host and passes its nullable result
 * through unchanged.
 */
package com.evnenix.tv.main

import com.evnenix.tv.data.LiveCatalogCache
import com.evnenix.tv.model.PortalConfig

internal fun catalogAgeMs(section: PortalConnectionSection, config: PortalConfig): Long? {
    return LiveCatalogCache.ageMs(section.host, config)
}
