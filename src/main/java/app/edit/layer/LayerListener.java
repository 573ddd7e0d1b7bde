package app.edit.layer;

/**
 * Listener notified when layers are added, removed, edited or transformed.
 */
public interface LayerListener {
  /**
   * Gets both snapshots so the change can be undone or redone.
   */
  void onLayerTransformCommitted(LayerView layer, LayerTransform before, LayerTransform after);
  void onLayerEditRequested(LayerView layer);
  void onLayerRemoved(LayerView layer);
  void onLayerAdded(LayerView layer);
}
