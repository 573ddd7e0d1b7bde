/*
 * Drives the preview pager view under Robolectric against a store filled from the base class's
 * MediaStore fixture. The first test selects two of three media and gives one of them an edited
 * bitmap. It then checks the pager's start page, the thumbnail strip's highlight, a swipe, a
 * thumbnail tap and a deletion against the store's state. The second test checks that taps on a
 * video page toggle play and pause, and that the page drops its player when another page becomes
 * current or the view is hidden. ShadowLiveSurfaceView, registered through @Config, gives
 * SurfaceView a holder with a real Surface so the video player has something to draw on.
 */
package io.trtc.tuikit.albumpickercore.api

import album.callback.ThumbnailListView
import album.callback.VideoPreviewView
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Robolectric's SurfaceView holder has no surface; this one has a live one, as on a device. */
@Implements(SurfaceView::class)
class ShadowLiveSurfaceView : ShadowSurfaceView() {
    /**
     * The holder passes every SurfaceHolder call on to ShadowSurfaceView's fakeSurfaceHolder and
     * overrides getSurface alone.
     */
    private val liveHolder = object : SurfaceHolder by fakeSurfaceHolder {
        // One Surface per shadow, so one per SurfaceView; the false argument leaves the
        // SurfaceTexture out of single-buffer mode.
        private val surface = Surface(SurfaceTexture(false))
        override fun getSurface() = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = liveHolder
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLiveSurfaceView::class])
class PreviewPagerViewTest : PickerViewsTestBase() {

