package elnetia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import java.io.File

/**
 * File helpers of the media processors. Every output goes to one folder of the app's cache, under
 * the media's name plus a time stamp, so two runs never overwrite each other's files.
 */
object MediaFileUtils {
    private const val TAG = "ElneTia-Files"

    fun getCacheDir(context: Context): File {
        return File(context.cacheDir, "album_picker").apply { mkdirs() }
    }

    fun buildCachedFile(fileName: String, fileExtension: String, context: Context): File {
        val base = fileName.substringBeforeLast('.').ifEmpty { "media" }
        return File(getCacheDir(context), "${base}_${System.currentTimeMillis()}$fileExtension")
    }

    /** Scales so the longest edge is at most maxEdge; a bitmap already small enough is returned as is. */
    fun scaleBitmap(bitmap: Bitmap, maxEdge: Int): Bitmap {
        val longEdge = maxOf(bitmap.width, bitmap.height)
        if (maxEdge <= 0 || longEdge <= maxEdge) return bitmap
        val scale = maxEdge.toFloat() / longEdge
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /** Writes the bitmap as JPEG; returns its path, or null when it cannot be written. */
    fun saveBitmapToFile(
        bitmap: Bitmap,
        fileName: String,
        context: Context,
        quality: Int = 90,
        fileExtension: String = ".jpg",
    ): String? {
        val file = buildCachedFile(fileName, fileExtension, context)
        return try {
            val written = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            if (written) file.absolutePath else null.also { file.delete() }
        } catch (e: Throwable) {
            Log.e(TAG, "saveBitmapToFile failed: ${e.message}")
            file.delete()
            null
        }
    }

    /** Copies the content behind uri unchanged, keeping the name's extension. */
    fun copyToCache(uri: Uri, fileName: String, context: Context): File? {
        val extension = fileName.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        val file = buildCachedFile(fileName, extension, context)
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            file
        } catch (e: Throwable) {
            Log.e(TAG, "copyToCache failed: ${e.message}")
            file.delete()
            null
        }
    }

    fun decodeBitmap(context: Context, uri: Uri, options: BitmapFactory.Options?): Bitmap? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Throwable) {
            Log.e(TAG, "decodeBitmap failed: ${e.message}")
            null
        }
    }

    /** The frame nearest timeUs, or null when the video cannot be read. */
    fun loadVideoThumbnail(context: Context, uri: Uri, timeUs: Long): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Throwable) {
            Log.e(TAG, "loadVideoThumbnail failed: ${e.message}")
            null
        } finally {
            runCatching { retriever.release() }
        }
    }
}
