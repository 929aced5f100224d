/*
 * Wraps another checkpointer, forwards every call to it unchanged, and records metrics around
 * `claim`, `renew` and `commit`, each labelled by the outcome of the inner call. After a
 * successful commit, the returned event records are walked in order. Run start, resume and recover
 * events put a start instant into the shared, synchronised `inFlight` map, and end events take it
 * out again to time the run. Subagent task-ended events are decoded from their payload and counted
 * by agent and status. Every metric call runs inside `record`, so an exception from the collector
 * is swallowed and the inner result is still returned.
 */
package org.misazo.agent.metrics

import org.misazo.agent.AgentId
import org.misazo.agent.events.{ SubagentEvents, TaskEnded }
import org.misazo.agent.graph._
import org.misazo.annotation.Experimental
import org.misazo.metrics.MetricsCollector
import org.misazo.types.Result

import scala.util.Try

/**
 * A [[Checkpointer]] decorator that records metrics from the committed state:
 * store-level numbers (claims by outcome, renewals by outcome, commit latency) and the run lifecycle
 * (runs started/ended by trigger + graph, run duration, child-task starts and ends) projected off the
 * COMMITTED [[RunEvent]]s returned by `commit`.
 *
 * Behaviour is pure delegation; every record is best-effort and can never break a run.
 * Start instants are kept in memory only, so a JVM that dies mid-run loses its in-flight entries.
 */
@Experimental
final class MeteredCheckpointer private (val inner: Checkpointer, metrics: MetricsCollector) extends Checkpointer {
  import MeteredCheckpointer._
  import scala.concurrent.duration._

  /** run key -> (graph, start instant). In-process, not durable; accessed synchronised, bounded (oldest evicted first). */
  private val inFlight = new java.util.LinkedHashMap[(String, String, Long), (String, java.time.Instant)](
    16,
    0.75f,
    false
  ) {
    // With access order off, the map keeps insertion order, so the eldest entry is the oldest
    // inserted run still present. A put that makes the size 10001 evicts it. When that run later
    // ends, it is still counted in RunsEnded but gets no RunDuration.
    override def removeEldestEntry(eldest: java.util.Map.Entry[(String, String, Long), (String, java.time.Instant)]) =
      size() > InFlightLimit
  }

  /** A metrics emitter must never break a run. */
  private def record(body: => Unit): Unit = Try(body): Unit

  /**
   * The result is returned whether or not recording succeeds.
   */
  def claim(threadId: ThreadId, request: ClaimRequest): Result[RunClaim] = {
    val r = inner.claim(threadId, request)
    record(
      metrics.increment(
        AgentMetrics.Claims,
        Seq(
          r match {
            // A takeover is also a `Right`, so it has to be matched before the plain "acquired"
            // case.
            case Right(c) if c.takenOverFrom.isDefined => "taken_over"
            case Right(_)                              => "acquired"
            case Left(_: GraphError.ThreadBusy)        => "busy"
            case Left(_)                               => "failed"
          }
        )
      )
    )
    r
  }

  /**
   * A `StaleClaim` is labelled "lost", meaning the claim is no longer held by this token; any
   * other error is "failed".
   */
  def renew(threadId: ThreadId, token: FencingToken, ttl: FiniteDuration): Result[RunClaim] = {
    val r = inner.renew(threadId, token, ttl)
    record(
      metrics.increment(
        AgentMetrics.ClaimRenewals,
        Seq(
          r match {
            case Right(_)                 => "renewed"
            case Left(_: GraphError.StaleClaim) => "lost"
            case Left(_)                  => "failed"
          }
        )
      )
    )
    r
  }

  /**
   * Release is delegated without any metric.
   */
  def release(threadId: ThreadId, token: FencingToken): Result[Unit] = inner.release(threadId, token)

  /**
   * Latency is measured around the inner call only and is recorded for failed commits too,
   * labelled by their error type.
   */
  def commit(threadId: ThreadId, commit: Commit): Result[Vector[EventRecord]] = {
    val start   = System.nanoTime()
    val r       = inner.commit(threadId, commit)
    val elapsed = (System.nanoTime() - start).nanos
    record(
      metrics.observe(
        AgentMetrics.CommitDuration,
        Seq(
          r match {
            case Right(_)                         => "ok"
            case Left(_: GraphError.CheckpointConflict) => "conflict"
            case Left(_: GraphError.StaleClaim)   => "claim_lost"
            case Left(_)                          => "failed"
          }
        ),
        elapsed
      )
    )
    // Runs/duration are attributed from what this commit COMMITTED.
    r.foreach(records => record(project(commit, records)))
    r
  }

  /** Project the COMMITTED events into run lifecycle and child-task outcomes. */
  private def project(commit: Commit, records: Vector[EventRecord]): Unit = {
    // The graph comes from this commit's checkpoint. When there is none, a start is labelled
    // "unknown", and an end falls back to the graph stored when the run began.
    val graph = commit.checkpoint.map(_.snapshot.graphId)
    records.foreach { r =>
      r.event match {
        case RunEvent.RunStarted(_, _) =>
          began(r, graph, "start")
          // Tasks started is counted only when the checkpoint carries an origin, and is labelled
          // with the origin's agent.
          commit.checkpoint.flatMap(_.origin).foreach { o =>
            metrics.increment(AgentMetrics.TasksStarted, Seq(AgentId.value(o.agent)))
          }
        case RunEvent.RunResumed(_, _, _)      => began(r, graph, "resume")
        case RunEvent.RunRecovered(_, _, _, _) => began(r, graph, "recover")
        case RunEvent.RunCompleted             => ended(r, graph, "completed")
        case RunEvent.RunSuspended(_)          => ended(r, graph, "suspended")
        case RunEvent.RunFailed(_, _, _)       => ended(r, graph, "failed")
        case RunEvent.RunCancelled(_, _)       => ended(r, graph, "cancelled")
        case RunEvent.RunTimedOut(_, _)        => ended(r, graph, "timed_out")
        // If the payload fails to decode, `Try` drops the event without recording anything. The
        // status is normalised through `taskStatus`.
        case RunEvent.Custom(name, _, payload) if name == SubagentEvents.TaskEnded.name =>
          Try(upickle.default.read[TaskEnded](payload)).foreach { t =>
            val labels = Seq(AgentId.value(t.child.agent), taskStatus(t.status))
            metrics.increment(AgentMetrics.TasksEnded, labels)
            metrics.observe(AgentMetrics.TaskDuration, labels, t.duration)
          }
        case _ => ()
      }
    }
  }

