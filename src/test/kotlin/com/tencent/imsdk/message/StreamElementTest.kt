/*
 * Checks that a new StreamElement reports element type 11, that its markdown starts as the empty
 * string, and that a value set reads back.
 */
package com.tencent.imsdk.message

import org.junit.Assert.assertEquals
import org.junit.Test

class StreamElementTest {
    @Test
    fun streamElementHasTypeElevenAndEmptyMarkdownUntilSet() {
        val element = StreamElement()
        assertEquals(11, element.elementType)
        assertEquals("", element.markdown)
        element.markdown = "**hi**"
        assertEquals("**hi**", element.markdown)
    }
}
