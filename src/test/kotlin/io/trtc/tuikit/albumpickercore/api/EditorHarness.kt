package io.trtc.tuikit.albumpickercore.api

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import editor.controls.EditFeatureBar
import editor.controls.ImageEditTopBar
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * An ImageEditView of 400x800 px on a bitmap in an activity, with touch and click helpers and the
 * results it reports. A 200x100 source is shown as 400x200 at top 300, i.e. source (u, v) is at
 * view (2u, 300 + 2v).
 */
internal class EditorHarness(val source: Bitmap) {
    val results = mutableListOf<Bitmap>()
    var cancelled = 0
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = ImageEditView(activity, source, object : ImageEditListener {
        override fun onEditCompleted(editedBitmap: Bitmap) { results.add(editedBitmap) }
        override fun onEditCancelled() { cancelled++ }
    })

    init {
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(400, 800)) })
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    val featureBar get() = view.children().filterIsInstance<EditFeatureBar>().single()
    private val topBarButtons get() = (view.children().filterIsInstance<ImageEditTopBar>().single().getChildAt(1) as LinearLayout)
    val undoButton get() = topBarButtons.getChildAt(0)
    val redoButton get() = topBarButtons.getChildAt(1)
    val cancelButton get() = view.children().filterIsInstance<ImageEditTopBar>().single().getChildAt(0)

    fun click(v: View) { v.performClick(); idle() }
    fun undo() = click(undoButton)
    fun redo() = click(redoButton)
    fun confirm(): Bitmap { click(featureBar.confirmButton); return results.last() }

    /** Drags through the points in view coordinates, in small steps. */
    fun drag(vararg points: PointF) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, p: PointF) {
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
            SystemClock.sleep(20)
        }
        send(MotionEvent.ACTION_DOWN, points[0])
        for (i in 1 until points.size) {
            val a = points[i - 1]; val b = points[i]
            for (s in 1..10) send(MotionEvent.ACTION_MOVE, PointF(a.x + (b.x - a.x) * s / 10, a.y + (b.y - a.y) * s / 10))
        }
        send(MotionEvent.ACTION_UP, points.last())
        idle()
    }

    fun tap(p: PointF) = drag(p)

    /** View coordinates of a point given in a descendant's own coordinates. */
    fun at(child: View, x: Float, y: Float): PointF {
        val a = IntArray(2); val b = IntArray(2)
        child.getLocationInWindow(a); view.getLocationInWindow(b)
        return PointF(a[0] - b[0] + x, a[1] - b[1] + y)
    }

    companion object {
        /** 200x100: red, green on top; blue, yellow below. */
        fun quadrants(): Bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            for (y in 0 until 100) for (x in 0 until 200) setPixel(x, y, when {
                y < 50 && x < 100 -> Color.RED
                y < 50 -> Color.GREEN
                x < 100 -> Color.BLUE
                else -> Color.YELLOW
            })
        }

        fun p(x: Number, y: Number) = PointF(x.toFloat(), y.toFloat())

        /** Source (u, v) of a 200x100 image in the view while uncropped. */
        fun src(u: Number, v: Number) = PointF(2 * u.toFloat(), 300 + 2 * v.toFloat())

        /** Pixel at fractions of the bitmap's width and height. */
        fun Bitmap.at(fx: Double, fy: Double): Int = getPixel((fx * width).toInt().coerceIn(0, width - 1), (fy * height).toInt().coerceIn(0, height - 1))

        fun View.descendants(): List<View> = listOf(this) + ((this as? ViewGroup)?.children()?.flatMap { it.descendants() } ?: emptyList())

        fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

        fun close(a: Int, b: Int, tolerance: Int = 24) =
            listOf(16, 8, 0).all { s -> kotlin.math.abs((a shr s and 0xFF) - (b shr s and 0xFF)) <= tolerance }
    }
}
