/*
 * Holds a fixed palette of Compose Color constants on a single object, written as ARGB longs in
 * the 0xAARRGGBB form. The colors are grouped into neutral, theme, status and accent sets. Each
 * hue has a Light ramp and a Dark ramp of ten steps: Light steps go from pale to deep, and Dark
 * steps go from deep to pale, so the same step number sits at opposite ends of the lightness range
 * in the two ramps. Nothing is computed at runtime, and callers read the vals directly.
 */
package io.trtc.tuikit.atomicx.basecomponent.theme

import androidx.compose.ui.graphics.Color

/**
 * Being a data object, it has exactly one instance, and its generated toString returns just its
 * name.
 */
data object Colors {

    // ---------- Common colors ----------
    val Black1 = Color(0xFF000000)
    /**
     * Every Black step shares RGB 000000 and changes only the alpha byte, from 0xE6 (230 of 255,
     * about 90 percent) down to 0x0F at Black8 (15 of 255, about 6 percent).
     */
    val Black2 = Color(0xE6000000)
    val Black3 = Color(0xB8000000)
    val Black4 = Color(0x8C000000)
    val Black5 = Color(0x66000000)
    val Black6 = Color(0x40000000)
    val Black7 = Color(0x1F000000)
    val Black8 = Color(0x0F000000)

    /**
     * White steps use RGB FFFFFF, from opaque White1 down to 0x24 at White7 (36 of 255, about 14
     * percent), one step fewer than the Black scale.
     */
    val White1 = Color(0xFFffffff)
    val White2 = Color(0xEDffffff)
    val White3 = Color(0xBFffffff)
    val White4 = Color(0x8Cffffff)
    val White5 = Color(0x6Bffffff)
    val White6 = Color(0x4Dffffff)
    val White7 = Color(0x24ffffff)

    /**
     * GrayLight steps are all opaque and get darker as the number rises, from F9FAFC to A5A9B0.
     */
    val GrayLight1 = Color(0xFFF9FAFC)
    val GrayLight2 = Color(0xFFF0F2F7)
    val GrayLight3 = Color(0xFFE6E9F0)
    val GrayLight4 = Color(0xFFD1D4DE)
    val GrayLight5 = Color(0xFFC0C3CC)
    val GrayLight6 = Color(0xFFB3B6BE)
    val GrayLight7 = Color(0xFFA5A9B0)

    /**
     * GrayDark steps are opaque and get lighter as the number rises, the opposite direction to
     * GrayLight.
     */
    val GrayDark1 = Color(0xFF131417)
    val GrayDark2 = Color(0xFF1F2024)
    val GrayDark3 = Color(0xFF2B2C30)
    val GrayDark4 = Color(0xFF3A3C42)
    val GrayDark5 = Color(0xFF48494F)
    val GrayDark6 = Color(0xFF54565C)
    val GrayDark7 = Color(0xFF646A70)

    // ---------- Theme colors ----------
    val ThemeLight1 = Color(0xFFEBF3FF)
    /**
     * ThemeLight runs from the palest blue tint at step 1 to the deepest shade at step 10.
     */
    val ThemeLight2 = Color(0xFFCCE2FF)
    val ThemeLight3 = Color(0xFFADCFFF)
    val ThemeLight4 = Color(0xFF7AAFFF)
    val ThemeLight5 = Color(0xFF4588F5)
    val ThemeLight6 = Color(0xFF1C66E5)
    val ThemeLight7 = Color(0xFF0D49BF)
    val ThemeLight8 = Color(0xFF033099)
    val ThemeLight9 = Color(0xFF001F73)
    val ThemeLight10 = Color(0xFF00124D)

    /**
     * ThemeDark runs the other way, from a near-black blue at step 1 to a pale blue at step 10.
     */
    val ThemeDark1 = Color(0xFF1C2333)
    val ThemeDark2 = Color(0xFF243047)
    val ThemeDark3 = Color(0xFF2F4875)
    val ThemeDark4 = Color(0xFF305BA6)
    val ThemeDark5 = Color(0xFF2B6AD6)
    val ThemeDark6 = Color(0xFF4086FF)
    val ThemeDark7 = Color(0xFF5C9DFF)
    val ThemeDark8 = Color(0xFF78B0FF)
    val ThemeDark9 = Color(0xFF9CC7FF)
    val ThemeDark10 = Color(0xFFC2DEFF)

