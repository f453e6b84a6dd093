/*
 * Forwards a click on one highlight color option to
 * Settings2ActivityBase.onHighlightColorOptionClick with every captured value in constructor
 * order.
 */
package com.evnenix.tv

import android.app.Dialog
import android.view.View
import com.evnenix.tv.model.AppHighlightColorMode
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Click handler for one highlight color option in the settings dialog. */
class HighlightColorModeClickListener(val selectionRef: Ref.ObjectRef<*>, val mode: AppHighlightColorMode, val extraRef: Ref.ObjectRef<*>, val flagRef: Ref.BooleanRef, val activity: Settings2ActivityBase, val dialog: Dialog, val optionMap: LinkedHashMap<*, *>) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The extra object ref sits between mode and flagRef, so this argument order must match
        // the handler's parameter list.
        Settings2ActivityBase.onHighlightColorOptionClick(this.selectionRef, this.mode, this.extraRef, this.flagRef, this.activity, this.dialog, this.optionMap, view)
    }
}
