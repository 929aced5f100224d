/*
 * Checks rules of the queue service through the shared ServiceFixture. The attempt plan is checked
 * as a table of entry, admitted checkpoint and latest checkpoint, with no run. Lease loss is
 * staged by wrapping the store's run queue in a Java dynamic proxy. The proxy forwards every call
 * except the renewals it chooses to refuse, while a live worker runs a held tool. Stop precedence
 * uses a worker and the submitter's cancel on a running entry and on one a drain handed back.
 * Validation goes through the Submission, SubmissionKey, AgentWorker and WorkerSettings factories,
 * each returning Left with the problems found.
 */
package org.misazo.agent.service

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.AgentId
import org.misazo.agent.graph._
import org.misazo.agent.metrics.AgentMetrics
import org.misazo.error.ValidationError
import org.misazo.trace.TraceContext

import java.lang.reflect.Proxy
import java.time.Instant
import java.util.concurrent.atomic.{ AtomicBoolean, AtomicLong }

/** The rules the service's jobs rest on: the attempt plan, lease loss, stop precedence, submission validation. */
class ServiceRulesTest extends ServiceFixture {
  import ServiceFixture._

  @Test def attemptPlanRestartsRecoversOrClosesByWhereTheThreadStands(): Unit = {
    // Builds a stored entry with fixed id, thread, agent and a budget of two attempts; only the
    // admitted flag and the input vary.
    def entry(admitted: Boolean, input: QueuedInput = QueuedInput.query("q")) = QueueEntry.stored(
      EntryId.unsafe(1), ThreadId("t"), AgentId.unsafe("a"), None, input, BusyThreadPolicy.Enqueue, None, 2, None,
      Instant.EPOCH, Vector.empty, admitted, None, None, None, None, None, None, None)
    // Builds a checkpoint with the given id and status over an empty snapshot, which is enough for
    // the plan to read.
    def at(id: String, status: CheckpointStatus) = Some(Checkpoint(id, "t", "r", status, None, None, Instant.EPOCH,
      GraphSnapshot("g", "1", "f", Map.empty, Vector.empty, Vector.empty, Vector.empty, Map.empty, None), None, None))
    import AttemptPlan.{ Close, Recover }
    import CheckpointStatus.{ Completed, Failed, Running }
    // The cells the queue's own tests leave: a recover input, a thread read without its hand-off, a lost hand-off.
    val cases = Vector(
      (entry(false, QueuedInput.Recover), None, at("b", Running)) -> Recover,
      (entry(true), None, at("b", Completed))                     -> Close(EntryOutcome.Done(Some("b"), Some(Completed))),
      (entry(true), at("b", Failed), at("b", Failed))             -> Close(EntryOutcome.Failed(FailureReason.RunFailed("the thread's run failed at checkpoint b"))),
      (entry(true), at("a", Running), None)                       -> Close(EntryOutcome.Cancelled(CancelReason.ThreadDeleted))
    )
    // The message names the admitted and latest checkpoints, so a failing row can be identified.
    for (((e, admitted, latest), plan) <- cases) assertEquals(plan, AttemptPlan.of(e, admitted, latest), s"$admitted / $latest")
  }

