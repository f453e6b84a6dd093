/*
 * Stores two playback network switches, low speed and data saver, as booleans in their own private
 * SharedPreferences file. Each call looks the file up again from the Context it is given. A switch
 * that was never saved reads as false, and saves are written asynchronously with apply.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences

object PlaybackNetworkStorage {
    private const val PREFS_NAME = "evnenix_playback_network"
    private const val KEY_LOW_SPEED = "low_speed"
    private const val KEY_DATA_SAVER = "data_saver"

    fun loadLowSpeed(context: Context): Boolean = prefs(context).getBoolean(KEY_LOW_SPEED, false)

    fun saveLowSpeed(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_LOW_SPEED, enabled).apply()
    }

    fun loadDataSaver(context: Context): Boolean = prefs(context).getBoolean(KEY_DATA_SAVER, false)

    fun saveDataSaver(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DATA_SAVER, enabled).apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
