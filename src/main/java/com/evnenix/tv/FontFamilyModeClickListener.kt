/*
 * Forwards a click on one font family option to Settings2ActivityBase.onFontFamilyOptionClick with
 * every captured value in constructor order.
 */
package com.evnenix.tv

import android.app.Dialog
import android.view.View
import com.evnenix.tv.model.AppFontFamilyMode
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Click handler for one font family option in the settings dialog. */
class FontFamilyModeClickListener(val selectionRef: Ref.ObjectRef<*>, val mode: AppFontFamilyMode, val flagRef: Ref.BooleanRef, val currentMode: AppFontFamilyMode, val activity: Settings2ActivityBase, val dialog: Dialog, val optionMap: LinkedHashMap<*, *>) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Both mode and currentMode reach the handler, mode before flagRef and currentMode after
        // it; the possibly null view comes last.
        Settings2ActivityBase.onFontFamilyOptionClick(this.selectionRef, this.mode, this.flagRef, this.currentMode, this.activity, this.dialog, this.optionMap, view)
    }
}
