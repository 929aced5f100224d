package org.misazo.agent.harness

import org.misazo.agent.graph.{ StateKey, StateUpdate }
import org.misazo.agent.graph.tool.{ Glob, LockKey }
import org.misazo.annotation.Experimental
import org.misazo.types.Result

import java.util.regex.Pattern

/**
 * A file store the file tools run on. Paths are [[VPath]]s; every answer is a [[Result]], and a
 * refused operation is a [[BackendRefused]]. A mutation returns its outcome with the
 * [[StateUpdate]] that records it in graph state (empty when the files live elsewhere).
 */
@Experimental
trait FileBackend {

  /** The state keys this backend's updates may write. */
  def writes: Set[StateKey[?, ?]]

  /** The locks a mutation of `path` holds, so that conflicting calls never run together. */
  def locks(path: VPath): Set[LockKey]

  /** The direct children of the directory `path`, at most `limit` of them. */
  def ls(path: VPath, limit: Int, ctx: FileContext): Result[Listing[FileInfo]]

  /** At most `limit` lines of the file `path` from the 0-based `offset`. */
  def read(path: VPath, offset: Int, limit: Int, ctx: FileContext): Result[FileLines]

  /** Creates the file `path`, or replaces its whole content. */
  def write(path: VPath, content: String, ctx: FileContext): Result[(FileWritten, StateUpdate)]

  /** Replaces `old` in the file `path`: its single occurrence, or every one with `replaceAll`. */
  def edit(
    path: VPath,
    old: String,
    replacement: String,
    replaceAll: Boolean,
    ctx: FileContext
  ): Result[(FileEdited, StateUpdate)]

  /** Deletes the file `path`. */
  def delete(path: VPath, ctx: FileContext): Result[(FileDeleted, StateUpdate)]

  /** The files under `under` whose whole path `accept` lets through, in path order. */
  def find(under: VPath, accept: VPath => Boolean, limit: Int, ctx: FileContext): Result[Listing[VPath]]

  /** The lines matching `regex` of the files under `under` that `accept` lets through, in path order. */
  def search(
    under: VPath,
    regex: Pattern,
    accept: VPath => Boolean,
    limit: Int,
    ctx: FileContext
  ): Result[Listing[GrepMatch]]

  /** The files under `under` whose path relative to `under` matches `pattern`. */
  def glob(pattern: Glob, under: VPath, limit: Int, ctx: FileContext): Result[Listing[VPath]] =
    find(under, p => VPath.relativeTo(p)(under).exists(pattern.matches), limit, ctx)

  /**
   * The lines under `under` matching the regular expression `pattern`. An `include` glob limits the
   * files searched: one without a `/` matches a file's name, one with a `/` its path relative to
   * `under`.
   */
  def grep(pattern: String, under: VPath, include: Option[Glob], limit: Int, ctx: FileContext): Result[Listing[GrepMatch]] = {
    def included(p: VPath): Boolean = include.forall { g =>
      if (g.pattern.contains('/')) VPath.relativeTo(p)(under).exists(g.matches) else g.matches(VPath.name(p))
    }
    Text.checkPattern("grep", pattern).flatMap(_ => Text.compiled(pattern)).flatMap(search(under, _, included, limit, ctx))
  }
}

@Experimental
object FileBackend {

  /** The lock every backend's locks live beneath, so a lock on it orders every file mutation. */
  val LockRoot: LockKey = LockKey("files")

  /** Whether `key` is [[LockRoot]] or beneath it. */
  def withinLockRoot(key: LockKey): Boolean = LockKey.segments(key).startsWith(LockKey.segments(LockRoot))

  /**
   * A backend chosen per call by `resolve`. The backend it picks may lock only beneath [[LockRoot]]
   * and write only the declared `writes`; a call through one that breaks either is refused.
   */
  def resolved(id: String, writes: Set[StateKey[?, ?]])(resolve: FileContext => Result[FileBackend]): FileBackend =
    new ResolvedFileBackend(id, writes, resolve)
}
