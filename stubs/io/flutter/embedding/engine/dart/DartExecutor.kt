// Stand-in for the Flutter embedding's DartExecutor (no registry serves the engine): it holds the
// engine's messenger and remembers the entrypoint it is asked to run, running no Dart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
    var entrypoint: DartEntrypoint? = null
        private set

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        entrypoint = dartEntrypoint
    }

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)
}
