/*
 * Base frame for the picker's main views. setup assembles a header, a body holding the grid and
 * the subclass's bottom bar, then either loads albums or covers the body with a permission
 * overlay. Subclasses supply createBottomBar and onBack and call send, and the grid reports camera
 * taps and refused selections back here through its Listener. send runs
 * store.processSelectedMedias under a full-screen percentage until onMediaProcessed. It then
 * passes the host only the media that reported no error and have a path. Nothing is laid out or
 * loaded before setup runs.
 */
package io.trtc.tuikit.atomicx.elnetia.view.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.trtc.tuikit.albumpickercore.api.AlbumListView
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreLanguage
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaGridConfig
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaGridView
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore
import io.trtc.tuikit.albumpickercore.api.MediaSelectionResult
import io.trtc.tuikit.atomicx.elnetia.ElneTiaConfig
import io.trtc.tuikit.atomicx.elnetia.ElneTiaListener
import io.trtc.tuikit.atomicx.elnetia.ElneTiaMediaFilter
import io.trtc.tuikit.atomicx.elnetia.R
import io.trtc.tuikit.atomicx.elnetia.util.ElneTiaUtil
import kotlinx.coroutines.launch

/**
 * What both main views share: a header with close and the album selector over the media grid,
 * the style's bottom bar, the permission overlays, and sending the selection.
 */
