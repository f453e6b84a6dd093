package com.evnenix.tv.main

import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.evnenix.tv.R

/**
 * The pages of the in-screen settings: each pairs its side-menu button with the title and
 * subtitle shown above its panel.
 */
internal enum class SettingsPage(
    @IdRes val buttonId: Int,
    @StringRes val titleResId: Int,
    @StringRes val subtitleResId: Int,
) {
    DEVICE_INFO(
        R.id.settingsMenuDeviceInfoButton,
        R.string.settings_page_title_device_info,
        R.string.settings_page_subtitle_device_info,
    ),
    APPLICATION_INFO(
        R.id.settingsMenuApplicationInfoButton,
        R.string.settings_page_title_application_info,
        R.string.settings_page_subtitle_application_info,
    ),
    UPDATE_MAC(
        R.id.settingsMenuUpdateMacButton,
        R.string.settings_page_title_update_mac,
        R.string.settings_page_subtitle_update_mac,
    ),
    MANAGE_CATEGORIES(
        R.id.settingsMenuManageCategoriesButton,
        R.string.settings_page_title_manage_categories,
        R.string.settings_page_subtitle_manage_categories,
    ),
    THEME(
        R.id.settingsMenuThemeButton,
        R.string.settings_page_title_theme,
        R.string.settings_page_subtitle_theme,
    ),
    SUPPORT(
        R.id.settingsMenuSupportButton,
        R.string.settings_page_title_support,
        R.string.settings_page_subtitle_support,
    ),
    COMING_SOON(
        R.id.settingsMenuComingSoonButton,
        R.string.settings_page_title_coming_soon,
        R.string.settings_page_subtitle_coming_soon,
    ),
    API(
        R.id.settingsMenuApiButton,
        R.string.settings_page_title_api,
        R.string.settings_page_subtitle_api,
    ),
}
