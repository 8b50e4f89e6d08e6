/*
 * Holds the result of one image step: either a bitmap or a CodedException. A stored error always
 * takes precedence over the bitmap. map() chains steps. An existing error passes on unchanged
 * without calling the transformer, and any throwable from the transformer becomes a stored error
 * instead of propagating. getBitmapOrThrow() ends a chain by returning the bitmap or throwing the
 * stored error.
 */
package image.manipulator;

import Pg.o_2;

import android.graphics.Bitmap;

import expo.modules.kotlin.exception.CodedException;
import expo.modules.kotlin.exception.UnexpectedException;

import ye.c_2;

public final class ManipulatorResult {

  private final Bitmap bitmap;

  private final CodedException error;

  /**
   * Both arguments may be null. If so, getBitmapOrThrow and map report that the result has neither
   * value nor error.
   */
  public ManipulatorResult(Bitmap bitmap, CodedException codedException) {

    this.bitmap = bitmap;
    this.error = codedException;
  }

  public final Bitmap getBitmapOrThrow() {
    CodedException codedException = this.error;
    if (codedException != null) {
      // Throws the stored error without wrapping, even though CodedException may be checked.
      throw sneakyThrow(codedException);
    }
    Bitmap bitmap = this.bitmap;
    if (bitmap == null) {
      throw new IllegalArgumentException("The result doesn't have a value or error");
    }
    return bitmap;
  }

  public final ManipulatorResult map(c_2 transformer) {
    CodedException unexpectedException;
    o_2.g(transformer, "transformer");
    CodedException codedException = this.error;
    if (codedException != null) {
      // A new result is built around the same error, so the transformer is never called after a
      // failure.
      return new ManipulatorResult(null, codedException);
    }
    try {
      Bitmap bitmap = this.bitmap;
      if (bitmap == null) {
        // Thrown inside the try, so the catch below turns it into an UnexpectedException result.
        throw new IllegalArgumentException("The result doesn't have a value or error");
      }
      Bitmap transformed = transformer.a(bitmap);
      return new ManipulatorResult(transformed, null);
    } catch (Throwable throwable) {
      if (throwable instanceof CodedException) {
        // CodedException instances are kept as they are. Qd.a_2 is rebuilt as a CodedException
        // from a(), with the same message and cause. Anything else is wrapped in
        // UnexpectedException.
        unexpectedException = (CodedException) throwable;
      } else if (throwable instanceof Qd.a_2) {
        unexpectedException = new CodedException(((Qd.a_2) throwable).a(), throwable.getMessage(), throwable.getCause());
      } else {
        unexpectedException = new UnexpectedException(throwable);
      }
      return new ManipulatorResult(null, unexpectedException);
    }
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ManipulatorResult)) {
      return false;
    }
    ManipulatorResult manipulatorResult = (ManipulatorResult) obj;
    return o_2.c(this.bitmap, manipulatorResult.bitmap) && o_2.c(this.error, manipulatorResult.error);
  }

  public int hashCode() {
    Bitmap bitmap = this.bitmap;
    // A null bitmap or null error adds 0, in line with the null handling in equals.
    int hash = (bitmap == null ? 0 : bitmap.hashCode()) * 31;
    CodedException codedException = this.error;
    return hash + (codedException != null ? codedException.hashCode() : 0);
  }

  public String toString() {
    return "ManipulatorResult(value=" + this.bitmap + ", error=" + this.error + ")";
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