abstract class ElneTiaMainViewCommon(
    context: Context,
    internal val store: ElneTiaStore,
    protected val config: ElneTiaConfig,
    protected val listener: ElneTiaListener?,
    tapToSelect: Boolean,
) : FrameLayout(context), ElneTiaMediaGridView.Listener {

    protected val theme = ElneTiaCoreTheme.getInstance(context)

    /**
     * When the host config leaves itemsPerRow null, the default grid config's value is used.
     */
    internal val gridView = ElneTiaMediaGridView(
        context, store,
        ElneTiaMediaGridConfig(
            config.itemsPerRow ?: ElneTiaMediaGridConfig().itemsPerRow, config.showsCameraItem, tapToSelect
        ),
        this
    )
    internal val albumListView = AlbumListView(context, store)
    internal val closeButton = ImageView(context).apply {
        setImageResource(R.drawable.album_picker_ic_close)
        setColorFilter(theme.textColor)
        // Close only calls listener.onClose; this class does not remove itself.
        setOnClickListener { listener?.onClose() }
    }
    internal val body = FrameLayout(context)
    /**
     * This is set only for the media or storage overlay; the camera overlay is not kept here.
     */
    internal var permissionOverlay: PermissionOverlayView? = null
    internal val progressView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = theme.bigFontSize
        // Semi-transparent black, alpha 160 of 255.
        setBackgroundColor(Color.argb(160, 0, 0, 0))
        // Being clickable, it takes taps itself, so the grid and the bottom bar below get none
        // while processing runs.
        isClickable = true
        visibility = GONE
    }

    /**
     * setup calls this after adding the header and body, so the bar lands last in the vertical
     * column.
     */
    protected abstract fun createBottomBar(): View

    /**
     * Back in the style's preview and its editor; false when neither is showing.
     */
    protected abstract fun onBack(): Boolean

    // Registered with the host activity; what the preview does not take goes on to the host.
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // When the preview or the editor has handled back, nothing else happens.
            if (onBack()) return
            // Disabling first keeps the dispatcher from calling this callback again, so the press
            // reaches the next callback or the activity's default; it is re-enabled afterwards for
            // later presses.
            isEnabled = false
            (context as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            isEnabled = true
        }
    }

    open fun setup() {
        val header = FrameLayout(context).apply {
            setBackgroundColor(theme.backgroundColor)
            val size = ElneTiaUtil.dpToPx(context, 24)
            val margin = ElneTiaUtil.dpToPx(context, 16)
            // The close icon is 24 dp square and sits 16 dp from the start edge.
            addView(closeButton, LayoutParams(size, size, Gravity.START or Gravity.CENTER_VERTICAL).apply {
                marginStart = margin
            })
            addView(albumListView, LayoutParams(WRAP, WRAP, Gravity.CENTER))
        }
        body.addView(gridView, LayoutParams(MATCH, MATCH))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(header, LinearLayout.LayoutParams(MATCH, ElneTiaUtil.dpToPx(context, 48)))
            // Zero height with weight 1 gives the body whatever height the 48 dp header and the
            // bottom bar leave.
            addView(body, LinearLayout.LayoutParams(MATCH, 0, 1f))
            addView(createBottomBar(), LinearLayout.LayoutParams(MATCH, WRAP))
        }, LayoutParams(MATCH, MATCH))
        // Added after the column, this view is drawn above everything.
        addView(progressView, LayoutParams(MATCH, MATCH))
        // The album list drops down over the grid, below the selector.
        albumListView.attachPopup(body)
        (context as? ComponentActivity)?.let { it.onBackPressedDispatcher.addCallback(it, backCallback) }
        // Loading starts only here; this class does not check the permissions again later.
        loadIfPermitted()
    }

    /**
     * An empty list counts as granted.
     */
    private fun hasPermissions(permissions: List<String>) = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * From API 33 each media type asks for its own permission, e.g. the IMAGE filter needs only
     * READ_MEDIA_IMAGES and ALL needs both; older versions ask for READ_EXTERNAL_STORAGE whatever
     * the filter.
     */
    private fun mediaPermissions(): List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        listOfNotNull(
            Manifest.permission.READ_MEDIA_IMAGES.takeIf { config.mediaFilter != ElneTiaMediaFilter.VIDEO },
            Manifest.permission.READ_MEDIA_VIDEO.takeIf { config.mediaFilter != ElneTiaMediaFilter.IMAGE },
        )
    } else {
        listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Without the media permission the overlay covers the grid and nothing is loaded.
     */
    private fun loadIfPermitted() {
        if (hasPermissions(mediaPermissions())) {
            store.loadAllAlbums(config.mediaFilter.isWithVideo, config.mediaFilter.isWithImage)
        } else {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionOverlayType.MEDIA
            } else {
                PermissionOverlayType.STORAGE
            }
            // The overlay goes on top of the grid inside body, and loadAllAlbums is not called.
            permissionOverlay = PermissionOverlayView(context, type).also { body.addView(it) }
        }
    }

    override fun onCameraClick() {
        if (hasPermissions(listOf(Manifest.permission.CAMERA))) {
            listener?.onCameraClick()
            return
        }
        // Tapping this overlay removes it from body.
        body.addView(PermissionOverlayView(context, PermissionOverlayType.CAMERA).apply {
            setOnClickListener { body.removeView(this) }
        })
    }

    override fun onSelectionFailed(result: MediaSelectionResult) {
        ElneTiaUtil.showSelectionFailed(context, result, store.config)
    }

    /**
     * Processes the selection (items pending removal are dropped first) with its progress shown,
     * then hands the processed media to the host.
     */
    protected fun send() {
        val items = store.state.selectedMedias.value.filter { !it.isPendingRemoval }
        // With no lifecycle owner in the view tree, send does nothing.
        val owner = ViewTreeLifecycleOwner.get(this) ?: return
        // A visible progress view means a send is already running, so a second call is ignored; an
        // empty selection sends nothing.
        if (items.isEmpty() || progressView.visibility == VISIBLE) return
        // Writing the filtered list back means processing never sees entries pending removal.
        store.updateSelectedMedias(items)
        // Keyed by media id, so a repeated report for one media replaces its value instead of
        // adding to it.
        val progressById = HashMap<String, Float>()
        val failedIds = HashSet<String>()
        showProgress(0)
        owner.lifecycleScope.launch {
            store.processSelectedMedias(object : ElneTiaMediaProcessListener {
                override fun onMediaProcessing(media: AlbumMediaModel, progress: Float, error: Boolean) {
                    // A failed media keeps its entry in progressById, so it still counts toward
                    // the percentage, but it is left out of the result.
                    if (error) failedIds += media.id
                    progressById[media.id] = progress
                    // The percent is the mean progress times 100: items at 1.0, 0.5 and 0 give 1.5
                    // * 100 / 3 = 50.
                    showProgress((progressById.values.sum() * 100 / items.size).toInt())
                }

                override fun onMediaProcessed() {
                    // Hiding the progress view also lets send run again, since its guard checks
                    // this visibility.
                    progressView.visibility = GONE
                    // The list can be empty when every media failed or has no mediaPath.
                    listener?.onMediaSent(items.map { it.media }.filter { it.id !in failedIds && it.mediaPath != null })
                }
            })
        }
    }

    private fun showProgress(percent: Int) {
        progressView.text = ElneTiaCoreLanguage.getString(context, R.string.album_picker_processing, percent)
        progressView.visibility = VISIBLE
    }

    companion object {
        /**
         * Shorthands for the layout-param sizes used in setup.
         */
        const val MATCH = LayoutParams.MATCH_PARENT
        const val WRAP = LayoutParams.WRAP_CONTENT
    }
}
