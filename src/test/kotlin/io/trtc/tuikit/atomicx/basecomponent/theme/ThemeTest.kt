/*
 * Checks that ThemeConfig comes back equal from a Parcel and from kotlinx JSON, both with a color
 * string and with null. It also checks that the light and dark color schemes take their expected
 * colors and differ from each other.
 */
package io.trtc.tuikit.atomicx.basecomponent.theme

import android.os.Parcel
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    @Test
    fun themeConfigSurvivesParcelAndJson() {
        for (config in listOf(ThemeConfig(ThemeMode.DARK, "#FF1C66E5"), ThemeConfig(ThemeMode.SYSTEM, null))) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(config, 0)
            // The read starts from the beginning only after rewinding the parcel's position.
            parcel.setDataPosition(0)
            assertEquals(config, parcel.readParcelable(javaClass.classLoader, ThemeConfig::class.java))
            parcel.recycle()

            val json = Json.encodeToString(ThemeConfig.serializer(), config)
            assertEquals(config, Json.decodeFromString(ThemeConfig.serializer(), json))
        }
    }

    @Test
    fun lightAndDarkSchemesBuild() {
        assertEquals(Colors.Black2, LightColorScheme.textColorPrimary)
        assertEquals(Colors.White2, DarkColorScheme.textColorPrimary)
        assertEquals(Colors.GrayDark4, DarkColorScheme.tabColorOption)
        assertNotEquals(LightColorScheme, DarkColorScheme)
    }
}
