/*
 * Drives the song-list manager through its JNI bridge: songs are queued, reordered, played and
 * removed, and each step is checked by reading the waiting or played list back. Both helpers
 * expect the callback before the call returns, so they only work for synchronous answers. The last
 * test builds the manager on a worker thread and idles the main looper inside the call so the
 * setup it queued runs first.
 */
package com.tencent.cloud.tuikit.engine.extension.internal

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine
import com.tencent.cloud.tuikit.engine.extension.TUISongListManager
import com.tencent.cloud.tuikit.engine.impl.room.TUIRoomEngineJni
import com.tencent.cloud.tuikit.engine.room.TUIRoomDefine
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TUISongListManagerImplTest {
    /**
     * JUnit creates a new test instance per test method, so each test gets a newly built manager.
     */
    private val manager = TUISongListManagerImpl(TUIRoomEngineJni(), 0)

    private fun song(id: String) = TUISongListManager.SongInfo().apply {
        songId = id
        songName = "name $id"
        duration = 180
        requester = TUISongListManagerJni.createUserInfo("u1", "Anna", "a.png")
    }

    private fun action(call: (TUIRoomDefine.ActionCallback) -> Unit): String {
        // outcome stays none if neither callback ran before call returned, so an asynchronous
        // answer shows up as a mismatch.
        var outcome = "none"
        call(object : TUIRoomDefine.ActionCallback {
            override fun onSuccess() { outcome = "ok" }
            override fun onError(error: TUICommonDefine.Error, message: String) { outcome = "$error: $message" }
        })
        return outcome
    }

    private fun list(played: Boolean): TUISongListManager.SongListResult {
        var result: TUISongListManager.SongListResult? = null
        val callback = object : TUISongListManager.SongListCallback {
            override fun onSuccess(r: TUISongListManager.SongListResult) { result = r }
            override fun onError(error: TUICommonDefine.Error, message: String) = throw AssertionError(message)
        }
        if (played) manager.getPlayedList("", 10, callback) else manager.getWaitingList("", 10, callback)
        // result!! throws when onSuccess was not called before the method returned; onError fails
        // the test with the bridge's message.
        return result!!
    }

    private fun ids(result: TUISongListManager.SongListResult) = result.songList.map { it.songId }

    @Test
    fun songQueueRunsThroughTheBridge() {
        assertEquals("ok", action { manager.addSong(listOf(song("a"), song("b"), song("c")), it) })
        val waiting = list(false)
        assertEquals(listOf("a", "b", "c"), ids(waiting))
        assertEquals(3, waiting.totalCount)
        val first = waiting.songList[0]
        assertEquals("name a", first.songName)
        assertEquals(180, first.duration)
        assertEquals("Anna", first.requester.userName)
        assertEquals("a.png", first.requester.avatarUrl)

        // setNextSong moves c to the front, so a, b, c becomes c, a, b; playNextSong then moves c
        // into the played list, leaving a, b waiting, and removing b leaves a.
        assertEquals("ok", action { manager.setNextSong("c", it) })
        assertEquals(listOf("c", "a", "b"), ids(list(false)))
        assertEquals("ok", action { manager.playNextSong(it) })
        assertEquals(listOf("c"), ids(list(true)))
        assertEquals("ok", action { manager.removeSong(listOf("b"), it) })
        assertEquals(listOf("a"), ids(list(false)))
    }

    @Test
    fun bridgeErrorsReachOnError() {
        // The error's string form FAILED and the bridge's message come back joined as error:
        // message.
        assertEquals("FAILED: song not in waiting list", action { manager.setNextSong("x", it) })
    }

    @Test
    fun aCallOnTheMainThreadWaitsForTheSetupThatAWorkerPosted() {
        lateinit var builtOnWorker: TUISongListManagerImpl
        // join makes sure construction has finished before the main thread uses the manager.
        Thread { builtOnWorker = TUISongListManagerImpl(TUIRoomEngineJni(), 0) }.apply { start(); join() }
        assertEquals("FAILED: song not in waiting list", action {
            builtOnWorker.setNextSong("x", it)
            // Idling inside the action runs what the worker posted to the main looper, so the
            // callback has fired before action returns outcome.
            shadowOf(Looper.getMainLooper()).idle()
        })
    }
}
