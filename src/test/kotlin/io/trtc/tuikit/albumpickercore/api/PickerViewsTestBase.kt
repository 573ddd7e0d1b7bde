package io.trtc.tuikit.albumpickercore.api

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import elnetia.MediaStoreFixture
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An activity that is a LifecycleOwner, a store, and media the test puts in MediaStore. */
abstract class PickerViewsTestBase {
    lateinit var activity: ComponentActivity
    lateinit var store: ElneTiaStore

    @Before
    fun setUpActivity() {
        MediaStoreFixture.install()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        store = ElneTiaStore(activity)
    }

    /** An 8x8 image, or a video of durationMs (its file an image too), named name. */
    fun insertMedia(name: String, bucket: String, date: Long, durationMs: Int? = null) {
        MediaStoreFixture.insert(durationMs != null, MediaStoreFixture.writeImage(name, 8, 8), bucket, date, durationMs = durationMs ?: 0)
    }

    /** Loads the albums and waits until the current album holds count media. */
    fun loadAlbums(count: Int) {
        store.loadAllAlbums()
        waitUntil { store.state.currentAlbum.value.mediaModels.size == count }
    }

    /** Waits for cond, then lets the views catch up on the main looper. */
    fun waitUntil(cond: () -> Boolean) {
        MediaStoreFixture.waitUntil(condition = cond)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun show(view: View) {
        activity.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
