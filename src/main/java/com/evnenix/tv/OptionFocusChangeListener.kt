/*
 * Forwards each focus change of a settings option view to
 * Settings2ActivityBase.onOptionFocusChange with a flag, the activity and five integers.
 */
package com.evnenix.tv

import android.view.View

/** Focus handler for a settings option view. */
class OptionFocusChangeListener(val flag: Boolean, val activity: Settings2ActivityBase, val firstValue: Int, val secondValue: Int, val thirdValue: Int, val fourthValue: Int, val fifthValue: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Both gaining and losing focus reach the handler, which gets the view and hasFocus last.
        Settings2ActivityBase.onOptionFocusChange(this.flag, this.activity, this.firstValue, this.secondValue, this.thirdValue, this.fourthValue, this.fifthValue, view, hasFocus)
    }
}
