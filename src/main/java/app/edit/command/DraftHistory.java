package app.edit.command;

import java.util.ArrayList;

/**
 * Undo/redo stacks of a draft; reports their availability to a listener.
 */
public final class DraftHistory {

  /**
   * The stacks are public and mutable; after changing them, call notifyDraftState so the listener
   * sees it.
   */
  public final ArrayList<EditorAttachment> undoStack = new ArrayList<>();
  public final ArrayList<EditorAttachment> redoStack = new ArrayList<>();
  public DraftStateListener listener;

  /**
   * Notify current undo/redo availability to the registered listener.
   */
  public void notifyDraftState() {
    // Read once into a local so a concurrent reset cannot null it between check and call.
    DraftStateListener listener = this.listener;
    if (listener != null) {
      listener.onDraftStateChanged(!undoStack.isEmpty(), !redoStack.isEmpty());
    }
  }
}
