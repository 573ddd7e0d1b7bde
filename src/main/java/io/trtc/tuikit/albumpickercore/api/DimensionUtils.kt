package io.trtc.tuikit.albumpickercore.api

import android.content.Context
import android.util.TypedValue

object DimensionUtils {
    /**
     * Converts a dimension in the given TypedValue unit (dp unless told) to pixels; e.g. 16 dp at
     * density 2 gives 32f.
     */
    fun toPixels(
        context: Context,
        unit: Int = TypedValue.COMPLEX_UNIT_DIP,
        dimension: Number
    ): Float = TypedValue.applyDimension(unit, dimension.toFloat(), context.resources.displayMetrics)
}
