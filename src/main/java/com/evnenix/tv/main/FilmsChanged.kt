package com.evnenix.tv.main

import com.evnenix.tv.data.MovieCatalogCache
import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.model.PortalConfig

// Сохраняет каталог фильмов в кэш и возвращает true, если кэша не было
// или его fingerprint отличается от нового каталога.
internal fun filmsChanged(
    section: PortalConnectionSection,
    config: PortalConfig,
    films: MovieCatalog,
): Boolean {
    val cached = MovieCatalogCache.load(section.host, config)
    val changed = cached == null ||
        MovieCatalogCache.fingerprint(cached) != MovieCatalogCache.fingerprint(films)
    // Saving comes after loading, so the comparison sees the previous catalog rather than this
    // one.
    MovieCatalogCache.save(section.host, config, films)
    return changed
}
