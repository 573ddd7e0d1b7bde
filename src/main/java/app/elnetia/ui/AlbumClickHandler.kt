/*
 * Starts hiding the popup, then queues the store's switch to the chosen album on the list's
 * message queue.
 */
package app.elnetia.ui

import io.trtc.tuikit.albumpickercore.api.AlbumModel

class AlbumClickHandler(val panel: PopupPanel) {

    fun onAlbumSelected(album: AlbumModel) {
        panel.hide()
        panel.recyclerView?.post { panel.store.switchToAlbum(album) }
    }
}
