/*
 * Immutable layer transform whose center and scale are normalized values, while the rotation stays
 * in plain degrees. Equality, hashing and text form follow the same four-field pattern as
 * LayerTransform, so two instances are equal only when every field matches bit for bit.
 */
package app.edit.layer;

/**
 * Layer transform expressed in normalized values.
 */
public final class NormalizedTransform {

  public final float centerXNorm;
  public final float centerYNorm;
  public final float scaleNorm;
  public final float degree;

  public NormalizedTransform(float centerXNorm, float centerYNorm, float scaleNorm, float degree) {
    this.centerXNorm = centerXNorm;
    this.centerYNorm = centerYNorm;
    this.scaleNorm = scaleNorm;
    this.degree = degree;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof NormalizedTransform)) {
      return false;
    }
    NormalizedTransform that = (NormalizedTransform) other;
    // Float.compare makes NaN equal to itself and separates 0.0f from -0.0f, matching the
    // Float.hashCode values used below.
    return Float.compare(centerXNorm, that.centerXNorm) == 0
        && Float.compare(centerYNorm, that.centerYNorm) == 0
        && Float.compare(scaleNorm, that.scaleNorm) == 0
        && Float.compare(degree, that.degree) == 0;
  }

  @Override
  public int hashCode() {
    // Folds the four field hashes in declaration order with multiplier 31, so any instances that
    // are equal always produce the same hash.
    int result = Float.hashCode(centerXNorm);
    result = 31 * result + Float.hashCode(centerYNorm);
    result = 31 * result + Float.hashCode(scaleNorm);
    result = 31 * result + Float.hashCode(degree);
    return result;
  }

  @Override
  public String toString() {
    return "NormalizedTransform(centerXNorm=" + centerXNorm
        + ", centerYNorm=" + centerYNorm
        + ", scaleNorm=" + scaleNorm
        + ", degree=" + degree + ")";
  }
}
