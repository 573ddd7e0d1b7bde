// Stand-in for the R class an Android build generates for Glide from its AAR's R.txt (the classes jar
// carries none): the view tag id of its view targets.
package com.bumptech.glide

object R {
    object id {
        const val glide_custom_view_target_tag = 0x7f7e0205
    }
}
