/*
 * Stand-in for the Flutter embedding's FlutterActivity (the host program, not served by any
 * registry): onCreate makes a FlutterEngine and hands it to configureFlutterEngine. No Dart runs.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine of this activity, for whoever stands in for Dart. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
