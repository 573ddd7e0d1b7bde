/*
 * Sends the push SDK's wake-up broadcast through LocalBroadcastManager and checks, through the log
 * lines under the TUICallEngine tag, that an ext carrying call_id produces one report event with
 * that call id, while other ext values produce none.
 */
package com.tencent.cloud.tuikit.engine.impl.call

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject
import com.tencent.cloud.tuikit.engine.common.ContextProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlatformBroadcastReceiverTest {

    // The manifest's ContextProvider creates the receiver at start-up (Robolectric installs no
    // provider by itself). The broadcast manager is a process-wide singleton, so receivers of
    // earlier tests in this JVM may answer too.
    @Test
    fun wakeUpWithCallIdReportsToCallEngine() {
        val app = RuntimeEnvironment.getApplication()
        // The authority must resolve from the manifest before the provider is set up by hand.
        assertNotNull(app.packageManager.resolveContentProvider("com.landadex.fzh.tuikit.engine.contextprovider", 0))
        Robolectric.setupContentProvider(ContextProvider::class.java)
        val broadcasts = LocalBroadcastManager.getInstance(app)
        // sendBroadcastSync delivers to every registered receiver before it returns, so the logs
        // can be read right after.
        fun wakeUp(ext: String?) = broadcasts.sendBroadcastSync(
            Intent("com.tencent.TIMPush.BROADCAST_IM_LOGIN_AFTER_APP_WAKEUP").putExtra("ext", ext))

        wakeUp("""{"call_id":"c-42"}""")
        val reports = ShadowLog.getLogsForTag("TUICallEngine").map { it.msg }
        // distinct folds identical lines logged by several receivers into one.
        assertEquals(1, reports.distinct().size)
        // The log line carries a JSON object after the callExperimentalAPI prefix.
        val json = JSONObject(reports[0].substringAfter("callExperimentalAPI "))
        assertEquals("reportEventToChatKibana", json.getString("api"))
        assertEquals(171012, json.getJSONObject("params").getInt("eventId"))
        assertEquals("c-42", json.getJSONObject("params").getString("callId"))

        wakeUp("""{"user":"x"}""")
        wakeUp("not json")
        wakeUp(null)
        // reports is a copy taken after the first broadcast, so equal sizes mean the ext without
        // call_id, the non-JSON text and the null ext logged nothing new.
        assertEquals(reports.size, ShadowLog.getLogsForTag("TUICallEngine").size)
    }
}
