/*
 * Robolectric tests build ElneTiaMediaGridView and AlbumListView on a store loaded from media
 * added with the base class helpers. The listener records each callback as a string, so the tests
 * compare event lists. Cells and their parts are found by adapter position and view tag, or by
 * fixed child indices. Most changes go through the store's flows, so the tests wait or let the
 * looper idle before checking the views.
 */
package io.trtc.tuikit.albumpickercore.api

import albumgrid.FastScroller
import albumgrid.MediaItemHolder
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MediaGridViewTest : PickerViewsTestBase() {

    private val events = mutableListOf<String>()
    private val gridListener = object : ElneTiaMediaGridView.Listener {
        override fun onCameraClick() { events += "camera" }
        override fun onMediaClick(mediaModel: AlbumMediaModel) { events += "open ${mediaModel.mediaName}" }
        override fun onSelectionFailed(result: MediaSelectionResult) { events += "failed $result" }
    }

    private fun ElneTiaMediaGridView.recycler() = getChildAt(0) as RecyclerView
    /**
     * Only holders of laid-out positions are found; the !! fails for a cell outside the shown
     * rows.
     */
    private fun ElneTiaMediaGridView.cell(position: Int) = recycler().findViewHolderForAdapterPosition(position)!!.itemView
    private fun View.tagged(tag: String): View = findViewWithTag(tag)
    private fun ElneTiaMediaGridView.image(position: Int) =
        (recycler().findViewHolderForAdapterPosition(position) as MediaItemHolder).image

    private fun insertThree() {
        // The third argument orders the media newest first: a (3000), b (2000), then v (1000).
        // With the camera cell at position 0, they fill positions 1 to 3.
        insertMedia("a", "Camera", 3000)
        insertMedia("b", "Screenshots", 2000)
        insertMedia("v", "Camera", 1000, durationMs = 65_000)
    }

    @Test
    fun gridShowsAlbumWithCameraSelectsAndShowsEdits() {
        insertThree()
        loadAlbums(3)
        val grid = ElneTiaMediaGridView(activity, store, ElneTiaMediaGridConfig(showsCameraItem = true), gridListener)
        show(grid)

        // Three media plus the camera cell.
        assertEquals(4, grid.recycler().adapter!!.itemCount)
        // The fast scroller stays hidden for three items; with 40 it is shown.
        assertEquals(View.GONE, (grid.getChildAt(1) as FastScroller).visibility)
        val duration = grid.cell(3).tagged("duration") as TextView
        assertEquals(View.VISIBLE, duration.visibility)
        // 65_000 ms is shown as minutes:seconds, 1:05.
        assertEquals("1:05", duration.text)
        assertEquals(View.GONE, grid.cell(1).tagged("duration").visibility)
        // Thumbnails replace the placeholder once loaded.
        waitUntil { (grid.image(2).drawable as? BitmapDrawable)?.bitmap?.width == 8 }

        // A plain click on the camera cell or a media cell goes to the listener and does not
        // select.
        grid.cell(0).performClick()
        grid.cell(1).performClick()
        assertEquals(listOf("camera", "open a"), events)

        // The badge selects with its order number; a second tap deselects.
        grid.cell(2).tagged("select_touch_area").performClick()
        grid.cell(1).tagged("select_touch_area").performClick()
        waitUntil { store.state.selectedMedias.value.size == 2 }
        // Numbers follow selection order: b first, then a. Deselecting b renumbers a to 1 and
        // empties b's badge.
        assertEquals("1", (grid.cell(2).tagged("select_index") as TextView).text)
        assertEquals("2", (grid.cell(1).tagged("select_index") as TextView).text)
        grid.cell(2).tagged("select_touch_area").performClick()
        waitUntil { store.state.selectedMedias.value.size == 1 }
        assertEquals("", (grid.cell(2).tagged("select_index") as TextView).text)
        assertEquals("1", (grid.cell(1).tagged("select_index") as TextView).text)

        // With the limit lowered to 1 and one item selected, a further selection is refused and
        // reported through onSelectionFailed.
        store.config = ElneTiaStoreConfig(maxSelectionCount = 1)
        grid.cell(3).tagged("select_touch_area").performClick()
        assertEquals("failed ${MediaSelectionResult.MAX_SELECTION_COUNT_EXCEEDED}", events.last())

        // An edited media shows its edited bitmap and the edited mark.
        val edited = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The only selected media is a, at position 1.
        store.updateEditedBitmap(store.state.selectedMedias.value[0].media, edited)
        waitUntil { grid.cell(1).tagged("edited_mark").visibility == View.VISIBLE }
        assertSame(edited, (grid.image(1).drawable as BitmapDrawable).bitmap)
        assertEquals(View.GONE, grid.cell(2).tagged("edited_mark").visibility)
    }

    @Test
    fun rescanOfTheSameAlbumIsDiffedBehindTheCameraCell() {
        insertThree()
        loadAlbums(3)
        val grid = ElneTiaMediaGridView(activity, store, ElneTiaMediaGridConfig(showsCameraItem = true), gridListener)
        show(grid)
        // n at 4000 is the newest, so it goes to position 1 right after the camera cell and pushes
        // the video to position 4.
        insertMedia("n", "Camera", 4000)
        idleFor(600) // the store rescans 0.5 s after a load
        waitUntil { store.state.currentAlbum.value.mediaModels.size == 4 }
        // Four media plus the camera cell.
        assertEquals(5, grid.recycler().adapter!!.itemCount)
        grid.cell(1).performClick()
        assertEquals("open n", events.last())
        assertEquals("1:05", (grid.cell(4).tagged("duration") as TextView).text)
    }

    @Test
    fun tapToSelectSelectsOnTheCell() {
        insertThree()
        loadAlbums(3)
        // No camera cell, so a is at position 0. A cell click selects it, and the empty event list
        // shows onMediaClick was not called.
        val grid = ElneTiaMediaGridView(activity, store, ElneTiaMediaGridConfig(tapToSelect = true), gridListener)
        show(grid)
        grid.cell(0).performClick()
        waitUntil { store.state.selectedMedias.value.map { it.media.mediaName } == listOf("a") }
        assertEquals("1", (grid.cell(0).tagged("select_index") as TextView).text)
        assertTrue(events.isEmpty())
    }

    @Test
    fun albumListPopupSwitchesTheAlbum() {
        insertThree()
        loadAlbums(3)
        val visibility = mutableListOf<Boolean>()
        val container = FrameLayout(activity)
        val albumListView = AlbumListView(activity, store, object : AlbumListVisibilityListener {
            override fun onVisibilityChanged(visible: Boolean) { visibility += visible }
        })
        val grid = ElneTiaMediaGridView(activity, store, listener = gridListener)
        container.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(albumListView)
            addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The popup is attached to the container, which also holds the grid below it.
        val panel = albumListView.attachPopup(container)
        show(container)
        // The label shows the current album, here the combined one.
        assertEquals("All", (albumListView.getChildAt(0) as TextView).text)

        albumListView.performClick()
        // Waits for the open animation before checking the panel.
        idleFor(400)
        assertTrue(panel.visible)
        val rows = panel.recyclerView!!
        // Combined, videos and photos albums first, then one per bucket.
        val names = (0 until rows.childCount).map { rows.getChildAt(it).albumName() }
        // take(names.size) allows for only the laid-out rows being children; the adapter count
        // below covers all five albums.
        assertEquals(listOf("All", "All Videos", "All Photos", "Camera", "Screenshots").take(names.size), names)
        assertEquals(5, rows.adapter!!.itemCount)
        val first = rows.getChildAt(0) as LinearLayout
        // The combined album's count is 3. The row's third child is shown on this current album's
        // row and hidden on the Camera row.
        assertEquals("3", ((first.getChildAt(1) as LinearLayout).getChildAt(1) as TextView).text)
        assertEquals(View.VISIBLE, first.getChildAt(2).visibility)
        assertEquals(View.GONE, (rows.getChildAt(3) as LinearLayout).getChildAt(2).visibility)

        // Choosing the Camera row closes the popup, switches the store's album, and leaves the
        // grid with a and v.
        rows.getChildAt(3).performClick()
        idleFor(400)
        assertFalse(panel.visible)
        assertEquals("Camera", store.state.currentAlbum.value.name)
        assertEquals(2, grid.recycler().adapter!!.itemCount)
        assertEquals("Camera", (albumListView.getChildAt(0) as TextView).text)

        albumListView.performClick()
        idleFor(400)
        // A tap on the mask closes the popup as well.
        panel.maskView!!.performClick()
        idleFor(400)
        assertFalse(panel.visible)
        // One true and one false for each open and close.
        assertEquals(listOf(true, false, true, false), visibility)
        // The arrow's rotation returns to 0 once the popup is closed.
        assertEquals(0f, albumListView.getChildAt(1).rotation)

        // While hidden, the popup's layer lets taps through to the grid.
        val cell = grid.cell(0)
        // The cell's centre in container coordinates, so the tap goes through the container and
        // the hidden popup layer.
        val at = IntArray(2).also { cell.getLocationInWindow(it) }
        val origin = IntArray(2).also { container.getLocationInWindow(it) }
        tap(container, at[0] - origin[0] + cell.width / 2f, at[1] - origin[1] + cell.height / 2f)
        assertEquals("open a", events.last())
    }

    @Test
    fun fastScrollerDragsTheGridAndShowsTheDate() {
        // Timestamps in seconds, one day apart and falling, so position 39 is the oldest.
        repeat(40) { insertMedia("m$it", "Camera", 1_700_000_000L - it * 86_400L) }
        loadAlbums(40)
        val grid = ElneTiaMediaGridView(activity, store, listener = gridListener)
        show(grid)
        val scroller = grid.getChildAt(1) as FastScroller
        assertEquals(View.VISIBLE, scroller.visibility)

        // Touches near the scroller's right edge, where the fast scroller takes the drag.
        val x = scroller.width - 2f
        val down = SystemClock.uptimeMillis()
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 2f, 0))
        // Dragging to the bottom of the scroller scrolls the grid to its last item.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, scroller.height.toFloat(), 0))
        idleFor(50)
        val layoutManager = grid.recycler().layoutManager as GridLayoutManager
        assertEquals(39, layoutManager.findLastVisibleItemPosition())
        // The date label is the last visible item's time, converted from seconds to milliseconds
        // and formatted as a medium date.
        val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date((1_700_000_000L - 39 * 86_400L) * 1000))
        assertEquals(date, scroller.dateText)
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, scroller.height.toFloat(), 0))
        // Lifting the finger clears the date label.
        assertNull(scroller.dateText)
    }

    private fun View.albumName(): String =
        ((this as LinearLayout).getChildAt(1) as LinearLayout).getChildAt(0).let { (it as TextView).text.toString() }

    private fun tap(root: View, x: Float, y: Float) {
        // A down and up at the same point, 10 ms apart, then a short idle so the click is handled.
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
        idleFor(10)
    }
}
