package app.layout

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object StatusBarHelper {

/**
 * Avoid status bar: add the top margin needed so the view clears the system status bar.
 * Uses WindowInsets when available; also updates on layout changes and applies initial height.
 *
 * @param root The view that should receive the top margin.
 * @param minOffset Minimum top margin in pixels, added to the computed offset.
 */
fun attachStatusBarMargin(root: View, minOffset: Int) {
    // Keep status bar height in one local that both the inset listener and the update function can access
    var statusBarHeight = ViewCompat.getRootWindowInsets(root)
        ?.getInsets(WindowInsetsCompat.Type.statusBars())
        ?.top ?: 0

    // Function that computes the top margin needed for this view in its own coordinate space
    fun updateTopMargin() {
        val params = root.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // Compute this view's absolute Y in window coordinates; subtract current top margin to know host's top in window coords
        val loc = IntArray(2)
        root.getLocationInWindow(loc)
        // Subtracting the current margin keeps the result stable once applied: with a 24px bar and
        // host at 0, margin 24 puts the view at 24, and 24 - 24 gives host top 0 again.
        val hostTopInWindow = loc[1] - params.topMargin
        // Only the part of the status bar that overlaps the host's top counts; a host already
        // starting at or below the bar's bottom gets zero, so just minOffset applies.
        val needed = (statusBarHeight - hostTopInWindow).coerceAtLeast(0)
        val newTopMargin = minOffset + needed
        // Skipping equal values matters because reassigning layoutParams requests layout, which
        // fires the layout listener and would repost forever.
        if (params.topMargin != newTopMargin) {
            params.topMargin = newTopMargin
            root.layoutParams = params
        }
    }

    // Apply when insets change
    val recompute = Runnable { updateTopMargin() }
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
        statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        // Removing before posting collapses bursts of inset and layout events into one pending
        // recompute.
        v.removeCallbacks(recompute)
        v.post(recompute)
        insets
    }

    // Also apply when layout changes
    root.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
        v.removeCallbacks(recompute)
        v.post(recompute)
    }
}

fun formatDuration(ms: Int): String {
    // Integer division drops leftover milliseconds, so 61999 ms shows as 1:01.
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
}
