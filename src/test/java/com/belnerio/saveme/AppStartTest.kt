/*
 * Checks that Robolectric starts the app as MyApplication and that MainActivity reaches the
 * resumed stage. It then checks that MainActivity's channel answers a call played from Dart
 * through the dart helper.
 */
package com.belnerio.saveme

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndItsChannelAnswers() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity))
        // A reply comes back only if the handler calls success; otherwise callFromDart returns
        // null and the check fails.
        assertEquals("dev", activity.dart("getFlavor"))
    }
}
