package org.misazo.agent.harness

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result
import upickle.default.{ ReadWriter, readwriter }

import java.nio.charset.StandardCharsets

/**
 * A validated, normalised virtual path: the address of a node in a [[Workspace]].
 * Absolute, `/`-separated, rooted at [[VPath.root]].
 *
 * `VPath` is the shared address vocabulary across workspaces, the tools that speak to the agent
 * (`fs_read`, `fs_list`, …), and any sink that persists a tree. It is deliberately narrow:
 *
 *   - '''Absolute and rooted.''' Always starts with `/`; [[VPath.root]] is the whole tree. There
 *     is no implicit working directory — a workspace is reached from the top.
 *   - '''POSIX.''' `/` separates segments; a segment is anything except `/`, a backslash or a
 *     control character.
 *   - '''Never escapes.''' The smart constructor rejects `.` and `..`, so a bare `foo/../bar`
 *     cannot reach "up and over" — there is no lexical path that means anything outside the tree.
 *   - '''Provably valid.''' A `VPath` cannot hold one of the illegal shapes ([[VPath.apply]] is
 *     the only way in), so downstream code never re-validates and never has to defend against an
 *     empty or escaping path.
 *
 * Modelled as a `String`-backed opaque type: the allowed service is small and named, and an
 * illegal path is unrepresentable rather than checked.
 *
 * Rules (each enforced by the smart constructor):
 *   - non-empty; absolute (leading `/`); no empty segment (`//`); no `.` or `..` segment
 *   - no backslash or ISO control character in any segment
 *   - valid Unicode (no unpaired surrogate); at most [[VPath.MaxSegmentBytes]] bytes per segment
 *   - at most [[VPath.MaxBytes]] bytes in total
 *
 * A trailing `/` is tolerated and stripped (except on the root, which is the single allowed `/`).
 */
opaque type VPath = String

@Experimental
object VPath {

  /** Maximum length of a whole path, counted as UTF-8 bytes. */
  val MaxBytes: Int = 1024

  /** Maximum length of one segment, in UTF-8 bytes. */
  val MaxSegmentBytes: Int = 255

  /** The root of the tree: `/`, the one path whose name is the empty string. */
  val root: VPath = "/"

  /** Parses and validates a path, rejecting the illegal shapes described on the opaque type. */
  def apply(s: String): Result[VPath] = {
    // A validation failure that names the rejected input.
    def invalid(reason: String) =
      Left(ValidationError("path", s"'${Text.quoted(s)}' $reason"))

    // A cheap check before encoding: each char is at least one UTF-8 byte, so more than MaxBytes +
    // 1 chars cannot fit even after one trailing `/` is stripped.
    if (s.length > MaxBytes + 1) invalid(s"is longer than $MaxBytes bytes")
    else {
      // Only one trailing `/` is removed, so `/a//` becomes `/a/` and is then rejected for its
      // empty segment. The root keeps its single `/`.
      val trimmed = if (s.length > 1 && s.endsWith("/")) s.dropRight(1) else s
      // Bytes are counted after trimming, so a stripped trailing `/` does not count against
      // MaxBytes.
      if (Text.utf8Bytes(trimmed) > MaxBytes) invalid(s"is longer than $MaxBytes bytes")
      else if (!trimmed.startsWith("/")) invalid("is not absolute")
      else validated(trimmed, invalid)
    }
  }

  /** Checks each segment of an already-anchored path, naming the first violation. */
  private def validated(trimmed: String, invalid: String => Result[VPath]): Result[VPath] =
    // The root must short-circuit: dropping its `/` leaves "", which splits into one empty segment
    // and would be rejected.
    if (trimmed == root) Right(root)
    else
      // The -1 limit keeps trailing empty strings, so `//` anywhere is caught. The lazy iterator
      // stops at the first failing segment.
      trimmed.drop(1).split("/", -1).iterator.map(segmentError).collectFirst { case Some(r) => r } match {
        case Some(reason) => invalid(reason)
        case None         => Right(trimmed)
      }

