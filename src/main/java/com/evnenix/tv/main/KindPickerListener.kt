/*
 * Passes the selected spinner position to the editor views as a portal kind, so they show that
 * kind's fields. A position outside kinds falls back to STALKER.
 */
package com.evnenix.tv.main

import android.view.View
import android.widget.AdapterView

import com.evnenix.tv.model.PortalKind

internal class KindPickerListener(
    private val views: ServerPortalEditorSection.EditorViews,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        views.applyKindFields(
            views.kinds.getOrElse(position) { PortalKind.STALKER },
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
