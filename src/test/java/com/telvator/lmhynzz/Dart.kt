package com.telvator.lmhynzz

import android.content.Context
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment

/** Stands in for the Dart half: the reply to one method call. */
class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun success(result: Any?) {
        done = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        done = true
        code = errorCode
        message = errorMessage
    }

    override fun notImplemented() {
        done = true
        code = "notImplemented"
    }
}

fun FlutterActivity.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod(channel, method, arguments, it) }

/** What Dart's shared_preferences stores once the user agrees to the privacy policy. */
fun storeConsent() {
    RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit().putBoolean("flutter.privacy_consent_agreed", true).commit()
}
