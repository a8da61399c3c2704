/*
 * Drives the before-call path. A screening service built by Robolectric receives an incoming call,
 * and the test reads the saved caller from lastCaller.json and the activity the app started. A
 * second test opens ModalActivity and plays Dart on the engine cached under the BEFORE_CALL key.
 * Each test begins with Device.prepare, so prefs, call caches and contacts start empty.
 */
package com.belnerio.saveme

import android.content.Intent
import android.net.Uri
import android.telecom.Call
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngineCache
import org.json.JSONObject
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
import org.robolectric.shadows.CallDetailsBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BeforeCallTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshApp() = Device.prepare()

    /**
     * Builds a fresh CallScreener each time and gives it details with a tel: handle, so
     * schemeSpecificPart yields the bare number. It returns the service so that its shadow can
     * show the response.
     */
    private fun incomingCall(phone: String) = Robolectric.buildService(CallScreener::class.java).create().get().apply {
        onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", phone, null))
            .setCallDirection(Call.Details.DIRECTION_INCOMING).build())
    }

    /**
     * Reads the saved caller from the app_flutter folder beside filesDir, where the test expects
     * CallsService to write it.
     */
    private fun lastCaller() = JSONObject(File(app.filesDir.parent, "app_flutter/lastCaller.json").readText())

    @Test
    fun incomingCallSavesTheCallerAndOpensThePopup() {
        // With AUTO_SAVE on, the call added next is what checkNumber is expected to find, so the
        // saved name comes from it.
        MyApplication.setPref(MyApplication.AUTO_SAVE, true)
        CallsService.addCall("0501234567", "Dana", 1)
        MyApplication.setPref(MyApplication.BEFORE_CALL, true)
        val screener = incomingCall("0501234567")
        // The call must go through whatever the prefs say, because respondToCall runs before any
        // check.
        assertFalse(shadowOf(screener).lastRespondToCallInput.get().callResponse.disallowCall)
        assertEquals("Dana", lastCaller()["name"])
        val popup = shadowOf(app).nextStartedActivity
        assertEquals(ModalActivity::class.java.name, popup.component!!.className)
        assertTrue(popup.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // An unknown number is still saved, with an empty name, and it replaces the earlier
        // caller.
        incomingCall("0529998888")
        assertEquals(listOf("", "0529998888"), listOf(lastCaller()["name"], lastCaller()["phone"]))

        // Clears the earlier starts so the null check below sees only this call; with BEFORE_CALL
        // off, the screener returns right after responding.
        shadowOf(app).clearNextStartedActivities()
        MyApplication.setPref(MyApplication.BEFORE_CALL, false)
        incomingCall("0541112222")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun popupShowsTheCachedEngineAndAnswersDart() {
        val modal = Robolectric.buildActivity(ModalActivity::class.java).setup().get()
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(modal))
        assertTrue(modal.supportFragmentManager.findFragmentById(R.id.fragment_container) is FlutterFragment)
        val dart = FlutterEngineCache.getInstance().get(MyApplication.BEFORE_CALL)!!.dartExecutor.binaryMessenger
        // Opening the popup is expected to have sent init, with an empty argument, to Dart on the
        // calls channel.
        assertTrue(dart.invoked.contains(Triple(CALLS, "init", "")))

        // Playing settings from Dart should finish the popup and start MainActivity with an intent
        // whose route checkUrl reports as settings.
        dart.callFromDart(CALLS, "settings")
        assertTrue(modal.isFinishing)
        val settings = Robolectric.buildActivity(MainActivity::class.java, shadowOf(modal).nextStartedActivity).setup().get()
        assertEquals("settings", settings.dart("checkUrl"))

        // The test expects close, sent through the messenger fetched earlier, to finish the
        // recreated popup, so the handler must follow the newest activity.
        val again = Robolectric.buildActivity(ModalActivity::class.java).setup().recreate().get()
        dart.callFromDart(CALLS, "close")
        assertTrue(again.isFinishing)
    }

    companion object {
        const val CALLS = "com.belnerio.saveme.calls"
    }
}
