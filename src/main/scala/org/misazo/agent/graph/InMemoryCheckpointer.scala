package org.misazo.agent.graph

import org.misazo.agent.service.InMemoryRunQueue
import org.misazo.annotation.Experimental
import org.misazo.error.{ CancelledError, ValidationError }
import org.misazo.types.Result

import java.time.{ Clock, Instant }
import java.util.concurrent.locks.ReentrantLock
import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration

/**
 * A [[Checkpointer]] held in this process's memory, with the run queue that persists exactly as long: both share one
 * lock and one clock.
 *
 * Fencing tokens and event sequence numbers come from counters of the whole store, so neither ever goes back for a
 * thread, not even when it is deleted and created again. A deleted thread is hidden at once and its rows stay as a
 * tombstone until a sweep reclaims them.
 */
@Experimental
final class InMemoryCheckpointer(clock: Clock = Clock.systemUTC()) extends Checkpointer {

  private val lock     = new ReentrantLock()
  private val appended = lock.newCondition()

  private final case class Held(runId: RunId, tenant: Option[TenantId], token: Long, expiresAt: Instant)

  // One thread's rows. `compacted` is the highest sequence number dropped by compaction, so a read from before it
  // cannot be answered in full.
  private final class Rows {
    var checkpoints: Vector[Checkpoint]       = Vector.empty // oldest first
    var events: Vector[EventRecord]           = Vector.empty // by seq
    var lastSeq: Long                         = 0L
    var compacted: Long                       = 0L
    var effects: Map[String, EffectRecord]    = Map.empty
    var runs: Set[String]                     = Set.empty // every run that committed anything
    var deletedAt: Option[Instant]            = None
  }

  private val rows      = mutable.Map.empty[ThreadId, Rows]
  private val claims    = mutable.Map.empty[ThreadId, Held]
  private var lastToken = 0L
  private var lastSeq   = 0L

  /** The store's run queue: it shares this store's lock and clock, and reads its claims, runs and events. */
  val runQueue: InMemoryRunQueue = new InMemoryRunQueue(
    clock,
    lock,
    (thread, run) => visible(thread).exists(_.runs(RunId.value(run))),
    thread => rows.get(thread).fold(0L)(_.lastSeq),
    // Any tenant's live claim counts, as the queue's own occupancy check ignores tenants.
    (thread, _) => claims.get(thread).exists(live(_, clock.instant()))
  )

  private def visible(thread: ThreadId): Option[Rows] = rows.get(thread).filter(_.deletedAt.isEmpty)

  private def live(held: Held, now: Instant): Boolean = now.isBefore(held.expiresAt)

  private def positive(field: String, n: Int): Result[Int] =
    Either.cond(n >= 1, n, ValidationError(field, s"must be at least 1, was $n"))

  private def claimOf(thread: ThreadId, held: Held): RunClaim =
    RunClaim(thread, held.runId, FencingToken(held.token), held.expiresAt, None)

  // The claim held on `thread` with `token`, whether or not its time ran out: only a takeover ends a lapsed claim.
  private def heldWith(thread: ThreadId, token: FencingToken): Result[Held] =
    claims.get(thread).filter(_.token == FencingToken.value(token)).toRight(GraphError.StaleClaim(ThreadId.value(thread), Some(token)))

  def claim(threadId: ThreadId, request: ClaimRequest): Result[RunClaim] =
    if (request.ttl.length <= 0) Left(ValidationError("ttl", s"must be positive, was ${request.ttl}"))
    else
      withLock(lock) {
        val now    = clock.instant()
        val tenant = request.tenantId.map(TenantId.value)
        val stored = visible(threadId).flatMap(_.checkpoints.lastOption)
        claims.get(threadId) match {
          case _ if stored.exists(_.tenantId != tenant) => Left(GraphError.TenantMismatch(ThreadId.value(threadId), tenant))
          case Some(held) if live(held, now) =>
            Left(GraphError.ThreadBusy(ThreadId.value(threadId), Some(held.expiresAt), GraphError.BusyHolder.Run(held.runId)))
          // A run of entries that were open when the thread was deleted must not write the thread back.
          case _ if runQueue.orphaned(threadId, request.runId) => Left(GraphError.StaleClaim(ThreadId.value(threadId), None))
          case previous =>
            lastToken += 1
            val held = Held(request.runId, request.tenantId, lastToken, now.plusNanos(request.ttl.toNanos))
            claims.update(threadId, held)
            Right(claimOf(threadId, held).copy(takenOverFrom = previous.map(_.runId)))
        }
      }

