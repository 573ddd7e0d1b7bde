/*
 * Full-screen preview of the selection. Building common adds the pager and places the header and
 * the send bar inside this view. The header's dismiss hides the preview, which also clears the
 * current media, and its edit opens ImageEditView over everything with both bars hidden.
 * Completing an edit stores the bitmap for that media, and both completing and cancelling remove
 * the editor. imageEditView is non-null only while the editor is added, and the main view's back
 * handling relies on that.
 */
package io.trtc.tuikit.atomicx.elnetia.view.likewhatsapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreLanguage
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore
import io.trtc.tuikit.albumpickercore.api.ImageEditListener
import io.trtc.tuikit.albumpickercore.api.ImageEditView
import io.trtc.tuikit.atomicx.elnetia.R
import io.trtc.tuikit.atomicx.elnetia.util.ElneTiaUtil
import io.trtc.tuikit.atomicx.elnetia.view.common.ElneTiaPreviewViewCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * WhatsApp-style preview of the selection: back and edit on top, the pager with a deletable
 * thumbnail strip, and a send button (the theme's confirm icon when it has one).
 */
class WhatsAppElneTiaPreviewView(context: Context, private val store: ElneTiaStore) : FrameLayout(context) {

    interface Listener {
        fun onClickSend()
    }

    /**
     * While this is null, taps on send do nothing.
     */
    var listener: Listener? = null

    private val theme = ElneTiaCoreTheme.getInstance(context)

    private val headerView = WhatsAppPreviewHeaderView(context, store, object : WhatsAppPreviewHeaderView.Listener {
        override fun onDismiss() = hide()
        override fun onEditClick() = edit()
    })

    internal val sendButton = TextView(context).apply {
        // When the theme has an icon, it is the whole background, and no text or padding is set.
        val icon = theme.confirmButtonIcon
        if (icon != null) {
            background = icon
        } else {
            text = ElneTiaCoreLanguage.getString(context, R.string.album_picker_send)
            textSize = theme.normalFontSize
            setTextColor(theme.darkTextColor)
            val padding = ElneTiaUtil.dpToPx(context, 12)
            setPadding(padding, padding / 2, padding, padding / 2)
            background = GradientDrawable().apply {
                setColor(theme.currentPrimaryColor)
                cornerRadius = ElneTiaUtil.dpToPx(context, theme.bigRadius).toFloat()
            }
        }
        setOnClickListener { listener?.onClickSend() }
    }

    /**
     * This bar has no background of its own, so the view's dark background shows through.
     */
    private val bottomBar = FrameLayout(context).apply {
        minimumHeight = ElneTiaUtil.dpToPx(context, ElneTiaPreviewViewCommon.BOTTOM_BAR_HEIGHT_DP)
        addView(sendButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = ElneTiaUtil.dpToPx(context, 16) })
    }

    /**
     * Property initialisers run in order, so this must stay below headerView and bottomBar.
     * Otherwise it would receive them before they are assigned.
     */
    private val common: ElneTiaPreviewViewCommon = ElneTiaPreviewViewCommon(this, store, headerView, bottomBar, showDeleteButton = true)

    internal var imageEditView: ImageEditView? = null

    init {
        // Runs after all the property initialisers above.
        setBackgroundColor(theme.darkBackground)
    }

    fun show() {
        common.show()
    }

    fun hide() {
        common.hide()
    }

    /**
     * Opens the editor on the current image (its edited bitmap when it has one); confirming
     * stores the result for that media.
     */
    private fun edit() {
        // With no current media, edit does nothing.
        val media = store.state.currentPreviewMedia.value ?: return
        val owner = ViewTreeLifecycleOwner.get(this) ?: return
        owner.lifecycleScope.launch {
            // A bitmap that was already edited is reused, so a second edit builds on the first.
            // Otherwise the original is loaded on IO because get() blocks. Any load failure gives
            // null, and the editor is not opened.
            val bitmap = media.editedBitmap ?: withContext(Dispatchers.IO) {
                runCatching { Glide.with(context).asBitmap().load(media.uri).submit().get() }.getOrNull()
            } ?: return@launch
            val editView = ImageEditView(context, bitmap, object : ImageEditListener {
                override fun onEditCompleted(editedBitmap: Bitmap) {
                    // Stored against the media captured when the editor opened, even if the pager
                    // has moved since.
                    store.updateEditedBitmap(media, editedBitmap)
                    closeEditView()
                }

                override fun onEditCancelled() = closeEditView()
            })
            // Added last, so the editor draws above the pager and both bars.
            addView(editView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            imageEditView = editView
            common.onEnterEditMode()
        }
    }

    internal fun closeEditView() {
        // With no editor open, nothing is removed, but the bars are still shown again.
        imageEditView?.let { removeView(it) }
        imageEditView = null
        common.onExitEditMode()
    }
}
