/*
 * Exercises InMemoryCheckpointer and its run queue through a clock moved by hand, so that claims,
 * leases and ages lapse only when a test advances it. A test claims a thread to get a token,
 * commits checkpoints chained by parent id and numbered events under that token, and then reads
 * back history, events or thread pages, or prunes and sweeps. JUnit 5 by default builds a fresh
 * instance for each test method, so every test starts with its own empty store and its own clock.
 */
package org.misazo.agent.graph

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.AgentId
import org.misazo.agent.service._
import org.misazo.error.ValidationError
import org.misazo.types.Result

import java.time.{ Clock, Instant, ZoneId, ZoneOffset }
import scala.concurrent.duration._

/** A clock the tests move by hand, so that claims, leases and ages lapse when a test says. */
final class MutableClock(var now: Instant = Instant.parse("2026-01-01T00:00:00Z")) extends Clock {
  def getZone: ZoneId                  = ZoneOffset.UTC
  /**
   * The zone is ignored and the same instance returned, so a clock derived this way still follows
   * advance.
   */
  override def withZone(zone: ZoneId): Clock = this
  def instant(): Instant               = now
  /**
   * Adds the duration in nanoseconds to now. Nothing else moves this clock.
   */
  def advance(d: FiniteDuration): Unit = now = now.plusNanos(d.toNanos)
}

object StoreFixtures {

  /**
   * Unwraps a Result, or fails the test with the formatted error, so a setup step that should
   * succeed stops the test at once.
   */
  def ok[A](r: Result[A]): A = r.fold(e => throw new AssertionError(e.formatted), identity)

  /**
   * Builds a checkpoint around an empty snapshot. Only the id, thread, run, parent, time, tenant
   * and status vary, which is all these tests need.
   */
  def checkpoint(id: String, thread: ThreadId, run: RunId, parent: Option[String], at: Instant,
                 tenant: Option[String] = None, status: CheckpointStatus = CheckpointStatus.Running): Checkpoint =
    Checkpoint(id, thread.value, run.value, status, None, None, at,
      GraphSnapshot("g", "1", "fp", Map.empty, Vector.empty, Vector.empty, Vector.empty, Map.empty, None), tenant, parent)
}

class InMemoryCheckpointerTest {
  import StoreFixtures._

  private val clock = new MutableClock()
  private val store = new InMemoryCheckpointer(clock)
  private val t     = ThreadId("t")

  /**
   * Every claim asks for a 30-second lease, so advancing the clock 31 seconds lets it lapse.
   */
  private def request(run: String, tenant: Option[String] = None) = ClaimRequest(RunId(run), tenant.map(TenantId(_)), 30.seconds)
  private def claim(thread: ThreadId, run: String, tenant: Option[String] = None): RunClaim = ok(store.claim(thread, request(run, tenant)))
  private def put(c: RunClaim, id: String, parent: Option[String], events: RunEvent*): Result[Vector[EventRecord]] =
    putAs(c, id, parent, None, events*)
  /**
   * Commits under the claim's token a checkpoint stamped with the clock's current instant; put is
   * the same commit with no tenant.
   */
  private def putAs(c: RunClaim, id: String, parent: Option[String], tenant: Option[String], events: RunEvent*) =
    store.commit(c.threadId, Commit(c.token, Some(checkpoint(id, c.threadId, c.runId, parent, clock.instant(), tenant)), events.toVector))
  /**
   * Up to ten checkpoint ids, newest first, as history returns them.
   */
  private def ids(thread: ThreadId): Vector[String] = ok(store.history(thread, None, 10)).map(_.id)

  /**
   * Once claim b takes over, every later use of a's token (renew, commit or release) is rejected
   * as StaleClaim naming that token, and the takeover records run a.
   */
  @Test def aLapsedClaimIsTakenOverAndItsOldTokenFencedOff(): Unit = {
    val a = claim(t, "a")
    // While a's claim is live, a second run is turned away as busy.
    assertTrue(store.claim(t, request("b")).left.exists(_.isInstanceOf[GraphError.ThreadBusy]))
    clock.advance(31.seconds)
    // Lapsed but not yet taken over, the claim still writes: only a takeover ends it.
    ok(put(a, "c1", None))
    val b = claim(t, "b")
    assertEquals(Some(RunId("a")), b.takenOverFrom)
    val stale = Left(GraphError.StaleClaim("t", Some(a.token)))
    assertEquals(stale, store.renew(t, a.token, 30.seconds))
    assertEquals(stale, put(a, "c2", Some("c1")))
    assertEquals(stale, store.release(t, a.token))
    // The new claim continues the chain from c1, even though the fenced run wrote c1.
    ok(store.commit(t, Commit(b.token, Some(checkpoint("c2", t, b.runId, Some("c1"), clock.instant())), Vector.empty)))
    assertEquals(Vector("c2", "c1"), ids(t))
  }

