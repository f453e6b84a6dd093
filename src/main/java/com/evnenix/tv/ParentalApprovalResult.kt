/*
 * Fetches pending parental approvals and turns any thrown error into a failed Result.
 */
package com.evnenix.tv

import com.evnenix.tv.main.ParentalSync

internal suspend fun pendingParentalApprovals(activity: MainActivity): Result<ParentalSync.Reply> = runCatching {
    ParentalSync.pending(activity.applicationContext)
}
