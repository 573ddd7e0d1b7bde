package app.transcode

/**
 * One result of draining the video encoder: FormatChanged or FrameEncoded.
 */
sealed class EncoderOutput
