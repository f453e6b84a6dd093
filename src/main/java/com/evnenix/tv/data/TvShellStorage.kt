/*
 * Writes the chosen TV shell mode as its storageValue to a private SharedPreferences file, while
 * load returns a fixed mode without reading it.
 */
package com.evnenix.tv.data

import android.content.Context
import com.evnenix.tv.model.TvShellMode

object TvShellStorage {
    private const val PREFS_NAME = "evnenix_tv_shell"
    private const val KEY_MODE = "shell_mode"

    /** Always returns [TvShellMode.CINEMA]; the stored value is ignored. */
    fun load(context: Context): TvShellMode = TvShellMode.CINEMA

    /**
     * The value is written under KEY_MODE even though load does not read it back.
     */
    fun save(context: Context, mode: TvShellMode) {
        context.prefs().edit().putString(KEY_MODE, mode.storageValue).apply()
    }

    private fun Context.prefs() = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
