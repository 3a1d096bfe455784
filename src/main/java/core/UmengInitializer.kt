package core

import android.content.Context

import com.umeng.commonsdk.UMConfigure

/**
 * Initializes analytics once per process. Callers check the stored privacy consent first.
 */
object UmengInitializer {
    @Volatile
    var initialized = false
        private set

    @Synchronized
    fun initialize(context: Context) {
        if (initialized) {
            return
        }
        UMConfigure.init(context.applicationContext, UMConfigure.DEVICE_TYPE_PHONE, null)
        initialized = true
    }
}
