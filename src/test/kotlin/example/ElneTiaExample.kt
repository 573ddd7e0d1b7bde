package example

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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

        // The user's part: tick two photos, then send.
        val root = activity.window.decorView
        MediaStoreFixture.waitUntil { root.views().count { it.tag == "select_touch_area" } == 4 }
        root.views().filter { it.tag == "select_touch_area" }.take(2).forEach { it.performClick() }
        val send = { root.views().firstOrNull { it is TextView && it.isShown && it.text == "Send (2)" } }
        MediaStoreFixture.waitUntil { send() != null }
        send()!!.performClick()
        MediaStoreFixture.waitUntil(20_000) { ShadowLog.getLogsForTag(ExampleActivity.TAG).size == 2 }
    }

    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())
}
