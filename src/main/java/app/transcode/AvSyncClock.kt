package app.transcode

import java.util.concurrent.atomic.AtomicLong

/**
 * Latest presentation time of each track, shared by the track transcoders so neither runs far
 * ahead of the other. Long.MIN_VALUE until a track reports.
 */
class AvSyncClock {
    val videoPtsMs = AtomicLong(Long.MIN_VALUE)
    val audioPtsMs = AtomicLong(Long.MIN_VALUE)
}
