package io.trtc.tuikit.albumpickercore.api

/**
 * Set through ElneTiaStoreConfig.compressQuality, which defaults to STANDARD.
 */
enum class CompressQuality {
    STANDARD,
    HIGH,
}
