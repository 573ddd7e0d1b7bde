// Stand-in for the R class an Android build generates for androidx.viewpager2 from its AAR's R.txt
// (the classes jar carries none): the ViewPager2 styleable.
package androidx.viewpager2

object R {
    object styleable {
        @JvmField val ViewPager2 = intArrayOf(android.R.attr.orientation)
        const val ViewPager2_android_orientation = 0
    }
}
