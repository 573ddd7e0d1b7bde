/*
 * One callback per toolbar button: confirm, crop, graffiti, mosaic and text.
 */
package editor.controls;

/**
 * Receives edit toolbar actions.
 */
public interface EditToolbarListener {
  void onConfirmClicked();
  void onCropClicked();
  void onGraffitiClicked();
  void onMosaicClicked();
  void onTextClicked();
}
