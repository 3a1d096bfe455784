/*
 * Stand-in for the jni package's JniPlugin, a Flutter plugin from a pub package that no registry here serves: a plain
 * FlutterPlugin, so that MainActivity can register it.
 */
package com.github.dart_lang.jni

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniPlugin : FlutterPlugin
