// Stand-in for the call engine (not served here): its experimental-API entry, which only logs the
// call, as there is no call service behind it.
package com.tencent.cloud.tuikit.engine.call

import android.content.Context
import android.util.Log

class TUICallEngine private constructor(private val context: Context?) {

    fun callExperimentalAPI(jsonStr: String) {
        Log.i(TAG, "callExperimentalAPI $jsonStr")
    }

    companion object {
        private const val TAG = "TUICallEngine"
        private var instance: TUICallEngine? = null

        @JvmStatic
        @Synchronized
        fun createInstance(context: Context?): TUICallEngine =
            instance ?: TUICallEngine(context?.applicationContext).also { instance = it }
    }
}
