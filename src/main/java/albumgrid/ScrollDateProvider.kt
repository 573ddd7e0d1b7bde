package albumgrid

/**
 * Gives the fast scroller the date (MediaStore seconds) of the media at an adapter position.
 */
interface ScrollDateProvider {
    fun getDateForPosition(position: Int): Long
}
