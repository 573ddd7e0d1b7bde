package album.callback

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaMediaType

/**
 * Pages of the preview pager: a [VideoPreviewView] for a video, an image page for anything else
 * (its edited bitmap when it has one, else the media itself).
 */
class MediaPagerAdapter(medias: List<AlbumMediaModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<AlbumMediaModel> = medias

    /** Every video page this adapter made, so the pager can stop their players. */
    val videoViews = mutableListOf<VideoPreviewView>()

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int =
        if (items[position].type == ElneTiaMediaType.VIDEO) VIEW_TYPE_VIDEO else VIEW_TYPE_IMAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val page = if (viewType == VIEW_TYPE_VIDEO) {
            VideoPreviewView(parent.context).also { videoViews.add(it) }
        } else {
            ImageView(parent.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        }
        // ViewPager2 requires pages that fill the pager.
        page.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.MATCH_PARENT,
        )
        return object : RecyclerView.ViewHolder(page) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val media = items[position]
        val page = holder.itemView
        if (page is VideoPreviewView) {
            // A reused page must not keep playing the video it showed before.
            page.stopPlayer()
            page.currentUri = media.uri
            Glide.with(page.context).load(media.uri).into(page.thumbnailCover)
            return
        }
        val imageView = page as ImageView
        val editedBitmap = media.editedBitmap
        if (editedBitmap != null) {
            Glide.with(page.context).clear(imageView)
            imageView.setImageBitmap(editedBitmap)
        } else {
            Glide.with(page.context).load(media.uri).into(imageView)
        }
    }

    private companion object {
        private const val VIEW_TYPE_IMAGE = 0
        private const val VIEW_TYPE_VIDEO = 1
    }
}
