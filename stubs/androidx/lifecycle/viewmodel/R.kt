// Stand-in for the R class an Android build generates for androidx.lifecycle.viewmodel from its AAR's
// R.txt (the classes jar carries none): the view tag id of the view tree's ViewModelStoreOwner.
package androidx.lifecycle.viewmodel

object R {
    object id {
        const val view_tree_view_model_store_owner = 0x7f7e0201
    }
}
