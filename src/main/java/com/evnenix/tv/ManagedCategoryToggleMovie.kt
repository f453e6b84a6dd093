package com.evnenix.tv

import com.evnenix.tv.model.SettingsCategoryEntry

/** Callback für Sichtbarkeitsumschaltung von Kategorien. */
internal class ManagedCategoryToggleMovie(private val base: Settings2ActivityBase) : (SettingsCategoryEntry) -> Unit {
    override fun invoke(entry: SettingsCategoryEntry) = with(base) {
        // Same body as ManagedCategoryToggleTv; both just forward to base.
        toggleManagedCategoryVisibility(entry)
    }
}
