/*
 * Immutable snapshot of a layer's center, scale and rotation in degrees, compared and hashed by
 * all four float values. LayerListener.onLayerTransformCommitted receives a before and an after
 * instance of this type, and value equality lets two snapshots be compared directly.
 */
package app.edit.layer;

/**
 * Snapshot of a layer's transform.
 */
public final class LayerTransform {

  public final float centerX;
  public final float centerY;
  public final float scale;
  public final float degree;

  public LayerTransform(float centerX, float centerY, float scale, float degree) {
    this.centerX = centerX;
    this.centerY = centerY;
    this.scale = scale;
    this.degree = degree;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof LayerTransform)) {
      return false;
    }
    LayerTransform that = (LayerTransform) other;
    // Float.compare is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f,
    // which keeps equals consistent with Float.hashCode.
    return Float.compare(centerX, that.centerX) == 0
        && Float.compare(centerY, that.centerY) == 0
        && Float.compare(scale, that.scale) == 0
        && Float.compare(degree, that.degree) == 0;
  }

  @Override
  public int hashCode() {
    int result = Float.hashCode(centerX);
    result = 31 * result + Float.hashCode(centerY);
    result = 31 * result + Float.hashCode(scale);
    result = 31 * result + Float.hashCode(degree);
    return result;
  }

  @Override
  public String toString() {
    return "LayerTransform(centerX=" + centerX
        + ", centerY=" + centerY
        + ", scale=" + scale
        + ", degree=" + degree + ")";
  }
}
