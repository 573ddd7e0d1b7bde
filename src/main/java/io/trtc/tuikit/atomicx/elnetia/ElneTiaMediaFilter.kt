package io.trtc.tuikit.atomicx.elnetia

/**
 * Which media the picker loads, as the two flags of ElneTiaStore.loadAllAlbums.
 */
enum class ElneTiaMediaFilter(val isWithVideo: Boolean, val isWithImage: Boolean) {
    ALL(true, true),
    IMAGE(false, true),
    VIDEO(true, false),
}
