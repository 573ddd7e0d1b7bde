/*
 * Robolectric tests run ElneTiaStore against a media library that MediaStoreFixture installs
 * before each test, with a fresh store per test. They check how loads group media into albums and
 * keep them after the rescan, thumbnail loading, the selection limits, and that album, original
 * and edited-bitmap changes reach the state flows. They also check localized strings for each
 * language; tearDown resets the shared language to SYSTEM so a test that changes it does not
 * affect the next one.
 */
package io.trtc.tuikit.albumpickercore.api

import android.graphics.Bitmap
import elnetia.MediaStoreFixture
import elnetia.MediaStoreFixture.context
import elnetia.MediaStoreFixture.waitUntil
import io.trtc.tuikit.albumpickercore.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ElneTiaStoreTest {
    private lateinit var store: ElneTiaStore

    @Before
    fun setUp() {
        MediaStoreFixture.install()
        store = ElneTiaStore(context)
    }

    @After
    fun tearDown() {
        ElneTiaCoreLanguage.shared.current = ElneTiaCoreLanguage.Language.SYSTEM
    }

    private fun insertLibrary() {
        // The fourth argument sets the order: a.png (300), clip.mp4 (200) and b.png (100) are
        // expected in that order, newest first. zero.png at 400 would come first, but it is
        // inserted with width 0 and must not appear in any album.
        MediaStoreFixture.insert(false, MediaStoreFixture.writeImage("a.png", 40, 30), "Camera", 300)
        MediaStoreFixture.insert(false, MediaStoreFixture.writeImage("b.png", 40, 30), "Screenshots", 100)
        MediaStoreFixture.insert(false, MediaStoreFixture.writeImage("zero.png", 40, 30), "Camera", 400, width = 0)
        val clip = File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        MediaStoreFixture.insert(true, clip, "Camera", 200, durationMs = 5000)
    }

    /** Loads, then clears the albums and waits for the rescan 0.5 s later to publish them again. */
    private fun loadAndRescan(withVideo: Boolean, withImage: Boolean): List<AlbumModel> {
        store.loadAllAlbums(withVideo, withImage)
        waitUntil { store.state.allAlbums.value.isNotEmpty() }
        // Clearing the published albums through the inner state makes the next wait pass only once
        // the rescan has published again. Without it, that wait would return at once with the
        // first load's result and the rescan would go untested.
        store.impl.state.updateAllAlbums(emptyList())
        waitUntil { store.state.allAlbums.value.isNotEmpty() }
        return store.state.allAlbums.value
    }

    /**
     * Each album becomes "name:media,media", so one list equality checks album order, names and
     * media order together.
     */
    private fun List<AlbumModel>.summary() = map { album -> album.name + ":" + album.mediaModels.joinToString(",") { it.mediaName } }

    @Test
    fun loadAllAlbumsGroupsMediaNewestFirstAndSkipsZeroSizeRows() {
        insertLibrary()
        val albums = loadAndRescan(withVideo = true, withImage = true)
        // The combined, videos-only and photos-only albums come first, then one per bucket.
        // clip.mp4 is also in Camera, and zero.png is in no album.
        assertEquals(
            listOf(
                "all Photos and Videos:a.png,clip.mp4,b.png", "all Videos:clip.mp4", "all Photos:a.png,b.png",
                "Camera:a.png,clip.mp4", "Screenshots:b.png",
            ),
            albums.summary(),
        )
        // After a load the store selects the first album, which is the combined one.
        assertEquals(albums.first(), store.state.currentAlbum.value)
        // Index 1 is the video because its 200 falls between a.png's 300 and b.png's 100.
        val clip = albums.first().mediaModels[1]
        assertEquals(ElneTiaMediaType.VIDEO, clip.type)
        assertEquals(5000, clip.duration)
    }

    @Test
    fun imagesOnlyAndVideosOnlyLoadsKeepTheirKindThroughTheRescan() {
        insertLibrary()
        assertEquals(listOf("all Photos:a.png,b.png", "Camera:a.png", "Screenshots:b.png"), loadAndRescan(false, true).summary())
        assertEquals("all Photos", store.state.currentAlbum.value.name)

        // A new store, so the video-only load does not start from the albums and state of the
        // image-only load.
        store = ElneTiaStore(context)
        assertEquals(listOf("all Videos:clip.mp4", "Camera:clip.mp4"), loadAndRescan(true, false).summary())
    }

    @Test
    fun loadMediaThumbnailReturnsABitmapOfTheImage() {
        val uri = MediaStoreFixture.insert(false, MediaStoreFixture.writeImage("big.png", 400, 200), "Camera", 1)
        val thumbnail = store.loadMediaThumbnail(uri, 100)
        assertNotNull(thumbnail)
        assertTrue(maxOf(thumbnail!!.width, thumbnail.height) <= 100)
        assertNull(store.loadMediaThumbnail(null))
    }

    /**
     * By default a 1000-byte photo with duration 0. Its uri is built from the id, so two calls
     * with the same id give equal but separate models.
     */
    private fun media(id: String, type: ElneTiaMediaType = ElneTiaMediaType.PHOTO, size: Long = 1000, duration: Int = 0) =
        AlbumMediaModel(id, android.net.Uri.parse("content://media/external/images/media/$id"), type = type, size = size, duration = duration)

    @Test
    fun toggleMediaSelectionAddsRemovesAndEnforcesEachLimit() {
        // Limits are 2 items, 10 s of video and 1 MB, and each is checked in turn below.
        store.config = ElneTiaStoreConfig(maxSelectionCount = 2, maxVideoDurationInSeconds = 10, maxOutputFileSizeInMB = 1)
        val first = media("1")
        assertEquals(MediaSelectionResult.SUCCESS, store.toggleMediaSelection(first))
        assertEquals(listOf(SelectedMediaItem(first)), store.state.selectedMedias.value)

        // A duration of 10_001 ms is one millisecond over the 10 s limit, so durations here are in
        // milliseconds and the limit is in seconds.
        assertEquals(MediaSelectionResult.VIDEO_DURATION_EXCEEDED,
            store.toggleMediaSelection(media("2", ElneTiaMediaType.VIDEO, duration = 10_001)))
        // 1024 * 1024 + 1 bytes is one byte over 1 MB, and this photo is refused.
        assertEquals(MediaSelectionResult.FILE_SIZE_EXCEEDED, store.toggleMediaSelection(media("3", size = 1024 * 1024 + 1)))
        assertEquals(listOf("1"), store.state.selectedMedias.value.map { it.media.id })

        // A 10 s video is within the limit, and a video larger than the output limit is compressed, not refused.
        assertEquals(MediaSelectionResult.SUCCESS,
            store.toggleMediaSelection(media("4", ElneTiaMediaType.VIDEO, size = 5L shl 20, duration = 10_000)))
        // Items 1 and 4 already fill the limit of 2, so a third is refused and the list stays
        // unchanged.
        assertEquals(MediaSelectionResult.MAX_SELECTION_COUNT_EXCEEDED, store.toggleMediaSelection(media("5")))
        assertEquals(listOf("1", "4"), store.state.selectedMedias.value.map { it.media.id })

        // Toggling an item that is already selected removes it, also returns SUCCESS, and leaves
        // the other item in place.
        assertEquals(MediaSelectionResult.SUCCESS, store.toggleMediaSelection(first))
        assertEquals(listOf("4"), store.state.selectedMedias.value.map { it.media.id })
    }

    @Test
    fun switchAlbumToggleOriginalAndEditedBitmapReachTheFlows() {
        val album = AlbumModel("Camera", listOf(media("1")))
        store.switchToAlbum(album)
        assertSame(album, store.state.currentAlbum.value)

        assertFalse(store.state.isOriginalSelected.value)
        // toggleOriginalSelection returns the new value as well as publishing it.
        assertTrue(store.toggleOriginalSelection())
        assertTrue(store.state.isOriginalSelected.value)
        store.toggleOriginalSelection()
        assertFalse(store.state.isOriginalSelected.value)

        val photo = media("1")
        val other = media("2")
        store.toggleMediaSelection(photo)
        store.toggleMediaSelection(other)
        store.updatePreviewMedias(listOf(photo, other))
        store.updateCurrentPreviewMedia(photo)
        val edited = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // One edit is expected in three flows: the selected list, the preview list and the current
        // preview. Items that were not edited keep their identity.
        store.updateEditedBitmap(photo, edited)

        val state = store.state
        assertSame(edited, state.selectedMedias.value[0].media.editedBitmap)
        assertSame(edited, state.previewMedias.value[0].editedBitmap)
        assertSame(edited, state.currentPreviewMedia.value!!.editedBitmap)
        assertNull(state.selectedMedias.value[1].media.editedBitmap)
        assertSame(other, state.previewMedias.value[1])
        // A second edit of the same media is a new bitmap and must be emitted again.
        val again = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The media passed here is the one read back from the current preview, which already
        // carries the first bitmap.
        store.updateEditedBitmap(state.currentPreviewMedia.value!!, again)
        assertSame(again, state.selectedMedias.value[0].media.editedBitmap)
    }

    @Test
    fun getStringFollowsTheLanguageSet() {
        val language = ElneTiaCoreLanguage.shared
        val id = R.string.album_picker_edit
        // With the language at SYSTEM, the test environment's default locale gives the English
        // text.
        assertEquals("Edit", ElneTiaCoreLanguage.getString(context, id))
        language.current = ElneTiaCoreLanguage.Language.ZH_HANS
        assertEquals("编辑", ElneTiaCoreLanguage.getString(context, id))
        language.current = ElneTiaCoreLanguage.Language.ZH_HANT
        assertEquals("編輯", ElneTiaCoreLanguage.getString(context, id))
        language.current = ElneTiaCoreLanguage.Language.AR
        assertEquals("تعديل", ElneTiaCoreLanguage.getString(context, id))
    }
}