    /**
     * These helpers rely on the view's child order: the pager at index 0 and the thumbnail strip
     * at index 1.
     */
    private fun ElneTiaPreviewPagerView.pager() = getChildAt(0) as ViewPager2
    private fun ElneTiaPreviewPagerView.strip() = getChildAt(1) as ThumbnailListView
    /**
     * ViewPager2 keeps its pages in an internal RecyclerView as its first child. A position that
     * is not laid out has no holder, so the !! fails the test there.
     */
    private fun ViewPager2.page(position: Int): View =
        (getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    /**
     * Name of the store's current preview media, or null when there is none.
     */
    private fun currentName() = store.state.currentPreviewMedia.value?.mediaName

    /** A thumbnail cell: the highlighted one shows its delete layer (the cell's last child). */
    private fun ThumbnailListView.deleteLayer(index: Int) = (getChildAt(index) as FrameLayout).let { it.getChildAt(it.childCount - 1) }

    @Test
    fun previewPagesSwipesHighlightsAndDeletes() {
        // Dates 3000, 2000 and 1000 put the album in the order a, b, c, newest first, which the
        // destructuring below depends on.
        insertMedia("a", "Camera", 3000)
        insertMedia("b", "Camera", 2000)
        insertMedia("c", "Camera", 1000)
        loadAlbums(3)
        val (a, _, c) = store.state.currentAlbum.value.mediaModels
        store.toggleMediaSelection(a)
        store.toggleMediaSelection(c)
        val edited = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        store.updateEditedBitmap(c, edited)
        // The preview list follows the selection order, a then c, so index 1 is c.
        store.updatePreviewMedias(store.state.selectedMedias.value.map { it.media })
        // With c current, the pager should open on page 1.
        store.updateCurrentPreviewMedia(store.state.previewMedias.value[1])
        val view = ElneTiaPreviewPagerView(activity, store, showDeleteButton = true)
        show(view)

        // Starts at the current media; the edited one shows its edited bitmap.
        assertEquals(1, view.pager().currentItem)
        // Page 1 is c, and it shows the very bitmap instance given to updateEditedBitmap rather
        // than the file on disk.
        assertSame(edited, ((view.pager().page(1) as ImageView).drawable as BitmapDrawable).bitmap)
        val strip = view.strip()
        assertEquals(View.VISIBLE, strip.visibility)
        // One strip cell for each preview media, a and c.
        assertEquals(2, strip.adapter!!.itemCount)
        // Only the highlighted cell, c at index 1, shows its delete layer.
        assertEquals(View.GONE, strip.deleteLayer(0).visibility)
        assertEquals(View.VISIBLE, strip.deleteLayer(1).visibility)

        // A swipe updates the current preview media and moves the highlight.
        view.pager().apply { beginFakeDrag(); fakeDragBy(width * 0.6f); endFakeDrag() }
        // Idling for 1000 ms lets the settle animation and the page-change callback run. A
        // positive drag moves back one page, from c to a.
        idleFor(1000)
        assertEquals(0, view.pager().currentItem)
        assertEquals("a", currentName())
        assertEquals(View.VISIBLE, strip.deleteLayer(0).visibility)
        assertEquals(View.GONE, strip.deleteLayer(1).visibility)

        // Tapping a thumbnail moves the pager.
        strip.getChildAt(1).performClick()
        // The store and the pager both follow the tapped thumbnail, c at index 1.
        idleFor(1000)
        assertEquals(1, view.pager().currentItem)
        assertEquals("c", currentName())

        // Deleting removes the media from the selection and from the preview.
        strip.deleteLayer(1).performClick()
        // Deleting c also lets the pager rebind and pick a new current media.
        idleFor(1000)
        // c is gone from both the selection and the preview list, leaving a.
        assertEquals(listOf("a"), store.state.selectedMedias.value.map { it.media.mediaName })
        assertEquals(listOf("a"), store.state.previewMedias.value.map { it.mediaName })
        assertEquals(1, view.pager().adapter!!.itemCount)
        // The current preview falls back to the remaining media.
        assertEquals("a", currentName())
    }

    @Test
    fun videoPagePlaysPausesAndStops() {
        // v (date 2000) is newer than a (1000), so the album lists v first. Its file is an image,
        // but the row is a 5000 ms video.
        insertMedia("v", "Camera", 2000, durationMs = 5000)
        insertMedia("a", "Camera", 1000)
        loadAlbums(2)
        val (video, image) = store.state.currentAlbum.value.mediaModels
        // ShadowMediaPlayer needs media info for the data source or preparing fails.
        // MediaInfo(5000, 0) means a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video.uri), ShadowMediaPlayer.MediaInfo(5000, 0))
        store.updatePreviewMedias(listOf(video, image))
        store.updateCurrentPreviewMedia(video)
        val view = ElneTiaPreviewPagerView(activity, store)
        show(view)
        // Page 0 is the video, which is current.
        val page = view.pager().page(0) as VideoPreviewView

        // The first tap creates and starts the player; 100 ms of idling lets preparation finish.
        page.performClick()
        idleFor(100)
        assertTrue(page.player!!.isPlaying)
        assertEquals(View.GONE, page.thumbnailCover.visibility)
        // A second tap pauses without releasing the player, so player stays non-null.
        page.performClick()
        assertFalse(page.player!!.isPlaying)
        assertEquals(View.VISIBLE, page.playButton.visibility)
        // A third tap resumes the same player.
        page.performClick()
        assertTrue(page.player!!.isPlaying)

        // Leaving the page stops the player.
        view.pager().setCurrentItem(1, false)
        // Switching pages updates the current preview media and stops the video page's playback.
        idleFor(100)
        assertEquals("a", store.state.currentPreviewMedia.value?.mediaName)
        // The player is released (null) and the cover comes back over the page.
        assertNull(page.player)
        assertEquals(View.VISIBLE, page.thumbnailCover.visibility)

        // So does hiding the pager.
        view.pager().setCurrentItem(0, false)
        idleFor(100)
        // The page is fetched again after switching back, since its holder may have been rebound.
        val again = view.pager().page(0) as VideoPreviewView
        again.performClick()
        assertTrue(again.player != null)
        // Hiding the view drops the player at once: the next line asserts without idling.
        view.visibility = View.GONE
        assertNull(again.player)
    }
}
