/*
 * Exercises MainActivity's channel, named in CHANNEL, by playing Dart calls through the dart
 * helper and checking what the activity starts, stores or replies. Robolectric shadows play the
 * device. The package manager takes fake installs, the activity shadow records started intents and
 * results, and the content resolver hands out capture streams for media inserts. Device.prepare
 * runs before each test, so prefs and caches start empty.
 */
package com.belnerio.saveme

import android.app.Activity
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun freshApp() = Device.prepare()

    /**
     * Takes the activity through create, start and resume with setup; a null intent leaves
     * Robolectric's default launch intent.
     */
    private fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Installs a bare PackageInfo for each name, which is enough for the package manager to report
     * the package as present.
     */
    private fun install(vararg packages: String) = packages.forEach {
        shadowOf(packageManager()).installPackage(PackageInfo().apply { packageName = it })
    }

    private fun packageManager() = MyApplication.appContext.packageManager

    @Test
    fun isTwoAppsNeedsBothWhatsApps() {
        val activity = start().get()
        // isTwoApps is expected to be true only once both com.whatsapp and com.whatsapp.w4b are
        // installed; either one alone gives false.
        assertEquals(false, activity.dart("isTwoApps"))
        install("com.whatsapp")
        assertEquals(false, activity.dart("isTwoApps"))
        install("com.whatsapp.w4b")
        assertEquals(true, activity.dart("isTwoApps"))
    }

    @Test
    fun beforeCallAsksForTheRoleThenTheOverlay() {
        val activity = start().get()
        // Turning beforeCall on saves the pref, then asks for the call-screening role with request
        // code 0.
        activity.dart("beforeCall", mapOf("beforeCall" to true))
        assertTrue(MyApplication.getPref(MyApplication.BEFORE_CALL))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(0, request.requestCode)
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
        assertEquals(RoleManager.ROLE_CALL_SCREENING, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // Even a cancelled role request is expected to lead on to the overlay-permission screen.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)

        shadowOf(activity).clearNextStartedActivities()
        // Turning afterCall off saves the pref but starts nothing.
        activity.dart("afterCall", mapOf("afterCall" to false))
        assertFalse(MyApplication.getPref(MyApplication.AFTER_CALL))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun waCallOpensListenerSettingsAndMakesChannel2() {
        val activity = start().get()
        activity.dart("WaCall", mapOf("WaCall" to true))
        // The listener-settings action is compared as a literal string, and notification channel
        // "2" is expected to exist afterwards.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        assertNotNull(activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("2"))
    }

    @Test
    fun openWAViewsTheLinkInThatApp() {
        val activity = start().get()
        // The link and the package from the arguments are expected on a plain VIEW intent.
        activity.dart("openWA", mapOf("deepLink" to "whatsapp://send?phone=972501234567", "packageName" to "com.whatsapp.w4b"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("whatsapp://send?phone=972501234567", intent.dataString)
        assertEquals("com.whatsapp.w4b", intent.`package`)
    }

    @Test
    fun checkUrlPrefersHistoryThenRouteThenData() {
        // Each start uses a fresh activity with only one source set. checkUrl should take the
        // action "history" first, then a route extra, then the data URI.
        assertEquals("history", start(Intent("history")).get().dart("checkUrl"))
        assertEquals("settings", start(Intent().putExtra("route", "settings")).get().dart("checkUrl"))
        assertEquals("https://a.example/x", start(Intent(Intent.ACTION_VIEW, Uri.parse("https://a.example/x"))).get().dart("checkUrl"))
    }

    @Test
    fun statusFilesComeFromEveryWhatsAppLayout() {
        val activity = start().get()
        // Finds the external storage root by cutting the app's external files path at
        // /Android/data, so the files made below sit where the activity scans.
        val root = activity.getExternalFilesDirs(null)[0].absolutePath.split("/Android/data")[0]
        // One sent file uses the top-level layout and one uses the com.whatsapp.w4b media layout.
        // Both must be returned, keyed by path, with the modified time set here.
        val sent = listOf("WhatsApp/Media/WhatsApp Images/Sent/a.jpg",
            "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Video/Sent/b.mp4")
            .map { File(root, it).apply { parentFile!!.mkdirs(); writeText("x"); setLastModified(1_700_000_000_000) } }
        // A file in the hidden .Statuses folder should appear only in getContactsStatusFiles.
        val status = File(root, "Android/media/com.whatsapp/WhatsApp/Media/.Statuses/c.jpg")
            .apply { parentFile!!.mkdirs(); writeText("y") }
        assertEquals(sent.associate { it.path to 1_700_000_000_000 }, activity.dart("getMyStatusFiles"))
        assertEquals(mapOf(status.path to status.lastModified()), activity.dart("getContactsStatusFiles"))
    }

    @Test
    fun shareStatusSendsLocalImagesToWhatsApp() {
        val activity = start().get()
        install("com.whatsapp", "com.whatsapp.w4b")
        val files = listOf("one", "two").map { File.createTempFile(it, ".jpg").apply { writeText("bytes of $it") } }
        val resolver = shadowOf(activity.contentResolver)
        // Media inserts take ids from 1, so the two local images become .../1 and .../2. The
        // output stream registered on each URI captures the bytes the activity copies into it.
        resolver.setNextDatabaseIdForInserts(1)
        val dir = "content://media/external_primary/images/media"
        val written = (1..2).map { ByteArrayOutputStream().also { out -> resolver.registerOutputStream(Uri.parse("$dir/$it"), out) } }
        // The remote URL is expected to be left out; only local paths are copied and attached as
        // streams.
        activity.dart("shareStatus", mapOf("images" to files.map { it.path } + "https://x.example/c.jpg"))
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        // With both packages installed, com.whatsapp is expected to receive the share.
        assertEquals("com.whatsapp", share.`package`)
        assertEquals("image/*", share.type)
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(listOf(Uri.parse("$dir/1"), Uri.parse("$dir/2")), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(listOf("bytes of one", "bytes of two"), written.map { it.toString() })

        // With only com.whatsapp.w4b left and no local image, the share should become plain text
        // to that package, with no stream.
        shadowOf(packageManager()).deletePackage("com.whatsapp")
        activity.dart("shareStatus", mapOf("images" to listOf("https://x.example/c.jpg")))
        val text = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp.w4b", text.`package`)
        assertEquals("text/plain", text.type)
        assertFalse(text.hasExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun otherMethodsAreSavedAsPrefs() {
        // A method with no handling of its own is expected to be saved as a boolean pref under its
        // own name.
        start().get().dart("autoSave", mapOf("autoSave" to true))
        assertTrue(MyApplication.getPref("autoSave"))
    }

    @Test
    fun newIntentSendsUrlToDart() {
        val controller = start()
        // Each new intent after start should be pushed to Dart as url, which shows up in the
        // messenger's invoked list.
        controller.newIntent(Intent("history"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://a.example/y")))
        val invoked = controller.get().flutterEngine!!.dartExecutor.binaryMessenger.invoked
        assertTrue(invoked.contains(Triple(CHANNEL, "url", "history")))
        assertTrue(invoked.contains(Triple(CHANNEL, "url", "https://a.example/y")))
    }

    companion object {
        const val CHANNEL = "com.belnerio.saveme"
    }
}
