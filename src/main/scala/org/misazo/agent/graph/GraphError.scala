package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.{ LLMError, NonRecoverableError }

import java.time.Instant

/** The errors of the graph engine and its checkpoint store. */
@Experimental
sealed trait GraphError extends LLMError

@Experimental
object GraphError {

  /** Who holds a busy thread. */
  enum BusyHolder {

    /** The run `runId` holds the thread's claim. */
    case Run(runId: RunId)

    /** Something that names no run holds the thread, such as a queued entry. */
    case Unnamed
  }

  /** Another holder has the thread; `until` is when its claim lapses, when known. */
  final case class ThreadBusy(threadId: String, until: Option[Instant], holder: BusyHolder) extends GraphError {
    def message: String = {
      val by = holder match {
        case BusyHolder.Run(runId) => s" by run ${RunId.value(runId)}"
        case BusyHolder.Unnamed    => ""
      }
      s"thread '$threadId' is busy$by${until.fold("")(at => s" until $at")}"
    }
  }

  /** A claim that is no longer held: released, expired and taken over, or never granted. */
  final case class StaleClaim(threadId: String, token: Option[FencingToken]) extends GraphError {
    def message: String =
      s"the claim ${token.fold("")(t => s"${FencingToken.value(t)} ")}on thread '$threadId' is no longer held"
  }

  /** A commit whose checkpoint does not follow the thread's latest one. */
  final case class CheckpointConflict(threadId: String, expected: Option[String], found: Option[String])
      extends GraphError {
    def message: String =
      s"thread '$threadId' is at checkpoint ${found.getOrElse("none")}, not ${expected.getOrElse("none")} as the commit expected"
  }

  /** The run passed its deadline; `checkpointId` is where it stood. */
  final case class DeadlineExceeded(threadId: String, checkpointId: Option[String]) extends GraphError {
    def message: String = s"the run on thread '$threadId' passed its deadline${checkpointId.fold("")(c => s" at checkpoint $c")}"
  }

  /** A snapshot this graph cannot restore, with every reason. */
  final case class RestoreRejected(graphId: String, problems: List[String]) extends GraphError with NonRecoverableError {
    def message: String = s"graph '$graphId' cannot restore the snapshot: ${problems.mkString("; ")}"
  }

  /** An output validator rejected the output; `errors` is the cited evidence. */
  final case class OutputInvalid(errors: Vector[String]) extends GraphError with NonRecoverableError {
    def message: String = s"the output is invalid: ${errors.mkString("; ")}"
  }

  /** An effect that replay refuses to run or to answer from its record. */
  final case class EffectReplayRefused(operation: String, reason: String) extends GraphError with NonRecoverableError {
    def message: String = s"effect '$operation' is refused on replay: $reason"
  }

  /** The thread belongs to another tenant than `tenant`. */
  final case class TenantMismatch(threadId: String, tenant: Option[String]) extends GraphError with NonRecoverableError {
    def message: String = s"thread '$threadId' does not belong to tenant ${tenant.fold("(none)")(t => s"'$t'")}"
  }

  /** The events after the asked position were compacted; `earliest` is the first one still held. */
  final case class ReplayUnavailable(threadId: String, earliest: Long) extends GraphError {
    def message: String = s"thread '$threadId' no longer holds the events asked for; the earliest it holds is $earliest"
  }

  /** Answers that do not fit the interrupts of a suspended run. */
  final case class InvalidResume(problems: Seq[String]) extends GraphError with NonRecoverableError {
    def message: String = s"the answers do not resume the run: ${problems.mkString("; ")}"
  }

  /** A start on a thread that already has checkpoints. */
  final case class ThreadExists(threadId: String) extends GraphError {
    def message: String = s"thread '$threadId' already exists"
  }

  /** A recovery of a thread that has no run in flight. */
  final case class NothingToRecover(threadId: String) extends GraphError {
    def message: String = s"thread '$threadId' has no run to recover"
  }

  /** A start or resume on a thread whose run at `checkpointId` did not finish. */
  final case class IncompleteRun(threadId: String, checkpointId: String) extends GraphError {
    def message: String = s"thread '$threadId' has an unfinished run at checkpoint $checkpointId"
  }

  /** A start on a thread that still waits for answers to `interrupts`. */
  final case class PendingInterrupts(threadId: String, interrupts: Vector[String]) extends GraphError {
    def message: String = s"thread '$threadId' waits for answers to ${interrupts.mkString(", ")}"
  }

  /** A resume of a thread that is not suspended. */
  final case class NotSuspended(threadId: String, status: CheckpointStatus) extends GraphError {
    def message: String = s"thread '$threadId' is $status, not suspended"
  }
}