  /**
   * Events are numbered from 1 in commit order, latest.lastSeq holds the highest number, and
   * eventsAfter(n) returns only events with a higher seq.
   */
  @Test def commitsNumberTheirEventsAndWakeAWaitingReader(): Unit = {
    val c      = claim(t, "a")
    val stored = ok(put(c, "c1", None, RunEvent.RunStarted("g", ujson.Null), RunEvent.Custom("note", 1, ujson.Str("x"))))
    assertEquals(Vector(1L, 2L), stored.map(_.seq))
    assertEquals(stored, ok(store.eventsAfter(t, 0, 10)))
    assertEquals(Vector(2L), ok(store.eventsAfter(t, 1, 10)).map(_.seq))
    assertEquals(2L, ok(store.latest(t)).get.lastSeq)
    // With nothing past seq 2, the 50 ms wait ends empty on its timeout.
    assertEquals(Vector.empty, ok(store.awaitEventsAfter(t, 2, 10, 50.millis)))
    // This virtual thread commits one more event after 200 ms while the main thread waits up to 10
    // s. Returning in under 5 s shows the commit woke the reader, which receives seq 3.
    val writer = Thread.ofVirtual().start { () =>
      Thread.sleep(200)
      ok(store.commit(t, Commit(c.token, None, Vector(RunEvent.RunCompleted)))): Unit
    }
    val started = System.nanoTime()
    val woken   = ok(store.awaitEventsAfter(t, 2, 10, 10.seconds))
    assertTrue(System.nanoTime() - started < 5.seconds.toNanos, "the commit, not the timeout, ended the wait")
    assertEquals(Vector(3L -> RunEvent.RunCompleted), woken.map(r => r.seq -> r.event))
    writer.join()
  }

  @Test def historyPagesBackNewestFirstAndACommitMustFollowTheLatest(): Unit = {
    val c = claim(t, "a")
    ok(put(c, "c1", None)); ok(put(c, "c2", Some("c1"))); ok(put(c, "c3", Some("c2")))
    assertEquals(Vector("c3", "c2"), ok(store.history(t, None, 2)).map(_.id))
    // The cursor c2 continues strictly before it, leaving only c1. An unknown cursor is a
    // ValidationError.
    assertEquals(Vector("c1"), ok(store.history(t, Some("c2"), 2)).map(_.id))
    assertTrue(store.history(t, Some("gone"), 2).left.exists(_.isInstanceOf[ValidationError]))
    // c3 is the latest, so a commit whose parent is c2 conflicts; the error names the given parent
    // c2 and the latest c3.
    assertEquals(Left(GraphError.CheckpointConflict("t", Some("c2"), Some("c3"))), put(c, "c4", Some("c2")))
  }

  @Test def pruneAndSweepKeepWhatRetentionAndTheGuardAsk(): Unit = {
    val u  = ThreadId("u")
    // Timeline: on t, run r1 writes c1 at 0 and c2 at 1 min, then run r2 writes c3 at 2 and c4 at
    // 3 min. On u, d1 is written at 3 min and d2 at 13 min.
    val r1 = claim(t, "r1")
    ok(put(r1, "c1", None)); clock.advance(1.minute); ok(put(r1, "c2", Some("c1")))
    ok(store.release(t, r1.token))
    val r2 = claim(t, "r2")
    clock.advance(1.minute); ok(put(r2, "c3", Some("c2"))); clock.advance(1.minute); ok(put(r2, "c4", Some("c3")))
    val r3 = claim(u, "r3")
    ok(put(r3, "d1", None)); clock.advance(10.minutes); ok(put(r3, "d2", Some("d1")))
    // Keeping three checkpoints drops only c1, the oldest.
    ok(store.prune(t, RetentionPolicy(maxCheckpoints = Some(3))))
    assertEquals(Vector("c4", "c3", "c2"), ids(t))
    // Besides what the policy keeps, a sweep keeps the latest checkpoint of a run the guard retains.
    val newest = SweepPolicy(RetentionPolicy(maxCheckpoints = Some(1)), batchSize = 1)
    // With a batch of one, the sweep handles t alone: it keeps c4 as the newest and c2 as run r1's
    // latest, removes c3, and hands back t as the cursor for the next page.
    assertEquals(SweepPage(1, 1, Some(t)), ok(store.sweep(newest, None, SweepGuard.of(Map(t -> Set(RunId("r1")))))))
    assertEquals(Vector("c4", "c2"), ids(t))
    // An age bound drops the older checkpoints but never the latest; the walk ends on the last page.
    val young = SweepPolicy(RetentionPolicy(maxAge = Some(5.minutes)), batchSize = 1)
    // Resuming after t, the sweep reaches u at 13 min. d1, 10 min old, is past the 5-minute bound
    // and goes, d2 stays as the latest, and no further cursor is returned.
    assertEquals(SweepPage(1, 1, None), ok(store.sweep(young, Some(t), SweepGuard.none)))
    assertEquals(Vector("d2"), ids(u))
  }

