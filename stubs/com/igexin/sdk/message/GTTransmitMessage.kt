// Stand-in for the push SDK's transmit (pass-through) message (not served here).
package com.igexin.sdk.message

import java.io.Serializable

class GTTransmitMessage(
    var appid: String? = null,
    var taskId: String? = null,
    var messageId: String? = null,
    var clientId: String? = null,
    var payload: ByteArray? = null
) : Serializable
