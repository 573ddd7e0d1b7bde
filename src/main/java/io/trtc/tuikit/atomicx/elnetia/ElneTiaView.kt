/*
 * Builds a media picker inside this FrameLayout through a single initialize call. It sets the
 * shared language and theme singletons, then creates one ElneTiaStore holding the selection
 * limits. Next it chooses a WeChat-like or WhatsApp-like pair of main and preview views that share
 * that store, and hands the preview view to the main view. Only the first call to initialize has
 * any effect; later calls return at once and change nothing.
 */
package io.trtc.tuikit.atomicx.elnetia

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreLanguage
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreTheme
import io.trtc.tuikit.albumpickercore.api.ElneTiaStore
import io.trtc.tuikit.albumpickercore.api.ElneTiaStoreConfig
import io.trtc.tuikit.atomicx.elnetia.view.likewechat.WeChatElneTiaMainView
import io.trtc.tuikit.atomicx.elnetia.view.likewechat.WeChatElneTiaPreviewView
import io.trtc.tuikit.atomicx.elnetia.view.likewhatsapp.WhatsAppElneTiaMainView
import io.trtc.tuikit.atomicx.elnetia.view.likewhatsapp.WhatsAppElneTiaPreviewView

class ElneTiaView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var isInitialized = false

    fun initialize(config: ElneTiaConfig, theme: ElneTiaTheme, listener: ElneTiaListener?) {
        if (isInitialized) {
            return
        }
        isInitialized = true
        Log.i("ElneTia", "ElneTia version: 1.0.0.9")
        // A null language falls back to SYSTEM.
        ElneTiaCoreLanguage.shared.current = config.language ?: ElneTiaCoreLanguage.Language.SYSTEM

        // The theme is a per-context singleton, and the background color set below is read back
        // from it.
        ElneTiaCoreTheme.getInstance(context).initialize(
            context, theme.currentPrimaryColor, theme.backgroundColor, theme.backgroundColorSecondary,
            theme.textColor, theme.textColorSecondary, theme.smallRadius, theme.normalRadius,
            theme.bigRadius, theme.bigFontSize, theme.normalFontSize, theme.smallFontSize,
            theme.confirmButtonIcon
        )
        val store = ElneTiaStore(context)
        // A null maxSelectionCount becomes 9; the other limits are passed on as given.
        store.config = ElneTiaStoreConfig(
            maxSelectionCount = config.maxSelectionCount ?: 9,
            maxVideoDurationInSeconds = config.maxVideoDurationInSeconds,
            maxOutputFileSizeInMB = config.maxOutputFileSizeInMB,
            compressQuality = config.compressQuality
        )

        val previewView : View
        val mainView : View
        when(config.style){
            ElneTiaStyle.LIKE_WECHAT -> {
                previewView = WeChatElneTiaPreviewView(context, store)
                // setup runs right after construction, before the view is attached.
                mainView = WeChatElneTiaMainView(context, store, previewView, config, listener).apply {
                    setup()
                }
            }

            ElneTiaStyle.LIKE_WHATSAPP ->{
                previewView = WhatsAppElneTiaPreviewView(context, store)
                mainView = WhatsAppElneTiaMainView(context, store, previewView, config, listener).apply {
                    setup()
                }
            }
        }

        // The main view is added with default layout params.
        setBackgroundColor(ElneTiaCoreTheme.getInstance(context).backgroundColor)
        addView(mainView)
        // The preview fills the parent and starts hidden, and because it is added last it draws
        // above the main view once made visible.
        previewView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        previewView.visibility = View.GONE
        addView(previewView)
    }

}
