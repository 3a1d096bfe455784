/*
 * Stand-in for k1.f_2, a Flutter plugin from a pub package that no registry here serves: a plain
 * FlutterPlugin, so that MainActivity can register it.
 */
package k1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class f_2 : FlutterPlugin
