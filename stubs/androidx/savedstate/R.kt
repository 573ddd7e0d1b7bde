// Stand-in for the R class an Android build generates for androidx.savedstate from its AAR's R.txt
// (the classes jar carries none): the view tag id of the view tree's SavedStateRegistryOwner.
package androidx.savedstate

object R {
    object id {
        const val view_tree_saved_state_registry_owner = 0x7f7e0202
    }
}
