package io.trtc.tuikit.albumpickercore.api

/**
 * Callers get per-media progress and error flags, then one completion call with no arguments.
 */
interface ElneTiaMediaProcessListener {
    /**
     * Called while media is being processed
     *
     * @param media The media being processed
     * @param progress Processing progress
     * @param error true if an error occurred during processing
     */
    fun onMediaProcessing(media: AlbumMediaModel, progress: Float, error: Boolean)
    
    /**
     * Called when all media processing is complete
     */
    fun onMediaProcessed()
}
