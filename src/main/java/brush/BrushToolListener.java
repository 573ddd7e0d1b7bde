package brush;

/**
 * Receives callbacks when brush tool selections change.
 */
public interface BrushToolListener {
  /**
   * Selecting the eraser and deselecting it come as separate callbacks.
   */
  void onColorSelected(int color);
  void onMosaicShapeSelected(MosaicShape shape);
  void onEraserSelected();
  void onEraserDeselected();
}
