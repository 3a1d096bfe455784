/*
 * Stand-in for r1.a_2, a Flutter plugin from a pub package that no registry here serves: a plain
 * FlutterPlugin, so that MainActivity can register it.
 */
package r1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class a_2 : FlutterPlugin
