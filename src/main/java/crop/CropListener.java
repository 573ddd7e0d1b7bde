package crop;

/**
 * Listener invoked when a crop session finishes.
 */
public interface CropListener {
  /**
   * Called once per crop session, with the change it produced.
   */
  void onCropSessionFinished(CropChange change);
}
