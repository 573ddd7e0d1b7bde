// Stand-in for the LiteAV base helpers (not served here): the application context and the error
// log.
package com.tencent.liteav.base

import android.content.Context
import com.tencent.cloud.tuikit.engine.common.ContextProvider

object ContextUtils {
    @JvmStatic
    fun getApplicationContext(): Context? = ContextProvider.getApplicationContext()
}

object Log {
    @JvmStatic
    fun e(tag: String, msg: String) {
        android.util.Log.e(tag, msg)
    }
}
