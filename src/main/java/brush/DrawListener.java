package brush;

import java.util.List;

/**
 * Receives notifications about drawing session lifecycle.
 */
public interface DrawListener {
  void onDrawStarted();
  void onDrawEnded();
  /**
   * Called once a drawn path is finished, with its token.
   */
  void onPathCommitted(BrushPathToken token);
  /**
   * Gets the paths removed by erasing, in their drawing order.
   */
  void onPathsErased(List<BrushPathToken> erasedPaths);
}
