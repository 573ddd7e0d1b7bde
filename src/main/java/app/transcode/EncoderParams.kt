package app.transcode

data class EncoderParams(val width: Int, val height: Int, val bitRate: Int)
