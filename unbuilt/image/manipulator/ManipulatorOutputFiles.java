/*
 * Singleton that builds unique output file paths for manipulated images under an
 * "ImageManipulator" folder in a given cache directory. The folder is created, with its parents,
 * when needed. The file itself is not created; only its path is returned.
 */
package image.manipulator;

import Pg.o_2;

import expo.modules.imagemanipulator.ImageFormat;

import java.io.File;
import java.util.UUID;

public final class ManipulatorOutputFiles {

  public static final ManipulatorOutputFiles INSTANCE = new ManipulatorOutputFiles();
  private ManipulatorOutputFiles() {
  }

  private final File ensureDirectory(File directory) {
    // isDirectory() runs first, so an existing folder skips mkdirs(). If a plain file already has
    // that name, both checks fail and the method throws.
    if (directory.isDirectory() || directory.mkdirs()) {
      return directory;
    }
    String path = directory.getPath();
    o_2.f(path, "getPath(...)");
    // FileWriteException is checked, so it is rethrown unchecked and carries the folder path.
    throw sneakyThrow(new FileWriteException(path));
  }

  public final String createOutputPath(File cacheDirectory, ImageFormat imageFormat) {
    o_2.g(cacheDirectory, "cacheDirectory");
    o_2.g(imageFormat, "imageFormat");
    File file = ensureDirectory(new File(cacheDirectory, "ImageManipulator"));
    String separator = File.separator;
    UUID uuid = UUID.randomUUID();
    String fileExtension = imageFormat.getFileExtension();
    // Gives cacheDirectory/ImageManipulator/<random UUID> followed by the format's extension. The
    // extension is joined directly after the UUID, with no separator added.
    return file + separator + uuid + fileExtension;
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
