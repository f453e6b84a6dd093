/*
 * Orders for the channel browse list, as cycled by BrowseFiltering.
 */
package com.evnenix.tv.main

internal enum class BrowseSortMode {
    DEFAULT,
    TITLE_ASC,
    TITLE_DESC
}
