/*
 * Callback for delete and thumbnail clicks on an album media item.
 */
package album.callback;

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel;

public interface AlbumMediaClickListener {
    void onDeleteClick(AlbumMediaModel model);

    void onThumbnailClick(AlbumMediaModel model);
}
