// Stand-in for the Flutter embedding's FlutterApplication (no registry serves the engine). On a
// device the engine prepares the app's data folder, app_flutter, before any app code runs.
package io.flutter.app

import android.app.Application
import android.content.Context

open class FlutterApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        getDir("flutter", Context.MODE_PRIVATE)
    }
}
