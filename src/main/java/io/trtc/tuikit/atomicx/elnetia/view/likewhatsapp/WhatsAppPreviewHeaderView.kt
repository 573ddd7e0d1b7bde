/*
 * Builds a fixed-height top bar for a media preview, with a back icon at the start and an edit
 * text button at the end, both colored from the dark theme. Taps go straight to the Listener.
 * While attached to a window that has a lifecycle owner, it collects the store's current preview
 * media to decide whether the edit button shows, and detaching cancels that collection.
 */
package io.trtc.tuikit.atomicx.elnetia.view.likewhatsapp

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewTreeLifecycleOwner
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreLanguage
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore
import io.trtc.tuikit.atomicx.elnetia.R
import io.trtc.tuikit.atomicx.elnetia.util.ElneTiaUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class WhatsAppPreviewHeaderView(
    context: Context,
    private val store: ElneTiaStore,
    private val listener: Listener,
) : FrameLayout(context) {

    interface Listener {
        fun onDismiss()
        fun onEditClick() {}
    }

    private val theme = ElneTiaCoreTheme.getInstance(context)
    /**
     * Held so onDetachedFromWindow can cancel the collection; null while detached or when no
     * lifecycle owner was found.
     */
    private var mediaObserverJob: Job? = null

    /**
     * Assigned once in init and internal, so other classes in the module can reach the same
     * button.
     */
    internal val editButton: TextView

    init {
        val headerHeight = ElneTiaUtil.dpToPx(context, HEADER_HEIGHT_DP)
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.spacing_16)

        val bgColor = theme.darkBackground
        val textColor = theme.darkTextColor

        // Height is HEADER_HEIGHT_DP (44 dp) converted to pixels; Gravity.TOP takes effect only
        // when the parent is a FrameLayout.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            headerHeight
        ).apply {
            gravity = Gravity.TOP
        }
        // Only horizontal padding, so both children can center vertically over the full bar
        // height.
        setPadding(horizontalPadding, 0, horizontalPadding, 0)
        setBackgroundColor(bgColor)

        val backSize = ElneTiaUtil.dpToPx(context, BACK_ICON_SIZE_DP)
        val backIcon = ImageView(context).apply {
            setImageResource(R.drawable.album_picker_ic_back)
            setColorFilter(textColor)
            layoutParams = FrameLayout.LayoutParams(backSize, backSize).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            setOnClickListener { listener.onDismiss() }
        }
        addView(backIcon)

        editButton = TextView(context).apply {
            text = ElneTiaCoreLanguage.getString(context, R.string.album_picker_edit)
            textSize = theme.bigFontSize
            setTextColor(textColor)
            gravity = Gravity.CENTER
            // Matching the parent height makes the whole bar height tappable, with the label
            // centered inside it.
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }
            setOnClickListener { listener.onEditClick() }
        }
        addView(editButton)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With no lifecycle owner in the view tree, no collection starts and the button keeps its
        // default visible state.
        val lifecycleOwner = ViewTreeLifecycleOwner.get(this) ?: return
        // Runs on the owner's lifecycleScope, so it also stops when that lifecycle is destroyed,
        // even without a detach.
        mediaObserverJob = lifecycleOwner.lifecycleScope.launch {
            store.state.currentPreviewMedia.collect { model ->
                editButton.visibility = when {
                    model == null -> GONE
                    model.type == ElneTiaMediaType.VIDEO -> GONE
                    else -> VISIBLE
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancel and clear so a later reattach starts a single fresh collector instead of running
        // alongside an old one.
        mediaObserverJob?.cancel()
        mediaObserverJob = null
    }

    companion object {
        private const val HEADER_HEIGHT_DP = 44
        private const val BACK_ICON_SIZE_DP = 24
    }
}
