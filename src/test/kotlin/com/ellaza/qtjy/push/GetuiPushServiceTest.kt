/*
 * Robolectric tests that feed GetuiPushService the intents the push SDK sends, then check what
 * reached Dart through the activity's engine, the tokens in TIMPushManager, the notifications
 * posted and the activities started. Each test gets a fresh MainActivity. event runs the service
 * and then idles the main looper, so posted work finishes before the assertions. fromDart makes a
 * Dart-side call on QiantangPushPlugin's channel. withConfig returns a context whose assets come
 * from a temporary zip holding only the given timpush-configs.json.
 */
package com.ellaza.qtjy.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.os.Looper
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.landadex.fzh.MainActivity
import com.tencent.qcloud.tim.push.TIMPushManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.io.Serializable
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class GetuiPushServiceTest {
    private lateinit var app: Application
    private lateinit var activity: MainActivity
    private val timTokens = TIMPushManager.getInstance().pushTokens

    @Before
    fun launch() {
        app = RuntimeEnvironment.getApplication()
        // setup() takes the activity through create, start and resume, so flutterEngine is present
        // for toDart and fromDart.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Hands one SDK event to GetuiPushService as the push SDK does, then runs the main thread. */
    private fun event(action: String, data: Serializable?) {
        val intent = Intent(app, GetuiPushService::class.java).setAction(action).putExtra(GTIntentService.EXTRA_DATA, data)
        // Creates the service with the intent and delivers it with flags 0 and start id 1.
        Robolectric.buildService(GetuiPushService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Last call that reached Dart under [method]. */
    private fun toDart(method: String): Map<*, *> =
        activity.flutterEngine!!.dartExecutor.sent.last { it.second.method == method }.second.arguments as Map<*, *>

    private fun fromDart(method: String) {
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            // error and notImplemented throw, so a failing or unhandled method fails the test,
            // while success ignores its value.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = throw AssertionError(errorCode)
            override fun notImplemented() = throw AssertionError(method)
        }
        // callFromDart must return true for the method to count as delivered on CHANNEL.
        assertTrue(activity.flutterEngine!!.dartExecutor.callFromDart(QiantangPushPlugin.CHANNEL, MethodCall(method, null), result))
    }

    /** The app context with another timpush-configs.json. */
    private fun withConfig(json: String): Context {
        // The zip is written as a fake apk, and deleteOnExit removes it when the JVM ends.
        val apk = File.createTempFile("config", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/timpush-configs.json"))
            it.write(json.toByteArray())
        }
        // Reflection reaches the AssetManager constructor and addAssetPath, which the SDK does not
        // expose publicly.
        val assets = AssetManager::class.java.getConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        return object : ContextWrapper(app) {
            // Returning itself means code that asks for the application context still sees the
            // replaced assets.
            override fun getApplicationContext() = this
            override fun getAssets() = assets
        }
    }

    @Test
    fun clientIdAndDeviceTokenReachFlutterAndSyncOnceAsked() {
        event(GTIntentService.ACTION_CLIENT_ID, "cid-1")
        assertEquals(mapOf("clientId" to "cid-1"), toDart("onReceiveClientId"))
        // A client id alone is only forwarded to Dart and is not handed to TIM until Dart asks for
        // a sync.
        assertFalse("cid-1" in timTokens.values)

        fromDart("syncTimPushToken") // shipped config: generic business id 10000
        assertEquals("cid-1", timTokens["10000"])
        // After the sync, a new client id updates the stored token directly.
        event(GTIntentService.ACTION_CLIENT_ID, "cid-2")
        assertEquals("cid-2", timTokens["10000"])
        event(GTIntentService.ACTION_DEVICE_TOKEN, "XM_vendor-token")
        assertEquals(mapOf("deviceToken" to "XM_vendor-token"), toDart("onReceiveDeviceToken"))

        ShadowBuild.setManufacturer("Xiaomi")
        // With the manufacturer set, the cached device token goes to the business id from the
        // given config, with its prefix removed: "XM_vendor-token" becomes "vendor-token" under
        // "20000".
        GetuiTimPushTokenBridge.syncCachedToken(withConfig("""{"com.landadex.fzh":{"xiaomiPushBussinessId":"20000"}}"""), "test")
        assertEquals("vendor-token", timTokens["20000"])

        val before = timTokens.toMap()
        // With no business id in the config, caching a client id leaves every token unchanged.
        GetuiTimPushTokenBridge.cacheClientId(withConfig("""{"com.landadex.fzh":{}}"""), "cid-3")
        assertEquals(before, timTokens)
    }

    @Test
    fun transmitMessageShowsNotificationWhoseTapReachesFlutterAndApp() {
        val payload = """{"title":"T","content":"C"}"""
        // Positional arguments map to appId, taskId, messageId, clientId and payload, as the
        // expected map shows. title and content come from the JSON payload.
        event(GTIntentService.ACTION_MESSAGE_DATA, GTTransmitMessage("app", "task1", "m1", "cid", payload.toByteArray()))
        assertEquals(mapOf("messageId" to "m1", "taskId" to "task1", "payload" to payload, "appId" to "app",
            "clientId" to "cid", "title" to "T", "content" to "C"), toDart("onReceiveMessageData"))
        // A payload that is not JSON still posts a notification, checked below under "m2".
        event(GTIntentService.ACTION_MESSAGE_DATA, GTTransmitMessage(messageId = "m2", payload = "plain".toByteArray()))

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification id is the message id's hashCode, so "m1" and "m2" are looked up
        // separately.
        val notification = posted.getNotification("m1".hashCode())
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("C", notification.extras.getString(Notification.EXTRA_TEXT))
        // For the non-JSON payload, the title falls back to the fixed string.
        assertEquals("新消息", posted.getNotification("m2".hashCode()).extras.getString(Notification.EXTRA_TITLE))

        // Sending the content intent stands for a tap. The click map carries no appId or clientId.
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("messageId" to "m1", "taskId" to "task1", "payload" to payload, "title" to "T", "content" to "C"),
            toDart("onTransmitNotificationClicked"))
        // nextStartedActivity takes the most recent start off the queue.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("m1", started.getStringExtra("messageId"))
        assertEquals(payload, started.getStringExtra("payload"))
    }

    @Test
    fun notificationMessageArrivedAndClickedReachFlutterAndLaunchApp() {
        val msg = GTNotificationMessage(appid = "app", taskId = "task2", messageId = "n1", title = "T", content = "C", payload = "p")
        event(GTIntentService.ACTION_NOTIFICATION_ARRIVED, msg)
        val expected = mapOf("appId" to "app", "taskId" to "task2", "messageId" to "n1", "title" to "T", "content" to "C", "payload" to "p")
        assertEquals(expected, toDart("onNotificationMessageArrived"))

        // A click carries the same fields as the arrival and also launches MainActivity with the
        // message extras.
        event(GTIntentService.ACTION_NOTIFICATION_CLICKED, msg)
        assertEquals(expected, toDart("onNotificationMessageClicked"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("fromNotificationMessage", false))
        assertEquals("n1", started.getStringExtra("messageId"))
        assertEquals("p", started.getStringExtra("payload"))
    }

    @Test
    fun onlineStateAndCommandResultReachFlutter() {
        event(GTIntentService.ACTION_ONLINE_STATE, true)
        assertEquals(mapOf("online" to true), toDart("onReceiveOnlineState"))
        // The command's action code is passed through to Dart as a number.
        event(GTIntentService.ACTION_COMMAND_RESULT, GTCmdMessage(10009))
        assertEquals(mapOf("action" to 10009), toDart("onReceiveCommandResult"))
    }
}