  def renew(threadId: ThreadId, token: FencingToken, ttl: FiniteDuration): Result[RunClaim] =
    if (ttl.length <= 0) Left(ValidationError("ttl", s"must be positive, was $ttl"))
    else
      withLock(lock) {
        heldWith(threadId, token).map { held =>
          val renewed = held.copy(expiresAt = clock.instant().plusNanos(ttl.toNanos))
          claims.update(threadId, renewed)
          claimOf(threadId, renewed)
        }
      }

  def release(threadId: ThreadId, token: FencingToken): Result[Unit] =
    withLock(lock)(heldWith(threadId, token).map(_ => claims.remove(threadId): Unit))

  def commit(threadId: ThreadId, commit: Commit): Result[Vector[EventRecord]] = withLock(lock) {
    val thread = ThreadId.value(threadId)
    val head   = visible(threadId).flatMap(_.checkpoints.lastOption).map(_.id)
    for {
      held <- heldWith(threadId, commit.token)
      _    <- commit.fence.fold[Result[Held]](Right(held)) { case (parent, token) => heldWith(parent, token) }
      _    <- Either.cond(!runQueue.orphaned(threadId, held.runId), (), GraphError.StaleClaim(thread, Some(commit.token)))
      _ <- commit.checkpoint.fold[Result[Unit]](Right(())) { c =>
             if (c.threadId != thread || c.runId != RunId.value(held.runId))
               Left(ValidationError("checkpoint", s"checkpoint ${c.id} names thread '${c.threadId}' and run '${c.runId}', not the claim's '$thread' and '${RunId.value(held.runId)}'"))
             else if (c.tenantId != held.tenant.map(TenantId.value))
               Left(GraphError.TenantMismatch(thread, held.tenant.map(TenantId.value)))
             else if (c.parent != head || visible(threadId).exists(_.checkpoints.exists(_.id == c.id)))
               Left(GraphError.CheckpointConflict(thread, c.parent, head))
             else Right(())
           }
      _ <- commit.effects.find(_.key.scope != EffectKey.scopeOf(threadId)) match {
             case Some(r) => Left(ValidationError("effects", s"the effect ${r.key} belongs to another thread than '$thread'"))
             case None    => Right(())
           }
    } yield {
      val r = visible(threadId).getOrElse {
        // A thread committed to after its deletion starts anew; only its event numbering carries on.
        val fresh = new Rows
        rows.get(threadId).foreach(old => fresh.lastSeq = old.lastSeq)
        rows.update(threadId, fresh)
        fresh
      }
      val now = clock.instant()
      val records = commit.events.map { event =>
        lastSeq += 1
        EventRecord(lastSeq, thread, RunId.value(held.runId), commit.token, now, event)
      }
      r.checkpoints = r.checkpoints ++ commit.checkpoint
      r.events = r.events ++ records
      records.lastOption.foreach(last => r.lastSeq = last.seq)
      r.effects = r.effects ++ commit.effects.map(e => e.key.value -> e)
      if (commit.checkpoint.isDefined || records.nonEmpty) r.runs = r.runs + RunId.value(held.runId)
      // The queue admits the run's entries once one of its checkpoints exists.
      if (commit.checkpoint.isDefined) runQueue.committed(threadId, held.runId)
      if (records.nonEmpty) appended.signalAll()
      records
    }
  }

  def latest(threadId: ThreadId): Result[Option[StoredCheckpoint]] = withLock(lock) {
    Right(visible(threadId).flatMap(r => r.checkpoints.lastOption.map(StoredCheckpoint(_, r.lastSeq))))
  }

  def effect(threadId: ThreadId, key: EffectKey): Result[Option[EffectRecord]] =
    withLock(lock)(Right(visible(threadId).flatMap(_.effects.get(key.value))))

