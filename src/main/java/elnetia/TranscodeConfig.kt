package elnetia

/**
 * Target of a video transcode: the short side is scaled down to maxHeight, the video track is
 * encoded at bitrate bits per second.
 */
data class TranscodeConfig(
    val maxHeight: Int,
    val bitrate: Int
)
