// Stand-in for the R class an Android build generates for androidx.customview.poolingcontainer from
// its AAR's R.txt (the classes jar carries none): its view tag ids.
package androidx.customview.poolingcontainer

object R {
    object id {
        const val is_pooling_container_tag = 0x7f7e0203
        const val pooling_container_listener_holder_tag = 0x7f7e0204
    }
}
