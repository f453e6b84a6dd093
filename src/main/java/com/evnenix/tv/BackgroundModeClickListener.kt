/*
 * Forwards a click on one background option to Settings2ActivityBase.onBackgroundOptionClick,
 * passing every captured constructor value unchanged and in the same order.
 */
package com.evnenix.tv

import android.app.Dialog
import android.view.View
import com.evnenix.tv.model.AppBackgroundMode
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Click handler for one background option in the settings dialog. */
class BackgroundModeClickListener(val selectionRef: Ref.ObjectRef<*>, val mode: AppBackgroundMode, val flagRef: Ref.BooleanRef, val activity: Settings2ActivityBase, val dialog: Dialog, val optionMap: LinkedHashMap<*, *>) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The clicked view, which may be null, goes last, after all the captured values.
        Settings2ActivityBase.onBackgroundOptionClick(this.selectionRef, this.mode, this.flagRef, this.activity, this.dialog, this.optionMap, view)
    }
}
