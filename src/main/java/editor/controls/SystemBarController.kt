/*
 * Saves the window's status and navigation bar colours and its light-status-icon flag, then forces
 * black bars with light icons; detach writes the saved values back. attach finds the Activity by
 * unwrapping ContextWrappers. The window field doubles as the attached flag, so a second attach is
 * ignored and a detach without an attach does nothing.
 */
package editor.controls

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.view.Window
import androidx.core.view.WindowCompat

/**
 * Turns the window's system bars black with light icons while the editor is attached, and gives
 * back the previous look on detach.
 */
internal class SystemBarController(private val context: Context) {

    /**
     * This is non-null only between a successful attach and the next detach.
     */
    private var window: Window? = null
    private var savedStatusBarColor = 0
    private var savedNavigationBarColor = 0
    private var savedLightStatusBars = false

    @Suppress("DEPRECATION")
    fun attach() {
        // Without this guard, a second attach would save the black colours and detach would
        // restore those.
        if (window != null) return
        // Nothing is changed when the context wraps no Activity.
        val target = findActivity(context)?.window ?: return
        val controller = WindowCompat.getInsetsController(target, target.decorView)
        savedStatusBarColor = target.statusBarColor
        savedNavigationBarColor = target.navigationBarColor
        savedLightStatusBars = controller.isAppearanceLightStatusBars
        target.statusBarColor = Color.BLACK
        target.navigationBarColor = Color.BLACK
        controller.isAppearanceLightStatusBars = false
        window = target
    }

    @Suppress("DEPRECATION")
    fun detach() {
        val target = window ?: return
        // It is cleared first so that a repeated detach returns early.
        window = null
        target.statusBarColor = savedStatusBarColor
        target.navigationBarColor = savedNavigationBarColor
        WindowCompat.getInsetsController(target, target.decorView).isAppearanceLightStatusBars = savedLightStatusBars
    }

    /**
     * Follows baseContext links until an Activity appears; reaching a context that is not a
     * wrapper ends the walk with null.
     */
    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
