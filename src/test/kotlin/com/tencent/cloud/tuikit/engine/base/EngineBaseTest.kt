/*
 * Tests the engine's Android helpers under Robolectric: key-value storage over shared preferences,
 * the call-state monitor on audio mode and on telephony, forwarding of call and background changes
 * to native code, and the app background monitor. Native code is never loaded here, so an
 * UnsatisfiedLinkError is read as proof that a change got as far as the native call. Each test
 * works on the application context that the ContextProvider, set up before every test, captures.
 */
package com.tencent.cloud.tuikit.engine.base

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.telephony.TelephonyManager
import android.os.Looper
import com.tencent.cloud.tuikit.engine.common.ContextProvider
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EngineBaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // The app's ContextProvider captures the context at start; Robolectric installs no provider itself.
    @Before
    fun startContextProvider() {
        Robolectric.setupContentProvider(ContextProvider::class.java)
    }

    @Test
    fun localStorageKeepsValuesUnderPrefixAndIgnoresNullKey() {
        val storage = LocalStorage(0)
        storage.setBool("muted", true)
        // -2L is the signed form of an unsigned 64-bit value with the top bit set; the test
        // expects it back unchanged as a long.
        storage.setUInt64("big", -2L)
        storage.setString("name", "room")
        assertTrue(storage.getBool("muted", false))
        assertEquals(-2L, storage.getUInt64("big", 0))
        assertEquals("room", storage.getString("name", ""))
        // Values land in the preferences file tuikit_room_engine_settings under the key with the
        // __tuikit_room_engine__ prefix, never under the bare key.
        val prefs = context.getSharedPreferences("tuikit_room_engine_settings", Context.MODE_PRIVATE)
        assertEquals("room", prefs.getString("__tuikit_room_engine__name", null))
        assertFalse(prefs.contains("name"))

        storage.removeKey("name")
        assertFalse(storage.isKeyExists("name"))
        assertEquals("dflt", storage.getString("name", "dflt"))

        // A null key is ignored: the setter stores nothing and each getter returns the default it
        // was given.
        storage.setString(null, "x")
        assertEquals("dflt", storage.getString(null, "dflt"))
        assertFalse(storage.getBool(null, false))
        // Two entries remain, muted and big: name was removed and the null-key set added nothing.
        assertEquals(2, prefs.all.size)
    }

    @Test
    fun callStateFollowsAudioModeAndSystemInfoForwardsOnlyChanges() {
        val states = mutableListOf<Int>()
        // The listener records every reported state in order.
        val monitor = CallStateMonitor { states.add(it) }
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        for (mode in listOf(AudioManager.MODE_NORMAL, AudioManager.MODE_RINGTONE, AudioManager.MODE_IN_CALL,
                AudioManager.MODE_NORMAL)) {
            audioManager.mode = mode
            // Idling after each mode change delivers that change before the next mode is set.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Four mode changes give three reports, in the order 3, 3, 4.
        assertEquals(listOf(3, 3, 4), states)
        monitor.destroy()
        // After destroy, a further mode change must not reach the list.
        audioManager.mode = AudioManager.MODE_IN_CALL
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, states.size)

        // The native side cannot run here: a forwarded change ends in the native call.
        val systemInfo = SystemInfoAndroid(0)
        // The same state twice is forwarded only the first time; a different state is forwarded
        // again.
        assertForwarded(true) { systemInfo.onCallStateChanged(3) }
        assertForwarded(false) { systemInfo.onCallStateChanged(3) }
        assertForwarded(true) { systemInfo.onCallStateChanged(4) }
        // false counts as no change from the starting background state, true as a change.
        assertForwarded(false) { systemInfo.onAppBackgroundStateChanged(false) }
        assertForwarded(true) { systemInfo.onAppBackgroundStateChanged(true) }
    }

    @Test
    fun belowApi31CallStateFollowsTelephonyUntilDestroyed() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set to 30 so the monitor takes its path for levels below 31; the finally
        // block restores the real level for the later tests in this JVM.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            val states = mutableListOf<Int>()
            val monitor = CallStateMonitor { states.add(it) }
            val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))
            telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
            monitor.destroy()
            telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
            // idleFor advances the main looper clock by six seconds and runs work posted with a
            // delay in that span; the test expects OFFHOOK reported as 4, then a single 3, and
            // nothing more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            assertEquals(listOf(4, 3), states)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    private fun assertForwarded(expected: Boolean, call: () -> Unit) {
        // forwarded is true only when the call threw UnsatisfiedLinkError; any other exception
        // propagates and fails the test.
        val forwarded = try {
            call(); false
        } catch (e: UnsatisfiedLinkError) {
            true
        }
        assertEquals(expected, forwarded)
    }

    @Test
    fun appStateMonitorReportsBackgroundAndReturn() {
        val reports = mutableListOf<Boolean>()
        // The listener is set on the shared instance and stays there until it is set to null.
        AppStateMonitor.getInstance().setBackgroundStateListener { reports.add(it) }
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // Stopping the first activity reports nothing while the second is still started; stopping
        // the last started one reports true, starting it again reports false.
        first.pause().stop()
        assertEquals(emptyList<Boolean>(), reports)
        second.pause().stop()
        assertEquals(listOf(true), reports)
        second.start().resume()
        assertEquals(listOf(true, false), reports)

        // With the listener null, a further stop adds no report.
        AppStateMonitor.getInstance().setBackgroundStateListener(null)
        second.pause().stop()
        assertEquals(2, reports.size)
    }
}
