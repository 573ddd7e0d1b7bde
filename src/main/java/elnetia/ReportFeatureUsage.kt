/*
 * Builds a one-field JSON payload and passes it as a string to the IM SDK's experimental call.
 */
package elnetia

import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import org.json.JSONObject

/**
 * Reports this UI component's usage through the IM SDK's experimental API.
 */
fun reportFeatureUsage() {
    val jsonObject = JSONObject()
    jsonObject.put("UIComponentType", 1121L)
    val param = jsonObject.toString()
    V2TIMManager.getInstance().callExperimentalAPI("reportTUIFeatureUsage", param, object : V2TIMValueCallback<Any?> {
        override fun onSuccess(result: Any?) {
        }

        // Both callbacks are empty, so success and errors alike are ignored and never retried.
        override fun onError(code: Int, desc: String?) {
        }
    })
}
