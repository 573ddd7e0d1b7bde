/*
 * Main grid where a tap selects (tapToSelect true). The bottom bar stays gone until the selection
 * is non-empty, and then shows a preview button with the selected count. That button makes the
 * whole selection the store's preview list, with its first item current, and opens the preview.
 * The preview's send hides the preview and then runs send(). onBack gives a back press to an open
 * editor first, then to a visible preview, and otherwise leaves it unhandled.
 */
package io.trtc.tuikit.atomicx.elnetia.view.likewhatsapp

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreLanguage
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore
import io.trtc.tuikit.atomicx.elnetia.ElneTiaConfig
import io.trtc.tuikit.atomicx.elnetia.ElneTiaListener
import io.trtc.tuikit.atomicx.elnetia.R
import io.trtc.tuikit.atomicx.elnetia.util.ElneTiaUtil
import io.trtc.tuikit.atomicx.elnetia.view.common.ElneTiaMainViewCommon
import io.trtc.tuikit.atomicx.elnetia.view.common.ElneTiaPreviewViewCommon
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * WhatsApp style: a tap on a media selects it; once something is selected, the bottom bar's
 * button opens the preview of the selection, which sends.
 */
class WhatsAppElneTiaMainView(
    context: Context,
    store: ElneTiaStore,
    private val previewView: WhatsAppElneTiaPreviewView,
    config: ElneTiaConfig,
    listener: ElneTiaListener?,
) : ElneTiaMainViewCommon(context, store, config, listener, tapToSelect = true) {

    /**
     * Collector of the selection, alive only between attach and detach.
     */
    private var selectionJob: Job? = null

    internal val previewButton = TextView(context).apply {
        setTextColor(theme.textColor)
        textSize = theme.normalFontSize
        val padding = ElneTiaUtil.dpToPx(context, 12)
        setPadding(padding, padding / 2, padding, padding / 2)
        background = GradientDrawable().apply {
            setColor(theme.currentPrimaryColor)
            cornerRadius = ElneTiaUtil.dpToPx(context, theme.bigRadius).toFloat()
        }
        setOnClickListener { showPreview() }
    }

    /**
     * Starts GONE, so the bar stays hidden until the first non-empty selection arrives.
     */
    private val bottomBar = FrameLayout(context).apply {
        setBackgroundColor(theme.backgroundColorSecondary)
        minimumHeight = ElneTiaUtil.dpToPx(context, ElneTiaPreviewViewCommon.BOTTOM_BAR_HEIGHT_DP)
        addView(previewButton, LayoutParams(WRAP, WRAP, Gravity.END or Gravity.CENTER_VERTICAL).apply {
            marginEnd = ElneTiaUtil.dpToPx(context, 16)
        })
        visibility = GONE
    }

    override fun createBottomBar(): View = bottomBar

    override fun setup() {
        super.setup()
        previewView.listener = object : WhatsAppElneTiaPreviewView.Listener {
            // The progress shows on the main view, under the preview.
            override fun onClickSend() {
                previewView.hide()
                send()
            }
        }
    }

    override fun onBack(): Boolean {
        // Read once, so the null check and the calls below act on the same editor.
        val editView = previewView.imageEditView
        when {
            // An idle editor is closed as its cancel does.
            editView != null -> if (!editView.onBackPressed()) previewView.closeEditView()
            // Hiding the preview also clears the store's current preview media.
            previewView.visibility == VISIBLE -> previewView.hide()
            else -> return false
        }
        return true
    }

    /**
     * Not reached: with tapToSelect the grid selects on tap.
     */
    override fun onMediaClick(mediaModel: AlbumMediaModel) {}

    private fun showPreview() {
        val medias = store.state.selectedMedias.value.map { it.media }
        // With an empty selection the preview is not opened.
        if (medias.isEmpty()) return
        // The current media is set before the list, as the other style's showPreview does.
        store.updateCurrentPreviewMedia(medias.first())
        store.updatePreviewMedias(medias)
        previewView.show()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Without a lifecycle owner the bar is never updated and stays hidden.
        val owner = ViewTreeLifecycleOwner.get(this) ?: return
        // Cancelling first stops a repeated attach from leaving two collectors.
        selectionJob?.cancel()
        selectionJob = owner.lifecycleScope.launch {
            store.state.selectedMedias.collect { items ->
                bottomBar.visibility = if (items.isEmpty()) GONE else VISIBLE
                val preview = ElneTiaCoreLanguage.getString(context, R.string.album_picker_preview)
                previewButton.text = "$preview (${items.size})"
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        selectionJob?.cancel()
        selectionJob = null
    }
}
