package com.evnenix.tv

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView

/** Click handler that confirms the text entered in an input dialog. */
class InputConfirmClickListener(val input: EditText, val parse: Function1<*, *>, val label: TextView, val onResult: Function1<*, *>, val dialog: Dialog, val activity: Settings2ActivityBase) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Generic Function1 types are erased, so a lambda with mismatched types fails only when
        // invoked.
        Settings2ActivityBase.onInputConfirmClick(this.input, this.parse, this.label, this.onResult, this.dialog, this.activity, view)
    }
}
