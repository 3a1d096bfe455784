/*
 * Stand-in for r2.bb, a Flutter plugin from a pub package that no registry here serves: a plain
 * FlutterPlugin, so that MainActivity can register it.
 */
package r2

import io.flutter.embedding.engine.plugins.FlutterPlugin

class bb : FlutterPlugin
