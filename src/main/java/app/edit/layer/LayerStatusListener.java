package app.edit.layer;

/**
 * Told by a layer when its status changes; the container the layers live in.
 */
public interface LayerStatusListener {
  void onLayerStatusChanged(LayerView layer, LayerStatus status);
}
