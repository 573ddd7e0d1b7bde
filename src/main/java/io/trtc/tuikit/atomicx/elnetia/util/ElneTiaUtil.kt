/*
 * View helpers: dp to whole pixels, and a toast naming the limit that a refused selection broke.
 */
package io.trtc.tuikit.atomicx.elnetia.util

import android.content.Context
import android.widget.Toast
import io.trtc.tuikit.albumpickercore.api.DimensionUtils
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreLanguage
import io.trtc.tuikit.albumpickercore.api.ElneTiaStoreConfig
import io.trtc.tuikit.albumpickercore.api.MediaSelectionResult
import io.trtc.tuikit.atomicx.elnetia.R
import kotlin.math.roundToInt

object ElneTiaUtil {
    /**
     * The value is rounded, not truncated: 11 dp at density 1.5 is 16.5 px, which gives 17.
     */
    fun dpToPx(context: Context, dp: Number): Int = DimensionUtils.toPixels(context, dimension = dp).roundToInt()

    /**
     * Tells the user why a selection was refused, with the limit from the store's config.
     */
    fun showSelectionFailed(context: Context, result: MediaSelectionResult, config: ElneTiaStoreConfig) {
        // As an expression over the enum without else, this when must name every
        // MediaSelectionResult, so adding a value breaks compilation until it is handled here.
        val text = when (result) {
            // SUCCESS returns from the whole function, so no toast is shown.
            MediaSelectionResult.SUCCESS -> return
            // Each message takes its matching config limit as the format argument.
            MediaSelectionResult.MAX_SELECTION_COUNT_EXCEEDED -> ElneTiaCoreLanguage.getString(
                context, R.string.album_picker_max_count_exceeded, config.maxSelectionCount)
            MediaSelectionResult.VIDEO_DURATION_EXCEEDED -> ElneTiaCoreLanguage.getString(
                context, R.string.album_picker_video_duration_exceeded, config.maxVideoDurationInSeconds)
            MediaSelectionResult.FILE_SIZE_EXCEEDED -> ElneTiaCoreLanguage.getString(
                context, R.string.album_picker_file_size_exceeded, config.maxOutputFileSizeInMB)
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
