/*
 * Finishes a hide by making the dim layer transparent, putting the list back at its resting offset
 * and clearing the panel's animating flag.
 */
package app.elnetia.ui

import androidx.recyclerview.widget.RecyclerView

class HideCompletion(
    private val dimView: PopupDimView,
    private val recyclerView: RecyclerView,
    private val panel: PopupPanel
) : () -> Unit {

    override fun invoke() {
        dimView.alpha = 0f
        recyclerView.translationY = 0f
        panel.animating = false
    }
}
