/*
 * Stand-in for Flutter's FlutterEngine: a messenger for the channels and the registry of the
 * plugins added. No Dart runs.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry()
}
