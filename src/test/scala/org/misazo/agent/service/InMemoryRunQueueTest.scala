package org.misazo.agent.service

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.ThrowingSupplier
import org.misazo.agent.AgentId
import org.misazo.agent.graph.{ Interrupt as _, _ }
import org.misazo.agent.graph.StoreFixtures._
import org.misazo.agent.service.BusyThreadPolicy.{ Enqueue, Interrupt, Reject }
import org.misazo.error.ValidationError
import upickle.default.{ read, write }

import java.time.Duration
import scala.concurrent.duration._

class InMemoryRunQueueTest {

  private val clock = new MutableClock()
  private val store = new InMemoryCheckpointer(clock)
  private val queue = store.runQueue
  private val agent = AgentId.unsafe("agent")
  private val t     = ThreadId("t")

  private def submit(policy: BusyThreadPolicy, text: String = "hi", key: Option[String] = None, tenant: Option[TenantId] = None) =
    queue.submit(Submission(t, agent, QueuedInput.query(text), tenant, policy, key.map(SubmissionKey.unsafe)))
  private def take(holder: String = "w"): Option[LeasedEntry] = ok(queue.take(TakeRequest(holder, Set(agent), 1.minute, Set.empty)))

  @Test def anEntryIsTakenRenewedAndClosed(): Unit = {
    val ticket = ok(submit(Reject))
    assertEquals(Some(0), ticket.position)
    val leased = take().get
    assertEquals(ticket.entryId, leased.entry.id)
    clock.advance(30.seconds)
    val renewed = ok(queue.renew(leased.lease, 1.minute))
    assertEquals(clock.instant().plusSeconds(60), renewed.expiresAt)
    ok(queue.recordAttempt(renewed, RunId("r1")))
    val done = EntryOutcome.Done(Some("c1"), Some(CheckpointStatus.Completed))
    assertEquals(Some(done), ok(queue.close(renewed, done)).outcome)
    assertEquals(Some(done), ok(queue.awaitClosed(None, ticket.entryId, 1.second)).outcome)
    assertEquals(Left(QueueError.EntryClosed(ticket.entryId, done)), queue.renew(renewed, 1.minute))
    assertEquals(None, take())
  }

  @Test def busyThreadPoliciesRefuseQueueOrPreempt(): Unit = {
    // A live claim held outside the queue makes Reject refuse, though nothing is queued.
    val claim = ok(store.claim(t, ClaimRequest(RunId("outside"), None, 1.minute)))
    assertTrue(submit(Reject).left.exists(_.isInstanceOf[GraphError.ThreadBusy]))
    ok(store.release(t, claim.token))
    val running = ok(submit(Reject))
    val lease   = take().get.lease
    ok(queue.recordAttempt(lease, RunId("r1")))
    assertTrue(submit(Reject).left.exists(_.isInstanceOf[GraphError.ThreadBusy]))
    val queued = ok(submit(Enqueue, "second"))
    assertEquals(Some(1), queued.position)
    // An Interrupt goes ahead of the queued work, closes an earlier queued Interrupt, and asks the running one to stop.
    val first = ok(submit(Interrupt, "third"))
    assertEquals(Some(1), first.position)
    val second = ok(submit(Interrupt, "fourth"))
    assertEquals(Vector(first.entryId -> Some(EntryOutcome.Interrupted(Some(second.entryId)))), second.interrupted.map(e => e.id -> e.outcome))
    assertEquals(Some(StopRequest.Interrupt(second.entryId)), ok(queue.renew(lease, 1.minute)).stop)
    assertEquals(Vector(running.entryId, second.entryId, queued.entryId), ok(queue.openEntries(None, t)).map(_.id))
    // One thread runs one entry at a time: nothing else is taken while its active entry is leased.
    assertEquals(None, take("other"))
  }

  @Test def anInterruptOutranksALeasedEntryThatHasNotStarted(): Unit = {
    ok(submit(Enqueue))
    val lease  = take().get.lease
    val urgent = ok(submit(Interrupt, "urgent"))
    // The outranked entry still holds its lease, so nothing of the thread is taken meanwhile,
    assertEquals(None, take("other"))
    // and its holder learns on recording an attempt that the newcomer has the thread.
    assertTrue(queue.recordAttempt(lease, RunId("r1")).left.exists(_.isInstanceOf[QueueError.LeaseLost]))
    assertEquals(urgent.entryId, take("other").get.entry.id)
  }

