package com.evnenix.tv

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.evnenix.tv.data.ActivationStorage
import com.evnenix.tv.data.AppBrowseLayoutStorage
import com.evnenix.tv.data.CategoryVisibilityStorage
import com.evnenix.tv.data.LiveCatalogCache
import com.evnenix.tv.data.MoviePosterSizeStorage
import com.evnenix.tv.data.PlaybackNetworkStorage
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.data.PosterLabelsStorage
import com.evnenix.tv.data.StbProfileStorage
import com.evnenix.tv.model.AppBrowseLayoutMode
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.LiveCatalog
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MoviePosterSizeMode
import com.evnenix.tv.model.PortalConfig
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendStandIn

/** The Settings2 screen, one test per panel's job through createIntent(page), then its rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Settings2ActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private lateinit var standIn: BackendStandIn

    @After
    fun stop() = standIn.stop()

    @Before
    fun start() {
        standIn = BackendStandIn.start()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "s2test")
    }

    private fun open(page: String): Settings2ActivityBase =
        Robolectric.buildActivity(Settings2Activity::class.java, Settings2ActivityBase.createIntent(context, page, "SETTINGS", "THEME", "PLAYBACK"))
            .setup().get()

    /** Leaves the screen and returns what it handed MainActivity. */
    private fun leave(activity: Settings2ActivityBase): Intent {
        // The first Back may only bring focus back to the rail.
        repeat(2) { if (!activity.isFinishing) activity.onBackPressedDispatcher.onBackPressed() }
        return shadowOf(activity).nextStartedActivity
    }

    private fun results(intent: Intent) = intent.extras!!.keySet().filter { it.startsWith("result_") }.toSet()

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun texts(root: View): List<String> = when (root) {
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        is TextView -> listOf(root.text.toString())
        else -> emptyList()
    }

    private fun dialogRoot(): View = ShadowDialog.getLatestDialog()!!.window!!.decorView

    @Test
    fun appearanceChangeIsStoredAndReturnedAlone() {
        val before = MoviePosterSizeStorage.load(context)
        val activity = open("APPEARANCE")
        activity.findViewById<View>(R.id.settings2PosterSizeRow).performClick()
        assertNotEquals(before, MoviePosterSizeStorage.load(context))
        val back = leave(activity)
        assertEquals("com.evnenix.tv.MainActivity", back.component!!.className)
        assertTrue(back.getBooleanExtra("extra_return_from_settings2", false))
        assertEquals("SETTINGS", back.getStringExtra("extra_return_destination"))
        assertEquals(setOf("result_apply_poster_size"), results(back))
    }

    @Test
    fun stylePickerOffersOnlyTheStylesThisBuildResolves() {
        val activity = open("APPEARANCE")
        activity.findViewById<View>(R.id.settings2StyleRow).performClick()
        val shown = texts(dialogRoot())
        AppStyleMode.OFFERED_HERE.forEach { assertTrue(it.name, activity.getString(it.labelResId) in shown) }
        listOf(AppStyleMode.CLARITY, AppStyleMode.EDITORIAL).forEach { assertFalse(it.name, activity.getString(it.labelResId) in shown) }
    }

    @Test
    fun leavingUnchangedReturnsNoResultsEvenAfterReopeningAPicker() {
        val activity = open("LAYOUT")
        val current = activity.getString(AppBrowseLayoutStorage.load(context).labelResId)
        // Picking the layout already in effect changes nothing.
        clickText(activity.findViewById<View>(R.id.settings2LayoutPanel), current)
        assertEquals(emptySet<String>(), results(leave(activity)))
    }

    @Test
    fun layoutBrowseChoiceIsStoredAndRebuildsMain() {
        val activity = open("LAYOUT")
        clickText(activity.findViewById<View>(R.id.settings2LayoutPanel), activity.getString(AppBrowseLayoutMode.FULL.labelResId))
        assertEquals(AppBrowseLayoutMode.FULL, AppBrowseLayoutStorage.load(context))
        assertEquals(setOf("result_recreate_main", "result_refresh_main"), results(leave(activity)))
    }

    @Test
    fun playbackSwitchIsStoredAndReturned() {
        val activity = open("PLAYBACK")
        activity.findViewById<View>(R.id.settings2PlaybackDataSaverRow).performClick()
        assertTrue(PlaybackNetworkStorage.loadDataSaver(context))
        assertEquals(setOf("result_playback_changed"), results(leave(activity)))
    }

    @Test
    fun manageCategoriesHidesACachedCategory() {
        val storage = PortalStorage(context)
        storage.save(PortalConfig("http://portal.test/stalker_portal/c/", ""))
        val config = storage.load()
        LiveCatalogCache.save(context, config, LiveCatalog(listOf(LiveCategory("news", "News", 1)),
            listOf(LiveChannel(id = "1", title = "One", number = "1", cmd = "", categoryIds = listOf("news")))))
        val activity = open("MANAGE_CATEGORIES")
        val list = activity.findViewById<RecyclerView>(R.id.settings2ManageCategoriesTvRecycler)
        waitFor { list.childCount == 1 }
        list.getChildAt(0).performClick()
        val hidden = CategoryVisibilityStorage(context).loadHiddenIds(CategoryVisibilityStorage.Kind.TV, config.baseUrl)
        assertEquals(setOf("news"), hidden)
        assertEquals(setOf("result_categories_changed"), results(leave(activity)))
    }

    @Test
    fun parentalPanelHostsTheParentalRows() {
        val activity = open("PARENTAL")
        val list = activity.findViewById<ViewGroup>(R.id.settings2ParentalList)
        assertTrue(texts(list).contains(activity.getString(R.string.parental_title)))
    }

    @Test
    fun clearCacheEmptiesCachesAndKeepsSettings() {
        val config = PortalStorage(context).load()
        LiveCatalogCache.save(context, config, LiveCatalog(listOf(LiveCategory("news", "News", 1)),
            listOf(LiveChannel(id = "1", title = "One", number = "1", cmd = "", categoryIds = listOf("news")))))
        File(context.cacheDir, "poster.jpg").writeText("x")
        PosterLabelsStorage.save(context, false)
        val activity = open("CLEAR_CACHE")
        activity.findViewById<View>(R.id.settings2ClearCacheButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { context.cacheDir.listFiles().isNullOrEmpty() }
        assertNull(LiveCatalogCache.load(context, config))
        assertFalse(PosterLabelsStorage.load(context))
    }

    @Test
    fun deviceInfoShowsThisDevice() {
        val activity = open("DEVICE_INFO")
        assertTrue(activity.findViewById<TextView>(R.id.settings2DeviceInfoDeviceIdText).text.contains("firetv:s2test"))
        assertTrue(activity.findViewById<TextView>(R.id.settings2DeviceInfoAppVersionText).text.contains(BuildConfig.VERSION_NAME))
    }

    @Test
    fun activationRefusedByTheBackendShowsTheRefusal() {
        val activity = open("APPLICATION_INFO")
        activity.findViewById<EditText>(R.id.settings2ActivationCodeEdit).setText("abcd efgh jklm npqr")
        activity.findViewById<Button>(R.id.settings2ActivateButton).performClick()
        val status = activity.findViewById<TextView>(R.id.settings2ActivationMessageText)
        waitFor { standIn.arrived("activation.example", "/api/v1/licenses/activate").isNotEmpty() && !activating(activity, status) }
        assertEquals("ABCD-EFGH-JKLM-NPQR", standIn.arrived("activation.example", "/api/v1/licenses/activate").last().optString("license_code"))
        assertTrue(status.text.isNotBlank())
        assertEquals(activity.resolveThemeColor(R.attr.stbColorDanger), status.currentTextColor)
        assertFalse(ActivationStorage(context).load().allowsPaidAccess())
    }

    private fun activating(activity: Settings2ActivityBase, status: TextView) =
        status.text.toString() == activity.getString(R.string.settings_activation_progress_activate)

    @Test
    fun linkDialogShowsTheBackendsCode() {
        val activity = open("APPLICATION_INFO")
        activity.findViewById<View>(R.id.settings2AccountLinkButton).performClick()
        lateinit var shown: List<String>
        waitFor {
            shown = texts(dialogRoot())
            shown.any { it.startsWith("activation.example/link?code=") }
        }
        val link = shown.first { it.startsWith("activation.example/link?code=") }
        val code = link.substringAfter("code=")
        assertTrue(shown.contains(code.uppercase().chunked(3).joinToString("-")))
        ShadowDialog.getLatestDialog()!!.dismiss()
    }

    @Test
    fun updateMacRefusesWhatTheMacPatternRefusesAndSendsNothing() {
        val mac = PortalStorage(context).loadDefaultMac()
        val activity = open("UPDATE_MAC")
        val status = activity.findViewById<TextView>(R.id.settings2UpdateMacStatusText)
        val button = activity.findViewById<View>(R.id.settings2UpdateMacActionButton)
        button.performClick()
        assertEquals(activity.getString(R.string.settings_update_mac_blank), status.text.toString())
        // PortalStorage's MAC pattern is one of the code's hidden (blank) strings: no MAC passes it.
        activity.findViewById<EditText>(R.id.settings2MacAddressEdit).setText("00-1a-79-12-34-56")
        button.performClick()
        assertEquals(activity.getString(R.string.settings_update_mac_invalid), status.text.toString())
        assertTrue(standIn.arrived("activation.example", "/api/v1/devices/virtual-mac/update").isEmpty())
        assertEquals(mac, PortalStorage(context).loadDefaultMac())
        assertEquals(emptySet<String>(), results(leave(activity)))
    }

    @Test
    fun advancedSerialIsValidatedThenStoredAndRefreshesThePortal() {
        val activity = open("ADVANCED")
        activity.findViewById<View>(R.id.settings2AdvancedSerialRow).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = editText(dialog.window!!.decorView)!!
        input.setText("A!")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains(activity.getString(R.string.settings2_advanced_invalid_serial)))
        input.setText("SN00123456789")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("SN00123456789", StbProfileStorage.serialOverride(context))
        assertEquals(setOf("result_portal_config_changed", "result_refresh_portal"), results(leave(activity)))
    }

    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    private fun clickText(root: View, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var target = find(root)!!
        // The click belongs to the row that holds the text.
        while (!target.isClickable) target = target.parent as View
        target.performClick()
    }
}
