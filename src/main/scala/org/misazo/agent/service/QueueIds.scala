package org.misazo.agent.service

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result
import upickle.default.ReadWriter

/**
 * Id of a queue entry (EXPERIMENTAL).
 *
 * '''Experimental''': part of the Agent Service Layer.
 */
opaque type EntryId = Long

@Experimental
object EntryId {

  def of(value: Long): Result[EntryId] =
    // Zero and negatives are rejected, so every validated id is at least 1.
    if (value > 0) Right(value) else Left(ValidationError("entryId", s"must be positive, was $value"))

  /**
   * Text that is not a whole number or overflows Long fails here; "0" parses but then fails the
   * positivity check in of.
   */
  def parse(text: String): Result[EntryId] =
    text.toLongOption.toRight(ValidationError("entryId", s"'$text' is not an entry id")).flatMap(of)

  /** Backend-internal factory: wraps the value without validation. */
  private[misazo] def unsafe(value: Long): EntryId = value

  extension (id: EntryId) def value: Long = id

  given Ordering[EntryId] = Ordering.Long
  /**
   * Serialized as a bare JSON number, exactly like its Long.
   */
  given ReadWriter[EntryId] = ReadWriter.join(upickle.default.LongReader, upickle.default.LongWriter)
}

/**
 * Client-supplied idempotency key for queueing (EXPERIMENTAL).
 *
 * '''Experimental''': part of the Agent Service Layer.
 */
opaque type SubmissionKey = String

@Experimental
object SubmissionKey {

  val MaxLength: Int = 200

  def of(value: String): Result[SubmissionKey] =
    // Length counts UTF-16 chars, so 200 passes while 201 and the empty string fail.
    if (value.nonEmpty && value.length <= MaxLength) Right(value)
    else Left(ValidationError("submissionKey", s"must be 1 to $MaxLength characters, was ${value.length}"))

  /** Backend-internal factory. */
  private[misazo] def unsafe(value: String): SubmissionKey = value

  extension (key: SubmissionKey) def value: String = key

  given ReadWriter[SubmissionKey] = ReadWriter.join(upickle.default.StringReader, upickle.default.StringWriter)
}

/**
 * Claim token for one lease of one queue entry (EXPERIMENTAL).
 *
 * '''Experimental''': part of the Agent Service Layer.
 */
opaque type LeaseToken = Long

@Experimental
object LeaseToken {

  def apply(value: Long): LeaseToken = value

  extension (token: LeaseToken) def value: Long = token

  given Ordering[LeaseToken] = Ordering.Long
}
