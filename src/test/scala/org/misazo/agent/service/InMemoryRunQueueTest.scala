/*
 * Drives the in-memory run queue by hand, with no worker running. The store is built on a mutable
 * clock and supplies the queue, so advancing the clock moves lease expiry exactly. Each test
 * submits entries for one thread and one agent and takes them under one-minute leases. It then
 * makes the calls in the order take, renew, record attempt, close, and checks what each call
 * returns. The last test also claims the thread and commits checkpoints through the store, to show
 * how a run's checkpoint admits its entry and selects the attempt plan.
 */
package org.misazo.agent.service

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.AgentId
import org.misazo.agent.graph.{ Interrupt as _, _ }
import org.misazo.agent.graph.StoreFixtures._
import org.misazo.agent.service.BusyThreadPolicy.{ Enqueue, Interrupt, Reject }
import org.misazo.error.ValidationError

import scala.concurrent.duration._

class InMemoryRunQueueTest {

  /**
   * Shared with the store, so every expiry the queue computes is measured from this clock's
   * instant.
   */
  private val clock = new MutableClock()
  private val store = new InMemoryCheckpointer(clock)
  private val queue = store.runQueue
  private val agent = AgentId.unsafe("agent")
  private val t     = ThreadId("t")

  /**
   * Only the policy and the text vary; the thread, the agent and the other submission settings
   * stay fixed.
   */
  private def submit(policy: BusyThreadPolicy, text: String = "hi") =
    queue.submit(Submission(t, agent, QueuedInput.query(text), policy = policy))
  /**
   * Returns None when no open entry of the agent can be leased; an error from the take itself
   * fails the test through ok.
   */
  private def take(holder: String = "w"): Option[LeasedEntry] = ok(queue.take(TakeRequest(holder, Set(agent), 1.minute, Set.empty)))

  @Test def anEntryIsTakenRenewedAndClosed(): Unit = {
    val ticket = ok(submit(Reject))
    // The first entry in an empty queue is at position 0.
    assertEquals(Some(0), ticket.position)
    val leased = take().get
    assertEquals(ticket.entryId, leased.entry.id)
    clock.advance(30.seconds)
    val renewed = ok(queue.renew(leased.lease, 1.minute))
    // A renewal counts from now, not from the old expiry: a lease taken at T expires at T+60s, and
    // renewing at T+30s moves it to T+90s.
    assertEquals(clock.instant().plusSeconds(60), renewed.expiresAt)
    ok(queue.recordAttempt(renewed, RunId("r1")))
    val done = EntryOutcome.Done(Some("c1"), Some(CheckpointStatus.Completed))
    assertEquals(Some(done), ok(queue.close(renewed, done)).outcome)
    // The entry is already closed, so this returns at once; the one second is only an upper bound.
    assertEquals(Some(done), ok(queue.awaitClosed(None, ticket.entryId, 1.second)).outcome)
    // Once the entry is closed, a renewal fails with EntryClosed, and the error carries the
    // recorded outcome.
    assertEquals(Left(QueueError.EntryClosed(ticket.entryId, done)), queue.renew(renewed, 1.minute))
    assertEquals(None, take())
  }

  /**
   * The leased entry has not recorded an attempt, which is what lets a later Interrupt submission
   * on the same thread outrank it.
   */
  @Test def anInterruptOutranksALeasedEntryThatHasNotStarted(): Unit = {
    ok(submit(Enqueue))
    val lease  = take().get.lease
    val urgent = ok(submit(Interrupt, "urgent"))
    // The outranked entry still holds its lease, so nothing of the thread is taken meanwhile,
    assertEquals(None, take("other"))
    // and its holder learns on recording an attempt that the newcomer has the thread.
    assertTrue(queue.recordAttempt(lease, RunId("r1")).left.exists(_.isInstanceOf[QueueError.LeaseLost]))
    // After the old holder has been told LeaseLost, the urgent entry is the one another holder
    // takes.
    assertEquals(urgent.entryId, take("other").get.entry.id)
  }

  @Test def aLapsedLeaseIsTakenOverAndTheAttemptBudgetHolds(): Unit = {
    // With maxAttempts = 1, the single attempt is spent as soon as r1 is recorded.
    ok(queue.submit(Submission(t, agent, QueuedInput.query("hi"), maxAttempts = 1)))
    val first = take("w1").get.lease
    ok(queue.recordAttempt(first, RunId("r1")))
    // Two minutes is past the one-minute lease, so the next take finds an expired lease and hands
    // the entry to w2.
    clock.advance(2.minutes)
    val second = take("w2").get
    assertTrue(second.expiredLease)
    assertTrue(queue.renew(first, 1.minute).left.exists(_.isInstanceOf[QueueError.LeaseLost]))
    // The test expects releasing the lapsed lease to succeed, even though its renewal fails.
    assertEquals(Right(()), queue.release(first))
    // A run id names one attempt only, and the budget of one attempt is spent.
    assertTrue(queue.recordAttempt(second.lease, RunId("r1")).left.exists(_.isInstanceOf[ValidationError]))
    // A fresh run id is accepted, but it is reported as Exhausted rather than recorded as a start.
    assertTrue(ok(queue.recordAttempt(second.lease, RunId("r2"))).isInstanceOf[AttemptStart.Exhausted])
  }

  @Test def aRunsCheckpointAdmitsItsEntryWhosePlanThenFollowsTheThread(): Unit = {
    ok(submit(Enqueue))
    val lease = take().get.lease
    val run   = RunId("r1")
    // A result other than Recorded makes the match yield true, so the assertion also fails when no
    // attempt was recorded.
    assertFalse(ok(queue.recordAttempt(lease, run)) match { case AttemptStart.Recorded(e) => e.admitted; case _ => true })
    // The claim uses the same run id as the recorded attempt; committing c1 under it is what marks
    // the entry admitted.
    val c    = ok(store.claim(t, ClaimRequest(run, None, 1.minute)))
    val c1   = checkpoint("c1", t, run, None, clock.instant())
    ok(store.commit(t, Commit(c.token, Some(c1), Vector.empty)))
    val entry = ok(queue.openEntries(None, t)).head
    assertTrue(entry.admitted)
    val c2 = checkpoint("c2", t, run, Some("c1"), clock.instant(), status = CheckpointStatus.Completed)
    // While the latest checkpoint is still the admitted c1, the plan is Recover; a Completed c2
    // after it closes the entry as Done naming c2.
    assertEquals(AttemptPlan.Recover, AttemptPlan.of(entry, Some(c1), Some(c1)))
    assertEquals(AttemptPlan.Close(EntryOutcome.Done(Some("c2"), Some(CheckpointStatus.Completed))), AttemptPlan.of(entry, Some(c1), Some(c2)))
    assertTrue(AttemptPlan.of(entry, Some(c1), Some(c2.copy(status = CheckpointStatus.Failed))) match {
      case AttemptPlan.Close(EntryOutcome.Failed(FailureReason.RunFailed(_))) => true; case _ => false })
    // With neither an admitted nor a latest checkpoint, the thread is treated as deleted.
    assertEquals(AttemptPlan.Close(EntryOutcome.Cancelled(CancelReason.ThreadDeleted)), AttemptPlan.of(entry, None, None))
    // A new entry that was never admitted gets Start, even though the thread already has
    // checkpoint c1.
    assertEquals(AttemptPlan.Start, AttemptPlan.of(ok(queue.entry(None, ok(submit(Enqueue, "next")).entryId)), None, Some(c1)))
  }
}
