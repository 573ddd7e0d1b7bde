/*
 * End-to-end tests of ElneTiaView on Robolectric. setUp fills the MediaStore fixture with four
 * media and builds an activity. open initializes the view with a config, a theme and a listener
 * that counts sends, closes and camera taps, then idles the main looper. The tests click real
 * child views, found by child index, by tag or by walking the view tree, and use waitUntil for the
 * store's background loads and sends. They cover the WeChat and WhatsApp styles: album switching,
 * selection previews, editing, Back handling, the permission overlays, and how config and theme
 * reach the grid, store and bottom bar.
 */
package io.trtc.tuikit.atomicx.elnetia

import album.callback.ThumbnailListView
import android.Manifest
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import crop.CropControlView
import editor.controls.EditFeatureBar
import elnetia.MediaStoreFixture
import elnetia.MediaStoreFixture.waitUntil
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.CompressQuality
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreLanguage
import io.trtc.tuikit.albumpickercore.api.ElneTiaStoreConfig
import io.trtc.tuikit.albumpickercore.api.ImageEditView
import io.trtc.tuikit.atomicx.elnetia.view.common.ElneTiaMainViewCommon
import io.trtc.tuikit.atomicx.elnetia.view.common.PermissionOverlayView
import io.trtc.tuikit.atomicx.elnetia.view.likewechat.WeChatBottomBarView
import io.trtc.tuikit.atomicx.elnetia.view.likewechat.WeChatElneTiaMainView
import io.trtc.tuikit.atomicx.elnetia.view.likewechat.WeChatPreviewHeaderView
import io.trtc.tuikit.atomicx.elnetia.view.likewhatsapp.WhatsAppElneTiaMainView
import io.trtc.tuikit.atomicx.elnetia.view.likewhatsapp.WhatsAppElneTiaPreviewView
import io.trtc.tuikit.atomicx.elnetia.view.likewhatsapp.WhatsAppPreviewHeaderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ElneTiaViewTest {
    private lateinit var activity: ComponentActivity
    /**
     * Each onMediaSent call appends one list; awaitSent expects exactly one call.
     */
    private val sent = mutableListOf<List<AlbumMediaModel>>()
    private var closes = 0
    private var cameraClicks = 0
    private val listener = object : ElneTiaListener {
        override fun onMediaSent(medias: List<AlbumMediaModel>) { sent += medias }
        override fun onClose() { closes++ }
        override fun onCameraClick() { cameraClicks++ }
    }

    /** "All" holds a (newest), v (a video of 65 s), b, c; a, v and b are in Camera, c in Screenshots. */
    @Before
    fun setUp() {
        MediaStoreFixture.install()
        // Dates set the "All" order: a 3000, v 2500, b 2000, c 1000. Without a camera cell, grid
        // positions 0 to 3 are a, v, b, c.
        MediaStoreFixture.insert(false, MediaStoreFixture.writeImage("a.png", 60, 40), "Camera", 3000)
        // The clip holds 64 zero bytes. Its video duration, 65 000 ms, comes from the inserted
        // row, not from the file.
        val clip = File(MediaStoreFixture.context.cacheDir, "v.mp4").apply { writeBytes(ByteArray(64)) }
        MediaStoreFixture.insert(true, clip, "Camera", 2500, durationMs = 65_000)
        MediaStoreFixture.insert(false, MediaStoreFixture.writeImage("b.png", 60, 40), "Camera", 2000)
        MediaStoreFixture.insert(false, MediaStoreFixture.writeImage("c.png", 60, 40), "Screenshots", 1000)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)
    /**
     * READ_MEDIA_IMAGES and READ_MEDIA_VIDEO are the media read permissions on API 33 and later.
     */
    private fun grantMedia() = grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    private fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun open(config: ElneTiaConfig, theme: ElneTiaTheme = ElneTiaTheme()): ElneTiaView {
        // initialize runs before the view is attached, so the config is in place when the activity
        // shows it.
        val view = ElneTiaView(activity).apply { initialize(config, theme, listener) }
        activity.setContentView(view)
        idle()
        return view
    }

    private val ElneTiaView.main get() = getChildAt(0) as ElneTiaMainViewCommon
    /**
     * The grid container's first child is its RecyclerView.
     */
    private fun ElneTiaMainViewCommon.grid() = gridView.getChildAt(0) as RecyclerView
    /**
     * !! fails the test for a position that is not laid out.
     */
    private fun ElneTiaMainViewCommon.cell(position: Int) = grid().findViewHolderForAdapterPosition(position)!!.itemView
    /**
     * The selection badge's tap target is found by its tag; tapping the cell itself does other
     * things in each style.
     */
    private fun ElneTiaMainViewCommon.badge(position: Int) = cell(position).findViewWithTag<View>("select_touch_area")
    /**
     * The adapter count reaching count means loading has finished.
     */
    private fun ElneTiaMainViewCommon.awaitCells(count: Int) = waitUntil { grid().adapter!!.itemCount == count }
    private fun ThumbnailListView.cell(index: Int) = getChildAt(index) as FrameLayout

    /**
     * Depth-first, parent before children, covering the view and all its descendants.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    /** The WeChat style with the media permission, once its grid shows the four media. */
    private fun openWeChatWithMedia(): ElneTiaView {
        grantMedia()
        // 4 means a, v, b and c are all shown under the default config.
        return open(ElneTiaConfig()).also { it.main.awaitCells(4) }
    }

    /** Opens the WeChat preview's editor on its current image. */
    private fun openEditor(preview: View) {
        // In the WeChat preview, the bottom bar's left button opens the editor.
        preview.all<WeChatBottomBarView>().single().leftButton.performClick()
        waitUntil { preview.all<ImageEditView>().isNotEmpty() }
        idle()
    }

    private fun awaitSent(): List<AlbumMediaModel> {
        // Sending copies or compresses files in the background, hence the longer 20 s timeout.
        waitUntil(20_000) { sent.isNotEmpty() }
        // single also fails if the listener fired more than once.
        return sent.single()
    }

    @Test
    fun weChatSwitchesAlbumPreviewsTheSelectionAndSendsOriginals() {
        val view = openWeChatWithMedia()
        val main = view.main as WeChatElneTiaMainView
        // Badges 0 and 2 select a and b, so the send button counts 2.
        main.badge(0).performClick()
        main.badge(2).performClick()
        waitUntil { main.bottomBar.sendButton.text == "Send (2)" }

        // The album selector's popup switches the grid to Screenshots.
        main.albumListView.performClick()
        idle()
        // Scrolling first lays out row 4 so that its holder exists for the click below.
        val albums = main.albumListView.popupPanel!!.recyclerView!!.apply { scrollToPosition(4) }
        idle()
        albums.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        idle()
        // The grid now holds one cell: c, the only Screenshots media.
        main.awaitCells(1)

        // Preview of the selection from the bottom bar, starting at its first media.
        main.bottomBar.leftButton.performClick()
        idle()
        // The preview is the picker's second child.
        val preview = view.getChildAt(1)
        assertEquals(View.VISIBLE, preview.visibility)
        // The toggle shows the current media's 1-based place in the selection; the preview starts
        // at a, the first selected.
        assertEquals("1", preview.all<WeChatPreviewHeaderView>().single().selectToggle.text)
        // The strip lists both selected media although the grid now shows Screenshots.
        assertEquals(2, preview.all<ThumbnailListView>().single().adapter!!.itemCount)

        val bar = preview.all<WeChatBottomBarView>().single()
        bar.originalButton.performClick()
        idle()
        // The original toggle is shared: setting it in the preview also selects it in the main
        // bottom bar.
        assertTrue(bar.originalButton.isSelected && main.bottomBar.originalButton.isSelected)
        bar.sendButton.performClick()
        // Sending closes the preview and shows the progress view until the files are ready.
        assertEquals(View.GONE, preview.visibility)
        assertEquals(View.VISIBLE, main.progressView.visibility)
        val medias = awaitSent()
        assertEquals(listOf("a.png", "b.png"), medias.map { it.mediaName })
        // Originals are sent unchanged: each output file has the same byte length as its source
        // written in cacheDir.
        assertTrue(medias.all { it.isOrigin && File(it.mediaPath!!).length() == File(activity.cacheDir, it.mediaName).length() })
        assertEquals(View.GONE, main.progressView.visibility)
    }

    @Test
    fun weChatPreviewEditMarksTheMediaAndSendsTheEditedImage() {
        val view = openWeChatWithMedia()
        val main = view.main as WeChatElneTiaMainView
        // Tapping a media previews its album from it; the header's toggle selects it.
        main.cell(2).performClick()
        idle()
        val preview = view.getChildAt(1)
        val header = preview.all<WeChatPreviewHeaderView>().single()
        header.selectToggle.performClick()
        idle()
        // b becomes the first selected media, so its toggle reads "1".
        assertEquals("1", header.selectToggle.text)

        openEditor(preview)
        // The header hides while the editor is open and comes back after confirming.
        assertEquals(View.GONE, header.visibility)
        preview.all<EditFeatureBar>().single().confirmButton.performClick()
        idle()
        val strip = preview.all<ThumbnailListView>().single()
        // Confirming the edit shows the child at index 2 of the strip's one cell, b's.
        waitUntil { strip.childCount == 1 && strip.cell(0).getChildAt(2).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, header.visibility)

        // Back: the grid shows the edited mark on b.
        header.getChildAt(0).performClick()
        idle()
        assertEquals(View.GONE, preview.visibility)
        // The edited state also reaches the grid cell through the view tagged edited_mark.
        assertEquals(View.VISIBLE, main.cell(2).findViewWithTag<View>("edited_mark").visibility)
        main.bottomBar.sendButton.performClick()
        val media = awaitSent().single()
        assertEquals("b.png", media.mediaName)
        // An edited media is sent as its edited bitmap, written to a new .jpg file and marked as
        // not original.
        assertNotNull(media.editedBitmap)
        assertFalse(media.isOrigin)
        assertTrue(media.mediaPath!!.endsWith(".jpg") && File(media.mediaPath!!).exists())
    }

    @Test
    fun backClosesCropThenTheEditorThenThePreviewAndLeavesTheHostOpen() {
        val view = openWeChatWithMedia()
        val main = view.main as WeChatElneTiaMainView
        main.cell(2).performClick()
        idle()
        val preview = view.getChildAt(1)
        openEditor(preview)
        preview.all<EditFeatureBar>().single().cropButton.performClick()
        idle()
        fun back() { activity.onBackPressedDispatcher.onBackPressed(); idle() }
        back()
        // The first Back closes the crop controls but keeps the editor.
        assertTrue(preview.all<CropControlView>().isEmpty())
        assertEquals(1, preview.all<ImageEditView>().size)
        // The second Back closes the editor and keeps the preview.
        back()
        assertTrue(preview.all<ImageEditView>().isEmpty())
        assertEquals(View.VISIBLE, preview.visibility)
        back()
        assertEquals(View.GONE, preview.visibility)
        // The picker handled each Back so far, so the host activity is not finishing.
        assertFalse(activity.isFinishing)
        // With nothing of the picker's open, Back goes on to the host.
        back()
        // With nothing of the picker open, the dispatcher reaches the activity, which finishes.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun weChatPreviewOfSelectionUntickKeepsItemUntilClosed() {
        val view = openWeChatWithMedia()
        val main = view.main as WeChatElneTiaMainView
        // Selects a and b, so the preview of the selection opens at a.
        main.badge(0).performClick()
        main.badge(2).performClick()
        main.bottomBar.leftButton.performClick()
        idle()
        val preview = view.getChildAt(1)
        val header = preview.all<WeChatPreviewHeaderView>().single()
        // Unticking a in the selection's preview dims it in the strip but keeps it there.
        header.selectToggle.performClick()
        idle()
        // An unticked media's toggle shows no number.
        assertEquals("", header.selectToggle.text)
        val strip = preview.all<ThumbnailListView>().single()
        assertEquals(2, strip.adapter!!.itemCount)
        // The dim layer is the child at index 3 of a's strip cell.
        assertEquals(View.VISIBLE, strip.cell(0).getChildAt(3).visibility)
        // The count in the main bottom bar already drops to 1 while the strip still holds 2.
        assertEquals("Send (1)", main.bottomBar.sendButton.text)
        // Closing applies it.
        header.getChildAt(0).performClick()
        idle()
        // Only b stays selected once the preview is closed.
        assertEquals(listOf("b.png"), main.store.state.selectedMedias.value.map { it.media.mediaName })
    }

    @Test
    fun whatsAppTapSelectsPreviewDeletesFromStripAndSends() {
        grantMedia()
        val view = open(ElneTiaConfig(style = ElneTiaStyle.LIKE_WHATSAPP))
        val main = view.main as WhatsAppElneTiaMainView
        main.awaitCells(4)
        // In the WhatsApp style, tapping a cell selects it: a and b here.
        main.cell(0).performClick()
        main.cell(2).performClick()
        waitUntil { main.previewButton.text == "Preview (2)" }
        main.previewButton.performClick()
        idle()
        val preview = view.getChildAt(1) as WhatsAppElneTiaPreviewView
        assertEquals(View.VISIBLE, preview.visibility)
        // Back with the editor idle closes it and stays in the preview.
        preview.all<WhatsAppPreviewHeaderView>().single().editButton.performClick()
        // The editor opens asynchronously, so the test waits for imageEditView.
        waitUntil { preview.imageEditView != null }
        activity.onBackPressedDispatcher.onBackPressed()
        // Back closes the idle editor at once, without idling, and the preview stays visible.
        assertTrue(preview.all<ImageEditView>().isEmpty() && preview.visibility == View.VISIBLE)

        // The highlighted (current) thumbnail carries the delete button.
        val strip = preview.all<ThumbnailListView>().single()
        // Cell 0 is a, the current media; its last child is the delete button.
        strip.cell(0).let { it.getChildAt(it.childCount - 1) }.performClick()
        idle(1000)
        // Deleting a leaves b alone in the preview list.
        assertEquals(listOf("b.png"), main.store.state.previewMedias.value.map { it.mediaName })
        preview.sendButton.performClick()
        val medias = awaitSent()
        assertEquals(listOf("b.png"), medias.map { it.mediaName })
        // Without the original toggle, the sent media is not original.
        assertFalse(medias.single().isOrigin)
    }

    @Test
    fun permissionsGateLoadingAndTheCameraAndCloseReachesTheListener() {
        // No permission is granted in this test.
        val view = open(ElneTiaConfig(showsCameraItem = true))
        val main = view.main
        idle(1000)
        assertEquals(View.VISIBLE, main.permissionOverlay!!.visibility)
        assertTrue(main.store.state.allAlbums.value.isEmpty())
        // With no media loaded, the single grid item is the camera cell.
        assertEquals(1, main.grid().adapter!!.itemCount)
        main.closeButton.performClick()
        // Close reaches the listener even while the permission overlay shows.
        assertEquals(1, closes)

        // The camera cell needs the camera permission; without it its overlay shows too.
        main.cell(0).performClick()
        assertEquals(0, cameraClicks)
        // Two overlays now: the media one and the camera one.
        assertEquals(2, main.body.all<PermissionOverlayView>().size)
        grant(Manifest.permission.CAMERA)
        main.cell(0).performClick()
        // Once the camera permission is granted, the tap reaches the listener.
        assertEquals(1, cameraClicks)
    }

    @Test
    fun configLimitsAndThemeReachThePicker() {
        grantMedia()
        val config = ElneTiaConfig(
            mediaFilter = ElneTiaMediaFilter.IMAGE, maxSelectionCount = 1, itemsPerRow = 3,
            maxVideoDurationInSeconds = 10, maxOutputFileSizeInMB = 5, compressQuality = CompressQuality.HIGH,
            language = ElneTiaCoreLanguage.Language.ZH_HANS,
        )
        val background = Color.rgb(20, 30, 40)
        val primary = Color.rgb(200, 10, 10)
        val view = open(config, ElneTiaTheme(currentPrimaryColor = primary, backgroundColor = background))
        val main = view.main
        // The store config is built from the selection limit, the video length limit, the file
        // size limit and the compress quality.
        assertEquals(ElneTiaStoreConfig(1, 10, 5, CompressQuality.HIGH), main.store.config)
        // Only images, three a row.
        main.awaitCells(3)
        assertEquals(3, (main.grid().layoutManager as GridLayoutManager).spanCount)
        main.badge(0).performClick()
        main.badge(1).performClick()
        idle()
        // The second selection is refused at the limit of 1, with a toast in the configured
        // Chinese language.
        assertEquals(1, main.store.state.selectedMedias.value.size)
        assertEquals("最多只能选择 1 个", ShadowToast.getTextOfLatestToast())

        // The theme's background reaches both the root view and the grid.
        assertEquals(background, (view.background as ColorDrawable).color)
        assertEquals(background, (main.grid().background as ColorDrawable).color)
        val send = (main as WeChatElneTiaMainView).bottomBar.sendButton
        // The primary color fills the send button's background; the label is localized too.
        assertEquals(primary, (send.background as GradientDrawable).color!!.defaultColor)
        assertEquals("发送 (1)", send.text)

        // Attributes from a layout reach the view.
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.paddingLeft, "12px").build()
        assertEquals(12, ElneTiaView(activity, attrs).paddingLeft)
    }
}
