package com.evnenix.tv.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The STB identity rules behind the portal editor's Advanced fields (J25). */
@RunWith(RobolectricTestRunner::class)
class StbProfileStorageTest {
    private val id = "7b0eee06d9f069f41636a90d781bcbfde3284581854dbe8f9024548988da32ee"

    @Test
    fun pastedIdsAreNormalisedAndOnlyFullHexIdsOrSerialsPass() {
        assertTrue(StbProfileStorage.isValidHexId(" $id "))
        assertEquals(id.uppercase(), StbProfileStorage.normalizeHexId(" $id "))
        assertFalse(StbProfileStorage.isValidHexId(id.dropLast(1)))
        assertFalse(StbProfileStorage.isValidHexId(id.dropLast(1) + "g"))
        assertTrue(StbProfileStorage.isValidSerial("062014N012345"))
        assertFalse(StbProfileStorage.isValidSerial("0620-14"))
    }

    @Test
    fun storedOverridesWinAndTheStockSignatureFillsTheGap() {
        val context: Context = RuntimeEnvironment.getApplication()
        val pinned = "AB".repeat(32)
        context.getSharedPreferences("evnenix_stb_profile", Context.MODE_PRIVATE).edit()
            .putString("device_id", pinned).putString("model", "MAG322").apply()
        val profile = StbProfileStorage.load(context)
        assertEquals("MAG322", profile.model.id)
        assertEquals(pinned, profile.deviceId)
        assertEquals(Triple(pinned, "", ""), StbProfileStorage.identityOverrides(context))
        assertEquals(id.uppercase(), profile.signature)
    }
}
