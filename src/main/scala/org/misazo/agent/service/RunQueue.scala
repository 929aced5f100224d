package org.misazo.agent.service

import java.util.concurrent.TimeUnit

import org.misazo.agent.AgentId
import org.misazo.agent.graph.{ RunId, TenantId, ThreadId }
import org.misazo.annotation.Experimental
import org.misazo.error.CancelledError
import org.misazo.types.Result

import scala.concurrent.duration.{ DurationInt, FiniteDuration }

/**
 * Async ingress for the run queue.
 *
 * [[submit]] admits work and returns a [[Ticket]], and a later [[take]] claims it under a
 * [[Lease]].
 */
@Experimental
trait RunQueue {

  /**
   * Admit a unit of work, or refuse it.
   *
   * Idempotent on [[Submission.submissionKey]]: a repeat submission returns the ticket of
   * the original rather than enqueueing the work again.
   *
   * @param submission what to run, for whom, with what scope
   * @return a [[Ticket]] to poll
   */
  def submit(submission: Submission): Result[Ticket]

  /**
   * The current state of one entry.
   *
   * @param tenantId the tenant the caller acts for
   */
  def entry(tenantId: Option[TenantId], entryId: EntryId): Result[QueueEntry]

  /**
   * Wait until an entry is no longer open, or until `timeout` elapses, and return whatever
   * state it is in then.
   *
   * The queue has no wake-up channel, so this polls [[entry]] every [[RunQueue.PollInterval]].
   *
   * @param tenantId the tenant the caller acts for
   * @return the final state, or the last observed state once `timeout` is spent
   */
  def awaitClosed(tenantId: Option[TenantId], entryId: EntryId, timeout: FiniteDuration): Result[QueueEntry] = {
    // The deadline is fixed once, from the monotonic clock, so the whole wait stays bounded by
    // `timeout` however many polls run.
    val deadline = System.nanoTime() + timeout.toNanos

    def poll(): Result[QueueEntry] =
      entry(tenantId, entryId) match {
        // Only a readable, still-open entry keeps the loop going before the deadline; a failed
        // read ends the wait at once.
        case Right(open) if open.isOpen && System.nanoTime() < deadline =>
          // The pause is clamped to the time left and never negative: with 30ms remaining it
          // sleeps 30ms, not the full poll interval.
          val pause = math.min(RunQueue.PollInterval.toNanos, math.max(deadline - System.nanoTime(), 0L))
          CancelledError.catchInterrupt(TimeUnit.NANOSECONDS.sleep(pause)) match {
            case Right(_) => poll()
            case Left(interrupted) =>
              // An interrupted sleep clears the thread's interrupt flag, so it is set again for
              // callers further up to see.
              Thread.currentThread().interrupt()
              Left(CancelledError(s"waiting for queue entry ${EntryId.value(entryId)}", Some(interrupted)))
          }
        // A closed entry, a read error, or an entry still open after the deadline is returned as
        // it stands.
        case settled => settled
      }
    poll()
  }

  /** The entries still open on `threadId`. */
  def openEntries(tenantId: Option[TenantId], threadId: ThreadId): Result[Vector[QueueEntry]]

  /**
   * Claim the next ready entry for this consumer.
   *
   * Returns `Right(None)` when nothing is ready - an empty queue is not an error.
   */
  def take(request: TakeRequest): Result[Option[LeasedEntry]]

  /** Backlog depth for the given agents. */
  def depth(agents: Set[AgentId]): Result[Map[AgentId, QueueDepth]]

  /** Extend a [[Lease]]. */
  def renew(lease: Lease, ttl: FiniteDuration): Result[Lease]

  /**
   * Disposition every non-terminal entry matching `target`.
   *
   * @param tenantId the tenant the caller acts for
   * @return a [[Cancellation]] describing what was cancelled
   */
  def cancel(tenantId: Option[TenantId], target: CancelTarget, reason: CancelReason): Result[Cancellation]

  /** Release a [[Lease]]. */
  def release(lease: Lease): Result[Unit]

  /** Record that a claimed entry has begun executing as `runId`. */
  def recordAttempt(lease: Lease, runId: RunId): Result[AttemptStart]

  /** Close a claimed entry with the disposition of its run. */
  def close(lease: Lease, outcome: EntryOutcome): Result[QueueEntry]

  /**
   * Sweep entries whose claim has lapsed for at least `ticketLifetime`.
   *
   * @param ticketLifetime how long a claim may lapse before its entry is reclaimed
   */
  def reclaim(ticketLifetime: FiniteDuration, limit: Int): Result[Int]

  /** The open runs of each of `threads`. */
  def openRuns(threads: Vector[ThreadId]): Result[Map[ThreadId, Set[RunId]]]
}

@Experimental
object RunQueue {

  /** How often [[RunQueue.awaitClosed]] re-reads an entry. */
  val PollInterval: FiniteDuration = 100.millis
}
