/*
 * Stand-in for q2.i0_2, a Flutter plugin from a pub package that no registry here serves: a plain
 * FlutterPlugin, so that MainActivity can register it.
 */
package q2

import io.flutter.embedding.engine.plugins.FlutterPlugin

class i0_2 : FlutterPlugin
