/*
 * Starts the app under Robolectric and prints what came up: the Application class, the default
 * notification channel, WorkManager's state, the launcher activity and whether the push plugin is
 * attached to its engine. It asserts nothing, and only the !! checks and the cast end it with an
 * error. logToStdout runs once before the class, so Robolectric logs appear alongside the prints.
 */
package com.landadex.fzh

import android.app.Activity
import android.app.NotificationManager
import androidx.work.WorkManager
import com.ellaza.qtjy.push.QiantangPushPlugin
import io.flutter.embedding.android.FlutterActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The app's start under Robolectric (not a test; run it with -Dtest=AppStart): Robolectric makes the
 * Application named in the manifest, then the launcher activity is started as Android does it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        // A channel that was never created prints as null in every field instead of failing.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("getui_default_channel")
        println("notification channel: ${channel?.id} \"${channel?.name}\" importance ${channel?.importance}")
        println("WorkManager initialised: ${WorkManager.isInitialized()}")

        // Uses the manifest's launcher intent, so the activity started is whatever the manifest
        // declares.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("launcher activity: ${activity.javaClass.name}")
        // The cast fails if the launcher activity is not a FlutterActivity. A null engine prints
        // false below.
        val engine = (activity as FlutterActivity).flutterEngine
        println("Flutter plugin attached: ${engine?.plugins?.has(QiantangPushPlugin::class.java) == true}")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun logToStdout() {
            // Sends Robolectric's log output to stdout.
            ShadowLog.stream = System.out
        }
    }
}
