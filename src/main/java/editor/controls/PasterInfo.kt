/*
 * Pairs a bitmap with the center, size and rotation values for placing it.
 */
package editor.controls

import android.graphics.Bitmap

data class PasterInfo(
    val bitmap: Bitmap,
    val centerXNorm: Float,
    val centerYNorm: Float,
    val widthNorm: Float,
    val heightNorm: Float,
    val rotation: Float
)
