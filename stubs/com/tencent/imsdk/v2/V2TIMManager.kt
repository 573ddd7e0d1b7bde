// Stand-in for the IM SDK's V2TIMManager (not served here): only the experimental-API entry that
// the project calls. There is no IM server behind it, so a call is logged and answered at once.
package com.tencent.imsdk.v2

import android.util.Log

class V2TIMManager private constructor() {

    fun callExperimentalAPI(api: String, param: String?, callback: V2TIMValueCallback<Any?>?) {
        Log.i(TAG, "callExperimentalAPI $api $param")
        callback?.onSuccess(null)
    }

    companion object {
        private const val TAG = "V2TIMManager"
        private val instance = V2TIMManager()

        @JvmStatic
        fun getInstance(): V2TIMManager = instance
    }
}
