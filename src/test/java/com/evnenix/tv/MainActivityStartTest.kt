package com.evnenix.tv

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MainActivityStartTest {
    @Test
    fun freshStart() {
        val backend = stubs.backend.BackendStandIn.start()
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            val end = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("DEST=" + activity.currentDestination + " page=" + activity.currentSettingsPage + " status=" + activity.binding.root)
            println("received=" + backend.received.map { it.host + it.path })
        } finally { backend.stop() }
    }
}
