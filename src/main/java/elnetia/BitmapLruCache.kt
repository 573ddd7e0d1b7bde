/*
 * LRU cache of decoded bitmaps keyed by string, with entries sized in kilobytes.
 */
package elnetia

import android.graphics.Bitmap
import android.util.LruCache

internal class BitmapLruCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
    // Size is measured in kilobytes
    override fun sizeOf(key: String, value: Bitmap): Int {
        // Integer division makes a 5000-byte bitmap count as 4, and anything under 1024 bytes
        // count as 0.
        return value.byteCount / 1024
    }
}