  @Test def aSubmissionKeyDedupesPerTenantAndRefusesOtherContent(): Unit = {
    val first = ok(submit(Enqueue, key = Some("k")))
    assertEquals(Ticket(first.entryId, t, Some(0), existing = true), ok(submit(Enqueue, key = Some("k"))))
    assertEquals(Left(QueueError.SubmissionKeyReused(SubmissionKey.unsafe("k"), first.entryId)), submit(Enqueue, "other", key = Some("k")))
    assertFalse(ok(submit(Enqueue, key = Some("k"), tenant = Some(TenantId("acme")))).existing)
    val ids = (first.entryId, SubmissionKey.unsafe("k"))
    // The codecs once referred to themselves and spun forever, hence the preemptive timeout.
    assertEquals(ids, assertTimeoutPreemptively(Duration.ofSeconds(5), (() => read[(EntryId, SubmissionKey)](write(ids))): ThrowingSupplier[(EntryId, SubmissionKey)]))
  }

  @Test def cancelClosesQueuedEntriesAndAsksTheRunningOneToStop(): Unit = {
    val running = ok(submit(Enqueue))
    val lease   = take().get.lease
    ok(queue.recordAttempt(lease, RunId("r1")))
    val queued = ok(submit(Enqueue, "second"))
    val reason = CancelReason.Requested(Some("enough"))
    // Another tenant's entry is not there to be cancelled.
    assertEquals(Left(QueueError.TicketExpired(running.entryId)), queue.cancel(Some(TenantId("rival")), CancelTarget.Entry(running.entryId), reason))
    val cancelled = ok(queue.cancel(None, CancelTarget.Thread(t), reason))
    assertEquals(Vector(queued.entryId -> Some(EntryOutcome.Cancelled(reason))), cancelled.closedEntries.map(e => e.id -> e.outcome))
    val stop = ok(queue.renew(lease, 1.minute)).stop
    assertEquals(Some(StopRequest.Cancel(reason)), stop)
    assertEquals(Some(EntryOutcome.Cancelled(reason)), ok(queue.close(lease, stop.get.outcome)).outcome)
  }

  @Test def aLapsedLeaseIsTakenOverAndTheAttemptBudgetHolds(): Unit = {
    ok(queue.submit(Submission(t, agent, QueuedInput.query("hi"), maxAttempts = 1)))
    val first = take("w1").get.lease
    ok(queue.recordAttempt(first, RunId("r1")))
    clock.advance(2.minutes)
    val second = take("w2").get
    assertTrue(second.expiredLease)
    assertTrue(queue.renew(first, 1.minute).left.exists(_.isInstanceOf[QueueError.LeaseLost]))
    assertEquals(Right(()), queue.release(first))
    // A run id names one attempt only, and the budget of one attempt is spent.
    assertTrue(queue.recordAttempt(second.lease, RunId("r1")).left.exists(_.isInstanceOf[ValidationError]))
    assertTrue(ok(queue.recordAttempt(second.lease, RunId("r2"))).isInstanceOf[AttemptStart.Exhausted])
  }

  @Test def aRunsCheckpointAdmitsItsEntryWhosePlanThenFollowsTheThread(): Unit = {
    ok(submit(Enqueue))
    val lease = take().get.lease
    val run   = RunId("r1")
    assertFalse(ok(queue.recordAttempt(lease, run)) match { case AttemptStart.Recorded(e) => e.admitted; case _ => true })
    val c    = ok(store.claim(t, ClaimRequest(run, None, 1.minute)))
    val c1   = checkpoint("c1", t, run, None, clock.instant())
    ok(store.commit(t, Commit(c.token, Some(c1), Vector.empty)))
    val entry = ok(queue.openEntries(None, t)).head
    assertTrue(entry.admitted)
    val c2 = checkpoint("c2", t, run, Some("c1"), clock.instant(), status = CheckpointStatus.Completed)
    assertEquals(AttemptPlan.Recover, AttemptPlan.of(entry, Some(c1), Some(c1)))
    assertEquals(AttemptPlan.Close(EntryOutcome.Done(Some("c2"), Some(CheckpointStatus.Completed))), AttemptPlan.of(entry, Some(c1), Some(c2)))
    assertTrue(AttemptPlan.of(entry, Some(c1), Some(c2.copy(status = CheckpointStatus.Failed))) match {
      case AttemptPlan.Close(EntryOutcome.Failed(FailureReason.RunFailed(_))) => true; case _ => false })
    assertEquals(AttemptPlan.Close(EntryOutcome.Cancelled(CancelReason.ThreadDeleted)), AttemptPlan.of(entry, None, None))
    assertEquals(AttemptPlan.Start, AttemptPlan.of(ok(queue.entry(None, ok(submit(Enqueue, "next")).entryId)), None, Some(c1)))
  }
}
