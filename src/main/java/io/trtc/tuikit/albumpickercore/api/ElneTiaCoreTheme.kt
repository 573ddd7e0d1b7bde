/*
 * Keeps one lazily created set of colors, corner radii, font sizes and a confirm icon for the
 * album picker. The constructor loads a dark palette from color resources and copies it into the
 * public background and text colors. initialize later overwrites every style field, falling back
 * per null argument to the dark palette, the primary-color resource or the default constants.
 */
package io.trtc.tuikit.albumpickercore.api

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import io.trtc.tuikit.albumpickercore.R

class ElneTiaCoreTheme private constructor(context: Context) {

    companion object {
        /**
         * Volatile plus the second null check inside synchronized let threads share a single fully
         * built instance.
         */
        @Volatile
        private var instance: ElneTiaCoreTheme? = null
        
        // 默认样式配置
        private const val DEFAULT_SMALL_RADIUS_DP = 4
        private const val DEFAULT_NORMAL_RADIUS_DP = 8
        private const val DEFAULT_BIG_RADIUS_DP = 12
        private const val DEFAULT_BIG_FONT_SIZE_SP = 16f
        private const val DEFAULT_NORMAL_FONT_SIZE_SP = 14f
        private const val DEFAULT_SMALL_FONT_SIZE_SP = 10f

        /**
         * Only the first call's application context is used to read colors; later context
         * arguments are ignored.
         */
        fun getInstance(context: Context): ElneTiaCoreTheme {
            return instance ?: synchronized(this) {
                instance ?: ElneTiaCoreTheme(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    var currentPrimaryColor: Int
    /**
     * Dark palette values can be set only inside the class and act as fallbacks for the public
     * colors in initialize.
     */
    var darkBackground: Int
        private set
    var darkBackgroundSecondary: Int
        private set
    var darkTextColor: Int
        private set
    var darkTextColorSecondary: Int
        private set

    var backgroundColor: Int
    var backgroundColorSecondary: Int
    var textColor: Int
    var textColorSecondary: Int

    var smallRadius: Int = DEFAULT_SMALL_RADIUS_DP
    var normalRadius: Int = DEFAULT_NORMAL_RADIUS_DP
    var bigRadius: Int = DEFAULT_BIG_RADIUS_DP

    var bigFontSize: Float = DEFAULT_BIG_FONT_SIZE_SP
    var normalFontSize: Float = DEFAULT_NORMAL_FONT_SIZE_SP
    var smallFontSize: Float = DEFAULT_SMALL_FONT_SIZE_SP

    /**
     * Null means no custom icon; initialize assigns it even when null, clearing an earlier icon.
     */
    var confirmButtonIcon: Drawable? = null

    init {
        currentPrimaryColor = ContextCompat.getColor(context, R.color.album_picker_primary_color)
        darkBackground = ContextCompat.getColor(context, R.color.album_picker_dark_background)
        darkBackgroundSecondary = ContextCompat.getColor(context, R.color.album_picker_dark_background_secondary)
        darkTextColor = ContextCompat.getColor(context, R.color.album_picker_dark_text_color)
        darkTextColorSecondary = ContextCompat.getColor(context, R.color.album_picker_dark_text_color_secondary)

        // Public colors start equal to the dark palette, so the theme stays dark until initialize
        // passes other values.
        backgroundColor = darkBackground
        backgroundColorSecondary = darkBackgroundSecondary
        textColor = darkTextColor
        textColorSecondary = darkTextColorSecondary
    }

    /**
     * Resets every field, not only the non-null ones: for example, after normalRad 10, a later
     * call with normalRad null sets normalRadius back to 8.
     */
    fun initialize(
        context: Context,
        primaryColor: Int?,
        bgColor: Int?,
        bgColorSecondary: Int?,
        txtColor: Int?,
        txtColorSecondary: Int?,
        smallRad: Int?,
        normalRad: Int?,
        bigRad: Int?,
        bigFont: Float?,
        normalFont: Float?,
        smallFont: Float?,
        buttonIcon: Drawable?
    ) {
        // 逻辑处理 & 默认值填充
        // 如果传入为 null，则使用默认值

        // 颜色值
        currentPrimaryColor = primaryColor ?: ContextCompat.getColor(context, R.color.album_picker_primary_color)
        backgroundColor = bgColor ?: darkBackground 
        backgroundColorSecondary = bgColorSecondary ?: darkBackgroundSecondary
        textColor = txtColor ?: darkTextColor
        textColorSecondary = txtColorSecondary ?: darkTextColorSecondary

        // 样式值赋值，若为null使用默认常量
        smallRadius = smallRad ?: DEFAULT_SMALL_RADIUS_DP
        normalRadius = normalRad ?: DEFAULT_NORMAL_RADIUS_DP
        bigRadius = bigRad ?: DEFAULT_BIG_RADIUS_DP

        bigFontSize = bigFont ?: DEFAULT_BIG_FONT_SIZE_SP
        normalFontSize = normalFont ?: DEFAULT_NORMAL_FONT_SIZE_SP
        smallFontSize = smallFont ?: DEFAULT_SMALL_FONT_SIZE_SP

        // Icon直接赋值 (支持null)
        confirmButtonIcon = buttonIcon
    }
}
