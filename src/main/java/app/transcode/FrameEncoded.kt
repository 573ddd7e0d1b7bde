/*
 * Wraps one encoded frame so it can be returned as encoder output.
 */
package app.transcode

import elnetia.EncodedFrame

data class FrameEncoded(val frame: EncodedFrame) : EncoderOutput()
