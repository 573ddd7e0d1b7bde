/*
 * Checks what starting MainApplication sets up: a notification channel with the id
 * getui_default_channel at high importance, and a WorkManager configured to log from INFO up. It
 * then calls onCreate a second time and expects no exception and the very same WorkManager
 * instance, so a repeated start keeps the first setup.
 */
package com.landadex.fzh

import android.app.NotificationManager
import android.util.Log
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

    @Test
    fun startMakesChannelAndInitialisesWorkManagerOnce() {
        // Robolectric has already created this application and run its onCreate before the test
        // body starts.
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("getui_default_channel")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        val workManager = WorkManager.getInstance(app)
        assertEquals(Log.INFO, workManager.configuration.minimumLoggingLevel)

        app.onCreate() // WorkManager is initialised already: caught, the app goes on
        assertSame(workManager, WorkManager.getInstance(app))
    }
}
