// Stand-in for the push SDK's PushManager (not served here): getClientid answers the client id last
// handed to the app's GTIntentService, kept in the app's preferences.
package com.igexin.sdk

import android.content.Context

class PushManager private constructor() {

    fun getClientid(context: Context): String? = prefs(context).getString(KEY_CLIENT_ID, null)

    internal fun keepClientId(context: Context, clientId: String) {
        prefs(context).edit().putString(KEY_CLIENT_ID, clientId).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "push_sdk"
        private const val KEY_CLIENT_ID = "clientId"
        private val instance = PushManager()

        @JvmStatic
        fun getInstance(): PushManager = instance
    }
}
