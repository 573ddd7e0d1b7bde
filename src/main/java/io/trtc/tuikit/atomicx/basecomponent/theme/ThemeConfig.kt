/*
 * Pairs a ThemeMode with a nullable primary color string, and can be both parcelled and
 * serialized.
 */
package io.trtc.tuikit.atomicx.basecomponent.theme

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class ThemeConfig(
    val mode: ThemeMode,
    val primaryColor: String?
) : Parcelable
