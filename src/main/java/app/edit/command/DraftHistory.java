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
  public final ArrayList mUndoStack = new ArrayList<>();
  public final ArrayList mRedoStack = new ArrayList<>();
  public DraftStateListener mListener;

  /**
   * Notify current undo/redo availability to the registered listener.
   */
  public void notifyDraftState() {
    // Read once into a local so a concurrent reset cannot null it between check and call.
    DraftStateListener listener = mListener;
    if (listener != null) {
      listener.onDraftStateChanged(!mUndoStack.isEmpty(), !mRedoStack.isEmpty());
    }
  }
}
