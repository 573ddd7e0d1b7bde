/*
 * Keeps a bottom bar in step with the store. While the bar is attached, child coroutines collect
 * the selected medias, the original flag and, with showEditButton, the current preview media, and
 * they rewrite the button labels, enabled states and visibility. Taps on the left and send buttons
 * go to the listener, while the original toggle writes straight to the store and is redrawn only
 * when the store emits. Collection runs in the view tree's lifecycle scope under one parent job,
 * which starts on attach and is cancelled on detach.
 */
package io.trtc.tuikit.atomicx.elnetia.view.likewechat

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreLanguage
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore
import io.trtc.tuikit.atomicx.elnetia.R
import io.trtc.tuikit.atomicx.elnetia.util.ElneTiaUtil
import io.trtc.tuikit.atomicx.elnetia.view.common.ElneTiaPreviewViewCommon
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Bottom bar: edit (images only, when showEditButton) or else preview of the selection at the
 * start, the original toggle in the middle and send with the selected count at the end.
 */
class WeChatBottomBarView(
    context: Context,
    private val store: ElneTiaStore,
    private val showEditButton: Boolean,
) : LinearLayout(context) {

    /**
     * onPreviewClick has an empty default, so a listener used with showEditButton true need not
     * implement it.
     */
    interface Listener {
        fun onClickSend()
        fun onEditClick()
        fun onPreviewClick() {}
    }

    /**
     * While this is null, taps on the left and send buttons do nothing, but the original toggle
     * still works because it goes to the store.
     */
    var listener: Listener? = null

    private val theme = ElneTiaCoreTheme.getInstance(context)
    /**
     * Parent job of every collector launched on attach, so one cancel stops them all.
     */
    private var observerJob: Job? = null

    /**
     * showEditButton fixes both the label and the click branch at construction, and they do not
     * change later.
     */
    internal val leftButton = textButton(if (showEditButton) R.string.album_picker_edit else R.string.album_picker_preview) {
        if (showEditButton) listener?.onEditClick() else listener?.onPreviewClick()
    }
    internal val originalButton = textButton(R.string.album_picker_original) { store.toggleOriginalSelection() }
    internal val sendButton = textButton(R.string.album_picker_send) { listener?.onClickSend() }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = ElneTiaUtil.dpToPx(context, 16)
        setPadding(padding, 0, padding, 0)
        // This is the same dp constant that ElneTiaPreviewViewCommon passes as the thumbnail
        // strip's bottom margin, so the strip and this bar stay aligned.
        minimumHeight = ElneTiaUtil.dpToPx(context, ElneTiaPreviewViewCommon.BOTTOM_BAR_HEIGHT_DP)
        setBackgroundColor(theme.backgroundColorSecondary)
        addView(leftButton)
        // Two zero-size spacers of weight 1 split the free width equally between the left button
        // and the send button.
        addView(View(context), LayoutParams(0, 0, 1f))
        addView(originalButton)
        addView(View(context), LayoutParams(0, 0, 1f))
        sendButton.background = GradientDrawable().apply {
            setColor(theme.currentPrimaryColor)
            cornerRadius = ElneTiaUtil.dpToPx(context, theme.smallRadius).toFloat()
        }
        val sendPadding = ElneTiaUtil.dpToPx(context, 12)
        // Vertical padding is half the horizontal: 12 dp sideways gives 6 dp top and bottom.
        sendButton.setPadding(sendPadding, sendPadding / 2, sendPadding, sendPadding / 2)
        addView(sendButton)
        // Draws the unticked mark at once, so the toggle has its ring before any store state
        // arrives.
        updateOriginal(false)
    }

    private fun textButton(textRes: Int, onClick: () -> Unit) = TextView(context).apply {
        text = ElneTiaCoreLanguage.getString(context, textRes)
        textSize = theme.normalFontSize
        setTextColor(theme.textColor)
        gravity = Gravity.CENTER
        setOnClickListener { onClick() }
    }

    /**
     * Draws a 14 dp circle, filled with the primary color when on and outlined 1 dp in the text
     * color when off. isSelected mirrors the same flag.
     */
    private fun updateOriginal(on: Boolean) {
        val size = ElneTiaUtil.dpToPx(context, 14)
        val mark = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setSize(size, size)
            if (on) setColor(theme.currentPrimaryColor) else setStroke(ElneTiaUtil.dpToPx(context, 1), theme.textColor)
        }
        originalButton.isSelected = on
        originalButton.setCompoundDrawablesRelativeWithIntrinsicBounds(mark, null, null, null)
        originalButton.compoundDrawablePadding = ElneTiaUtil.dpToPx(context, 4)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Without a lifecycle owner nothing is observed, and the bar keeps its initial look.
        val owner = ViewTreeLifecycleOwner.get(this) ?: return
        // Cancelling first stops a second attach without a detach from leaving two sets of
        // collectors running.
        observerJob?.cancel()
        observerJob = owner.lifecycleScope.launch {
            launch {
                store.state.selectedMedias.collect { items ->
                    val count = items.count { !it.isPendingRemoval }
                    val send = ElneTiaCoreLanguage.getString(context, R.string.album_picker_send)
                    sendButton.text = if (count > 0) "$send ($count)" else send
                    sendButton.isEnabled = count > 0
                    sendButton.alpha = if (count > 0) 1f else 0.5f
                    // In preview mode the left button previews the selection, so it is disabled
                    // and dimmed like send when nothing counts.
                    if (!showEditButton) {
                        leftButton.isEnabled = count > 0
                        leftButton.alpha = sendButton.alpha
                    }
                }
            }
            launch { store.state.isOriginalSelected.collect { updateOriginal(it) } }
            // INVISIBLE rather than GONE keeps the button's width, so the spacers do not shift the
            // original toggle. Videos and the no-media case hide it.
            if (showEditButton) launch {
                store.state.currentPreviewMedia.collect { media ->
                    leftButton.visibility =
                        if (media == null || media.type == ElneTiaMediaType.VIDEO) INVISIBLE else VISIBLE
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        observerJob?.cancel()
        // Cleared so the next attach starts a fresh job.
        observerJob = null
    }
}
