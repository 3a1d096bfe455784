/*
 * Stand-in for the jni_flutter package's JniFlutterPlugin, a Flutter plugin from a pub package that no registry here serves: a plain
 * FlutterPlugin, so that MainActivity can register it.
 */
package com.github.dart_lang.jni_flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniFlutterPlugin : FlutterPlugin
