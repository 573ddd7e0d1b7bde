// Stand-in for the LiteAV system info (not served here): the device model and OS version.
package com.tencent.liteav.base.system

import android.os.Build

object LiteavSystemInfo {
    @JvmStatic
    fun getModel(): String = Build.MODEL

    @JvmStatic
    fun getSystemOSVersion(): String = Build.VERSION.RELEASE
}
