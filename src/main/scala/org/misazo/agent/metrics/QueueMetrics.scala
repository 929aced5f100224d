package org.misazo.agent.metrics

import org.misazo.agent.AgentId
import org.misazo.agent.service._
import org.misazo.metrics.MetricsCollector
import scala.concurrent.duration.FiniteDuration
import scala.util.Try

/**
 * Queue telemetry: plans, deferrals, taken entries, attempts and their waits, lapses, lease losses,
 * terminal outcomes, depth gauges, sweeps and drain results.
 *
 * Every call is a no-op while the collector is the no-op one, and collector failures are swallowed.
 */
private[agent] final class QueueMetrics(metrics: MetricsCollector) {

  /** False iff the collector is the no-op singleton. */
  val enabled: Boolean = !(metrics eq MetricsCollector.noop)

  // Runs the body only when enabled; a failing collector never reaches the caller.
  private def record(body: => Unit): Unit =
    // Try catches only non-fatal exceptions, so fatal errors still reach the caller; the value is
    // discarded.
    if (enabled) Try(body)

  /** An entry was taken from the store: count it when it was taken over from an expired lease. */
  def taken(leased: LeasedEntry): Unit = record {
    if (leased.expiredLease)
      metrics.increment(AgentMetrics.QueueLeaseExpiries, Seq(AgentId.value(leased.entry.agentId)))
  }

  /**
   * Record one outcome of starting an attempt, labelled recorded | exhausted | thread_deleted.
   * A thread deletion also records the entry's terminal outcome, if it has one.
   */
  def attempted(agent: AgentId, start: AttemptStart): Unit = record {
    val result = start match {
      case AttemptStart.Recorded(entry) =>
        // The wait (submit -> first start) is observed only for the first attempt.
        entry.attempts.size match {
          // A size of exactly one means this start was the first, so retries never add a second
          // wait sample for the same entry.
          case 1 =>
            entry.attempts.headOption.foreach { first =>
              metrics.observe(
                AgentMetrics.QueueWait,
                Seq(AgentId.value(agent)),
                QueueDepth.age(entry.submittedAt, first.startedAt)
              )
            }
          case _ => ()
        }
        "recorded"
      case AttemptStart.Exhausted(_) => "exhausted"
      case AttemptStart.ThreadDeleted(entry) =>
        // This nested call has its own record wrapper, so a failure while counting the close does
        // not stop the attempts count below.
        entry.outcome.foreach(closed(agent, _))
        "thread_deleted"
    }
    metrics.increment(AgentMetrics.QueueAttempts, Seq(AgentId.value(agent), result))
  }

  /** Count one attempt plan by kind: start | recover | close. */
  def planned(agent: AgentId, plan: AttemptPlan): Unit = record {
    val name = plan match {
      case AttemptPlan.Start    => "start"
      case AttemptPlan.Recover  => "recover"
      case AttemptPlan.Close(_) => "close"
    }
    metrics.increment(AgentMetrics.QueuePlans, Seq(AgentId.value(agent), name))
  }

  /** Count a deferral, labelled by `reason`. */
  def deferred(agent: AgentId, reason: String): Unit = record {
    metrics.increment(AgentMetrics.QueueDeferrals, Seq(AgentId.value(agent), reason))
  }

  /** Count a lapse for the agent. */
  def lapsed(agent: AgentId): Unit = record(metrics.increment(AgentMetrics.QueueLapses, Seq(AgentId.value(agent))))

  /** Count a lost queue lease, labelled by `reason`. */
  def leaseLost(agent: AgentId, reason: String): Unit = record {
    metrics.increment(AgentMetrics.QueueLeaseLosses, Seq(AgentId.value(agent), reason))
  }

  /**
   * An entry reached a terminal outcome; the cause label is one of:
   * none | attempts_exhausted | run_failed | unrunnable | requested | thread_deleted.
   */
  def closed(agent: AgentId, outcome: EntryOutcome): Unit = record {
    val reason = outcome match {
      case EntryOutcome.Failed(FailureReason.RunFailed(_))     => "run_failed"
      case EntryOutcome.Failed(FailureReason.Unrunnable(_))    => "unrunnable"
      case EntryOutcome.Failed(FailureReason.AttemptsExhausted(_)) => "attempts_exhausted"
      case EntryOutcome.Cancelled(CancelReason.Requested(_))   => "requested"
      case EntryOutcome.Cancelled(CancelReason.ThreadDeleted)  => "thread_deleted"
      // Any other outcome is labelled "none"; outcome.state still tells such outcomes apart.
      case _                                                   => "none"
    }
    metrics.increment(AgentMetrics.QueueClosed, Seq(AgentId.value(agent), outcome.state, reason))
  }

  /**
   * Set open-work and oldest-wait gauges for each agent. Agents missing from `depths`
   * are published with `QueueDepth.empty`.
   */
  def depths(agents: Set[AgentId], depths: Map[AgentId, QueueDepth]): Unit = record {
    agents.foreach { agent =>
      // A missing agent gets QueueDepth.empty, so its gauges are overwritten rather than left at
      // the last value set.
      val d = depths.getOrElse(agent, QueueDepth.empty)
      metrics.set(AgentMetrics.QueueOpenEntries, Seq(AgentId.value(agent), "waiting"), d.waiting.toDouble)
      metrics.set(AgentMetrics.QueueOpenEntries, Seq(AgentId.value(agent), "leased"), d.leased.toDouble)
      // With no waiting entry the oldest-wait gauge reads 0.0.
      metrics.set(AgentMetrics.QueueOldest, Seq(AgentId.value(agent)), d.oldestWaiting.fold(0.0)(seconds))
    }
  }

  /** One sweep pass's outcome: failed, skipped, or done (with its counts). */
  def swept(report: Either[_, SweepReport]): Unit = record {
    report match {
      case Left(_) => metrics.increment(AgentMetrics.SweepPasses, Seq("failed"))
      case Right(r) =>
        if (r.skipped) metrics.increment(AgentMetrics.SweepPasses, Seq("skipped"))
        else {
          metrics.increment(AgentMetrics.SweepPasses, Seq("done"))
          // Counts are added only for completed passes; skipped and failed passes add nothing
          // here.
          metrics.increment(AgentMetrics.SweepExamined, Seq.empty, r.examined.toDouble)
          metrics.increment(AgentMetrics.SweepTombstones, Seq.empty, r.tombstones.toDouble)
          metrics.increment(AgentMetrics.SweepEntries, Seq.empty, r.entries.toDouble)
        }
    }
  }

  /** One drain result: counts per aggregate label only. */
  def drained(report: DrainReport): Unit = record {
    // Empty lists still increment by 0.0.
    metrics.increment(AgentMetrics.DrainedRuns, Seq("finished"), report.finished.size.toDouble)
    metrics.increment(AgentMetrics.DrainedRuns, Seq("cancelled"), report.cancelled.size.toDouble)
    metrics.increment(AgentMetrics.DrainedRuns, Seq("abandoned"), report.abandoned.size.toDouble)
  }

  /**
   * For example, 1500 ms is 1,500,000,000 ns, which gives 1.5. FiniteDuration is bounded to Long
   * nanoseconds, so toNanos cannot overflow.
   */
  private def seconds(d: FiniteDuration): Double = d.toNanos / 1e9
}
