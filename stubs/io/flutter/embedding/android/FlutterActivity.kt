// Stand-in for the Flutter embedding's FlutterActivity and FlutterFragment (no registry serves the
// engine). No Dart UI is drawn: the activity creates its engine and lets the app configure it, as the
// real host does on create; the fragment shows a plain view for the cached engine that it names.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set
    val activity: Activity
        get() = this

    fun getContext(): Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

open class FlutterFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(requireContext())

    class CachedEngineFragmentBuilder(private val engineId: String) {
        @Suppress("UNCHECKED_CAST")
        fun <T : FlutterFragment> build(): T =
            FlutterFragment().apply { arguments = Bundle().apply { putString("cached_engine_id", engineId) } } as T
    }

    companion object {
        @JvmStatic
        fun withCachedEngine(engineId: String) = CachedEngineFragmentBuilder(engineId)
    }
}
