/*
 * Wraps a DownloadsSection as a function object that hands each DownloadRow to its primaryAction.
 */
package com.evnenix.tv.main

import com.evnenix.tv.ui.DownloadRow

internal class PrimaryActionRef(section: DownloadsSection) : (DownloadRow) -> Unit {
    private val section = section
    override fun invoke(row: DownloadRow) = section.primaryAction(row)
}
