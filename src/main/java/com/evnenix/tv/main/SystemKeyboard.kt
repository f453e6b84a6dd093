package com.evnenix.tv.main

import android.content.Context
import android.view.inputmethod.InputMethodManager

/** Whether the device has an on-screen keyboard the user can type with. */
internal object SystemKeyboard {
    /**
     * True when at least one input method is enabled. Boxes without one get the app's own
     * keypad instead.
     */
    fun usable(context: Context): Boolean {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            ?: return false
        return runCatching { manager.enabledInputMethodList.isNotEmpty() }.getOrDefault(false)
    }
}
