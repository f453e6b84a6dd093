package com.evnenix.tv

import com.evnenix.tv.data.LiveCatalogCache
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.PortalConfig

/** Lädt die gespeicherten Live-Kategorien aus dem Cache; bei Fehlern null. */
internal class LiveCategoriesLoader(private val base: Settings2ActivityBase, private val config: PortalConfig) {
    suspend operator fun invoke(): List<LiveCategory>? = with(base) {
        // Null means either no cached catalog or any thrown error; callers cannot tell which.
        try { LiveCatalogCache.load(this, config)?.categories } catch (discarded: Throwable) { null }
    }
}
