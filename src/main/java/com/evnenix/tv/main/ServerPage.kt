/*
 * Lists the server menu's pages and gives each one its menu button id plus the title and subtitle
 * strings shown for it. Entries are resource ids only, so the text comes from the app's string
 * resources.
 */
package com.evnenix.tv.main

import androidx.annotation.IdRes
import androidx.annotation.StringRes

import com.evnenix.tv.R

internal enum class ServerPage(
    @IdRes val buttonId: Int,
    @StringRes val titleResId: Int,
    @StringRes val subtitleResId: Int,
) {
    SERVER(
        R.id.serverMenuServerButton,
        R.string.server_page_title_server,
        R.string.server_page_subtitle_server,
    ),
    DEVICE_INFO(
        R.id.serverMenuDeviceInfoButton,
        R.string.server_page_title_device_info,
        R.string.server_page_subtitle_device_info,
    ),
    PLAYBACK(
        R.id.serverMenuPlaybackButton,
        R.string.server_page_title_playback,
        R.string.server_page_subtitle_playback,
    ),
    ABOUT(
        R.id.serverMenuAboutButton,
        R.string.server_page_title_about,
        R.string.server_page_subtitle_about,
    ),
}
