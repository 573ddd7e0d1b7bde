// Stand-in for the push SDK's core service (not served here): a plain Service; there is no push
// server behind it, events reach the app's GTIntentService as start intents.
package com.igexin.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class PushService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
