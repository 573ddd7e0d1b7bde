// Stand-in for the IM SDK's result callback (not served here).
package com.tencent.imsdk.v2

interface V2TIMValueCallback<T> {
    fun onSuccess(result: T)
    fun onError(code: Int, desc: String?)
}
