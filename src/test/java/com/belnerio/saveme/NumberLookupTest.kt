/*
 * Follows a number from a posted notification through NotificationListener, which starts
 * ContactFetchService, on to the name server and into calls.json. It also checks the app's
 * notification and the contacts that checkNumber reads. A local NameServer built from
 * suggestions.csv answers the lookups, and the saveme.nameServer system property gives the app its
 * address. Before each test the device is reset, notifications are allowed, and WaCall is turned
 * on through MainActivity, which the tests rely on for channel "2".
 */
package com.belnerio.saveme

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import nameserver.NameServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NumberLookupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Binds to a free loopback port; stopServer closes it after each test.
     */
    private val server = NameServer(File("stubs/nameserver/suggestions.csv"))
    private val callsFile get() = File(app.filesDir.parent, "app_flutter/calls.json")

    @Before
    fun startApp() {
        Device.prepare()
        System.setProperty("saveme.nameServer", server.address)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().dart("WaCall", mapOf("WaCall" to true))
    }

    @After
    fun stopServer() = server.stop()

    /** A notification reaches the listener; returns the service that it started, if any. */
    private fun post(title: String, pkg: String = "com.whatsapp", shortcutId: String? = "chat"): Intent? {
        // A shortcut id is set by default, because the listener is expected to skip notifications
        // that have none.
        val notification = Notification.Builder(app, "msg").setContentTitle(title).setShortcutId(shortcutId).build()
        Robolectric.buildService(NotificationListener::class.java).create().get().onNotificationPosted(
            StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0))
        // Returns the next service the app started, or null when the listener started none.
        return shadowOf(app).nextStartedService
    }

    /** Runs ContactFetchService until it stops itself. */
    private fun fetch(intent: Intent) {
        // Starts the service, then polls every 20 ms for up to 10 seconds until it stops itself.
        // The test waits rather than assuming the lookup ends inside startCommand.
        val service = shadowOf(Robolectric.buildService(ContactFetchService::class.java, intent).create().startCommand(0, 1).get())
        val end = System.currentTimeMillis() + 10_000
        while (!service.isStoppedBySelf && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    private fun calls() = JSONObject(callsFile.readText()).getJSONArray("calls")

    private fun notices() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun whatsAppNumberIsLookedUpLoggedNotifiedAndSaved() {
        MyApplication.setPref(MyApplication.AUTO_SAVE, true)
        // The title's plus, spaces and dashes are expected to be stripped, so the service receives
        // digits only.
        val start = post("+972 50-123-4567")!!
        fetch(start)
        val call = calls().getJSONObject(0)
        // The logged call keeps the digits and the server's name, with type "0" and isGroup false.
        assertEquals(listOf("972501234567", "Dana Levi", "0", false),
            listOf(call["number"], call["name"], call["type"], call["isGroup"]))
        val notice = notices().single()
        assertEquals("2", notice.channelId)
        assertEquals("Dana Levi", notice.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notice should open MainActivity with action history, which checkUrl then
        // reports to Dart.
        val opens = shadowOf(notice.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals("history", opens.action)
        assertEquals("Dana Levi", MyApplication.checkNumber("972501234567"))

        // A second notification for a logged number starts no service. A service started anyway
        // stops at once, without a lookup.
        assertNull(post("+972 50-123-4567"))
        val again = Robolectric.buildService(ContactFetchService::class.java, start).create().startCommand(0, 2).get()
        assertTrue("a logged number stops at once, with no lookup", shadowOf(again).isStoppedBySelf)
    }

    @Test
    fun numberTheServerDoesNotKnowLogsNothing() {
        // The server answers 404 for an unknown number, so nothing is logged or notified.
        fetch(post("+1 555 000 1111")!!)
        assertFalse(callsFile.exists())
        assertTrue(notices().isEmpty())
    }

    @Test
    fun listenerIgnoresOthersAndTakesGroupsOnlyWhenAsked() {
        // Each of these posts fails one condition: a bare digit title, a package other than
        // com.whatsapp, no shortcut id, or a group title while DETECT_GROUPS is off.
        assertNull(post("12345678"))
        assertNull(post("+972 50-123-4567", pkg = "com.example.chat"))
        assertNull(post("+972 50-123-4567", shortcutId = null))
        assertNull(post("Group: +972 52-111-2233"))
        MyApplication.setPref(MyApplication.DETECT_GROUPS, true)
        val group = post("Group: +972 52-111-2233")!!
        // The Group: prefix is dropped, and the number reaches the PHONE extra as digits.
        assertEquals("972521112233", group.getStringExtra(MyApplication.PHONE))
        fetch(group)
        assertEquals(true, calls().getJSONObject(0)["isGroup"])
    }

    @Test
    fun autoSavedContactsAreFoundInThreeForms() {
        MyApplication.setPref(MyApplication.AUTO_SAVE, true)
        CallsService.addCall("0501234567", "Local", 1)
        CallsService.addCall("050-765-4321", "Dashed", 1)
        // +972501234567 should match the contact saved as 0501234567, and 0507654321 the one saved
        // with dashes. An unknown number gives an empty string.
        assertEquals("Local", MyApplication.checkNumber("+972501234567"))
        assertEquals("Dashed", MyApplication.checkNumber("0507654321"))
        assertEquals("", MyApplication.checkNumber("0509999999"))
        // With AUTO_SAVE off, addCall is expected to create no contact.
        MyApplication.setPref(MyApplication.AUTO_SAVE, false)
        CallsService.addCall("0521112222", "Off", 1)
        assertEquals("", MyApplication.checkNumber("0521112222"))
    }

    @Test
    fun businessChoicesAndCallStateAreKept() {
        // A business choice counts even with an empty name.
        CallsService.setCallBusiness(true, "0501", "")
        CallsService.setCallBusiness(true, "0502", "Shop")
        CallsService.addCall("0503", "A", 0)
        CallsService.setCallState(1)
        // Dropping the caches makes CallsService read calls.json again, so the checks below prove
        // the choices and the call state were written to disk.
        Device.forgetCaches()
        assertTrue(CallsService.isBusinessChosen("0501") && CallsService.isBusinessChosen("0502"))
        assertFalse(CallsService.isBusinessChosen("0503"))
        // setCallState is expected to set the type of the call just added, stored as the string
        // "1".
        assertEquals("1", (calls().get(0) as JSONObject)["type"])
    }
}
