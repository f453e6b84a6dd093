package com.evnenix.tv

import com.evnenix.tv.model.SettingsCategoryEntry

/** Callback für Sichtbarkeitsumschaltung von Kategorien. */
internal class ManagedCategoryToggleSecond(private val base: Settings2ActivityBase) : (SettingsCategoryEntry) -> Unit {
    override fun invoke(entry: SettingsCategoryEntry) = with(base) {
        // Same body as ManagedCategoryToggleFirst; both just forward to base.
        toggleManagedCategoryVisibility(entry)
    }
}
