package org.misazo.agent.metrics

import org.misazo.annotation.Experimental
import org.misazo.metrics.Metric

import scala.concurrent.duration._

/**
 * The agent runtime's own telemetry: run outcomes, duration, time in the
 * checkpoint store, and the run queue's depth/latency/leases.
 *
 * Buckets target real runs (seconds to minutes), not single queries.
 *
 * @note Series names and labels are the contract a dashboard or alert is
 *       written against.
 */
@Experimental
object AgentMetrics {

  /** An agent run, from start to terminal outcome. */
  private val RunBuckets: Seq[FiniteDuration] =
    // Spans 100 ms to 1 hour; every run longer than an hour lands in the top bucket, so detail
    // past that bound is lost.
    Seq(
      100.millis,
      500.millis,
      1.second,
      2.seconds,
      5.seconds,
      10.seconds,
      30.seconds,
      1.minute,
      2.minutes,
      5.minutes,
      10.minutes,
      30.minutes,
      1.hour
    )

  /** A single checkpoint round trip — usually far below the run buckets. */
  private val StoreBuckets: Seq[FiniteDuration] =
    // Bounds run from 1 ms to 10 s, with a 2.5 s step between 1 and 5 seconds; a slower commit
    // than 10 s is not told apart from any other.
    Seq(
      1.milli,
      5.millis,
      10.millis,
      25.millis,
      50.millis,
      100.millis,
      250.millis,
      500.millis,
      1.second,
      2500.millis,
      5.seconds,
      10.seconds
    )

  val RunsStarted: Metric.Counter =
    Metric.counter("llm4s.agent.runs.started", "Agent runs started, by how they began", "graph", "trigger")
  val RunsEnded: Metric.Counter =
    Metric.counter("llm4s.agent.runs.ended", "Agent runs ended, by status", "graph", "status")
  val RunDuration: Metric.Timer =
    Metric.timer("llm4s.agent.run.duration", "Agent run duration, by status", RunBuckets, "graph", "status")

  val Claims: Metric.Counter =
    // Claims and renewals are labelled only by result, with no graph or agent, so their rates
    // cannot be split per agent.
    Metric.counter("llm4s.agent.claims", "Thread claims asked of the checkpoint store, by result", "result")
  val ClaimRenewals: Metric.Counter =
    Metric.counter("llm4s.agent.claim.renewals", "Thread claim renewals, by result", "result")
  val CommitDuration: Metric.Timer =
    Metric.timer("llm4s.agent.commit.duration", "Checkpoint store commit latency, by result", StoreBuckets, "result")

  val TasksStarted: Metric.Counter =
    Metric.counter("llm4s.agent.tasks.started", "Delegated child tasks started", "agent")
  val TasksEnded: Metric.Counter =
    Metric.counter("llm4s.agent.tasks.ended", "Delegated child tasks ended, by status", "agent", "status")
  val TaskDuration: Metric.Timer =
    // Child tasks reuse the run buckets, so task and run durations can be compared bucket for
    // bucket.
    Metric.timer("llm4s.agent.task.duration", "Delegated child task duration, by status", RunBuckets, "agent", "status")

  val QueueWait: Metric.Timer =
    // Waits under 100 ms all fall in the lowest run bucket.
    Metric.timer("llm4s.agent.queue.wait", "Run queue wait from submission to first attempt", RunBuckets, "agent")
  val QueueOpenEntries: Metric.Gauge =
    // The series is named queue.depth, not after this val; dashboards match on the series name.
    Metric.gauge("llm4s.agent.queue.depth", "Open run queue entries, by state", "agent", "state")
  val QueueOldest: Metric.Gauge =
    // Set in seconds, as the series name says, rather than recorded as a timer.
    Metric.gauge("llm4s.agent.queue.oldest.seconds", "Age of the oldest waiting run queue entry", "agent")
  val QueueAttempts: Metric.Counter =
    Metric.counter("llm4s.agent.queue.attempts", "Run queue attempts, by result", "agent", "result")
  // Finer than the attempt result: what each attempt actually did.
  val QueuePlans: Metric.Counter =
    Metric.counter("llm4s.agent.queue.plans", "What run queue attempts did", "agent", "plan")
  val QueueDeferrals: Metric.Counter =
    Metric.counter("llm4s.agent.queue.deferrals", "Run queue entries deferred without an attempt", "agent", "reason")
  val QueueLeaseExpiries: Metric.Counter =
    Metric.counter("llm4s.agent.queue.lease.expiries", "Run queue takes that replaced an expired lease", "agent")
  val QueueLapses: Metric.Counter =
    Metric.counter("llm4s.agent.queue.lease.lapses", "Run queue leases let lapse to retry the entry later", "agent")
  // A run lost its lease mid-run — distinct from a lapse, where the lease is
  // let go so the entry can be retried later.
  val QueueLeaseLosses: Metric.Counter =
    Metric.counter("llm4s.agent.queue.lease.losses", "Run queue leases lost mid-run", "agent", "reason")
  // The tail of an entry's life, by outcome and reason.
  val QueueClosed: Metric.Counter =
    Metric.counter("llm4s.agent.queue.closed", "Run queue entries closed, by outcome", "agent", "outcome", "reason")

  val SweepPasses: Metric.Counter =
    Metric.counter("llm4s.agent.sweep.passes", "Retention sweep passes, by result", "result")
  val SweepExamined: Metric.Counter =
    // The sweep counters carry no labels, so each is one series for all threads.
    Metric.counter("llm4s.agent.sweep.threads.examined", "Threads the retention sweep examined")
  val SweepTombstones: Metric.Counter =
    Metric.counter("llm4s.agent.sweep.tombstones.reclaimed", "Tombstones the retention sweep reclaimed")
  val SweepEntries: Metric.Counter =
    Metric.counter("llm4s.agent.sweep.entries.reclaimed", "Closed run queue entries the retention sweep reclaimed")

  // Runs a worker was serving while draining, by how they ended.
  val DrainedRuns: Metric.Counter =
    Metric.counter("llm4s.agent.worker.drained", "Runs of a draining worker, by how they ended", "result")
}
