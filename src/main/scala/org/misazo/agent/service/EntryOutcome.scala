package org.misazo.agent.service

import org.misazo.agent.graph.CheckpointStatus
import org.misazo.annotation.Experimental

/** The terminal classification of a queue entry. */
@Experimental
enum EntryOutcome {

  /** The entry's run ended at this checkpoint, in this status (either may be unknown). */
  case Done(checkpointId: Option[String], status: Option[CheckpointStatus])

  /** The entry failed for `reason`. */
  case Failed(reason: FailureReason)

  /** The entry was cancelled for `reason`. */
  case Cancelled(reason: CancelReason)

  /** The entry was interrupted by a newer submission (`by`, when known). */
  case Interrupted(by: Option[EntryId])

  /** A short label for the case, for messages and metric labels. */
  def state: String = this match {
    case Done(_, _)     => "done"
    case Failed(_)      => "failed"
    case Cancelled(_)   => "cancelled"
    case Interrupted(_) => "interrupted"
  }
}

/** Why an entry failed. */
@Experimental
enum FailureReason {

  /** The run failed, or the thread cannot be run for this entry. */
  case RunFailed(message: String)

  /** No worker's agent could take the thread on in time. */
  case Unrunnable(message: String)

  /** The entry made `attempts` attempts, its whole budget. */
  case AttemptsExhausted(attempts: Int)
}

/** Why an entry was cancelled. */
@Experimental
enum CancelReason {

  /** A caller asked for it, with an optional note. */
  case Requested(note: Option[String])

  /** The entry's thread is being deleted. */
  case ThreadDeleted
}

/** A stop an in-flight attempt is asked to observe. */
@Experimental
enum StopRequest {

  /** Cancel the run for `reason`. */
  case Cancel(reason: CancelReason)

  /** Step aside for the newer entry `by`. */
  case Interrupt(by: EntryId)

  /** The outcome the entry closes with once the stop is settled. */
  def outcome: EntryOutcome = this match {
    case Cancel(reason) => EntryOutcome.Cancelled(reason)
    case Interrupt(by)  => EntryOutcome.Interrupted(Some(by))
  }
}
