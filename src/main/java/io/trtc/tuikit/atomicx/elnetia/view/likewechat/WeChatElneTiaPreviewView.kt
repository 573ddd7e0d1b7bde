/*
 * Shows a full-screen, dark-background preview of the store's media by handing a header view and a
 * bottom bar to ElneTiaPreviewViewCommon. The host calls show and hide, and hide reports the
 * dismissal back through the listener. The bottom bar's send action reaches the listener only when
 * a selected item is not pending removal. Its edit action lays an ImageEditView over the current
 * preview media, then writes the finished bitmap back to the store. Only one edit view is tracked
 * at a time, and the common view's edit-mode hooks run whenever it is entered or left.
 */
package io.trtc.tuikit.atomicx.elnetia.view.likewechat

import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore
import io.trtc.tuikit.albumpickercore.api.ImageEditListener
import io.trtc.tuikit.albumpickercore.api.ImageEditView
import io.trtc.tuikit.atomicx.elnetia.view.common.ElneTiaPreviewViewCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeChatElneTiaPreviewView(context: Context, private val store: ElneTiaStore) :
    FrameLayout(context) {

    /**
     * onDismiss has an empty default, so implementers only need onClickSend; this class always
     * calls onClickSend without a text message.
     */
    interface Listener {
        fun onClickSend(textMessage: String? = null)
        fun onDismiss() {}
    }

    // region Public API

    var listener: Listener? = null

    /**
     * Sets the header's flag and starts its observation before the common view is shown.
     */
    fun show(isPreviewFromSelection: Boolean = false) {
        headerView.previewFromSelection = isPreviewFromSelection
        headerView.startObserving()
        common.show()
    }

    /**
     * Also runs when the header view's callback fires, so every dismissal reaches
     * listener.onDismiss.
     */
    fun hide() {
        headerView.stopObserving()
        common.hide()
        listener?.onDismiss()
    }

    /**
     * Goes false as soon as dismissal starts, even though the view stays attached until its
     * fade-out ends.
     */
    val isEditViewVisible: Boolean get() = imageEditView != null

    fun dismissEditView() {
        dismissEditViewWithAnimation()
    }

    /**
     * Returns false when no edit view exists, so the caller handles back itself.
     */
    fun dispatchEditViewBack(): Boolean {
        val editView = imageEditView ?: return false
        return editView.onBackPressed()
    }

    // endregion

    // region Subviews

    private val headerView: WeChatPreviewHeaderView = WeChatPreviewHeaderView(context, store) {
        hide()
    }

    private val bottomBar: WeChatBottomBarView = WeChatBottomBarView(context, store, showEditButton = true).also {
        it.listener = object : WeChatBottomBarView.Listener {
            override fun onClickSend() {
                // With an empty selection, or with two items both pending removal, the loop finds
                // nothing valid and send is ignored.
                var hasValidItem = false
                val items = store.state.selectedMedias.value
                for (item in items) {
                    if (!item.isPendingRemoval) {
                        hasValidItem = true
                        break
                    }
                }
                if (!hasValidItem) return
                listener?.onClickSend()
            }

            override fun onEditClick() {
                showImageEditView()
            }
        }
    }

    /**
     * Must be declared after headerView and bottomBar, because Kotlin initializes properties in
     * declaration order and both are passed in here.
     */
    private val common: ElneTiaPreviewViewCommon = ElneTiaPreviewViewCommon(
        rootView = this,
        store = store,
        headerView = headerView,
        bottomBar = bottomBar
    )


    private var imageEditView: ImageEditView? = null

    // endregion

    // region Init

    init {
        val theme = ElneTiaCoreTheme.getInstance(context)
        setBackgroundColor(theme.darkBackground)
    }

    // endregion

    // region Edit Mode

    private fun showImageEditView() {
        // Without a current preview media, the edit button does nothing.
        val asset = store.state.currentPreviewMedia.value ?: return

        // A previously saved edit is reused, so editing resumes from the last result rather than
        // the original image.
        val cachedBitmap = asset.editedBitmap
        if (cachedBitmap != null) {
            presentEditView(cachedBitmap, asset)
            return
        }

        // If the context is not a LifecycleOwner and there is no cached bitmap, no edit view
        // appears; the load is cancelled along with that lifecycle.
        val lifecycleOwner = context as? LifecycleOwner ?: return
        lifecycleOwner.lifecycleScope.launch {
            val fullBitmap = loadFullBitmap(asset)
            if (fullBitmap != null) {
                presentEditView(fullBitmap, asset)
            }
        }
    }

    private suspend fun loadFullBitmap(asset: AlbumMediaModel): Bitmap? {
        // Glide's blocking get runs on the IO dispatcher; any failure returns null, and the caller
        // then shows nothing.
        return withContext(Dispatchers.IO) {
            try {
                Glide.with(context)
                    .asBitmap()
                    .load(asset.uri)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .submit()
                    .get()
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun presentEditView(bitmap: Bitmap, asset: AlbumMediaModel) {
        // Drops any tracked edit view immediately, so at most one tracked editor is attached.
        imageEditView?.let {
            it.animate().cancel()
            removeView(it)
        }
        imageEditView = null

        val editViewListener = object : ImageEditListener {
            override fun onEditCompleted(editedBitmap: Bitmap) {
                // The store is updated before dismissing, so the next edit of this asset starts
                // from editedBitmap.
                store.updateEditedBitmap(asset, editedBitmap)
                dismissEditView()
            }

            override fun onEditCancelled() {
                dismissEditView()
            }
        }

        val newEditView = ImageEditView(context, bitmap, editViewListener)
        newEditView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        newEditView.alpha = 0f
        addView(newEditView)
        newEditView.animate()
            .alpha(1f)
            .setDuration(200)
            .start()
        imageEditView = newEditView
        common.onEnterEditMode()
    }

    private fun dismissEditViewWithAnimation() {
        val currentEditView = imageEditView ?: return
        common.onExitEditMode()

        currentEditView.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction {
                removeView(currentEditView)
            }
            .start()
        // The field is cleared right away while the fading view removes itself after 200 ms, so a
        // new editor can open meanwhile.
        imageEditView = null
    }

    // endregion
}
