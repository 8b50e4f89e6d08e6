/*
 * Exception for an image that could not be loaded, with the image named in its message and the
 * original CodedException kept as its cause.
 */
package image.manipulator;

import Pg.o_2;

import expo.modules.kotlin.exception.CodedException;

public final class ImageLoadException extends expo.modules.kotlin.exception.c_2 {
  public ImageLoadException(String image, CodedException cause) {
    super("Could not load the image: " + image, cause);

    o_2.g(image, "image");
    o_2.g(cause, "cause");
  }
}
