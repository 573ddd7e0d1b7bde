package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel

/**
 * Newest first by modification date; equal dates keep their order (the sort is stable).
 */
class MediaDateComparator : Comparator<AlbumMediaModel> {
    override fun compare(a: AlbumMediaModel, b: AlbumMediaModel): Int {
        return b.dateModified.compareTo(a.dateModified)
    }
}