  @Test def compactedEventsCannotBeReplayed(): Unit = {
    // Four events are stored with seq 1 to 4.
    ok(put(claim(t, "a"), "c1", None, Vector.fill(4)(RunEvent.RunCompleted)*))
    ok(store.prune(t, RetentionPolicy(maxEvents = Some(3))))
    // Keeping three events leaves seq 2 to 4, so a replay from 0 fails and names 2.
    assertEquals(Left(GraphError.ReplayUnavailable("t", 2)), store.eventsAfter(t, 0, 10))
    ok(store.compactEvents(t, 3))
    // Compacting to 3 moves the oldest stored seq to 3, so replay now works only from 2 onward.
    assertEquals(Left(GraphError.ReplayUnavailable("t", 3)), store.eventsAfter(t, 1, 10))
    assertEquals(Vector(3L, 4L), ok(store.eventsAfter(t, 2, 10)).map(_.seq))
  }

  @Test def threadsArePagedByCursorWithinOneTenant(): Unit = {
    val acme = Some("acme")
    // x and y are written at the same instant, so the cursor's thread id must break the tie.
    for (name <- Seq("x", "y")) ok(putAs(claim(ThreadId(name), "a", acme), s"$name-1", None, acme))
    clock.advance(1.second)
    val z = claim(ThreadId("z"), "a", acme)
    ok(putAs(z, "z-1", None, acme))
    ok(putAs(claim(ThreadId("w"), "a", Some("rival")), "w-1", None, Some("rival")))
    val query = ThreadQuery(Some(TenantId("acme")), limit = 2)
    val first = ok(store.threads(query))
    // Threads come newest first. At the shared instant y ranks above x, and w from the other
    // tenant never appears.
    assertEquals(Vector("z", "y"), first.threads.map(_.threadId.value))
    val second = ok(store.threads(query.withAfter(first.next)))
    // The cursor resumes the listing, and the last page returns no further cursor.
    assertEquals((Vector("x"), None), (second.threads.map(_.threadId.value), second.next))
    assertEquals(Left(GraphError.TenantMismatch("z", Some("rival"))), store.claim(ThreadId("z"), request("b", Some("rival"))))
    // Both claiming and committing under another tenant fail with TenantMismatch.
    assertEquals(Left(GraphError.TenantMismatch("z", acme)), putAs(z, "z-2", Some("z-1"), Some("rival")))
  }

  @Test def aDeletedThreadCancelsItsOpenEntryAndIsSweptOnceOld(): Unit = {
    val queue = store.runQueue
    val agent = AgentId.unsafe("agent")
    // Takes one entry for this agent on a one-minute lease, so advancing two minutes lets the
    // entry be taken again.
    def take() = ok(queue.take(TakeRequest("w", Set(agent), 1.minute, Set.empty))).get
    ok(queue.submit(Submission(t, agent, QueuedInput.query("hi"))))
    ok(queue.recordAttempt(take().lease, RunId("r1")))
    val c = claim(t, "r1")
    ok(put(c, "c1", None))
    ok(store.deleteThread(t, c.token, None))
    assertEquals(None, ok(store.latest(t)))
    // The run that was in flight must not write the deleted thread back.
    assertEquals(Left(GraphError.StaleClaim("t", None)), store.claim(t, request("r1")))
    clock.advance(2.minutes)
    val next = ok(queue.recordAttempt(take().lease, RunId("r2")))
    // The second attempt finds the thread deleted, and its entry is reported as cancelled for that
    // reason.
    val outcome = next match { case AttemptStart.ThreadDeleted(e) => e.outcome; case other => fail(s"not ThreadDeleted: $other") }
    assertEquals(Some(EntryOutcome.Cancelled(CancelReason.ThreadDeleted)), outcome)
    val tombstones = SweepPolicy(tombstoneAge = Some(1.hour))
    // The tombstone is only two minutes old against a one-hour bound, so nothing is reclaimed
    // until the clock passes it.
    assertEquals(0, ok(store.sweep(tombstones, None, SweepGuard.none)).reclaimed)
    clock.advance(2.hours)
    assertEquals(1, ok(store.sweep(tombstones, None, SweepGuard.none)).reclaimed)
  }
}
