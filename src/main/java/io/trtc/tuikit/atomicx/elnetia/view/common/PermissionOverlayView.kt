/*
 * Builds a full-screen dimmed overlay with a fixed-width card showing a white title and
 * description chosen by a PermissionOverlayType. Construction resolves both strings, then
 * setupView dims the background and adds the card that createContentView assembles. Nothing is
 * rebuilt after that. Callers only toggle visibility with show and dismiss.
 */
package io.trtc.tuikit.atomicx.elnetia.view.common

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreLanguage
import io.trtc.tuikit.atomicx.elnetia.util.ElneTiaUtil

/**
 * 权限提示浮层视图
 */
class PermissionOverlayView(
    context: Context,
    private val type: PermissionOverlayType
) : FrameLayout(context) {

    companion object {
        private const val CARD_WIDTH_DP = 240
        private const val CARD_TOP_MARGIN_DP = 8
        private const val CARD_PADDING_HORIZONTAL_DP = 16
        private const val CARD_PADDING_VERTICAL_DP = 10
        private const val TITLE_FONT_SIZE_SP = 18f
        private const val DESCRIPTION_FONT_SIZE_SP = 15f
        private const val TITLE_DESC_SPACING_DP = 4
        /**
         * 255 * 0.7 = 178.5, which toInt truncates to an alpha of 178 for the black background.
         */
        private const val OVERLAY_ALPHA = 0.7f
    }

    /**
     * Text is resolved once at construction through ElneTiaCoreLanguage, so a language change
     * does not update an overlay that already exists.
     */
    private val title: String = ElneTiaCoreLanguage.getString(context, type.titleRes)
    /**
     * These are declared before init, so both strings are assigned before setupView reads them,
     * because Kotlin runs property initializers and init blocks in source order.
     */
    private val description: String = ElneTiaCoreLanguage.getString(context, type.descriptionRes)

    init {
        setupView()
    }

    private fun setupView() {
        // 整个 View 作为背景铺满
        layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)

        // 背景设置暗色
        setBackgroundColor(Color.argb((255 * OVERLAY_ALPHA).toInt(), 0, 0, 0))

        // Clickable and focusable, so touches on the dimmed area are consumed here rather than
        // passed to views underneath.
        isClickable = true
        isFocusable = true

        // 创建卡片内容
        val contentLayout = createContentView()

        val cardWidthPx = ElneTiaUtil.dpToPx(context, CARD_WIDTH_DP)

        // The card has a fixed width from CARD_WIDTH_DP and a height that follows its text, and it
        // is pinned near the top instead of being centered vertically.
        addView(contentLayout, LayoutParams(cardWidthPx, WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            topMargin = ElneTiaUtil.dpToPx(context, CARD_TOP_MARGIN_DP)
        })
    }

    private fun createContentView(): LinearLayout {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL

            val paddingH = ElneTiaUtil.dpToPx(context, CARD_PADDING_HORIZONTAL_DP)
            val paddingV = ElneTiaUtil.dpToPx(context, CARD_PADDING_VERTICAL_DP)
            setPadding(paddingH, paddingV, paddingH, paddingV)
        }

        // 标题
        val titleView = TextView(context).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = TITLE_FONT_SIZE_SP
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            // With wrap-content width, the container's CENTER_HORIZONTAL places this view.
            // Gravity.CENTER only centers the lines when the text wraps inside the card.
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        }
        container.addView(titleView)

        // 描述
        val descriptionView = TextView(context).apply {
            text = description
            setTextColor(Color.WHITE)
            textSize = DESCRIPTION_FONT_SIZE_SP
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topMargin = ElneTiaUtil.dpToPx(context, TITLE_DESC_SPACING_DP)
            }
        }
        container.addView(descriptionView)

        return container
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun dismiss() {
        // GONE rather than INVISIBLE, so the overlay takes no layout space and stops intercepting
        // touches until show is called.
        visibility = View.GONE
    }
}
