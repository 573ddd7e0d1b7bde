package io.trtc.tuikit.albumpickercore.api

import android.graphics.Bitmap

/**
 * 图片编辑回调接口
 */
interface ImageEditListener {
    /**
     * 编辑完成回调
     * @param editedBitmap 编辑后的图片
     */
    fun onEditCompleted(editedBitmap: Bitmap)

    /**
     * 编辑取消回调
     */
    fun onEditCancelled()
}
