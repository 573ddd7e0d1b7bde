package io.trtc.tuikit.atomicx.elnetia.view.likewechat

import android.content.Context
import android.view.View
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore
import io.trtc.tuikit.atomicx.elnetia.ElneTiaConfig
import io.trtc.tuikit.atomicx.elnetia.ElneTiaListener
import io.trtc.tuikit.atomicx.elnetia.view.common.ElneTiaMainViewCommon

/**
 * WeChat style: tapping a media previews its album from it, the badge selects; the bottom bar
 * previews the selection, toggles original and sends.
 */
class WeChatElneTiaMainView(
    context: Context,
    store: ElneTiaStore,
    private val previewView: WeChatElneTiaPreviewView,
    config: ElneTiaConfig,
    listener: ElneTiaListener?,
) : ElneTiaMainViewCommon(context, store, config, listener, tapToSelect = false) {

    internal val bottomBar = WeChatBottomBarView(context, store, showEditButton = false).also {
        it.listener = object : WeChatBottomBarView.Listener {
            override fun onClickSend() = send()
            override fun onEditClick() {}
            override fun onPreviewClick() {
                val medias = store.state.selectedMedias.value.map { item -> item.media }
                showPreview(medias, medias.firstOrNull(), fromSelection = true)
            }
        }
    }

    override fun createBottomBar(): View = bottomBar

    override fun setup() {
        super.setup()
        previewView.listener = object : WeChatElneTiaPreviewView.Listener {
            // The progress shows on the main view, under the preview.
            override fun onClickSend(textMessage: String?) {
                previewView.hide()
                send()
            }
        }
    }

    override fun onBack(): Boolean {
        when {
            // An idle editor is dismissed as its cancel does.
            previewView.isEditViewVisible -> if (!previewView.dispatchEditViewBack()) previewView.dismissEditView()
            previewView.visibility == VISIBLE -> previewView.hide()
            else -> return false
        }
        return true
    }

    override fun onMediaClick(mediaModel: AlbumMediaModel) {
        showPreview(store.state.currentAlbum.value.mediaModels, mediaModel, fromSelection = false)
    }

    private fun showPreview(medias: List<AlbumMediaModel>, current: AlbumMediaModel?, fromSelection: Boolean) {
        if (medias.isEmpty()) return
        // The current media is set before the list, so the pager starts on it.
        store.updateCurrentPreviewMedia(current)
        store.updatePreviewMedias(medias)
        previewView.show(fromSelection)
    }
}
