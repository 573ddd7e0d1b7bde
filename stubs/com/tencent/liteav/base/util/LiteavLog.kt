// Stand-in for the LiteAV log (not served here): writes to the Android log.
package com.tencent.liteav.base.util

import android.util.Log

object LiteavLog {
    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
