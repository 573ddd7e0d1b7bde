/*
 * Wraps the encoder's new output format as one kind of encoder output.
 */
package app.transcode

import android.media.MediaFormat

data class FormatChanged(val format: MediaFormat) : EncoderOutput()
