/*
 * Checks that ZXTask runs its runnable, that a throw with no callback ends run without an
 * exception, and that with a callback the throw arrives as one message under the key
 * MESSAGE_ON_ZXID_RECEIVED whose text contains the exception message.
 */
package com.zx.sdk.common.utils

import com.zx.a.I8b7.y2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZXTaskTest {
    @Test
    fun runsRunnableAndReportsAThrowThroughTheCallback() {
        var ran = false
        ZXTask({ ran = true }, null).run()
        assertTrue(ran)

        ZXTask({ throw IllegalStateException("boom") }, null).run()

        val messages = mutableListOf<Pair<String, String>>()
        // The lambda records each key and message pair it receives.
        val callback = y2(y2.Core { key, message -> messages.add(key to message) })
        ZXTask({ throw IllegalStateException("boom") }, callback).run()
        assertEquals(1, messages.size)
        assertEquals("MESSAGE_ON_ZXID_RECEIVED", messages[0].first)
        assertTrue(messages[0].second.contains("boom"))
    }
}
