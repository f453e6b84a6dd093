package com.evnenix.tv.main

import android.content.Context
import com.evnenix.tv.data.LiveCatalogCache
import com.evnenix.tv.model.LiveCatalog
import com.evnenix.tv.model.PortalConfig

// Reports whether the fresh catalog differs from the cached one, then caches the fresh one.
internal fun liveCatalogChanged(
    section: PortalConnectionSection,
    config: PortalConfig,
    live: LiveCatalog
): Boolean {
    val cached = LiveCatalogCache.load(section.host as Context, config)
    // A missing cache counts as changed, so the first load always reports a change.
    val changed = cached == null ||
        LiveCatalogCache.fingerprint(cached) != LiveCatalogCache.fingerprint(live)
    // Saved only after comparing; saving first would make both sides equal.
    LiveCatalogCache.save(section.host as Context, config, live)
    return changed
}
