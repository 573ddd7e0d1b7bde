package albumgrid

import androidx.recyclerview.widget.DiffUtil
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel

/**
 * Diffs two media lists in adapter positions: the first cameraOffset positions are the camera
 * cell, which is the same item in both lists.
 */
class MediaDiffCallback(
    private val oldList: List<AlbumMediaModel>,
    private val newList: List<AlbumMediaModel>,
    private val cameraOffset: Int,
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size + cameraOffset

    override fun getNewListSize(): Int = newList.size + cameraOffset

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldItemPosition < cameraOffset || newItemPosition < cameraOffset) {
            return oldItemPosition < cameraOffset && newItemPosition < cameraOffset
        }
        return oldList[oldItemPosition - cameraOffset].id == newList[newItemPosition - cameraOffset].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldItemPosition < cameraOffset) return true
        return oldList[oldItemPosition - cameraOffset] == newList[newItemPosition - cameraOffset]
    }
}