    // ---------- Green ----------
    val GreenLight1 = Color(0xFFDCFAE9)
    /**
     * The Green, Red and Orange ramps follow the same ten-step Light and Dark ordering as the
     * Theme ramps.
     */
    val GreenLight2 = Color(0xFFB6F0D1)
    val GreenLight3 = Color(0xFF84E3B5)
    val GreenLight4 = Color(0xFF5AD69E)
    val GreenLight5 = Color(0xFF3CC98C)
    val GreenLight6 = Color(0xFF0ABF77)
    val GreenLight7 = Color(0xFF09A768)
    val GreenLight8 = Color(0xFF078F59)
    val GreenLight9 = Color(0xFF067049)
    val GreenLight10 = Color(0xFF044D37)

    val GreenDark1 = Color(0xFF1A2620)
    val GreenDark2 = Color(0xFF22352C)
    val GreenDark3 = Color(0xFF2F4F3F)
    val GreenDark4 = Color(0xFF377355)
    val GreenDark5 = Color(0xFF368F65)
    val GreenDark6 = Color(0xFF38A673)
    val GreenDark7 = Color(0xFF62B58B)
    val GreenDark8 = Color(0xFF8BC7A9)
    val GreenDark9 = Color(0xFFA9D4BD)
    val GreenDark10 = Color(0xFFC8E5D5)

    // ---------- Red ----------
    val RedLight1 = Color(0xFFFFE7E6)
    val RedLight2 = Color(0xFFFCC9C7)
    val RedLight3 = Color(0xFFFAAEAC)
    val RedLight4 = Color(0xFFF58989)
    val RedLight5 = Color(0xFFE86666)
    val RedLight6 = Color(0xFFE54545)
    val RedLight7 = Color(0xFFC93439)
    val RedLight8 = Color(0xFFAD2934)
    val RedLight9 = Color(0xFF8F222D)
    val RedLight10 = Color(0xFF6B1A27)

    val RedDark1 = Color(0xFF2B1C1F)
    val RedDark2 = Color(0xFF422324)
    val RedDark3 = Color(0xFF613234)
    val RedDark4 = Color(0xFF8A4242)
    val RedDark5 = Color(0xFFC2544E)
    val RedDark6 = Color(0xFFE6594C)
    val RedDark7 = Color(0xFFE57A6E)
    val RedDark8 = Color(0xFFF3A599)
    val RedDark9 = Color(0xFFFACBC3)
    val RedDark10 = Color(0xFFFAE4DE)

    // ---------- Orange ----------
    val OrangeLight1 = Color(0xFFFFEEDB)
    val OrangeLight2 = Color(0xFFFFD6B2)
    val OrangeLight3 = Color(0xFFFFBE85)
    val OrangeLight4 = Color(0xFFFFA455)
    val OrangeLight5 = Color(0xFFFF8B2B)
    val OrangeLight6 = Color(0xFFFF7200)
    val OrangeLight7 = Color(0xFFE05D00)
    val OrangeLight8 = Color(0xFFBF4900)
    val OrangeLight9 = Color(0xFF8F370B)
    val OrangeLight10 = Color(0xFF662200)

    val OrangeDark1 = Color(0xFF211A19)
    val OrangeDark2 = Color(0xFF35231A)
    val OrangeDark3 = Color(0xFF462E1F)
    val OrangeDark4 = Color(0xFF653C21)
    val OrangeDark5 = Color(0xFF96562A)
    val OrangeDark6 = Color(0xFFE37F32)
    val OrangeDark7 = Color(0xFFE39552)
    val OrangeDark8 = Color(0xFFEEAD72)
    val OrangeDark9 = Color(0xFFF7CFA4)
    val OrangeDark10 = Color(0xFFF9E9D1)

    // ---------- Special ----------
    val Transparent = Color(0x00ffffff)

    // ---------- Decoration ----------
    val AccentTurquoiseLight = Color(0xFF00ABD6)
    val AccentPurpleLight = Color(0xFF8157FF)
    val AccentMagentaLight = Color(0xFFF5457F)
    val AccentOrangeLight = Color(0xFFFF6A4C)
    /**
     * Each accent hue has a Light and a Dark variant, and for every hue here the Dark value is the
     * darker of the two.
     */
    val AccentTurquoiseDark = Color(0xFF008FB2)
    val AccentPurpleDark = Color(0xFF693CF0)
    val AccentMagentaDark = Color(0xFFC22F56)
    val AccentOrangeDark = Color(0xFFF25B35)
}
