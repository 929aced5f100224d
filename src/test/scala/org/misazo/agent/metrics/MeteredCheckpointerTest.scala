/*
 * Checks that `MeteredCheckpointer` reports claim, renewal and commit outcomes, run starts and
 * ends, and run durations to a `MetricsCollector`, in call order. It wraps an in-memory
 * checkpointer driven by a manual clock, so lease expiry and durations are exact. The test drives
 * two competing runs through takeover, a lost renewal, a lost claim, a parent conflict and
 * completion.
 */
package org.misazo.agent.metrics

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.graph._
import org.misazo.agent.graph.StoreFixtures._
import org.misazo.metrics.{ Metric, MetricsCollector }

import scala.collection.mutable
import scala.concurrent.duration._

class MeteredCheckpointerTest {

  // Records each value as "name[labels]", and the durations of finished runs.
  private final class Recording extends MetricsCollector {
    val seen      = mutable.ArrayBuffer.empty[String]
    val durations = mutable.ArrayBuffer.empty[FiniteDuration]
    def increment(c: Metric.Counter, labels: Seq[String], amount: Double): Unit = seen += s"${c.name}${labels.mkString("[", ",", "]")}"
    def observe(t: Metric.Timer, labels: Seq[String], d: FiniteDuration): Unit = {
      seen += s"${t.name}${labels.mkString("[", ",", "]")}"
      // Only the run-duration timer's values are kept, which lets the test check the measured time
      // exactly.
      if (t == AgentMetrics.RunDuration) durations += d
    }
    def set(g: Metric.Gauge, labels: Seq[String], value: Double): Unit = ()
  }

  @Test def countsClaimsAndCommitsByOutcomeAndTimesRuns(): Unit = {
    val clock   = new MutableClock()
    val metrics = new Recording
    val store   = MeteredCheckpointer(new InMemoryCheckpointer(clock), metrics)
    val t       = ThreadId("t")
    // Each claim holds a 10-second lease.
    def claim(run: String) = store.claim(t, ClaimRequest(RunId(run), None, 10.seconds))
    def commit(c: RunClaim, id: String, parent: Option[String], status: CheckpointStatus, event: RunEvent) =
      store.commit(t, Commit(c.token, Some(checkpoint(id, t, c.runId, parent, clock.instant(), status = status)), Vector(event)))
    val a = ok(claim("a"))
    // Run "a" still holds the lease, so this claim is reported as busy.
    claim("b")
    // 11 seconds passes the 10-second lease, so "b" takes the thread over.
    clock.advance(11.seconds)
    val b = ok(claim("b"))
    // "a" lost its claim, so the renewal is counted as lost, and its commit below as claim_lost.
    store.renew(t, a.token, 10.seconds)
    commit(a, "c1", None, CheckpointStatus.Running, RunEvent.RunStarted("g", ujson.Null))
    // This start commit produces both the ok commit and the runs.started metric.
    ok(commit(b, "c1", None, CheckpointStatus.Running, RunEvent.RunStarted("g", ujson.Null)))
    clock.advance(3.seconds)
    // Omitting the parent "c1" makes this commit a conflict.
    commit(b, "c2", None, CheckpointStatus.Completed, RunEvent.RunCompleted)
    ok(commit(b, "c2", Some("c1"), CheckpointStatus.Completed, RunEvent.RunCompleted))
    assertEquals(
      Seq(
        "llm4s.agent.claims[acquired]", "llm4s.agent.claims[busy]", "llm4s.agent.claims[taken_over]",
        "llm4s.agent.claim.renewals[lost]", "llm4s.agent.commit.duration[claim_lost]",
        "llm4s.agent.commit.duration[ok]", "llm4s.agent.runs.started[g,start]", "llm4s.agent.commit.duration[conflict]",
        "llm4s.agent.commit.duration[ok]", "llm4s.agent.runs.ended[g,completed]", "llm4s.agent.run.duration[g,completed]"
      ),
      metrics.seen.toSeq
    )
    // The run lasted 3 seconds by the manual clock, from its start commit to its completed commit.
    assertEquals(Seq(3.seconds), metrics.durations.toSeq)
  }
}
