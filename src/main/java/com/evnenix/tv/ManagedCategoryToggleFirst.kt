package com.evnenix.tv

import com.evnenix.tv.model.SettingsCategoryEntry

/** Callback für Sichtbarkeitsumschaltung von Kategorien. */
internal class ManagedCategoryToggleFirst(private val base: Settings2ActivityBase) : (SettingsCategoryEntry) -> Unit {
    override fun invoke(entry: SettingsCategoryEntry) = with(base) {
        // Same body as ManagedCategoryToggleSecond; both just forward to base.
        toggleManagedCategoryVisibility(entry)
    }
}
