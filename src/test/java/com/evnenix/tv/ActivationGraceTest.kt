package com.evnenix.tv

import com.evnenix.tv.model.ActivationGrace
import com.evnenix.tv.model.AppActivationState
import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The offline grace that keeps a stored good licence state while the backend can't be reached (J2). */
@RunWith(RobolectricTestRunner::class)
class ActivationGraceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val now = 1_800_000_000_000L

    @Test
    fun graceCoversSeventyTwoHoursAfterAGoodCheckOnly() {
        val active = AppActivationState(status = "active", expiryEndIso = "2099-01-01T00:00:00Z")
        ActivationGrace.recordGood(context, now)
        assertTrue(ActivationGrace.covers(context, active, now + ActivationGrace.GRACE_MS))
        assertFalse(ActivationGrace.covers(context, active, now + ActivationGrace.GRACE_MS + 1))
        // A refused state gets no grace, however fresh the last check.
        assertFalse(ActivationGrace.covers(context, active.copy(status = "inactive"), now))
        // A last check stored far in the future is not trusted.
        ActivationGrace.recordGood(context, now + 120_000L)
        assertFalse(ActivationGrace.covers(context, active, now))
    }

    @Test
    fun advertisedExpiryEndsTheGrace() {
        ActivationGrace.recordGood(context, now)
        val pastInstant = AppActivationState(status = "active", expiryEndIso = "2020-01-01T00:00:00Z")
        assertFalse(ActivationGrace.covers(context, pastInstant, now))
        val pastDay = AppActivationState(status = "trial", expiryDate = "2020-01-01")
        assertTrue(ActivationGrace.expiryPassed(pastDay, now))
        assertFalse(ActivationGrace.expiryPassed(AppActivationState(status = "trial", expiryDate = "soon"), now))
    }
}
