package io.trtc.tuikit.atomicx.elnetia

import android.graphics.drawable.Drawable

/**
 * The look the host gives the picker; every null value keeps the picker's default. Radii are in
 * dp and font sizes in sp.
 */
data class ElneTiaTheme(
    var currentPrimaryColor: Int? = null,
    var backgroundColor: Int? = null,
    var backgroundColorSecondary: Int? = null,
    var textColor: Int? = null,
    var textColorSecondary: Int? = null,
    var smallRadius: Int? = null,
    var normalRadius: Int? = null,
    var bigRadius: Int? = null,
    var bigFontSize: Float? = null,
    var normalFontSize: Float? = null,
    var smallFontSize: Float? = null,
    var confirmButtonIcon: Drawable? = null,
)
