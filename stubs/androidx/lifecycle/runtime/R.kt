// Stand-in for the R class an Android build generates for androidx.lifecycle.runtime from its AAR's
// R.txt (the classes jar carries none): the view tag id of the view tree's LifecycleOwner.
package androidx.lifecycle.runtime

object R {
    object id {
        const val view_tree_lifecycle_owner = 0x7f7e0200
    }
}
