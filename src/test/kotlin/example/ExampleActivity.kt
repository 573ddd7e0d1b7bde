/*
 * Hosts the picker as the activity's whole content: it creates an ElneTiaView, initialises it with
 * a selection config, a theme colour and a listener, then sets it as the content view. The
 * listener logs each sent media under TAG, logs and finishes the activity on close, and logs
 * camera taps.
 */
package example

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.atomicx.elnetia.ElneTiaConfig
import io.trtc.tuikit.atomicx.elnetia.ElneTiaListener
import io.trtc.tuikit.atomicx.elnetia.ElneTiaStyle
import io.trtc.tuikit.atomicx.elnetia.ElneTiaTheme
import io.trtc.tuikit.atomicx.elnetia.ElneTiaView

/** The host's part: an activity (a LifecycleOwner) that embeds the picker and logs what it hears. */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val picker = ElneTiaView(this)
        // At most 3 selections, shown 4 per row in the LIKE_WECHAT style.
        picker.initialize(
            ElneTiaConfig(style = ElneTiaStyle.LIKE_WECHAT, maxSelectionCount = 3, itemsPerRow = 4),
            ElneTiaTheme(currentPrimaryColor = Color.rgb(7, 193, 96)),
            object : ElneTiaListener {
                override fun onMediaSent(medias: List<AlbumMediaModel>) = medias.forEach {
                    // One line per media with its type, path, original flag and video thumbnail
                    // path.
                    Log.i(TAG, "sent ${it.type} ${it.mediaPath} original=${it.isOrigin} thumbnail=${it.videoThumbnailPath}")
                }

                override fun onClose() {
                    Log.i(TAG, "closed")
                    // Closing the picker also ends the activity.
                    finish()
                }

                override fun onCameraClick() {
                    Log.i(TAG, "camera tapped")
                }
            },
        )
        setContentView(picker)
    }

    companion object {
        /**
         * Every log line here uses this tag; ElneTiaExample streams the log to standard output.
         */
        const val TAG = "ElneTiaExample"
    }
}
