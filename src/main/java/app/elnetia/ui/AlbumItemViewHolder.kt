/*
 * Fills one album row with a localized name for the built-in albums, the media count, a cover
 * loaded with Glide, and a check mark on the album whose name matches the adapter's selected name.
 * Row clicks go through the adapter's click handler, so selecting any row closes the popup and
 * switches the album.
 */
package app.elnetia.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import io.trtc.tuikit.albumpickercore.R
import io.trtc.tuikit.albumpickercore.api.AlbumModel
import io.trtc.tuikit.albumpickercore.api.ElneTiaCoreLanguage

class AlbumItemViewHolder(
    val adapter: AlbumListAdapter,
    itemView: LinearLayout,
    val coverView: ImageView,
    val nameView: TextView,
    val countView: TextView,
    val checkView: ImageView
) : RecyclerView.ViewHolder(itemView) {

    fun bind(album: AlbumModel) {
        // Built-in album names are shown in the current language
        val resolvedName = when (album.name) {
            "all Photos and Videos" -> {
                ElneTiaCoreLanguage.getString(itemView.context, R.string.album_picker_all_media)
            }
            "all Photos" -> {
                ElneTiaCoreLanguage.getString(itemView.context, R.string.album_picker_all_photos)
            }
            "all Videos" -> {
                ElneTiaCoreLanguage.getString(itemView.context, R.string.album_picker_all_videos)
            }
            else -> album.name
        }
        nameView.text = resolvedName
        // The count is the number of media models the album holds, so an empty album shows 0.
        countView.text = album.mediaModels.size.toString()

        val coverUri = album.coverModel?.uri
        if (coverUri != null) {
            Glide.with(coverView.context)
                .load(coverUri)
                .centerCrop()
                .placeholder(R.drawable.album_picker_ic_image_placeholder)
                .into(coverView)
        } else {
            // Without clearing, a reused row would keep showing the previous album's cover, or get
            // it from a load still pending.
            Glide.with(coverView.context).clear(coverView)
            coverView.setImageDrawable(null)
        }

        // Selection is matched by name alone, so every album whose name equals the selected name
        // shows the check.
        checkView.visibility = if (album.name == adapter.selectedAlbumName) View.VISIBLE else View.GONE
        // The listener is set again on each bind, so a recycled row reports the album it now shows
        // rather than an earlier one.
        itemView.setOnClickListener { adapter.listener.onAlbumSelected(album) }
    }
}
