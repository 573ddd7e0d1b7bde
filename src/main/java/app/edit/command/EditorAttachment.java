package app.edit.command;

/**
 * Item that acts on an {@link EditorHost}.
 */
public interface EditorAttachment {
  /**
   * Attach and detach should receive the same host, in pairs.
   */
  void attachEditor(EditorHost editorHost);
  void detachEditor(EditorHost editorHost);
}
