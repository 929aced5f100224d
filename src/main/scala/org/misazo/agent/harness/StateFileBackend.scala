package org.misazo.agent.harness

import org.misazo.agent.graph.{ StateKey, StateUpdate }
import org.misazo.agent.graph.tool.LockKey
import org.misazo.annotation.Experimental
import org.misazo.error.LLMError
import org.misazo.types.Result

import java.time.{ Clock, Instant }
import java.util.regex.Pattern
import upickle.default._

/** One file as the thread persists it: the text itself and when it last changed.
  */
@Experimental
final case class FileEntry(content: String, modified: Instant) derives ReadWriter
object FileEntry {
  /**
   * An Instant is stored as its ISO-8601 text and read back with Instant.parse.
   */
  private given ReadWriter[Instant] = readwriter[String].bimap[Instant](_.toString, Instant.parse)
}

/** A change to the file tree a backend keeps in state.
  */
@Experimental
enum FileUpdate derives ReadWriter {
  case Put(path: VPath, entry: FileEntry)
  case Delete(path: VPath)
}

/** A file workspace stored in graph state.
  *
  * The files live under a [[org.misazo.agent.graph.StateKey]], so they checkpoint and replay like the rest of the
  * state. The key is an instance value, so two backends over two keys share no files. A byte budget and a file count
  * limit what the tree may hold.
  */
