// Stand-in for the obfuscated ZX SDK classes that ZXTask calls (not served here): only the shapes
// of those calls, plain.
package com.zx.a.I8b7

import android.util.Log
import com.zx.sdk.common.utils.ZXTask
import org.json.JSONObject

class y2(@JvmField val a: Core) : ZXTask.a_2 {
    class Core(@JvmField val c: MessageListener)

    fun interface MessageListener {
        fun onMessage(key: String, message: String)
    }
}

object m1 {
    @JvmStatic
    fun a(code: Int, message: String?): String =
        JSONObject().put("code", code).put("message", message ?: "").toString()
}

object n2 {
    @JvmStatic
    fun a(e: Throwable, prefix: StringBuilder) {
        Log.e("ZXCore", prefix.append(e).toString(), e)
    }
}
