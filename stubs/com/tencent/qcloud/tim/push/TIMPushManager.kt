// Stand-in for the push token SDK's manager (not served here): the experimental "setPushToken" keeps the
// token per business ID and answers through the callback; there is no push server behind it.
package com.tencent.qcloud.tim.push

import android.util.Log
import org.json.JSONObject

class TIMPushManager private constructor() {

    /** Push token set for each business ID. */
    val pushTokens = linkedMapOf<String, String>()

    fun callExperimentalAPI(api: String, param: Any?, callback: TIMPushCallback<Any?>?) {
        if (api != "setPushToken") {
            callback?.onError(ERR_INVALID_PARAMETERS, "unsupported api: $api", null)
            return
        }
        val json = runCatching { JSONObject(param.toString()) }.getOrNull()
        val businessId = json?.optString("businessID").orEmpty()
        val token = json?.optString("token").orEmpty()
        if (businessId.isEmpty() || token.isEmpty()) {
            callback?.onError(ERR_INVALID_PARAMETERS, "businessID and token are required", null)
            return
        }
        pushTokens[businessId] = token
        Log.i(TAG, "setPushToken businessID=$businessId")
        callback?.onSuccess(null)
    }

    companion object {
        private const val TAG = "TIMPushManager"
        private const val ERR_INVALID_PARAMETERS = -1
        private val instance = TIMPushManager()

        @JvmStatic
        fun getInstance(): TIMPushManager = instance
    }
}
