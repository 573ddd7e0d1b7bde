package io.trtc.tuikit.albumpickercore.api

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** MediaStore for the tests: one SQLite table per media kind, files read from their _data path. */
class TestMediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for (t in listOf("images", "video")) {
            db.execSQL(
                "CREATE TABLE $t (_id INTEGER PRIMARY KEY, _data TEXT, date_modified INTEGER, _display_name TEXT," +
                    " bucket_display_name TEXT, _size INTEGER, mime_type TEXT, width INTEGER, height INTEGER, duration INTEGER)"
            )
        }
        return true
    }

    private fun table(uri: Uri) = if ("video" in uri.pathSegments) "video" else "images"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query(table(uri), projection, selection, args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        db.query(table(uri), arrayOf("_data"), "_id=?", arrayOf(uri.lastPathSegment), null, null, null).use {
            it.moveToFirst()
            return ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/** An activity that is a LifecycleOwner, a store and a MediaStore the test fills. */
abstract class PickerViewsTestBase {
    lateinit var activity: ComponentActivity
    lateinit var store: ElneTiaStore

    @Before
    fun setUpActivity() {
        Robolectric.setupContentProvider(TestMediaProvider::class.java, MediaStore.AUTHORITY)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        store = ElneTiaStore(activity)
    }

    /** Puts an image (or a video of durationMs) with a real small PNG file into MediaStore. */
    fun insertMedia(name: String, bucket: String, date: Long, durationMs: Int? = null) {
        val file = File(activity.cacheDir, "$name.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val values = ContentValues().apply {
            put("_data", file.path); put("date_modified", date); put("_display_name", name)
            put("bucket_display_name", bucket); put("_size", file.length()); put("width", 8); put("height", 8)
            put("mime_type", if (durationMs == null) "image/png" else "video/mp4")
            durationMs?.let { put("duration", it) }
        }
        val uri = if (durationMs == null) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        activity.contentResolver.insert(uri, values)
    }

    /** Loads the albums and waits until the current album holds count media. */
    fun loadAlbums(count: Int) {
        store.loadAllAlbums()
        waitUntil { store.state.currentAlbum.value.mediaModels.size == count }
    }

    /** Runs the main looper (and the store's background work) until cond holds. */
    fun waitUntil(cond: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun show(view: View) {
        activity.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