@Experimental
final class StateFileBackend private (
  keyId: String,
  val maxBytes: Long,
  val maxFiles: Int,
  clock: Clock
) extends FileBackend {

  val files: StateKey[Map[VPath, FileEntry], FileUpdate] = StateKey(
    keyId,
    Map.empty,
    (current, update) =>
      update match {
        case FileUpdate.Put(p, e) => Right(current.updated(p, e))
        // Deleting an absent path leaves the map unchanged.
        case FileUpdate.Delete(p) => Right(current - p)
      }
  )

  /* One lock for the whole tree, namespaced by the state key. */
  private val lock: LockKey = FileBackend.LockRoot / "state" / keyId
  val writes: Set[StateKey[?, ?]]           = Set(files)
  private val bounds: FileTree.Bounds       = FileTree.Bounds(maxFiles, maxBytes, maxBytes)
  /**
   * Every path maps to the same lock, because any write changes the one map and its shared byte
   * and file totals.
   */
  override def locks(path: VPath): Set[LockKey] = Set(lock)

  private def current(ctx: FileContext): Result[Map[VPath, FileEntry]] =
    ctx.latest(files)

  private def advanced[A](
    ctx: FileContext,
    next: Map[VPath, FileEntry],
    result: A,
    update: StateUpdate
  ): (A, StateUpdate) = {
    // The context is advanced as well as the update being returned, so both carry the new tree.
    ctx.advance(files, next)
    (result, update)
  }

  /** What one operation checks before anything else: the tree it was handed, against this backend's bounds.
    */
  private def valid(operation: String, ctx: FileContext): Result[Map[VPath, FileEntry]] =
    current(ctx).flatMap(FileTree.validated(operation, _, bounds))

  def ls(path: VPath, limit: Int, ctx: FileContext): Result[Listing[FileInfo]] =
    valid("ls", ctx).flatMap(FileTree.ls(_, path, limit))

  def read(path: VPath, offset: Int, limit: Int, ctx: FileContext): Result[FileLines] =
    valid("read", ctx).flatMap(FileTree.read(_, path, offset, limit))

  /* What a path and its content cost against the thread's byte budget, both measured as JSON. */
  private def entryBytes(path: VPath, content: String): Long =
    // Both costs are taken as JSON, so escaped characters count as they are stored in state.
    Text.jsonBytes(VPath.value(path)) + Text.jsonBytes(content)

  /* Checks that writing `content` at `path` keeps the tree within its bounds. */
  private def admit(operation: String, all: Map[VPath, FileEntry], path: VPath, content: String): Result[Unit] = {
    def refuse(reason: String) =
      Left[LLMError, Nothing](BackendRefused.at(operation, path, reason))

    /* The whole of what this thread holds after `path` was written; an overwritten `path` counts only its new content. */
    lazy val after = all.iterator.filter(_._1 != path).map { case (p, e) => entryBytes(p, e.content) }.sum + entryBytes(
      path,
      content
    )
    // Overwriting an existing path keeps the count. At 1000 of 1000 files, a new path makes 1001
    // and is refused.
    val count = all.size + (if (all.contains(path)) 0 else 1)

    for {
      _ <-
        if (Text.oversized(content, maxBytes))
          refuse(s"content is larger than this thread's limit of $maxBytes bytes")
        else Right(())
      _ <- Text.binaryReason(content).fold[Result[Unit]](Right(())) { reason =>
        refuse(reason)
      }
      _ <- FileTree.writable(operation, all, path)
      _ <-
        if (count > maxFiles) refuse(s"there would be $count files, over this thread's limit of $maxFiles")
        else if (after > maxBytes) refuse(s"the files would total $after bytes, over this thread's limit of $maxBytes")
        else Right(())
    } yield ()
  }

  def write(path: VPath, content: String, ctx: FileContext): Result[(FileWritten, StateUpdate)] =
    for {
      all <- valid("write", ctx)
      _   <- admit("write", all, path, content)
    } yield {
      val entry = FileEntry(content, clock.instant())
      advanced(
        ctx,
        all.updated(path, entry),
        FileWritten(!all.contains(path), Text.utf8Bytes(content)),
        StateUpdate.update(files, FileUpdate.Put(path, entry))
      )
    }

  def edit(path: VPath, old: String, replacement: String, replaceAll: Boolean, ctx: FileContext): Result[(FileEdited, StateUpdate)] =
    for {
      all    <- valid("edit", ctx)
      entry     <- FileTree.fileOf("edit", all, path)
      edited <- Text.edited(path, entry.content, old, replacement, replaceAll, maxBytes)
      // The edited text is checked again, since a replacement can make the file larger.
      _         <- admit("edit", all, path, edited._1)
    } yield {
      val next = FileEntry(edited._1, clock.instant())
      advanced(
        ctx,
        all.updated(path, next),
        FileEdited(edited._2),
        StateUpdate.update(files, FileUpdate.Put(path, next))
      )
    }

  def delete(path: VPath, ctx: FileContext): Result[(FileDeleted, StateUpdate)] =
    for {
      // This skips bounds validation, so files can still be deleted from a tree that fails it.
      all <- current(ctx)
      _      <- FileTree.deletable(all, path)
    } yield advanced(
      ctx,
      all - path,
      FileDeleted(wasDirectory = false),
      // Deleting the last file removes the whole key rather than leaving an empty map.
      if (all.size == 1) StateUpdate.remove(files)
      else
        StateUpdate.update(files, FileUpdate.Delete(path))
    )

  def find(under: VPath, accept: VPath => Boolean, limit: Int, ctx: FileContext): Result[Listing[VPath]] =
    valid("glob", ctx).flatMap(FileTree.find(_, under, accept, limit))

  def search(
    under: VPath,
    regex: Pattern,
    accept: VPath => Boolean,
    limit: Int,
    ctx: FileContext
  ): Result[Listing[GrepMatch]] =
    valid("grep", ctx).flatMap(FileTree.search(_, under, regex, accept, limit))
}

object StateFileBackend {

  /** Default byte budget for an agent's files in one thread. */
  val DefaultMaxBytes: Long = 1024 * 1024

  /** Default limit on the number of files in one thread. */
  val DefaultMaxFiles: Int = 1000

  def apply(
    keyId: String = "files",
    maxBytes: Long = DefaultMaxBytes,
    maxFiles: Int = DefaultMaxFiles,
    clock: Clock = Clock.systemUTC()
  ): StateFileBackend = {
    /* Both limits must be positive. */
    require(maxBytes > 0, s"maxBytes must be positive, was $maxBytes")
    require(maxFiles > 0, s"maxFiles must be positive, was $maxFiles")
    new StateFileBackend(keyId, maxBytes, maxFiles, clock)
  }
}
