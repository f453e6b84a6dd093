package com.evnenix.tv.main

import com.evnenix.tv.ui.DownloadRow

/**
 * Reference to [DownloadsSection.confirmDelete] bound to one section.
 *
 * Invoking the reference dispatches to the bound [DownloadsSection.confirmDelete].
 */
internal class ConfirmDeleteReference(private val receiver: DownloadsSection) : (DownloadRow) -> Unit {
    /**
     * Passes the row straight through; the reference keeps no state of its own.
     */
    override fun invoke(row: DownloadRow) = receiver.confirmDelete(row)
}
