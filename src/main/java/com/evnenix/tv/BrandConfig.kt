package com.evnenix.tv

/**
 * Brand name, links and backend endpoints compiled into the app.
 */
object BrandConfig {
    /** The product name as it reads, undecorated. */
    const val NAME = "MovieOwl"

    /** Website root. */
    const val SITE_URL = "https://movieowl.example/"

    /** Pricing page under the site root. */
    val PRICING_URL: String = SITE_URL.trimEnd('/') + "/pricing"

    const val TELEGRAM_GROUP_URL = "https://t.me/+EXAMPLE_INVITE"
    const val SUPPORT_CHANNEL_URL = "https://whatsapp.com/channel/EXAMPLE_CHANNEL"

    /** Backend root that every API endpoint is built on. */
    const val BACKEND_BASE_URL = "https://movieowl.example"

    /**
     * The accent cut: the lead takes the name's first five letters and the
     * rest of the name is the accent.
     */
    private fun accentIndex(): Int = 5

    /**
     * take and drop split at the same index, so lead plus accent always equals NAME. An
     * eight-letter name splits into five and three letters, and a name of five letters or fewer
     * leaves the accent empty.
     */
    val NAME_LEAD: String get() = NAME.take(accentIndex())
    val NAME_ACCENT: String get() = NAME.drop(accentIndex())

    object Api {
        // The base URL has no trailing slash, so each path starts with one.
        const val DEVICE_CHECK = "$BACKEND_BASE_URL/api/v1/devices/check"
        const val LICENSE_ACTIVATE = "$BACKEND_BASE_URL/api/v1/licenses/activate"
        const val VIRTUAL_MAC_UPDATE = "$BACKEND_BASE_URL/api/v1/devices/virtual-mac/update"
        const val PORTAL_STATUS = "$BACKEND_BASE_URL/api/v1/devices/portal-status"
        const val PORTAL_ACTIVATE = "$BACKEND_BASE_URL/api/v1/devices/portals/activate"
        const val PORTAL_DELETE = "$BACKEND_BASE_URL/api/v1/devices/portals/delete"
        const val DEVICE_ERASE = "$BACKEND_BASE_URL/api/v1/devices/erase"
        const val LINK_START = "$BACKEND_BASE_URL/api/v1/devices/link/start"
        // Prefix; the caller appends the link code.
        const val LINK_STATUS = "$BACKEND_BASE_URL/api/v1/devices/link/"
        // Unlike LINK_STATUS, this is a complete URL.
        const val LINK_CLAIM = "$BACKEND_BASE_URL/api/v1/devices/link/claim"
        const val LINK_UNLINK = "$BACKEND_BASE_URL/api/v1/devices/unlink"
        /** The app's own Play purchase, verified server-side. */
        const val PLAY_PURCHASE = "$BACKEND_BASE_URL/api/v1/play/purchase"

        /** The device, license and portal endpoints as one list. */
        fun all(): List<String> = listOf(
            DEVICE_CHECK,
            LICENSE_ACTIVATE,
            VIRTUAL_MAC_UPDATE,
            PORTAL_ACTIVATE,
            PORTAL_DELETE,
        )
    }
}
