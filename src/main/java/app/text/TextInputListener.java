package app.text;

/**
 * Listener notified when text editing completes.
 */
public interface TextInputListener {
  /**
   * Exactly one of confirmed or cancelled ends each edit.
   */
  void onTextInputConfirmed(TextLayerInfo textInfo);
  void onTextInputCancelled();
}
