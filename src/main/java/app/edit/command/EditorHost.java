package app.edit.command;

import brush.DrawingView;
import crop.CropState;
import app.edit.layer.FloatLayerContainer;

/**
 * Minimal editor surface that edit commands can depend on.
 */
public interface EditorHost {
  /**
   * Commands reach the drawing, layer and crop surfaces only through these three members.
   */
  DrawingView getBrushDrawView();
  FloatLayerContainer getFloatLayerContainer();
  void applyCropState(CropState cropState);
}
