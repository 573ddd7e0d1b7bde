package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaProcessListener
import kotlinx.coroutines.CoroutineScope

/**
 * 处理通知回调。
 *
 * 用作通知处理完成的挂起函数，通常用于将处理完成的结果通知给调用方。
 * 当处理完成时，会将进度设置为 1.0f 并通知监听器。
 *
 * @param listener 相册媒体处理监听器，用于接收处理通知
 * @param model 处理的媒体数据
 */
class ProcessNotifyLambda(private val listener: ElneTiaMediaProcessListener?, private val model: AlbumMediaModel) {
    /**
     * 执行通知。
     *
     * 当媒体处理完成时，调用监听器的 onMediaProcessing 方法，通知处理进度为 100%。
     *
     * @param scope 执行通知的协程作用域
     * @return 协程结果，如果监听器为 null 则返回 null
     */
    suspend operator fun invoke(scope: CoroutineScope): Unit? {
        // 如果监听器不为空，则调用其回调方法，通知进度 1.0 并标记处理完成。
        // 如果监听器为 null，则没有需要通知的对象。
        return listener?.onMediaProcessing(model, 1.0f, true)
    }
}
