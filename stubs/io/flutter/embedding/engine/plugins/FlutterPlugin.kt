/*
 * Stand-in for Flutter's FlutterPlugin: the type of what FlutterEngine.plugins takes.
 */
package io.flutter.embedding.engine.plugins

interface FlutterPlugin
