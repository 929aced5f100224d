package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.CancelledError
import org.misazo.types.Result

import java.util.concurrent.TimeUnit
import scala.concurrent.duration._

/**
 * The checkpoint store: claims on threads, their checkpoints, events and effect records. A store fences writes by the
 * claim's token, so a holder whose claim lapsed and was taken over can no longer write.
 */
@Experimental
trait Checkpointer {

  /** Claims `threadId` for the request's run; `ThreadBusy` while another live claim holds it. */
  def claim(threadId: ThreadId, request: ClaimRequest): Result[RunClaim]

  /** Extends the claim held with `token` to `ttl` from now; `StaleClaim` when it is no longer held. */
  def renew(threadId: ThreadId, token: FencingToken, ttl: FiniteDuration): Result[RunClaim]

  /** Gives up the claim held with `token`; `StaleClaim` when it is no longer held. */
  def release(threadId: ThreadId, token: FencingToken): Result[Unit]

  /**
   * Writes `commit` under its claim and answers the events it stored, in order. `StaleClaim` when the claim (or the
   * fence) is no longer held, `CheckpointConflict` when the checkpoint does not follow the thread's latest.
   */
  def commit(threadId: ThreadId, commit: Commit): Result[Vector[EventRecord]]

  /** The thread's latest checkpoint, if it has any. */
  def latest(threadId: ThreadId): Result[Option[StoredCheckpoint]]

  /** The effect record stored under `key`. */
  def effect(threadId: ThreadId, key: EffectKey): Result[Option[EffectRecord]]

  /** Up to `limit` checkpoints, newest first, starting after the checkpoint `before` when given. */
  def history(threadId: ThreadId, before: Option[String], limit: Int): Result[Vector[Checkpoint]]

  /** The checkpoint `checkpointId` of the thread. */
  def checkpoint(threadId: ThreadId, checkpointId: String): Result[Option[Checkpoint]]

  /** Drops what `policy` does not keep of the thread's history. */
  def prune(threadId: ThreadId, policy: RetentionPolicy): Result[Unit]

  /** Up to `limit` events after `afterSeq`; `ReplayUnavailable` when some of them were compacted away. */
  def eventsAfter(threadId: ThreadId, afterSeq: Long, limit: Int): Result[Vector[EventRecord]]

  /**
   * As [[eventsAfter]], but waits up to `timeout` for an event to arrive when there is none yet. This default polls;
   * an interrupt ends the wait as `CancelledError`, with the interrupt status set again.
   */
  def awaitEventsAfter(threadId: ThreadId, afterSeq: Long, limit: Int, timeout: FiniteDuration): Result[Vector[EventRecord]] = {
    val deadline = System.nanoTime() + timeout.toNanos
    @annotation.tailrec
    def poll(): Result[Vector[EventRecord]] =
      eventsAfter(threadId, afterSeq, limit) match {
        case Right(found) if found.isEmpty && deadline - System.nanoTime() > 0 =>
          TimeUnit.NANOSECONDS.sleep(math.min(Checkpointer.PollInterval.toNanos, deadline - System.nanoTime()))
          poll()
        case answer => answer
      }
    CancelledError.attempt(s"waiting for events of thread ${ThreadId.value(threadId)}")(poll())
  }

  /** Up to `limit` live child threads of `parent`, by thread id, after `after` when given. */
  def children(parent: ThreadId, after: Option[ThreadId], limit: Int): Result[Vector[ChildThread]]

  /** One page of the threads `query` selects, most recently updated first. */
  def threads(query: ThreadQuery): Result[ThreadPage]

  /** One page of the tenant's threads whose run is still in flight (latest checkpoint `Running`). */
  def incompleteThreads(tenantId: Option[TenantId], after: Option[ThreadCursor], limit: Int): Result[ThreadPage]

  /** The newest checkpoint written by one of `runIds`. */
  def latestOfRuns(threadId: ThreadId, runIds: Set[RunId]): Result[Option[Checkpoint]]

  /** One page of a retention sweep over every thread, after the thread `after`, sparing what `guard` retains. */
  def sweep(policy: SweepPolicy, after: Option[ThreadId], guard: SweepGuard): Result[SweepPage]

  /** Drops the thread's events numbered below `beforeSeq`. */
  def compactEvents(threadId: ThreadId, beforeSeq: Long): Result[Unit]

  /** Deletes the thread under its claim `token`, and, when `fence` is given, only while that parent claim is held. */
  def deleteThread(threadId: ThreadId, token: FencingToken, fence: Option[(ThreadId, FencingToken)]): Result[Unit]
}

@Experimental
object Checkpointer {

  /** How often the default [[Checkpointer.awaitEventsAfter]] looks for new events. */
  val PollInterval: FiniteDuration = 50.millis
}