  def history(threadId: ThreadId, before: Option[String], limit: Int): Result[Vector[Checkpoint]] =
    positive("limit", limit).flatMap { n =>
      withLock(lock) {
        val newest = visible(threadId).fold(Vector.empty[Checkpoint])(_.checkpoints.reverse)
        before match {
          case None => Right(newest.take(n))
          case Some(id) =>
            newest.indexWhere(_.id == id) match {
              case -1 => Left(ValidationError("before", s"checkpoint $id is not in the history of thread '${ThreadId.value(threadId)}'"))
              case i  => Right(newest.slice(i + 1, i + 1 + n))
            }
        }
      }
    }

  def checkpoint(threadId: ThreadId, checkpointId: String): Result[Option[Checkpoint]] =
    withLock(lock)(Right(visible(threadId).flatMap(_.checkpoints.find(_.id == checkpointId))))

  def prune(threadId: ThreadId, policy: RetentionPolicy): Result[Unit] =
    withLock(lock)(Right(visible(threadId).foreach(pruned(threadId, _, policy, Set.empty)): Unit))

  // Applies `retention` to one thread, sparing the latest checkpoint and the events of every run the queue still
  // holds open or `spared` names; answers how many checkpoints it dropped.
  private def pruned(threadId: ThreadId, r: Rows, retention: RetentionPolicy, spared: Set[RunId]): Int = {
    val protectedRuns = runQueue.keptRuns(threadId).map(RunId(_)) ++ spared
    val cutoff        = retention.maxAge.map(age => clock.instant().minusNanos(age.toNanos))
    val (kept, evidence) =
      RetentionSweep.kept(r.checkpoints, retention, cutoff, (c: Checkpoint) => c.createdAt, (c: Checkpoint) => c.runId, protectedRuns)
    val keep    = (kept ++ evidence).map(_.id).toSet
    val dropped = r.checkpoints.count(c => !keep(c.id))
    r.checkpoints = r.checkpoints.filter(c => keep(c.id))
    retention.maxEvents.filter(_ < r.events.size).foreach { n =>
      // Compaction stops short of the first event of a protected run, which a follower of that run still reads.
      val runs     = protectedRuns.map(RunId.value)
      val floor    = r.events(r.events.size - n - 1).seq
      val firstRun = r.events.find(e => runs(e.runId)).map(_.seq - 1)
      compact(r, firstRun.fold(floor)(math.min(floor, _)))
    }
    dropped
  }

  private def compact(r: Rows, through: Long): Unit =
    if (through > r.compacted) {
      r.events = r.events.dropWhile(_.seq <= through)
      r.compacted = math.min(through, r.lastSeq)
    }

  def eventsAfter(threadId: ThreadId, afterSeq: Long, limit: Int): Result[Vector[EventRecord]] =
    positive("limit", limit).flatMap(n => withLock(lock)(readAfter(threadId, afterSeq, n)))

  // Reads the events after `afterSeq`; the caller holds the lock.
  private def readAfter(threadId: ThreadId, afterSeq: Long, limit: Int): Result[Vector[EventRecord]] =
    visible(threadId) match {
      case None => Right(Vector.empty)
      case Some(r) if afterSeq < r.compacted =>
        Left(GraphError.ReplayUnavailable(ThreadId.value(threadId), r.events.headOption.fold(r.compacted + 1)(_.seq)))
      case Some(r) => Right(r.events.dropWhile(_.seq <= afterSeq).take(limit))
    }

  /** Waits on the store's own condition, which every commit that stores events signals. */
  override def awaitEventsAfter(threadId: ThreadId, afterSeq: Long, limit: Int, timeout: FiniteDuration): Result[Vector[EventRecord]] =
    positive("limit", limit).flatMap { n =>
      @annotation.tailrec
      def await(remaining: Long): Result[Vector[EventRecord]] =
        readAfter(threadId, afterSeq, n) match {
          case Right(found) if found.isEmpty && remaining > 0 => await(appended.awaitNanos(remaining))
          case answer                                        => answer
        }
      // The wait releases the lock while it blocks, so commits and the queue go on meanwhile.
      CancelledError.attempt(s"waiting for events of thread ${ThreadId.value(threadId)}")(withLock(lock)(await(timeout.toNanos)))
    }

