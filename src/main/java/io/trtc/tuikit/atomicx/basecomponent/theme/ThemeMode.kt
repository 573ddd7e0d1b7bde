/*
 * Lists the three modes a ThemeConfig can hold: SYSTEM, LIGHT or DARK.
 */
package io.trtc.tuikit.atomicx.basecomponent.theme

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}
