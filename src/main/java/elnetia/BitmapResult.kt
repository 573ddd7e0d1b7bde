/*
 * Load outcome that carries the bitmap from a successful thumbnail decode.
 */
package elnetia

import android.graphics.Bitmap

internal class BitmapResult(val bitmap: Bitmap) : LoadResult()
