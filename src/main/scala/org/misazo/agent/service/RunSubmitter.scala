package org.misazo.agent.service

import java.util.concurrent.LinkedBlockingQueue

import scala.concurrent.duration.{ DurationLong, FiniteDuration }

import org.misazo.agent.AgentId
import org.misazo.agent.graph._
import org.misazo.agent.metrics.QueueMetrics
import org.misazo.annotation.Experimental
import org.misazo.error.{ CancelledError, ValidationError }
import org.misazo.metrics.MetricsCollector
import org.misazo.trace.TraceContext
import org.misazo.types.Result

/** Entry point of the run submission workflow - one calling convention for every consumer.
  *
  * The submitter translates the caller's intent into a [[Submission]] and hands it to the durable [[RunQueue]]; it
  * also offers cancellation, thread deletion and reads over the queued entries and their events.
  *
  * @param queue
  *   the durable queue the submissions land in
  * @param checkpointer
  *   the event store the follow workflow reads
  * @param settings
  *   the submission defaults ([[RunQueueSettings]]) - supplies the attempt budget
  * @param metrics
  *   entry-terminal counters ([[QueueMetrics]]); the default discards them
  */
@Experimental
final class RunSubmitter(
  val queue: RunQueue,
  val checkpointer: Checkpointer,
  val settings: RunQueueSettings = RunQueueSettings.default,
  metrics: MetricsCollector = MetricsCollector.noop
) {
  private val meter = new QueueMetrics(metrics)

  /** Validate and queue a submission, stamped with the configured attempt budget. Entries the submission interrupted
   *  are counted as closed. */
  def submit(
    threadId: ThreadId,
    agentId: AgentId,
    input: QueuedInput,
    tenantId: Option[TenantId] = None,
    policy: BusyThreadPolicy = BusyThreadPolicy.Reject,
    submissionKey: Option[SubmissionKey] = None,
    traceContext: Option[TraceContext] = None
  ): Result[Ticket] =
    Submission
      .of(
        threadId = threadId,
        agentId = agentId,
        input = input,
        tenantId = tenantId,
        policy = policy,
        submissionKey = submissionKey,
        maxAttempts = settings.maxAttempts,
        traceContext = traceContext
      )
      .flatMap(queue.submit)
      .map { ticket =>
        // These are entries this submission closed, such as under a busy-thread policy, and they
        // are counted like cancellations.
        countClosed(ticket.interrupted)
        ticket
      }

  /** Cancel queued and running work for the given target. Returns the cancelled entries. */
  def cancel(tenantId: Option[TenantId], target: CancelTarget, note: Option[String] = None): Result[Vector[QueueEntry]] =
    cancelled(tenantId, target, CancelReason.Requested(note))

  private def cancelled(
    tenantId: Option[TenantId],
    target: CancelTarget,
    reason: CancelReason
  ): Result[Vector[QueueEntry]] =
    queue.cancel(tenantId, target, reason).map { cancellation =>
      countClosed(cancellation.closedEntries)
      cancellation.entries
    }

  private def countClosed(entries: Vector[QueueEntry]): Unit =
    // Entries without an outcome are not counted.
    entries.foreach(e => e.outcome.foreach(meter.closed(e.agentId, _)))

  /** Delete a thread and everything stored under it, queue-aware: the thread's open entries are cancelled first, and
   *  the graph-level delete runs only once those entries have closed. Bounded by `timeout`: an entry still open when
   *  its wait ends fails the delete with ThreadBusy. */
  def deleteThread(
    runtime: GraphRuntime,
    tenantId: Option[TenantId],
    threadId: ThreadId,
    timeout: FiniteDuration
  ): Result[Unit] = {
    // nanoTime is used because it is unaffected by wall-clock changes.
    val deadline = System.nanoTime() + timeout.toNanos

    // The wait remaining until the deadline, shared between the successive waits.
    def remaining: FiniteDuration =
      // Clamped at zero so waits after the deadline get a zero duration, never a negative one.
      math.max(0L, deadline - System.nanoTime()).nanos

    cancelled(tenantId, CancelTarget.Thread(threadId), CancelReason.ThreadDeleted).flatMap { cancelledEntries =>
      val waited = cancelledEntries
        .filter(_.isOpen)
        .foldLeft[Result[Boolean]](Right(true)) { (done, open) =>
          // Every wait draws on the same deadline, so all waits together stay within the timeout.
          // After the first error, the remaining waits are skipped.
          done.flatMap(all => queue.awaitClosed(tenantId, open.id, remaining).map(e => all && !e.isOpen))
        }
      waited.flatMap { allClosed =>
        if (allClosed) runtime.deleteThread(threadId, RunConfig(tenantId = tenantId))
        else Left(GraphError.ThreadBusy(ThreadId.value(threadId), None, GraphError.BusyHolder.Unnamed))
      }
    }
  }

  /** The entry's current view. */
  def entry(tenantId: Option[TenantId], entryId: EntryId): Result[QueueEntry] =
    queue.entry(tenantId, entryId)

  /** Block until the entry is closed or the timeout passes. */
  def await(tenantId: Option[TenantId], entryId: EntryId, timeout: FiniteDuration): Result[QueueEntry] =
    queue.awaitClosed(tenantId, entryId, timeout)

  /** Catch-up read over the entry's event stream, starting after `after`. Events belonging to other entries sharing
   *  the thread are filtered out. Nothing past the completing run's terminal event is ever consumable - `events` stays
   *  empty, `next` stays put, and `finished` goes true on this call and every later one. One window is at most `limit`
   *  events, cut before filtering, so a window may hold fewer of the entry's own events. While the entry is open, the
   *  call waits up to `timeout` for new events or the entry closing. */
  def follow(
    tenantId: Option[TenantId],
    entryId: EntryId,
    after: Long,
    limit: Int,
    timeout: FiniteDuration
  ): Result[FollowedRun] =
    // A limit below 1 could never yield an event, so a follow loop would never advance.
    if (limit < 1) Left(ValidationError("limit", s"must be at least 1, was $limit"))
    else
      queue.entry(tenantId, entryId).flatMap { before =>
        before.closedAtSeq match {
          case Some(end) =>
            // Already closed: replay shows only the entry's own runs, nothing past them - and
            // when the whole window lies beyond them, there is nothing to read at all.
            val read =
              // A window wholly past the close can never hold this entry's events, so the store is
              // not read.
              if (after >= end) Right(Vector.empty[EventRecord])
              else checkpointer.eventsAfter(before.threadId, after, limit)
            read.map(page(before, after, limit, _))
          case None =>
            // Open: wait for store events OR closure, whichever comes first.
            awaitEventsOrClose(tenantId, before, after, limit, timeout).flatMap { read =>
              // The entry is fetched again because it may have closed while the wait ran.
              queue.entry(tenantId, entryId).flatMap { now =>
                now.closedAtSeq match {
                  // With after at or past the close, the events already read go to page, which
                  // drops everything past the bound.
                  case Some(end) if after < end =>
                    // The entry closed mid-wait: reread its events up to the close.
                    checkpointer.eventsAfter(now.threadId, after, limit).map(page(now, after, limit, _))
                  case _ =>
                    Right(page(now, after, limit, read))
                }
              }
            }
        }
      }

  /** Whichever comes first - new events, or the entry closing. A closed entry answers with no events; the caller
   *  rereads the store. */
  private def awaitEventsOrClose(
    tenantId: Option[TenantId],
    open: QueueEntry,
    after: Long,
    limit: Int,
    timeout: FiniteDuration
  ): Result[Vector[EventRecord]] = {
    val answers =
      // The queue is unbounded, so neither child blocks on offer. The losing child's late answer
      // is left in a queue nobody reads.
      new LinkedBlockingQueue[Either[Result[QueueEntry], Result[Vector[EventRecord]]]]()
    // Named virtual threads, so the two waits are identifiable.
    val name = s"llm4s-follow-${EntryId.value(open.id)}"
    val reader = Thread.ofVirtual().name(s"$name-events").start { () =>
      answers.offer(Right(checkpointer.awaitEventsAfter(open.threadId, after, limit, timeout)))
      ()
    }
    val closer = Thread.ofVirtual().name(s"$name-close").start { () =>
      answers.offer(Left(queue.awaitClosed(tenantId, open.id, timeout)))
      ()
    }

    def first(): Result[Vector[EventRecord]] =
      CancelledError.catchInterrupt(answers.take()) match {
        case Left(interrupted) =>
          // The request died mid-wait: stop the blocked children promptly.
          reader.interrupt(); closer.interrupt(); Thread.currentThread().interrupt()
          Left(CancelledError(s"following queue entry ${EntryId.value(open.id)}", Some(interrupted)))
        case Right(Right(read))                        =>
          closer.interrupt()
          read
        // This recursion ends because the reader always offers exactly one answer, so at most two
        // takes happen.
        case Right(Left(Right(still))) if still.isOpen =>
          // The close wait ended with the entry still open: keep waiting for the reader.
          first()
        // This case also carries an error from awaitClosed, which becomes the result. A real close
        // yields no events here and follow rereads the store.
        case Right(Left(closed))                       =>
          reader.interrupt()
          closed.map(_ => Vector.empty[EventRecord])
      }

    first()
  }

  private def page(
    entry: QueueEntry,
    after: Long,
    limit: Int,
    raw: Vector[EventRecord]
  ): FollowedRun = {
    val runs = entry.runIds.map(RunId.value)
    entry.closedAtSeq match {
      case Some(end) =>
        // Closed: events past the bound are dropped. The window is done when it ran short or
        // reached the bound; `next` is then pinned to the bound.
        val done = raw.size < limit || raw.lastOption.exists(_.seq >= end)
        FollowedRun(
          entry = entry,
          events = raw.filter(e => e.seq <= end && runs(e.runId)),
          next = if (done) math.max(after, end) else raw.last.seq,
          finished = done
        )
      case None      =>
        // Open: one window of foreign events can be all there is even while the entry's own
        // run is alive. The consumer advances exactly like an empty window and asks again.
        FollowedRun(
          entry = entry,
          events = raw.filter(e => runs(e.runId)),
          next = raw.lastOption.fold(after)(_.seq),
          finished = false
        )
    }
  }
}