  /** Records carry the run coordinates and token, which together key an in-flight run. */
  private def key(r: EventRecord): (String, String, Long) = (r.threadId, r.runId, FencingToken.value(r.token))

  /**
   * `put` overwrites any entry with the same thread, run and token, restarting the clock. A resume
   * under a new fencing token makes a separate entry, so an entry left under the old token is
   * removed only by eviction.
   */
  private def began(r: EventRecord, graph: Option[String], trigger: String): Unit = {
    val g = graph.getOrElse(UnknownGraph)
    inFlight.synchronized(inFlight.put(key(r), (g, r.timestamp))): Unit
    metrics.increment(AgentMetrics.RunsStarted, Seq(g, trigger))
  }

  private def ended(r: EventRecord, graph: Option[String], status: String): Unit = {
    // `remove` returns null for a key that is missing or was evicted, which `Option` turns into
    // `None`.
    val start = inFlight.synchronized(Option(inFlight.remove(key(r))))
    val g     = graph.orElse(start.map(_._1)).getOrElse(UnknownGraph)
    metrics.increment(AgentMetrics.RunsEnded, Seq(g, status))
    start.foreach { case (_, t0) =>
      // Negative gaps are clamped to zero. For example, a start at 10:00:00 and an end at 10:00:05
      // give 5,000,000,000 ns, while an end stamped earlier than its start gives 0.
      val ns = math.max(0L, java.time.Duration.between(t0, r.timestamp).toNanos)
      metrics.observe(AgentMetrics.RunDuration, Seq(g, status), ns.nanos)
    }
  }

  // ---- Pure delegation (data-plane unchanged) ----------------------------------------------------

  def latest(threadId: ThreadId): Result[Option[StoredCheckpoint]]                      = inner.latest(threadId)
  /**
   * These methods are forwarded to the inner checkpointer and record nothing.
   */
  def effect(threadId: ThreadId, key: EffectKey): Result[Option[EffectRecord]]          = inner.effect(threadId, key)
  def history(threadId: ThreadId, before: Option[String], limit: Int): Result[Vector[Checkpoint]] =
    inner.history(threadId, before, limit)
  def checkpoint(threadId: ThreadId, checkpointId: String): Result[Option[Checkpoint]]  = inner.checkpoint(threadId, checkpointId)
  def prune(threadId: ThreadId, policy: RetentionPolicy): Result[Unit]                  = inner.prune(threadId, policy)
  def eventsAfter(threadId: ThreadId, afterSeq: Long, limit: Int): Result[Vector[EventRecord]] =
    inner.eventsAfter(threadId, afterSeq, limit)
  override def awaitEventsAfter(
    threadId: ThreadId,
    afterSeq: Long,
    limit: Int,
    timeout: FiniteDuration
  ): Result[Vector[EventRecord]] = inner.awaitEventsAfter(threadId, afterSeq, limit, timeout)
  def children(parent: ThreadId, after: Option[ThreadId], limit: Int): Result[Vector[ChildThread]] =
    inner.children(parent, after, limit)
  def threads(query: ThreadQuery): Result[ThreadPage]                                   = inner.threads(query)
  def incompleteThreads(
    tenantId: Option[TenantId],
    after: Option[ThreadCursor],
    limit: Int
  ): Result[ThreadPage] = inner.incompleteThreads(tenantId, after, limit)
  def latestOfRuns(threadId: ThreadId, runIds: Set[RunId]): Result[Option[Checkpoint]]  = inner.latestOfRuns(threadId, runIds)
  def sweep(policy: SweepPolicy, after: Option[ThreadId], guard: SweepGuard): Result[SweepPage] =
    inner.sweep(policy, after, guard)
  def compactEvents(threadId: ThreadId, beforeSeq: Long): Result[Unit]                  = inner.compactEvents(threadId, beforeSeq)
  def deleteThread(threadId: ThreadId, token: FencingToken, fence: Option[(ThreadId, FencingToken)]): Result[Unit] =
    inner.deleteThread(threadId, token, fence)
}

@Experimental
object MeteredCheckpointer {

  /** Most in-flight runs tracked before the oldest are evicted — bounds memory. */
  val InFlightLimit: Int = 10000

  /**
   * The graph label used when neither the commit nor the stored start supplies a graph.
   */
  private val UnknownGraph = "unknown"

  /**
   * The primary constructor is private, so instances are created only here.
   */
  def apply(inner: Checkpointer, metrics: MetricsCollector): MeteredCheckpointer =
    new MeteredCheckpointer(inner, metrics)

  /**
   * Any status beginning with "blocked" becomes "blocked", for example "blocked:approval" becomes
   * "blocked". Other statuses pass through unchanged.
   */
  private[metrics] def taskStatus(status: String): String =
    if (status.startsWith("blocked")) "blocked" else status
}
