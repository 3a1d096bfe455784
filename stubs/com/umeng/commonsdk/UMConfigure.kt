/*
 * Stand-in for Umeng's analytics SDK, which no registry here serves: it takes the one call that
 * core.UmengInitializer makes and sends nothing anywhere.
 */
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    /** The key and channel would come from the manifest's UMENG_APPKEY and UMENG_CHANNEL. */
    @JvmStatic
    fun init(context: Context, deviceType: Int, pushSecret: String?) {
    }
}
