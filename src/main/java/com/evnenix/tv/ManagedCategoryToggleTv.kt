package com.evnenix.tv

import com.evnenix.tv.model.SettingsCategoryEntry

/** Callback für Sichtbarkeitsumschaltung von Kategorien. */
internal class ManagedCategoryToggleTv(private val base: Settings2ActivityBase) : (SettingsCategoryEntry) -> Unit {
    override fun invoke(entry: SettingsCategoryEntry) = with(base) {
        // Same body as ManagedCategoryToggleMovie; both just forward to base.
        toggleManagedCategoryVisibility(entry)
    }
}
