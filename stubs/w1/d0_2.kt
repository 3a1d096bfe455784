/*
 * Stand-in for w1.d0_2, a Flutter plugin from a pub package that no registry here serves: a plain
 * FlutterPlugin, so that MainActivity can register it.
 */
package w1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class d0_2 : FlutterPlugin
