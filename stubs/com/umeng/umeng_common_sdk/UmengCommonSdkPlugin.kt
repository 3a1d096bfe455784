/*
 * Stand-in for the umeng_common_sdk package's UmengCommonSdkPlugin, a Flutter plugin from a pub package that no registry here serves: a plain
 * FlutterPlugin, so that MainActivity can register it.
 */
package com.umeng.umeng_common_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin

class UmengCommonSdkPlugin : FlutterPlugin
