package example

import android.Manifest
import android.view.View
import android.view.ViewGroup
import elnetia.MediaStoreFixture
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Runs ExampleActivity under Robolectric (not part of the test run: its name does not end in Test):
 * `mvn -B -q test -Dtest=ElneTiaExample -Dsurefire.failIfNoSpecifiedTests=false`
 */
@RunWith(RobolectricTestRunner::class)
class ElneTiaExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // The device's part: the media permission, three photos and a video in MediaStore.
        MediaStoreFixture.install()
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        repeat(3) { MediaStoreFixture.insert(false, MediaStoreFixture.writeImage("photo$it.png", 640, 480), "Camera", 1000L + it) }
        val clip = File(MediaStoreFixture.context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        MediaStoreFixture.insert(true, clip, "Camera", 900, durationMs = 3000)

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

        // The picker loads the media in the background and shows them in its grid.
        val root = activity.window.decorView
        MediaStoreFixture.waitUntil { root.views().count { it.tag == "select_touch_area" } == 4 }
    }

    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())
}
