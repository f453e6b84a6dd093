package com.evnenix.tv.main

import com.evnenix.tv.model.LiveEpgProgram

/**
 * Order programs by broadcast start time.
 */
class ClassicLivePageLoadGuideDayComparator : Comparator<LiveEpgProgram> {
    /**
     * Ascending start times; equal starts tie at 0, so stable sorts keep input order.
     */
    override fun compare(a: LiveEpgProgram, b: LiveEpgProgram): Int =
        compareValues(a.startMillis, b.startMillis)
}
