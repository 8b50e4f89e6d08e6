package app.paths

import expo.modules.filesystem.FileSystemPath

/**
 * Sealed, so a `when` covering NoPath and SpecificPath needs no else branch.
 */
sealed class PathSelection {
  object NoPath : PathSelection()
  class SpecificPath(val path: FileSystemPath) : PathSelection()
}
