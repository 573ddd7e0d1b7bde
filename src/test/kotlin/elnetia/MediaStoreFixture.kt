/*
 * Stands in for the device media store in tests: a content provider keeps inserted rows in memory
 * and opens their files, while the fixture writes PNG files, inserts rows through the content
 * resolver and waits by pumping the main looper. install has to run before any code queries
 * MediaStore uris. Each insert returns a uri whose id later leads openFile and getType back to
 * that row.
 */
package elnetia

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The device's media store for tests: rows put in through ContentResolver.insert, files in the cache dir. */
class FakeMediaProvider : ContentProvider() {
    /**
     * Tables are keyed by the uri's second path segment: images for the image uri, video for the
     * video uri.
     */
    private val rows = mutableMapOf<String, MutableList<ContentValues>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = rows.getOrPut(uri.pathSegments[1]) { mutableListOf() }
        // The id is one more than the row count over all tables, so two images and then a video
        // get 1, 2 and 3; nothing is ever deleted, so ids stay unique.
        val id = rows.values.sumOf { it.size } + 1L
        // The caller's values are copied before the id is added.
        table += ContentValues(values).apply { put(MediaStore.MediaColumns._ID, id) }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection)
        // selection, args and sort are ignored: every row of the table is returned, with columns
        // in projection order and null for a column the row lacks.
        rows[uri.pathSegments[1]]?.forEach { row -> cursor.addRow(projection!!.map { row.get(it) }) }
        return cursor
    }

    /**
     * Finds the row by the id at the end of the uri; null when the table or the id is absent.
     */
    private fun row(uri: Uri) = rows[uri.pathSegments[1]]?.find { it.getAsLong(MediaStore.MediaColumns._ID) == ContentUris.parseId(uri) }

    /**
     * The mime type comes from the row, so a row inserted as video/quicktime reports that type.
     */
    override fun getType(uri: Uri): String? = row(uri)?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    /**
     * The file named in DATA is opened read-only whatever mode is asked for; a deleted file makes
     * ParcelFileDescriptor.open throw FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = row(uri)?.let {
        ParcelFileDescriptor.open(File(it.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * update and delete change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

object MediaStoreFixture {
    /**
     * Read on each access, so it always gives the current test's application.
     */
    val context get() = RuntimeEnvironment.getApplication()

    fun install() {
        // Registering under MediaStore.AUTHORITY routes resolver calls on MediaStore uris to the
        // fake provider.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
    }

    fun writeImage(name: String, width: Int, height: Int): File {
        val file = File(context.cacheDir, name)
        // A solid opaque colour, written as PNG.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Inserts a row with the columns MediaLoader reads; returns its content uri. */
    fun insert(
        video: Boolean, file: File, bucket: String, date: Long,
        width: Int = 100, height: Int = 100, durationMs: Int = 0, mime: String? = null,
    ): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.absolutePath)
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket)
            put(MediaStore.MediaColumns.DATE_MODIFIED, date)
            put(MediaStore.MediaColumns.SIZE, file.length())
            // An explicit mime wins; otherwise video/mp4 or image/png by kind.
            put(MediaStore.MediaColumns.MIME_TYPE, mime ?: if (video) "video/mp4" else "image/png")
            put(MediaStore.MediaColumns.WIDTH, width)
            put(MediaStore.MediaColumns.HEIGHT, height)
            // Only video rows get a duration column.
            if (video) put(MediaStore.Video.Media.DURATION, durationMs)
        }
        val base = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return context.contentResolver.insert(base, values)!!
    }

    /** Runs block off the main thread while the test (main) thread runs the main looper. */
    @OptIn(DelicateCoroutinesApi::class)
    fun <T> runWithMainLooper(timeoutMs: Long = 20_000, block: suspend () -> T): T {
        // The block runs on the IO dispatcher, leaving this thread free to idle the main looper.
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        waitUntil(timeoutMs) { result.isCompleted }
        // The job is complete here, so await returns at once with the result or rethrows the
        // block's exception.
        return runBlocking { result.await() }
    }

    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline is wall-clock time, not the looper clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The condition is tested before the deadline, so one already true returns at once;
            // past the deadline check throws IllegalStateException with timed out.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round runs the main looper's due work, then sleeps 5 ms to let other threads
            // move on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
