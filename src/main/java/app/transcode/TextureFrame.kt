/*
 * Holds one decoded frame's texture, transform, time and end flag.
 */
package app.transcode

data class TextureFrame(
    val textureId: Int,
    val transformMatrix: FloatArray,
    val presentationTimeMs: Long,
    val isEndOfStream: Boolean
)
