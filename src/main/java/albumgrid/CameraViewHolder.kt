package albumgrid

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The camera cell at position 0; a tap reaches the adapter's listener.
 */
class CameraViewHolder(private val adapter: MediaGridAdapter, itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    fun bind() {
        itemView.setOnClickListener { adapter.listener.onCameraClick() }
    }
}
