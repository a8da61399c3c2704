package com.belnerio.saveme

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

class ModalActivity : FragmentActivity() {
    private var flutterFragment: FlutterFragment? = null
    private lateinit var channel: MethodChannel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // inflate a layout that has a container for our fragment
        setContentView(R.layout.activity_modal)



        // Once the layout is inflated, retrieve our FlutterFragment.
        flutterFragment = supportFragmentManager
            .findFragmentByTag(TAG_FLUTTER_FRAGMENT) as FlutterFragment?

        // This depends on an engine already cached under "beforeCall"; !! throws when none is
        // cached.
        val engine = FlutterEngineCache.getInstance().get("beforeCall")
        channel = MethodChannel(engine!!.dartExecutor.binaryMessenger, "com.belnerio.saveme.calls")
        channel.setMethodCallHandler { call, result ->
            if(call.method == "close"){
                // Removing the task keeps the modal from staying in recents.
                finishAndRemoveTask()
            }
            if(call.method == "settings"){
                val intent = Intent(this, MainActivity::class.java)
                // MainActivity's checkUrl returns this extra as the route.
                intent.putExtra("route","settings")
                startActivity(intent)
                finish()
            }

        }

        // If the FlutterFragment doesn't exist, create it
        if (flutterFragment == null) {
            // This is sent only when the fragment is newly created, not when an existing fragment
            // is found by its tag.
            channel.invokeMethod("init", "")


            // The fragment shares the cached engine, so the handler set above serves this UI.
            val newFlutterFragment = FlutterFragment.withCachedEngine("beforeCall").build<FlutterFragment>()
            flutterFragment = newFlutterFragment
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.fragment_container,
                    newFlutterFragment,
                    TAG_FLUTTER_FRAGMENT
                )
                .commit()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The cached engine outlives this activity, so its handler must not keep holding it.
        channel.setMethodCallHandler(null)
    }

    companion object {
        /**
         * Tag under which the [FlutterFragment] is added to the fragment manager.
         */
        const val TAG_FLUTTER_FRAGMENT = "fragment_container"
    }
}