  /** Why a segment is not allowed, if it is not; only well-formed, escape-free text survives. */
  private def segmentError(segment: String): Option[String] =
    if (segment.isEmpty) Some("has an empty segment")
    else if (segment == "." || segment == "..") Some(s"has a '$segment' segment")
    else if (segment.exists(c => c == '\\' || Character.isISOControl(c)))
      Some("has a backslash or control character")
    else if (!StandardCharsets.UTF_8.newEncoder().canEncode(segment))
      Some("is not valid Unicode (an unpaired surrogate)")
    else if (Text.utf8Bytes(segment) > MaxSegmentBytes)
      Some(s"has a segment longer than $MaxSegmentBytes bytes")
    else None

  extension (path: VPath) {

    /** The underlying `/`-separated string, rooted and validated. */
    def value: String = path

    /** The segments in order, outermost first; empty for [[root]]. */
    def segments: Vector[String] =
      if (path == root) Vector.empty else path.drop(1).split('/').toVector

  /** Descends one segment, or explains why that is not a single segment rather than guessing. */
    def /(name: String): Result[VPath] =
      if (name.isEmpty) Left(ValidationError("path", "an empty name is not a segment"))
      else if (name.length > MaxSegmentBytes)
                 Left(ValidationError("path", s"'${Text.quoted(name)}' is longer than $MaxSegmentBytes bytes"))
      else if (name.contains('/'))
                 Left(ValidationError("path", s"'${Text.quoted(name)}' is not one segment"))
      else
        apply(if (path == root) "/" + name else path + "/" + name)

  /** The containing directory, or `None` for [[root]], which has no parent. */
    def parent: Option[VPath] =
      if (path == root) None
      else {
        val i = path.lastIndexOf('/')
        // i == 0 means a single-segment path such as `/a`, whose parent is the root.
        Some(if (i == 0) root else path.take(i))
      }

  /** The final segment, empty for [[root]]. */
    def name: String = path.drop(path.lastIndexOf('/') + 1)

  /** Is this path within `ancestor`'s own subtree (a child, a descendant, or `ancestor` itself)? */
    def isWithin(ancestor: VPath): Boolean =
      // Matching on `ancestor + "/"` keeps `/ab` from counting as within `/a`.
      if (ancestor == root) true
      else path == ancestor || path.startsWith(ancestor + "/")

  /**
     * Anchored at an ancestor: `/a/b/c`.relativeTo(`/a`) is `b/c`. `None` when this path is not
     * within `ancestor`; empty when it is `ancestor` itself.
     */
    def relativeTo(ancestor: VPath): Option[String] =
      // Example: `/a/b/c` relative to `/a` drops 3 chars (`/a/`), leaving `b/c`.
      if (!path.isWithin(ancestor)) None
      else if (ancestor == root) Some(path.drop(1))
      else Some(path.drop(ancestor.length + 1))

  /** Re-anchors the subtree at `from` under `to`; `None` when this path is not within `from`. */
    def rebase(from: VPath, to: VPath): Option[VPath] =
      // Re-validating the joined path can exceed MaxBytes. That also yields None, so None does not
      // always mean "not within".
      path.relativeTo(from).flatMap { rel =>
        if (rel.isEmpty) Some(to)
        else apply(if (to == root) "/" + rel else to + "/" + rel).toOption
      }
  }

  // Ordered lexically: a directory's own path is a prefix of, and so sorts before, everything
  // beneath it.
  given Ordering[VPath] = Ordering.String

  /** Reads as, and writes, the same `/`-separated string `value` returns. */
  given ReadWriter[VPath] = readwriter[ujson.Value].bimap[VPath](
    p => ujson.Str(p),
    json => VPath(json.str).fold(e => throw new IllegalArgumentException(e.message), identity)
  )
}
