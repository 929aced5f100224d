package org.misazo.agent.service

import org.misazo.annotation.Experimental
import org.misazo.error.{ LLMError, NonRecoverableError }

/**
 * Failure modes of the task queue.
 *
 * Every one of these is a `NonRecoverableError`.
 */
@Experimental
sealed trait QueueError extends LLMError

/**
 * Each case mixes in NonRecoverableError on its own, because the trait extends only LLMError; a
 * new case must add it too, or the trait's promise breaks.
 */
@Experimental
object QueueError {

  /**
   * No queue entry has this id.
   */
  final case class TicketNotFound(entryId: EntryId) extends QueueError with NonRecoverableError {
    /**
     * The message carries only the raw id value.
     */
    override val message: String = s"No queue entry ${entryId.value}"
  }

  /**
   * The entry expired: it closed and was reclaimed.
   */
  final case class TicketExpired(entryId: EntryId) extends QueueError with NonRecoverableError {
    override val message: String =
      s"Queue entry ${entryId.value} has expired: it closed and was reclaimed"
  }

  /**
   * The claimed token is not the entry's current lease.
   */
  final case class LeaseLost(entryId: EntryId, token: LeaseToken, current: Option[LeaseToken])
      extends QueueError
      with NonRecoverableError {
    /**
     * current is None when the entry has no lease; the message then prints "none" in place of a
     * token value.
     */
    override val message: String =
      s"Lease ${token.value} on queue entry ${entryId.value} is not its current lease (${current.fold("none")(_.value.toString)})"
  }

  /**
   * The entry is closed with the given outcome.
   */
  final case class EntryClosed(entryId: EntryId, outcome: EntryOutcome) extends QueueError with NonRecoverableError {
    override val message: String =
      s"Queue entry ${entryId.value} is closed (${outcome.state})"
  }

  /**
   * The submission key already names a different entry.
   */
  final case class SubmissionKeyReused(key: SubmissionKey, entryId: EntryId) extends QueueError with NonRecoverableError {
    override val message: String =
      s"Submission key '${key.value}' already names queue entry ${entryId.value}, a different submission"
  }

}
