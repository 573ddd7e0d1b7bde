package app.elnetia.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * The layer over the container that holds the popup's mask and list. While the popup is hidden
 * (and not animating) its children take no touches, so taps reach the views below.
 */
@SuppressLint("ViewConstructor")
class PopupDimView(private val panel: PopupPanel, context: Context) : FrameLayout(context) {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        (panel.visible || panel.animating) && super.dispatchTouchEvent(ev)
}
