package app.transcode

/**
 * Resampler state carried across decoder buffers: input rate and channels, the last input frame
 * (history) and the fractional read position (phase).
 */
class ResampleState {
    var inRate: Int = 0
    var channels: Int = 0
    var history: ShortArray? = null
    var phase: Double = 0.0
}
