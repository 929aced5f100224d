package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result

import scala.util.Try
import scala.util.matching.Regex

/**
 * String-to-string tags attached to a thread.
 *
 * @param entries
 *   the tags of the thread. A value can only be produced through its constructor or the JSON boundary, both of which
 *   refuse entries beyond [[ThreadMetadata.MaxEntries]], keys beyond [[ThreadMetadata.MaxKeyLength]] or outside
 *   0-9a-zA-Z_.:/-, and values beyond [[ThreadMetadata.MaxValueLength]] or holding a control character
 */
@Experimental
final case class ThreadMetadata private (entries: Map[String, String]) {

  /** True when `filter` is satisfied: every one of its entries is present here with the same value */
  def matches(filter: ThreadMetadata): Boolean =
    // An empty filter matches every thread; a key present here with another value fails just as a
    // missing key does.
    filter.entries.forall { case (k, v) => entries.get(k).contains(v) }

  def isEmpty: Boolean = entries.isEmpty

  /**
   * Encodes in key order
   */
  def toJson: ujson.Obj =
    // Sorting makes the encoding independent of the Map's iteration order, so equal metadata
    // always serialises identically.
    ujson.Obj.from(entries.toSeq.sortBy(_._1).map { case (k, v) => k -> ujson.Str(v) })
}

object ThreadMetadata {

  /** The most entries a thread may carry */
  val MaxEntries = 32

  /** The longest a tag key may be, in characters */
  val MaxKeyLength = 64

  /** The longest a tag value may be, in characters */
  val MaxValueLength = 256

  val empty: ThreadMetadata = new ThreadMetadata(Map.empty)

  private val KeyPattern: Regex = "[A-Za-z0-9_.:/-]+".r

  /**
   * Validates, throwing an IllegalArgumentException that lists every problem found
   */
  def apply(entries: Map[String, String]): ThreadMetadata = {
    val found = problems(entries)
    require(found.isEmpty, found.mkString("; "))
    new ThreadMetadata(entries)
  }

  def apply(entries: (String, String)*): ThreadMetadata = ThreadMetadata(entries.toMap)

  /**
   * Validates with the failure as a value, for input that has not yet been vetted
   */
  def of(entries: Map[String, String]): Result[ThreadMetadata] = {
    val found = problems(entries)
    if (found.isEmpty) Right(new ThreadMetadata(entries))
    else Left(ValidationError("metadata", found))
  }

  /** Decodes the JSON written by [[ThreadMetadata.toJson]], validating exactly as [[ThreadMetadata.of]] does */
  def fromJson(json: ujson.Value): Result[ThreadMetadata] =
    // json.obj and v.str throw when the input is not an object or a value is not a string; Try
    // turns either case into one ValidationError and drops the detail.
    Try(json.obj.iterator.map { case (k, v) => k -> v.str }.toMap).toOption
      .toRight(ValidationError("metadata", "is not a JSON object of strings"))
      .flatMap(of)

  private def problems(entries: Map[String, String]): List[String] = {
    val tooMany =
      Option.when(entries.size > MaxEntries)(s"has ${entries.size} entries, more than $MaxEntries")
    // Sorted by key so the same input always lists its problems in the same order.
    val eachEntry = entries.toList.sortBy(_._1).flatMap { case (k, v) =>
      // The key itself may be what failed validation: its beginning is the most an error message needs to show of it
      val shownKey = k.take(MaxKeyLength)
      // Length is counted in UTF-16 chars; a key over MaxKeyLength is reported even when every
      // character is allowed.
      Option.when(k.isEmpty || k.length > MaxKeyLength || !KeyPattern.matches(k))(
        s"key '$shownKey' is not 1 to $MaxKeyLength characters of A-Z a-z 0-9 _ . : / -"
      ) ++
        Option.when(v.length > MaxValueLength || v.exists(_.isControl))(
          s"the value of '$shownKey' is longer than $MaxValueLength characters or holds a control character"
        )
    }
    tooMany.toList ++ eachEntry
  }
}
