// Stand-in for the IM SDK's message element base class (not served here): it holds the element
// type that a subclass sets.
package com.tencent.imsdk.message

open class MessageBaseElement {
    var elementType: Int = 0
}
