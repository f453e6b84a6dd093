package com.evnenix.tv

import com.evnenix.tv.data.MovieCatalogCache
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.PortalConfig

/** Lädt die gespeicherten Film-Kategorien aus dem Cache; bei Fehlern null. */
internal class MovieCategoriesLoader(private val base: Settings2ActivityBase, private val config: PortalConfig) {
    suspend operator fun invoke(): List<MovieCategory>? = with(base) {
        // Null means either no cached catalog or any thrown error; callers cannot tell which.
        try { MovieCatalogCache.load(this, config)?.categories } catch (discarded: Throwable) { null }
    }
}
