package org.misazo.agent.service

import org.misazo.agent.graph.{ Checkpoint, CheckpointStatus }
import org.misazo.annotation.Experimental

/**
 * Which re-entry plan the invoker runs for one `process` claim of a queue entry.
 *
 * The small, dependency-free [[AttemptPlan.of]] decision covers the thread × entry re-claim
 * matrix and is unit-testable without constructing work items or a registry.
 */
@Experimental
enum AttemptPlan {

  /** A fresh run of the entry. */
  case Start

  /** Re-enter the admitted chain in place. */
  case Recover

  /** Close the work item without running, with the given outcome. */
  case Close(outcome: EntryOutcome)
}

@Experimental
object AttemptPlan {

  /**
   * Decide the plan for one claim.
   *
   * @param entry    the claimed entry (its `admitted` flag and stored input)
   * @param admitted the checkpoint this entry previously recorded as its admitted hand-off, or `None`
   * @param latest   the thread's latest checkpoint at claim time, or `None` for a new thread
   *
   * Three outcomes cover every cell of the matrix:
   *   - `Start` — a non-admitted entry's claim whose input is not a recover request.
   *   - `Recover` — a non-admitted entry whose input asks to recover, or an admitted entry's
   *     re-claim with the thread still running at its hand-off.
   *   - `Close` — an admitted entry whose run has since moved past its hand-off (`Done` from the
   *     latest checkpoint; `Failed(RunFailed)` when that checkpoint's status is Failed), or whose
   *     thread has no checkpoint (`Cancelled(ThreadDeleted)`).
   */
  def of(entry: QueueEntry, admitted: Option[Checkpoint], latest: Option[Checkpoint]): AttemptPlan =
    // The recorded hand-off is checked first. The entry's `admitted` flag and recover input only
    // matter when no hand-off was recorded.
    admitted match {
      case None =>
        // No recorded hand-off: an admitted entry closes with the outcome of where the thread
        // stands (cancelled when it has no checkpoint); a non-admitted entry runs its input.
        if (entry.admitted)
          Close(latest.fold[EntryOutcome](EntryOutcome.Cancelled(CancelReason.ThreadDeleted))(closedFrom))
        else if (entry.input == QueuedInput.Recover) Recover
        else Start
      case Some(own) =>
        latest match {
          // The run has not moved past the admitted hand-off: re-enter that chain.
          case Some(now) if now.id == own.id && now.status == CheckpointStatus.Running =>
            Recover
          // The run moved past the work: close with the ordinary outcome of where it now stands.
          case Some(now) =>
            // This also catches the admitted checkpoint itself once its status is no longer
            // Running, so a Failed hand-off closes as Failed rather than recovering.
            Close(closedFrom(now))
          // The admitted chain's thread no longer has a checkpoint at all — there is no chain to
          // recover, so the work is cancelled rather than started.
          case None =>
            // This matches the admitted-without-hand-off case with no latest checkpoint, so both
            // paths report ThreadDeleted.
            Close(EntryOutcome.Cancelled(CancelReason.ThreadDeleted))
        }
    }

  /** The ordinary outcome of a thread observed at `latest`: a Failed checkpoint is the queue's
   *  own `Failed(RunFailed)`, anything else is `Done` at that checkpoint and status. */
  def closedFrom(latest: Checkpoint): EntryOutcome =
    // Only Failed becomes a failure. Every other status, Running included, closes as Done. For
    // example, a Running latest checkpoint with a different id yields Done(Some(id),
    // Some(Running)).
    if (latest.status == CheckpointStatus.Failed)
      EntryOutcome.Failed(FailureReason.RunFailed(s"the thread's run failed at checkpoint ${latest.id}"))
    else EntryOutcome.Done(Some(latest.id), Some(latest.status))
}
