/*
 * Watches an EditText and, after each text change, asks the given TextEditOverlay to update its
 * bubble.
 */
package app.text

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * 文本变化监听器，文字变化后通过 post 通知 overlay 更新气泡。
 */
class EditTextWatcher(
    val editText: EditText,
    val controller: TextEditOverlay
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Posting runs the update on a later UI-thread pass, after this watcher callback has
        // returned.
        editText.post {
            controller.updateBubble()
        }
    }
}
