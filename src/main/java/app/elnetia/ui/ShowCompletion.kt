/*
 * Clears the panel's animating flag when the show slide finishes.
 */
package app.elnetia.ui

class ShowCompletion(private val panel: PopupPanel) : () -> Unit {

    override fun invoke() {
        panel.animating = false
    }
}
