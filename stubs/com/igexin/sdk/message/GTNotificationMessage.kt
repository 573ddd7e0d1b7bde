// Stand-in for the push SDK's notification message (not served here). The app reads these fields by
// reflection from this class itself, so each is declared here.
package com.igexin.sdk.message

import java.io.Serializable

class GTNotificationMessage(
    var appid: String? = null,
    var pkgName: String? = null,
    var clientId: String? = null,
    var taskId: String? = null,
    var messageId: String? = null,
    var title: String? = null,
    var content: String? = null,
    var payload: String? = null,
    var url: String? = null,
    var intentUri: String? = null
) : Serializable
