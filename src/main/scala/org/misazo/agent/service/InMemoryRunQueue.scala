package org.misazo.agent.service

import org.misazo.agent.AgentId
import org.misazo.agent.graph._
import org.misazo.annotation.Experimental
import org.misazo.error.{ CancelledError, ValidationError }
import org.misazo.trace.TraceContext
import org.misazo.types.Result

import java.time.{ Clock, Instant }
import java.util.concurrent.locks.{ ReentrantLock, Condition => JCondition }
import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration

@Experimental
final class InMemoryRunQueue private[agent] (
  clock: Clock,
  lock: ReentrantLock,
  runCommitted: (ThreadId, RunId) => Boolean,
  lastEvent: ThreadId => Long,
  liveClaim: (ThreadId, Option[String]) => Boolean
) extends RunQueue {

  // Internal records carry the raw submission shape; the caller-facing views
  // (`QueueEntry`, `Lease`) are minted from them, so the stored shape stays
  // private to the backend.
  private final case class Held(holder: String, token: Long, expiresAt: Instant)
  private final case class Row(
    id: Long,
    threadId: ThreadId,
    agentId: AgentId,
    tenantId: Option[TenantId],
    input: ujson.Value,
    policy: BusyThreadPolicy,
    key: Option[SubmissionKey],
    maxAttempts: Int,
    trace: Option[TraceContext],
    submittedAt: Instant,
    threadDeleted: Boolean,
    attempts: Vector[Attempt],
    lease: Option[Held],
    outcome: Option[EntryOutcome],
    closedAt: Option[Instant],
    closedAtSeq: Option[Long] = None,
    admitted: Boolean = false,
    // The stop the in-flight attempt has been asked to observe (`cancel` on a
    // running entry, or an Interrupt admission). Reported on every lease over
    // the row; `EntryOutcome` stays a terminal classification and never
    // carries the request.
    stop: Option[StopRequest] = None
  ) {
    def open: Boolean = outcome.isEmpty
  }

  private val rows = mutable.TreeMap.empty[Long, Row]
  // (tenant, key) -> row id: tenant-scoped idempotency; terminal rows keep
  // their key until reclaimed, so a duplicate observes the earlier entry
  private val keys = mutable.Map.empty[(Option[String], String), Long]
  private var lastId = 0L
  private var lastLease = 0L
  // Open (non-terminal) entry ids per thread; `queueOf` orders them so the
  // head is the thread's ACTIVE entry and the rest its queue behind it.
  private val openByThread = mutable.Map.empty[ThreadId, mutable.Set[Long]]
  // Every attempt's run id on live rows, grouped by thread: the occupancy
  // check reads the thread's own rows instead of scanning the whole queue.
  private val attemptRuns = mutable.Map.empty[ThreadId, mutable.Set[RunId]]
  // Run ids orphaned by thread deletion; reclaim drops them with their rows.
  private val deletedRuns = mutable.Map.empty[ThreadId, mutable.Set[RunId]]
  // Ticket eviction order, oldest first — `reclaim` reads only the head
  private val closedOrder = mutable.TreeSet.empty[(Instant, Long)]
  private val closed: JCondition = lock.newCondition()

  // The thread's ACTIVE entry first: in-flight attempts outrank queued rows
  // (thread occupancy is at stake), then, among the queued, any Interrupt
  // newcomer jumps the line — incoming work preempts work that has not started.
  // Submission order is the id order, and the two keys compare ahead of it.
  private def runOrder(row: Row): (Boolean, Boolean, Long) =
    (row.attempts.isEmpty, row.policy != BusyThreadPolicy.Interrupt, row.id)

  private def queueOf(threadId: ThreadId): Vector[Row] =
    // Relies on every id in `openByThread` still being in `rows`: `closeRow` drops the id here
    // before `reclaim` can remove the row, otherwise `rows(id)` throws.
    openByThread.get(threadId).fold(Vector.empty[Row])(_.toVector.map(rows).sortBy(runOrder))

  // The single place a stored record becomes the caller-facing `QueueEntry`.
  // `position` is derived from the live queue, not persisted — it is present
  // only while the entry is open.
  private def view(row: Row): QueueEntry = {
    val queue = if (row.open) Some(queueOf(row.threadId)) else None
    QueueEntry.stored(
      EntryId.unsafe(row.id),
      row.threadId,
      row.agentId,
      row.tenantId,
      QueuedInput.fromJson(row.input).fold(problem => throw new IllegalStateException(problem), identity),
      row.policy,
      row.key,
      row.maxAttempts,
      row.trace,
      row.submittedAt,
      row.attempts,
      row.admitted,
      row.lease.map(_.holder),
      row.lease.map(_.expiresAt),
      row.outcome,
      row.closedAt,
      row.closedAtSeq,
      queue.map(_.indexWhere(_.id == row.id)),
      row.stop
    )
  }

  private def live(row: Row, now: Instant): Boolean = row.lease.exists(held => now.isBefore(held.expiresAt))

  def submit(submission: Submission): Result[Ticket] = withLock(lock) {
    val tenant = submission.tenantId.map(TenantId.value)
    submission.submissionKey.flatMap(k => keys.get((tenant, SubmissionKey.value(k)))).flatMap(rows.get) match {
      case Some(existing) =>
        if (same(existing, submission))
          // `position` is None if the earlier entry has already closed.
          Right(Ticket(EntryId.unsafe(existing.id), existing.threadId, view(existing).position, existing = true))
        else Left(QueueError.SubmissionKeyReused(submission.submissionKey.get, EntryId.unsafe(existing.id)))
      case None =>
        val queued = queueOf(submission.threadId)
        // A live claim held outside the queue blocks Reject as well: a Reject
        // submission must not queue up behind one.
        val claimed = liveClaim(submission.threadId, submission.tenantId.map(TenantId.value))
        // `queued` is not filtered by tenant, so any open entry on the thread, from any tenant,
        // makes a Reject submission fail.
        if (submission.policy == BusyThreadPolicy.Reject && (queued.nonEmpty || claimed))
          Left(
            GraphError.ThreadBusy(ThreadId.value(submission.threadId), None, GraphError.BusyHolder.Unnamed)
          )
        else {
          // Ids start at 1 and only grow. `found` relies on this to tell aged-out ids from
          // never-issued ones.
          lastId += 1
          val id  = lastId
          val now = clock.instant()
          // Interrupt preempts work that has NOT started: same-tenant queued
          // Interrupt siblings close as Interrupted, pointing at this newcomer.
          // In-flight attempts are never closed by admission; their stop is
          // requested below.
          val interrupted =
            if (submission.policy != BusyThreadPolicy.Interrupt) Vector.empty
            else
              // `queued` was read before the new row is stored, so the newcomer never interrupts
              // itself.
              queued
                .filter(r =>
                  r.tenantId == submission.tenantId &&
                    r.policy == BusyThreadPolicy.Interrupt &&
                    r.attempts.isEmpty
                )
                .map(r => closeRow(r, EntryOutcome.Interrupted(Some(EntryId.unsafe(id))), now))
          // A stop already set to Cancel is kept. An earlier Interrupt stop is replaced so it
          // points at the newest submitter.
          if (submission.policy == BusyThreadPolicy.Interrupt)
            queued
              .filter(r =>
                r.tenantId == submission.tenantId &&
                  r.attempts.nonEmpty && !cancelling(r)
              )
              .foreach(r =>
                rows.update(
                  r.id,
                  r.copy(stop = Some(StopRequest.Interrupt(EntryId.unsafe(id))))
                )
              )
          val row = Row(
            id = id,
            threadId = submission.threadId,
            agentId = submission.agentId,
            tenantId = submission.tenantId,
            input = QueuedInput.toJson(submission.input),
            policy = submission.policy,
            key = submission.submissionKey,
            maxAttempts = submission.maxAttempts,
            trace = submission.traceContext,
            submittedAt = now,
            threadDeleted = false,
            attempts = Vector.empty,
            lease = None,
            outcome = None,
            closedAt = None
          )
          rows.update(id, row)
          openByThread.getOrElseUpdate(row.threadId, mutable.Set.empty) += id
          submission.submissionKey.foreach(k => keys.update((tenant, SubmissionKey.value(k)), id))
          Right(
            Ticket(EntryId.unsafe(id), submission.threadId, view(row).position, existing = false, interrupted.map(view))
          )
        }
    }
  }

  private def cancelling(row: Row): Boolean = row.stop.exists(_.isInstanceOf[StopRequest.Cancel])

  // Resubmitting the same input under the key is the duplicate path; the
  // retained input is compared through its JSON form
  private def same(row: Row, submission: Submission): Boolean =
    // `maxAttempts` and trace are not compared, so a resubmission differing only in those is
    // treated as the duplicate and returns the earlier entry.
    row.threadId == submission.threadId &&
      row.agentId == submission.agentId &&
      row.tenantId == submission.tenantId &&
      row.input == QueuedInput.toJson(submission.input) &&
      row.policy == submission.policy

  def entry(tenantId: Option[TenantId], entryId: EntryId): Result[QueueEntry] =
    withLock(lock)(found(tenantId, entryId))

  private def found(tenantId: Option[TenantId], entryId: EntryId): Result[QueueEntry] =
    // Another tenant's entry is treated as absent and reports TicketExpired or TicketNotFound like
    // any other id.
    rows.get(EntryId.value(entryId)).filter(_.tenantId == tenantId) match {
      case Some(row) => Right(view(row))
      // Ids up to the last issued one were issued and have aged out; later
      // ones were never issued — "unknown" rather than "aged out"
      case None if EntryId.value(entryId) <= lastId => Left(QueueError.TicketExpired(entryId))
      case None                                     => Left(QueueError.TicketNotFound(entryId))
    }

  // An interrupt ends the wait as `CancelledError` and restores the thread's
  // interrupt flag, so it stays distinguishable from a queue error
  override def awaitClosed(
    tenantId: Option[TenantId],
    entryId: EntryId,
    timeout: FiniteDuration
  ): Result[QueueEntry] = {
    // Condition.awaitNanos may wake spuriously; re-check the predicate every wake
    @scala.annotation.tailrec
    def await(remaining: Long): Result[QueueEntry] =
      found(tenantId, entryId) match {
        // `awaitNanos` returns the remaining wait, and a value of 0 or less means time is up. A
        // timeout returns the still-open entry as Right rather than an error.
        case Right(entry) if entry.isOpen && remaining > 0 =>
          await(closed.awaitNanos(remaining))
        case result => result
      }

    // The whole wait runs under `lock`, which `Condition.awaitNanos` requires. The wait releases
    // the lock while blocked.
    CancelledError.catchInterrupt(withLock(lock)(await(timeout.toNanos))) match {
      case Right(result) => result
      case Left(interrupted) =>
        Thread.currentThread().interrupt()
        Left(CancelledError(s"waiting for queue entry ${EntryId.value(entryId)}", Some(interrupted)))
    }
  }

  def openEntries(tenantId: Option[TenantId], threadId: ThreadId): Result[Vector[QueueEntry]] =
    // Entries are filtered by tenant, but `position` still counts every tenant's rows on the
    // thread.
    withLock(lock)(Right(queueOf(threadId).filter(_.tenantId == tenantId).map(view)))

  def take(request: TakeRequest): Result[Option[LeasedEntry]] = withLock(lock) {
    val now = clock.instant()
    // The eligible head of a thread with no live lease is its ACTIVE entry —
    // oldest in-flight attempt, behind it the oldest Interrupt claimant, else
    // the oldest submission
    val candidates = openByThread.keysIterator.flatMap { thread =>
      val ordered = queueOf(thread)
      val head    = ordered.head
      // A thread with any live lease yields no candidate. `head` is safe because `closeRow`
      // removes a thread's set once it empties.
      Option.when(!live(head, now) && !ordered.tail.exists(live(_, now)))(head)
    }.filter(head => request.agents.contains(head.agentId) && !request.skip.contains(EntryId.unsafe(head.id)))

    // The lowest head id across threads wins, so the oldest eligible head is served first.
    candidates.minByOption(_.id) match {
      case None       => Right(None)
      case Some(head) =>
        // A head only becomes eligible when no row of its thread holds a live
        // lease, so this clears stale handles rather than a live holder
        queueOf(head.threadId).filter(r => r.id != head.id && r.lease.isDefined).foreach { stale =>
          rows.update(stale.id, stale.copy(lease = None))
        }
        // Tokens only grow, so re-leasing the same row invalidates the previous holder's token in
        // `leased`.
        lastLease += 1
        val held = Held(request.holder, lastLease, now.plusNanos(request.ttl.toNanos))
        val row  = head.copy(lease = Some(held))
        rows.update(row.id, row)
        // The flag is true when the row still carried an expired lease from an earlier holder.
        Right(Some(LeasedEntry(view(row), leaseOf(row, held), head.lease.isDefined)))
    }
  }

  // `waiting` counts OPEN entries not currently leased, whether or not a prior
  // attempt has started; `leased` counts the open entries under a live lease.
  def depth(agents: Set[AgentId]): Result[Map[AgentId, QueueDepth]] = withLock(lock) {
    val now = clock.instant()
    val open = (for {
      ids <- openByThread.valuesIterator
      id  <- ids.iterator
      row  = rows(id)
      if agents.contains(row.agentId)
    } yield row).toVector
    Right(
      open.groupBy(_.agentId).map { case (agentId, rs) =>
        // An entry whose lease has expired counts as waiting, not leased.
        val (leased, waiting) = rs.partition(live(_, now))
        val oldest            = waiting.map(_.submittedAt).minOption
        agentId -> QueueDepth(waiting.size, leased.size, oldest.map(QueueDepth.age(_, now)))
      }
    )
  }

  private def leaseOf(row: Row, held: Held): Lease =
    Lease(
      EntryId.unsafe(row.id),
      LeaseToken(held.token),
      held.holder,
      held.expiresAt,
      row.stop
    )

  private def leased(lease: Lease): Result[Row] =
    rows.get(EntryId.value(lease.entryId)) match {
      case None      => Left(QueueError.LeaseLost(lease.entryId, lease.token, None))
      case Some(row) =>
        row.outcome match {
          case Some(outcome) => Left(QueueError.EntryClosed(lease.entryId, outcome))
          case None          =>
            // Checks run in a fixed order. A missing row reports LeaseLost, a closed row reports
            // EntryClosed whatever the token, and only an open row is checked for a token match.
            if (!row.lease.exists(_.token == LeaseToken.value(lease.token)))
              Left(
                QueueError.LeaseLost(
                  lease.entryId,
                  lease.token,
                  row.lease.map(held => LeaseToken(held.token))
                )
              )
            else Right(row)
        }
    }

  // Extends the lease to now plus `ttl`.
  def renew(lease: Lease, ttl: FiniteDuration): Result[Lease] = withLock(lock) {
    leased(lease).map { row =>
      // The token is kept and expiry is not checked, so a lease past its expiry can still be
      // renewed while no later `take` has replaced its token.
      val held = Held(lease.holder, LeaseToken.value(lease.token), clock.instant().plusNanos(ttl.toNanos))
      rows.update(row.id, row.copy(lease = Some(held)))
      leaseOf(row, held)
    }
  }

  // A lost lease (superseded, or the row already gone) collapses to Right(()):
  // there is nothing to release and the caller is no longer the holder. A
  // closed entry is a real terminal error and propagates.
  def release(lease: Lease): Result[Unit] = withLock(lock) {
    released(leased(lease)).map(_.foreach(row => rows.update(row.id, row.copy(lease = None))))
  }

  private def released(leased: Result[Row]): Result[Option[Row]] =
    leased match {
      case Right(row)                    => Right(Some(row))
      case Left(_: QueueError.LeaseLost) => Right(None)
      case Left(other)                   => Left(other)
    }

  // The lease is confirmed before the run id enters the attempt history's
  // namespace: a superseded holder must not burn ids it can never use.
  def recordAttempt(lease: Lease, runId: RunId): Result[AttemptStart] = withLock(lock) {
    leased(lease).flatMap { row =>
      // A run names an attempt on its own thread, and an entry selects its
      // thread by id alone (`openByThread`), so uniqueness is per thread.
      val used = runCommitted(row.threadId, runId) ||
        attemptRuns.get(row.threadId).exists(_.contains(runId))
      // The rank check runs before the run-id check, so an outranked holder gets LeaseLost rather
      // than a validation error.
      if (!queueOf(row.threadId).headOption.exists(_.id == row.id)) {
        // Outranked while leased: nothing is running yet, so drop our handle
        // and report the lease as lost.
        rows.update(row.id, row.copy(lease = None))
        Left(QueueError.LeaseLost(lease.entryId, lease.token, None))
      } else if (used) {
        Left(
          ValidationError(
            "runId",
            s"run '${RunId.value(runId)}' already names a run or an attempt on thread '${ThreadId.value(row.threadId)}'"
          )
        )
      // Checked here, under the queue lock, after the occupancy check above
      } else if (row.threadDeleted)
        Right(AttemptStart.ThreadDeleted(view(closeRow(row, EntryOutcome.Cancelled(CancelReason.ThreadDeleted)))))
      else if (row.attempts.size >= row.maxAttempts) Right(AttemptStart.Exhausted(view(row)))
      else {
        val updated = row.copy(attempts = row.attempts :+ Attempt(runId, clock.instant(), lease.holder))
        rows.update(row.id, updated)
        attemptRuns.getOrElseUpdate(row.threadId, mutable.Set.empty) += runId
        Right(AttemptStart.Recorded(view(updated)))
      }
    }
  }

  def cancel(
    tenantId: Option[TenantId],
    target: CancelTarget,
    reason: CancelReason
  ): Result[Cancellation] = withLock(lock) {
    val targets = target match {
      case CancelTarget.Entry(id) => found(tenantId, id).map(_ => Vector(rows(EntryId.value(id))))
      case CancelTarget.Thread(t) => Right(queueOf(t).filter(_.tenantId == tenantId))
    }
    targets.map { targets =>
      // Untouched: terminal rows, and entries already asked to stop (requesting
      // twice is noise — the attempt observes one stop).
      val answered = targets.map { row =>
        // Only queued rows close here, and they alone are marked true. A running attempt gets a
        // stop request and stays open until its holder closes it.
        if (!row.open) view(row) -> false
        else if (row.attempts.isEmpty) view(closeRow(row, EntryOutcome.Cancelled(reason))) -> true
        else if (cancelling(row)) view(row) -> false
        else {
          // Cancel replaces any pending Interrupt stop on the row.
          val updated = row.copy(stop = Some(StopRequest.Cancel(reason)))
          rows.update(row.id, updated)
          view(updated) -> false
        }
      }
      Cancellation(answered.map(_._1), answered.collect { case (entry, true) => entry.id }.toSet)
    }
  }

  def close(lease: Lease, outcome: EntryOutcome): Result[QueueEntry] = withLock(lock) {
    leased(lease).map(row => view(closeRow(row, outcome)))
  }

  // Call sites hold the queue lock, so the close records its event position
  // and signals waiters atomically with the row update.
  private def closeRow(row: Row, outcome: EntryOutcome, at: Instant = clock.instant()): Row = {
    val updated = row.copy(lease = None, outcome = Some(outcome), closedAt = Some(at), closedAtSeq = Some(lastEvent(row.threadId)))
    rows.update(row.id, updated)
    // The key pairs the instant with the id, so two closes at the same instant do not collide.
    closedOrder += ((at, row.id))
    openByThread.get(row.threadId).foreach { open =>
      open -= row.id
      if (open.isEmpty) openByThread.remove(row.threadId)
    }
    // Every waiter wakes and re-checks its own entry in `awaitClosed`.
    closed.signalAll()
    updated
  }

  // `ticketLifetime` is how long a closed verdict stays retrievable; only
  // tombstones age out. Eviction walks the close order oldest-first, so the
  // work is bounded by what actually expires rather than by the whole table.
  def reclaim(ticketLifetime: FiniteDuration, limit: Int): Result[Int] = withLock(lock) {
    val cutoff  = clock.instant().minusNanos(ticketLifetime.toNanos)
    // Rows closed at or before the cutoff expire. With a 10 min lifetime and now at T, a row
    // closed at T−10m is evicted. A negative `limit` evicts nothing. The result is copied into a
    // Vector before `closedOrder` is modified in the loop.
    val expired = closedOrder.iterator.takeWhile(!_._1.isAfter(cutoff)).take(math.max(limit, 0)).toVector
    expired.map(_._2).flatMap(rows.get).foreach { row =>
      rows.remove(row.id)
      // `closedAt` is always set for ids in `closedOrder`, since only `closeRow` adds them.
      closedOrder -= ((row.closedAt.get, row.id))
      attemptRuns.get(row.threadId).foreach { runs =>
        runs --= row.attempts.map(_.runId)
        if (runs.isEmpty) attemptRuns.remove(row.threadId)
      }
      // A reclaimed row's run ids leave the orphan set with it.
      if (row.threadDeleted)
        deletedRuns.get(row.threadId).foreach { runs =>
          runs --= row.attempts.map(_.runId)
          if (runs.isEmpty) deletedRuns.remove(row.threadId)
        }
      // Freeing the key lets a later submission under it create a new entry instead of seeing this
      // one.
      row.key.foreach(k => keys.remove((row.tenantId.map(TenantId.value), SubmissionKey.value(k))))
    }
    Right(expired.size)
  }

  def openRuns(threads: Vector[ThreadId]): Result[Map[ThreadId, Set[RunId]]] = withLock(lock) {
    Right(
      threads.distinct.flatMap { thread =>
        // Only threads with open entries appear, and their sets include the run ids of every
        // earlier attempt.
        Option.when(openByThread.contains(thread)) {
          thread -> queueOf(thread).flatMap(_.attempts.map(_.runId)).toSet
        }
      }.toMap
    )
  }

  /**
   * This and the following helpers do not take `lock` themselves. They read and mutate the shared
   * tables, so they must run with `lock` held.
   */
  private[agent] def orphaned(threadId: ThreadId, runId: RunId): Boolean =
    deletedRuns.get(threadId).exists(_.contains(runId))

  private[agent] def threadDeleted(threadId: ThreadId): Unit =
    // Only open rows are marked, so rows closed before the deletion keep `threadDeleted` false.
    queueOf(threadId).foreach { row =>
      rows.update(row.id, row.copy(threadDeleted = true))
      if (row.attempts.nonEmpty)
        deletedRuns.getOrElseUpdate(threadId, mutable.Set.empty) ++=
          row.attempts.map(_.runId)
    }

  private[agent] def committed(threadId: ThreadId, runId: RunId): Unit =
    // Only a run recorded on this thread's live rows marks its entries admitted.
    if (attemptRuns.get(threadId).exists(_.contains(runId))) {
      // Each matching row is marked once. Rows already admitted are skipped.
      queueOf(threadId).filter(row => !row.admitted && row.attempts.exists(_.runId == runId)).foreach { row =>
        rows.update(row.id, row.copy(admitted = true))
      }
    }

  private[agent] def keptRuns(threadId: ThreadId): Set[String] =
    queueOf(threadId).iterator.flatMap(_.attempts.map(a => RunId.value(a.runId))).toSet
}
