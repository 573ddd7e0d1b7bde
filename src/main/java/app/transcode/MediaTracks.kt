package app.transcode

import android.media.MediaExtractor
import android.media.MediaFormat

object MediaTracks {
    /** Index of the first track whose MIME type starts with mimePrefix, or -1. */
    fun findTrack(extractor: MediaExtractor, mimePrefix: String): Int {
        for (i in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith(mimePrefix)) return i
        }
        return -1
    }

    fun intOf(format: MediaFormat, key: String, default: Int): Int {
        return if (format.containsKey(key)) runCatching { format.getInteger(key) }.getOrDefault(default) else default
    }
}
