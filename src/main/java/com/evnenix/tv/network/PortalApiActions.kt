/*
 * Keeps one shared, read-only ordered list of fifteen portal API action labels.
 */
package com.evnenix.tv.network

object PortalApiActions {
    /**
     * Each suffix like "(itv)" is part of the string, so such entries never equal a bare action
     * name.
     */
    val ALL = listOf(
        "handshake",
        "load_js.php",
        "get_profile",
        "get_localization",
        "get_modules",
        "get_all_channels",
        "get_genres (itv)",
        "get_fav_ids (itv)",
        "set_fav_status (itv)",
        "set_fav (itv)",
        "get_epg_info (itv)",
        "get_simple_data_table (epg)",
        "get_categories (vod)",
        "get_ordered_list (itv, vod, series)",
        "create_link (itv, vod, series)"
    )
}
