/*
 * Immutable value pairing a text size with a font weight.
 */
package io.trtc.tuikit.atomicx.basecomponent.theme

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

data class Font(val size: TextUnit, val weight: FontWeight)
