// Stand-in for the R class an Android build generates for androidx.recyclerview from its AAR's R.txt
// (the classes jar carries none): its attrs, view tag id and the RecyclerView styleable, as ids of their own.
package androidx.recyclerview

object R {
    object attr {
        const val fastScrollEnabled = 0x7f7e0000
        const val fastScrollHorizontalThumbDrawable = 0x7f7e0001
        const val fastScrollHorizontalTrackDrawable = 0x7f7e0002
        const val fastScrollVerticalThumbDrawable = 0x7f7e0003
        const val fastScrollVerticalTrackDrawable = 0x7f7e0004
        const val layoutManager = 0x7f7e0005
        const val recyclerViewStyle = 0x7f7e0006
        const val reverseLayout = 0x7f7e0007
        const val spanCount = 0x7f7e0008
        const val stackFromEnd = 0x7f7e0009
    }

    object id {
        const val item_touch_helper_previous_elevation = 0x7f7e0100
    }

    object styleable {
        @JvmField val RecyclerView = intArrayOf(
            android.R.attr.clipToPadding, android.R.attr.descendantFocusability, android.R.attr.orientation,
            attr.fastScrollEnabled, attr.fastScrollHorizontalThumbDrawable, attr.fastScrollHorizontalTrackDrawable,
            attr.fastScrollVerticalThumbDrawable, attr.fastScrollVerticalTrackDrawable, attr.layoutManager,
            attr.reverseLayout, attr.spanCount, attr.stackFromEnd,
        )
        const val RecyclerView_android_clipToPadding = 0
        const val RecyclerView_android_descendantFocusability = 1
        const val RecyclerView_android_orientation = 2
        const val RecyclerView_fastScrollEnabled = 3
        const val RecyclerView_fastScrollHorizontalThumbDrawable = 4
        const val RecyclerView_fastScrollHorizontalTrackDrawable = 5
        const val RecyclerView_fastScrollVerticalThumbDrawable = 6
        const val RecyclerView_fastScrollVerticalTrackDrawable = 7
        const val RecyclerView_layoutManager = 8
        const val RecyclerView_reverseLayout = 9
        const val RecyclerView_spanCount = 10
        const val RecyclerView_stackFromEnd = 11
    }
}
