/*
 * CodedException whose message names the file path where writing image data failed.
 */
package image.manipulator;

import Pg.o_2;

import expo.modules.kotlin.exception.CodedException;

public final class FileWriteException extends CodedException {

  public FileWriteException(String file) {
    super("Writing image data to the file has failed: " + file, null, 2, null);
    o_2.g(file, "file");
  }
}