  def children(parent: ThreadId, after: Option[ThreadId], limit: Int): Result[Vector[ChildThread]] =
    positive("limit", limit).flatMap { n =>
      withLock(lock) {
        val found = rows.iterator.collect {
          case (thread, r) if r.deletedAt.isEmpty && after.forall(a => ThreadId.value(thread) > ThreadId.value(a)) =>
            r.checkpoints.lastOption.flatMap(ChildThread.of).filter(_.origin.parent == parent)
        }.flatten
        Right(found.toVector.sortBy(c => ThreadId.value(c.threadId)).take(n))
      }
    }

  // Every live thread's summary, most recently updated first, ties broken by the greater thread id first.
  private def summaries(): Vector[ThreadSummary] =
    rows.iterator.collect {
      case (thread, r) if r.deletedAt.isEmpty && r.checkpoints.nonEmpty =>
        val c = r.checkpoints.last
        ThreadSummary(thread, c.tenantId.map(TenantId(_)), c.snapshot.graphId, ThreadStatus.of(c.status), c.id, c.metadata, c.createdAt)
    }.toVector.sortWith((a, b) => after(a.cursor, b.cursor))

  // True when `row` comes strictly after `cursor` in listing order.
  private def after(cursor: ThreadCursor, row: ThreadCursor): Boolean =
    row.updatedAt.isBefore(cursor.updatedAt) ||
      (row.updatedAt == cursor.updatedAt && ThreadId.value(row.threadId) < ThreadId.value(cursor.threadId))

  private def page(selected: ThreadSummary => Boolean, from: Option[ThreadCursor], limit: Int): ThreadPage =
    withLock(lock) {
      ThreadPage.of(summaries().filter(s => selected(s) && from.forall(after(_, s.cursor))).take(limit + 1), limit)
    }

  def threads(query: ThreadQuery): Result[ThreadPage] = Right(page(query.matches, query.after, query.limit))

  def incompleteThreads(tenantId: Option[TenantId], after: Option[ThreadCursor], limit: Int): Result[ThreadPage] =
    ThreadQuery.checkLimit(limit).map(n => page(s => s.tenantId == tenantId && s.status == ThreadStatus.Running, after, n))

  def latestOfRuns(threadId: ThreadId, runIds: Set[RunId]): Result[Option[Checkpoint]] = withLock(lock) {
    val runs = runIds.map(RunId.value)
    Right(visible(threadId).flatMap(_.checkpoints.findLast(c => runs(c.runId))))
  }

  def sweep(policy: SweepPolicy, after: Option[ThreadId], guard: SweepGuard): Result[SweepPage] = withLock(lock) {
    val visited = rows.keys.toVector.sorted.filter(t => after.forall(a => Ordering[ThreadId].gt(t, a))).take(policy.batchSize + 1)
    val page    = visited.take(policy.batchSize)
    guard.retained(page).map { retained =>
      val now = clock.instant()
      val reclaimed = page.map { thread =>
        val r = rows(thread)
        r.deletedAt match {
          case None => pruned(thread, r, policy.retention, retained.getOrElse(thread, Set.empty))
          // A tombstone is reclaimed once it is older than the policy's tombstone age, or at once without one.
          case Some(at) if policy.tombstoneAge.forall(age => !at.isAfter(now.minusNanos(age.toNanos))) =>
            rows.remove(thread)
            r.checkpoints.size
          case Some(_) => 0
        }
      }.sum
      SweepPage(page.size, reclaimed, RetentionSweep.next(visited, policy.batchSize))
    }
  }

  def compactEvents(threadId: ThreadId, beforeSeq: Long): Result[Unit] =
    withLock(lock)(Right(visible(threadId).foreach(compact(_, beforeSeq - 1))))

  def deleteThread(threadId: ThreadId, token: FencingToken, fence: Option[(ThreadId, FencingToken)]): Result[Unit] =
    withLock(lock) {
      for {
        _ <- heldWith(threadId, token)
        _ <- fence.fold[Result[Unit]](Right(())) { case (parent, t) => heldWith(parent, t).map(_ => ()) }
      } yield {
        visible(threadId).foreach(_.deletedAt = Some(clock.instant()))
        claims.remove(threadId)
        runQueue.threadDeleted(threadId)
      }
    }
}
