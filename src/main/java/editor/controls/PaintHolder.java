package editor.controls;

import android.graphics.Paint;

/**
 * Holds an anti-aliased, bitmap-filtering Paint.
 */
public final class PaintHolder {
  /**
   * Anti-aliasing smooths edges and bitmap filtering smooths scaled bitmaps.
   */
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
}