  @Test def aLostLeaseCancelsTheRunAndWritesNothingUntilTheEntryIsRetaken(): Unit = {
    // Renewals of the entry's first lease are refused once `refuse` is set.
    val (refuse, first) = (new AtomicBoolean(false), new AtomicLong(-1))
    // Every RunQueue method goes through this handler, which forwards to the store's real queue
    // unless it refuses a renewal.
    val queue = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[RunQueue]), (_, method, raw) => {
      // Java passes null rather than an empty array for methods without arguments, so this guards
      // the forwarding call.
      val args = Option(raw).getOrElse(Array.empty[AnyRef])
      args.headOption.collect { case l: Lease if method.getName == "renew" => l } match {
        // The first renewal ever seen stores its token in `first` through compareAndSet from -1.
        // Only that token is refused, and only once `refuse` is set, so a lease taken later with a
        // new token renews normally.
        case Some(l) if { first.compareAndSet(-1, l.token.value); refuse.get && l.token.value == first.get } =>
          Left(QueueError.LeaseLost(l.entryId, l.token, None))
        // The argument array is spread into Method.invoke's varargs.
        case _ => method.invoke(store.runQueue, args*)
      }
    }).asInstanceOf[RunQueue]
    // The trailing () applies the default settings unchanged.
    worker(queue = queue)()
    val t    = ThreadId("lost")
    // The hold tool waits at the gate and returns a+b, so a completed run ends with the message
    // "5".
    val lost = submit(t, ask("hold", 2, 3))
    started()
    // Refusals are armed only after the running lease has renewed, so `first` surely holds that
    // lease's token.
    relayed(lost) // renewed while it runs
    refuse.set(true)
    // After the refused renewal, the worker cancels the run, and RunCancelled becomes the thread's
    // last event.
    eventually(ok(store.eventsAfter(t, 0, 100)).lastOption.exists(_.event.isInstanceOf[RunEvent.RunCancelled]))
    val left = entry(lost) // neither closed nor released: the lease is left to lapse
    // The entry stays open with its holder and one attempt, because the worker neither closed it
    // nor released it.
    assertEquals((true, true, 1), (left.isOpen, left.leaseHolder.isDefined, left.attempts.size))
    assertEquals(1.0, counts(AgentMetrics.QueueLeaseLosses, "alpha", "refused"))
    // The gate is opened for the next attempt, which runs once the old lease has lapsed and the
    // entry is taken again.
    gate.countDown()
    val done = closed(lost)
    // Two attempts: the cancelled one, then the one that completes with 2+3.
    assertEquals((true, 2), (isDone(done), done.attempts.size))
    assertEquals("5", lastMessage(latest(t)))
    assertEquals(1.0, counts(AgentMetrics.QueueLeaseExpiries, "alpha"))
  }

  @Test def aCancelOutranksAnInterruptAndAStopMadeBetweenLeasesSettlesWithoutARun(): Unit = {
    val first   = worker()()
    val t       = ThreadId("stops")
    val running = submit(t, ask("hold", 1, 1))
    started()
    // The newer entry's Interrupt policy records a stop request on the running entry, as the
    // eventually check confirms.
    val newer = submit(t, "answer newer", BusyThreadPolicy.Interrupt)
    eventually(entry(running).stopRequest.contains(StopRequest.Interrupt(newer.entryId)))
    relayed(running) // the interrupt waits for the running step to end
    // The cancel arrives after the interrupt request, and the entry closes as Cancelled with the
    // given reason rather than as Interrupted.
    ok(submitter.cancel(None, CancelTarget.Entry(running.entryId), Some("changed my mind")))
    assertEquals(Some(EntryOutcome.Cancelled(CancelReason.Requested(Some("changed my mind")))), closed(running).outcome)
    assertTrue(ok(store.history(t, None, 50)).exists(_.outcome.contains(RunOutcome.Failed(AgentWorker.CancelledKind, "the run was cancelled: changed my mind"))))
    // The interrupter itself is unaffected and still runs to completion.
    assertTrue(isDone(closed(newer)))
    // An entry handed back by a drain and cancelled meanwhile is settled by the next worker, with no new attempt.
    val u    = ThreadId("between")
    val back = submit(u, ask("hold", 1, 1))
    started()
    // Draining the first worker hands the held entry back, and the report lists it as cancelled.
    assertEquals(Vector(back.entryId), first.shutdown().cancelled)
    ok(submitter.cancel(None, CancelTarget.Thread(u)))
    // No worker holds the entry at this point, so the cancel is only recorded as the entry's stop
    // request.
    assertEquals(Some(StopRequest.Cancel(CancelReason.Requested(None))), entry(back).stopRequest)
    worker()()
    val settled = closed(back)
    // The next worker settles the entry from the recorded cancel, without starting a second
    // attempt.
    assertEquals((Some(EntryOutcome.Cancelled(CancelReason.Requested(None))), 1), (settled.outcome, settled.attempts.size))
    // Settling still writes a Failed checkpoint carrying the cancelled-result message.
    assertEquals((CheckpointStatus.Failed, AgentWorker.CancelledResult), (latest(u).status, lastMessage(latest(u))))
  }

  @Test def submissionsAndWorkersAreValidatedListingEveryProblem(): Unit = {
    val t = ThreadId("t")
    // The factory reports the bad budget as a Left listing the problem, where withMaxAttempts
    // throws instead.
    assertEquals(Left(ValidationError("submission", Seq("maxAttempts must be at least 1, was 0"))),
      Submission.of(t, alpha.id, QueuedInput.query("q"), maxAttempts = 0))
    val s = Submission(t, alpha.id, QueuedInput.query("q"))
    assertThrows(classOf[IllegalArgumentException], () => s.withMaxAttempts(0))
    // Retry budget and tracing do not make a submission another one; its key, policy and input do.
    assertTrue(s.sameAs(s.withMaxAttempts(9).withTraceContext(TraceContext("trace", "span"))))
    assertFalse(s.sameAs(s.withSubmissionKey(ok(SubmissionKey.of("k")))))
    assertFalse(s.sameAs(s.withPolicy(BusyThreadPolicy.Interrupt)))
    assertFalse(s.sameAs(Submission(t, alpha.id, QueuedInput.query("other"))))
    // A 201-character key and an empty key are both rejected.
    assertTrue(SubmissionKey.of("k" * 201).isLeft && SubmissionKey.of("").isLeft)
    // An empty agent list is refused, and a repeated agent is named in the error.
    assertTrue(AgentWorker(store.runQueue, store, Nil).left.exists(_.message.contains("at least one agent")))
    assertTrue(AgentWorker(store.runQueue, store, Seq(QueuedAgent(alpha), QueuedAgent(beta), QueuedAgent(alpha))).left.exists(_.message.contains("given twice: alpha")))
    // Zero concurrency, a zero poll interval and a blank label are three separate problems, and
    // all three are reported together.
    WorkerSettings.of(concurrency = 0, pollInterval = scala.concurrent.duration.Duration.Zero, label = Some(" ")) match {
      case Left(ValidationError("worker", problems)) => assertEquals(3, problems.size)
      case other                                     => fail(s"settings: $other")
    }
  }
}
