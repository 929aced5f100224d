package org.misazo.agent.harness

import org.misazo.annotation.Experimental
import upickle.default.ReadWriter

import java.time.Instant

/** At most a limit's worth of items; `truncated` when at least one more was there. */
@Experimental
final case class Listing[A](items: Vector[A], truncated: Boolean)

@Experimental
object Listing {

  /** The first `limit` items, reading one more only to learn whether the listing is truncated. */
  def of[A](items: Iterator[A], limit: Int): Listing[A] = {
    val kept = Vector.newBuilder[A]
    var n    = 0
    while (n < limit && items.hasNext) {
      kept += items.next()
      n += 1
    }
    Listing(kept.result(), items.hasNext)
  }
}

/** One entry of a directory: a directory's `size` is 0, a file's its size in bytes. */
@Experimental
final case class FileInfo(path: VPath, isDirectory: Boolean, size: Long, modified: Option[Instant])

/** A page of a file's lines from the 0-based `offset`, with the file's whole line count. */
@Experimental
final case class FileLines(lines: Vector[String], offset: Int, totalLines: Int)

/** A line of `path` a search matched: its 1-based number and its text. */
@Experimental
final case class GrepMatch(path: VPath, line: Int, text: String)

/** A write's outcome: whether the file is new, and the UTF-8 bytes written. */
@Experimental
final case class FileWritten(created: Boolean, bytes: Long) derives ReadWriter

/** An edit's outcome: how many occurrences were replaced. */
@Experimental
final case class FileEdited(replacements: Int) derives ReadWriter

/** A delete's outcome: whether what was deleted was an (empty) directory. */
@Experimental
final case class FileDeleted(wasDirectory: Boolean) derives ReadWriter

/**
 * Thrown out of a search walk when a file cannot be read for a reason about the tree rather than
 * the file, so that the search stops instead of answering "no match" for what it never saw.
 * [[Text.interruptibly]] turns it into a refusal naming `path`.
 */
final case class SearchAborted(path: VPath, reason: String)
    extends RuntimeException(s"${VPath.value(path)}: $reason", null, false, false)
