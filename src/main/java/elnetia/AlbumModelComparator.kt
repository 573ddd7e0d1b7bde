package elnetia

import io.trtc.tuikit.albumpickercore.api.AlbumModel

/**
 * Album with the newest cover first; albums of the same date by name.
 */
class AlbumModelComparator : Comparator<AlbumModel> {
    override fun compare(a: AlbumModel, b: AlbumModel): Int {
        val byDate = (b.coverModel?.dateModified ?: 0L).compareTo(a.coverModel?.dateModified ?: 0L)
        return if (byDate != 0) byDate else a.name.compareTo(b.name)
    }
}
