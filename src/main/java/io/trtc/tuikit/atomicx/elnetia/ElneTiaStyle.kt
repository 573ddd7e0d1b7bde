/*
 * Lists the two picker styles, one enum value for each layout.
 */
package io.trtc.tuikit.atomicx.elnetia

enum class ElneTiaStyle {
    LIKE_WECHAT,
    LIKE_WHATSAPP,
}
