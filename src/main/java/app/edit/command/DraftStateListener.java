package app.edit.command;

/**
 * Observer for undo/redo availability updates from the draft history.
 */
public interface DraftStateListener {
  /**
   * Each flag is true when the matching stack is non-empty.
   */
  void onDraftStateChanged(boolean canUndo, boolean canRedo);
}
