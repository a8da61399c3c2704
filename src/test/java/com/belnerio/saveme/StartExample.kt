package com.belnerio.saveme

import android.content.Intent
import android.net.Uri
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start example. Robolectric creates MyApplication from the manifest, then
 * MainActivity is started as Android starts a launcher (here with a link as its data) and the Dart
 * UI's first calls are sent through the Flutter stand-in. The contacts stand-in is registered first, as
 * Android's own provider is there on a device. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        Device.prepare()
        val launch = Intent(Intent.ACTION_MAIN, Uri.parse("https://saveme.example/open"))
            .addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("application: ${MyApplication.appContext.javaClass.simpleName}")
        println("MainActivity: ${ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)}")
        for (method in listOf("getFlavor", "checkUrl", "isTwoApps")) {
            println("$method -> ${activity.dart(method)}")
        }
    }
}
