// Stand-in for the push token SDK's result callback (not served here).
package com.tencent.qcloud.tim.push

abstract class TIMPushCallback<T> {
    abstract fun onSuccess(data: T)
    abstract fun onError(errCode: Int, errMsg: String?, data: T)
}
