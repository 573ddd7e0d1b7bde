package io.trtc.tuikit.albumpickercore.api

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.elnetia.ui.PopupPanel
import io.trtc.tuikit.albumpickercore.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The current album's name with an arrow: the anchor the album list popup drops below. A tap shows
 * or hides the popup; the arrow points up while it shows, and [listener] hears the same changes.
 */
class AlbumListView(
    context: Context,
    private val store: ElneTiaStore,
    private val listener: AlbumListVisibilityListener? = null,
) : LinearLayout(context), AlbumListVisibilityListener {

    var popupPanel: PopupPanel? = null
        private set

    private val theme = ElneTiaCoreTheme.getInstance(context)
    private val nameView = TextView(context).apply {
        setTextColor(theme.textColor)
        textSize = theme.bigFontSize
        typeface = Typeface.DEFAULT_BOLD
        maxLines = 1
    }
    private val arrowView = ImageView(context).apply {
        setImageResource(R.drawable.album_picker_ic_arrow_down)
        setColorFilter(theme.textColor)
        val size = DimensionUtils.toPixels(context, dimension = 16).toInt()
        layoutParams = LayoutParams(size, size).apply {
            marginStart = resources.getDimensionPixelSize(R.dimen.spacing_4)
        }
    }
    private var currentAlbumJob: Job? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(nameView)
        addView(arrowView)
        setOnClickListener { togglePopup() }
    }

    /**
     * Adds the album list popup to [container], below this view or in [fixedRect] of the container.
     */
    fun attachPopup(container: FrameLayout, fixedRect: Rect? = null): PopupPanel {
        val panel = PopupPanel(context, store, fixedRect, this)
        panel.attach(container)
        panel.setAnchor(this)
        popupPanel = panel
        return panel
    }

    private fun togglePopup() {
        val panel = popupPanel ?: return
        if (panel.visible) {
            panel.hide()
            return
        }
        // The list adapter is filled here: it is not refreshed by anything else.
        panel.adapter?.apply {
            albums = store.state.allAlbums.value
            selectedAlbumName = store.state.currentAlbum.value.name
            notifyDataSetChanged()
        }
        panel.show()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        arrowView.rotation = if (visible) 180f else 0f
        listener?.onVisibilityChanged(visible)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val lifecycleOwner = ViewTreeLifecycleOwner.get(this) ?: return
        currentAlbumJob?.cancel()
        currentAlbumJob = lifecycleOwner.lifecycleScope.launch {
            store.state.currentAlbum.collectLatest { album -> nameView.text = displayName(album.name) }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        currentAlbumJob?.cancel()
        currentAlbumJob = null
    }

    /** The built-in albums are named in the current language, as in the album list. */
    private fun displayName(name: String): String = when (name) {
        "all Photos and Videos" -> ElneTiaCoreLanguage.getString(context, R.string.album_picker_all_media)
        "all Photos" -> ElneTiaCoreLanguage.getString(context, R.string.album_picker_all_photos)
        "all Videos" -> ElneTiaCoreLanguage.getString(context, R.string.album_picker_all_videos)
        else -> name
    }
}
