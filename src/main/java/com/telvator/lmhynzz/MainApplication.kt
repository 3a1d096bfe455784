/*
 * Keeps a static reference to the application. At process start it initializes analytics only if
 * the Dart side has already stored privacy consent; otherwise MainActivity does this later on
 * request.
 */
package com.telvator.lmhynzz

import android.app.Application
import android.content.Context

import core.UmengInitializer

class MainApplication : Application() {
    companion object {
        lateinit var instance: MainApplication
            private set
    }

    init {
        instance = this
    }

    private fun hasPrivacyConsent(): Boolean {
        return getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("flutter.privacy_consent_agreed", false)
    }

    override fun onCreate() {
        super.onCreate()
        if (hasPrivacyConsent()) {
            // 用户已同意隐私协议后再初始化 SDK
            UmengInitializer.initialize(this)
        }
    }

}
