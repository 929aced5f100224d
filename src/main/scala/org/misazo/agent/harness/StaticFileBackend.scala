package org.misazo.agent.harness

import java.util.regex.Pattern

import org.misazo.agent.harness.FileBackend.LockRoot
import org.misazo.agent.harness.FileTree.Bounds
import org.misazo.agent.graph.StateUpdate
import org.misazo.agent.graph.tool.LockKey
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result

import java.time.Instant

/**
 * A read-only [[FileBackend]] over application-supplied files: knowledge, grounding, examples —
 * material the developer holds and the agent treats as input rather than something it grows.
 *
 * Every path locks the same single `static` lock under the backend lock root.
 */
@Experimental
final class StaticFileBackend private (files: Map[VPath, FileEntry]) extends FileBackend {
  /**
   * Empty because write, edit and delete always return Left, so no operation here ever yields a
   * state update.
   */
  val writes: Set[org.misazo.agent.graph.StateKey[?, ?]] = Set.empty

  private val lock: LockKey = LockRoot / "static"

  def locks(path: VPath): Set[LockKey] = Set(lock)

  // Listings drop the modification time: the loaded entries carry a placeholder instant.
  def ls(path: VPath, limit: Int, ctx: FileContext): Result[Listing[FileInfo]] =
    FileTree.ls(files, path, limit).map(l => l.copy(l.items.map(_.copy(modified = None))))

  def read(path: VPath, offset: Int, limit: Int, ctx: FileContext): Result[FileLines] =
    FileTree.read(files, path, offset, limit)

  /**
   * Always a Left, so the type parameter lets it stand in for any of the mutating operations'
   * result types.
   */
  private def readOnly[A](operation: String, path: VPath): Result[A] =
    Left(BackendRefused.at(operation, path, "is read-only: the application's files cannot be changed"))

  def write(path: VPath, content: String, ctx: FileContext): Result[(FileWritten, StateUpdate)] =
    readOnly("write", path)

  def edit(path: VPath, old: String, replacement: String, replaceAll: Boolean, ctx: FileContext): Result[
    (FileEdited, StateUpdate)
  ] =
    readOnly("edit", path)

  def delete(path: VPath, ctx: FileContext): Result[(FileDeleted, StateUpdate)] =
    readOnly("delete", path)

  def find(under: VPath, accept: VPath => Boolean, limit: Int, ctx: FileContext): Result[Listing[VPath]] =
    FileTree.find(files, under, accept, limit)

  def search(
    under: VPath,
    regex: Pattern,
    accept: VPath => Boolean,
    limit: Int,
    ctx: FileContext
  ): Result[Listing[GrepMatch]] =
    FileTree.search(files, under, regex, accept, limit)
}

@Experimental
object StaticFileBackend {

  val DefaultMaxFiles = 1000
  /**
   * 1L << 20 is 1,048,576 bytes, kept as a Long to match maxBytes.
   */
  val DefaultMaxBytes = 1L << 20

  /**
   * Load application-supplied files into a read-only backend.
   *
   * `maxBytes` bounds both each single entry and the whole tree.
   */
  def apply(
    files: Map[VPath, String],
    maxFiles: Int = DefaultMaxFiles,
    maxBytes: Long = DefaultMaxBytes
  ): Result[StaticFileBackend] =
    // Checked before Bounds is built, so a zero or negative limit is reported under its own name.
    if (maxFiles < 1) Left(ValidationError("maxFiles", s"must be at least 1, was $maxFiles"))
    else if (maxBytes < 1) Left(ValidationError("maxBytes", s"must be at least 1, was $maxBytes"))
    else {
      // With the default, one 1,048,576-byte file fills the whole budget, so any further non-empty
      // file fails the total check.
      val bounds = Bounds(maxFiles = maxFiles, maxEntryBytes = maxBytes, maxTotalBytes = maxBytes)
      val entries = files.map { case (path, content) => path -> FileEntry(content, Instant.EPOCH) }
      FileTree
        .validated("load", entries, bounds)
        .left
        .map(refused => ValidationError("files", refused.message))
        .map(checked => new StaticFileBackend(checked))
    }
}
