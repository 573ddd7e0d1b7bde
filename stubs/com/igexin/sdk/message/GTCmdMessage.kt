// Stand-in for the push SDK's command-result message (not served here).
package com.igexin.sdk.message

import java.io.Serializable

class GTCmdMessage(var action: Int = 0) : Serializable
