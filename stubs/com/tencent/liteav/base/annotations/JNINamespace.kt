// Stand-in for the LiteAV base annotation (not served here): names the C++ namespace of a class's
// native side.
package com.tencent.liteav.base.annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class JNINamespace(val value: String)
