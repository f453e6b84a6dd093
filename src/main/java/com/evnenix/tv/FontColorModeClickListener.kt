/*
 * Forwards a click on one font color option to Settings2ActivityBase.onFontColorOptionClick,
 * passing every captured constructor value unchanged and in the same order.
 */
package com.evnenix.tv

import android.app.Dialog
import android.view.View
import com.evnenix.tv.model.AppFontColorMode
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Click handler for one font color option in the settings dialog. */
class FontColorModeClickListener(val selectionRef: Ref.ObjectRef<*>, val mode: AppFontColorMode, val flagRef: Ref.BooleanRef, val activity: Settings2ActivityBase, val dialog: Dialog, val optionMap: LinkedHashMap<*, *>) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The clicked view, which may be null, goes last, after all the captured values.
        Settings2ActivityBase.onFontColorOptionClick(this.selectionRef, this.mode, this.flagRef, this.activity, this.dialog, this.optionMap, view)
    }
}
