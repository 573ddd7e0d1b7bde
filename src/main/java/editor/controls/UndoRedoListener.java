/*
 * One callback per button: undo, redo and cancel.
 */
package editor.controls;

/**
 * Receives undo/redo/cancel actions.
 */
public interface UndoRedoListener {
  void onUndoClicked();
  void onRedoClicked();
  void onCancelClicked();
}
