package org.misazo.agent.service

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterEach, Test }
import org.misazo.agent.Agent
import org.misazo.agent.delegation.{ TaskRequest, TypedAgent }
import org.misazo.agent.graph._
import org.misazo.agent.graph.middleware._
import org.misazo.agent.graph.tool._
import org.misazo.agent.graph.toolloop.Messages
import org.misazo.agent.metrics.AgentMetrics
import org.misazo.error.{ ProcessingError, ValidationError }
import org.misazo.metrics.{ Metric, MetricsCollector }
import org.misazo.stubs.StandInModel
import org.misazo.toolapi.Schema
import org.misazo.types.Result
import upickle.default.ReadWriter

import java.time.Clock
import java.util.concurrent.{ ConcurrentHashMap, ConcurrentLinkedQueue, CountDownLatch, Semaphore, TimeUnit }
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration._

/** The run queue service's jobs, through a submitter and workers over the in-memory store, on the stand-in model. */
class ServiceTest extends ServiceFixture {
  import ServiceFixture._

  @Test def busyThreadPoliciesRejectQueueOrInterruptTheRunningEntry(): Unit = {
    worker()()
    val t       = ThreadId("busy")
    // The hold tool keeps this run busy until the gate opens near the end of the test.
    val running = submit(t, ask("hold", 1, 2), BusyThreadPolicy.Reject)
    started()
    // While the thread runs, this submission with no explicit policy is refused with ThreadBusy.
    assertTrue(submitter.submit(t, alpha.id, QueuedInput.query("again")).left.exists(_.isInstanceOf[GraphError.ThreadBusy]))
    val queued = submit(t, "answer queued")
    val first  = submit(t, "answer first", BusyThreadPolicy.Interrupt)
    val second = submit(t, "answer second", BusyThreadPolicy.Interrupt)
    // The second interrupter closes the first one, which was still waiting, and reports it as
    // interrupted.
    assertEquals(Vector(first.entryId), second.interrupted.map(_.id))
    // The running entry's stop request is replaced so that it names the latest interrupter.
    eventually(entry(running).stopRequest.contains(StopRequest.Interrupt(second.entryId)))
    relayed(running) // the interrupt waits for the running step to end
    gate.countDown()
    val by = Some(EntryOutcome.Interrupted(Some(second.entryId)))
    assertEquals((by, by), (closed(running).outcome, closed(first).outcome))
    // Picks, among the running entry's runs, the checkpoint it settled as Failed; its outcome
    // names the interrupter's id.
    val settled = ok(store.history(t, None, 50)).find(c => entry(running).runIds(RunId(c.runId)) && c.status == CheckpointStatus.Failed)
    assertEquals(Some(RunOutcome.Failed(AgentWorker.InterruptedKind, s"the run was interrupted by queue entry ${second.entryId.value}")), settled.flatMap(_.outcome))
    // The interrupter ran next, ahead of the entry queued before it.
    val (ahead, behind) = (closed(second), closed(queued))
    // closedAtSeq shows the interrupter closed before the entry queued earlier, and "queued" is
    // the last message because that entry ran last.
    assertTrue(isDone(ahead) && isDone(behind) && ahead.closedAtSeq.get < behind.closedAtSeq.get)
    assertEquals("queued", lastMessage(latest(t)))
    // The submitter counted the entry it closed, the worker the one it settled.
    eventually(counts(AgentMetrics.QueueClosed, "alpha", "interrupted", "none") == 2.0)
  }

  @Test def submissionKeysDedupeAndTenantsKeepTheirEntriesApart(): Unit = {
    val (a, b) = (Some(TenantId("a")), Some(TenantId("b")))
    val key    = Some(ok(SubmissionKey.of("order-1")))
    val t      = ThreadId("tenanted")
    def send(query: String, tenant: Option[TenantId]) =
      submitter.submit(t, alpha.id, QueuedInput.query(query), tenant, BusyThreadPolicy.Enqueue, key)
    val first = ok(send("answer once", a))
    // The same key, tenant and input return the first ticket, marked existing, instead of a new
    // entry.
    val again = ok(send("answer once", a))
    assertEquals((first.entryId, true), (again.entryId, again.existing))
    // The same key with a different input is refused and names the entry that holds the key.
    assertEquals(Left(QueueError.SubmissionKeyReused(key.get, first.entryId)), send("answer otherwise", a))
    // Another tenant neither sees the entry nor shares its key; its entry on the tenant's thread fails when it runs.
    assertTrue(submitter.entry(b, first.entryId).left.exists(_.isInstanceOf[QueueError.TicketExpired]))
    // Tenant b may use the same key; it gets its own entry on a thread that already holds tenant
    // a's run.
    val intruder = ok(send("answer intruder", b))
    assertFalse(intruder.existing)
    worker()()
    assertTrue(isDone(closed(first, a)))
    closed(intruder, b).outcome match {
      case Some(EntryOutcome.Failed(FailureReason.RunFailed(why))) => assertTrue(why.contains("tenant"), why)
      case other                                                   => fail(s"intruder: $other")
    }
    // Every checkpoint belongs to tenant a, and the deduplicated submission produced a single run.
    assertEquals(Set(Some("a")), ok(store.history(t, None, 50)).map(_.tenantId).toSet)
    assertEquals(1, ok(store.history(t, None, 50)).map(_.runId).distinct.size) // the duplicate ran once
  }

  @Test def cancelClosesQueuedEntriesAndSettlesARunningOne(): Unit = {
    worker()()
    val t       = ThreadId("cancel")
    val running = submit(t, ask("hold", 1, 1))
    started()
    val queued = submit(t, "answer later")
    // A queued entry is closed at once with the given reason, and the result lists it as closed.
    val one    = ok(submitter.cancel(None, CancelTarget.Entry(queued.entryId), Some("not needed")))
    assertEquals(Vector(Some(EntryOutcome.Cancelled(CancelReason.Requested(Some("not needed"))))), one.map(_.outcome))
    // The running entry is asked to stop and stays open until its worker settles the thread.
    val all = ok(submitter.cancel(None, CancelTarget.Thread(t)))
    // Cancelling the whole thread returns the entries still open, here only the running one.
    assertEquals(Vector((running.entryId, true)), all.map(e => (e.id, e.isOpen)))
    assertEquals(Some(EntryOutcome.Cancelled(CancelReason.Requested(None))), closed(running).outcome)
    val settled = latest(t)
    // Settling a cancelled run writes a Failed checkpoint with the cancelled kind.
    assertEquals((CheckpointStatus.Failed, Some(RunOutcome.Failed(AgentWorker.CancelledKind, "the run was cancelled"))), (settled.status, settled.outcome))
    assertEquals(AgentWorker.CancelledResult, lastMessage(settled))
    eventually(counts(AgentMetrics.QueueClosed, "alpha", "cancelled", "requested") == 2.0) // by the submitter and the worker
  }

  @Test def followReadsWindowsOfTheEntrysOwnEventsUntilItsEnd(): Unit = {
    val t      = ThreadId("follow")
    val first  = submit(t, "answer one")
    val second = submit(t, "answer two")
    // Before any worker runs, a short wait returns no events, leaves the cursor at 0, and is not
    // finished.
    val idle   = ok(submitter.follow(None, second.entryId, 0, 10, 50.millis))
    assertEquals((Vector.empty, 0L, false), (idle.events, idle.next, idle.finished))
    worker()()
    // Followed live, two events a window: the first entry's events are filtered out, the second's end the stream.
    def windows(after: Long, seen: Vector[EventRecord]): (Vector[EventRecord], Long) = {
      val w = ok(submitter.follow(None, second.entryId, after, 2, 2.seconds))
      if (w.finished) (seen ++ w.events, w.next) else windows(w.next, seen ++ w.events)
    }
    val (events, end) = windows(0, Vector.empty)
    // Events are matched to the entry by its run ids.
    val own           = closed(second).runIds.map(RunId.value)
    assertTrue(events.nonEmpty && events.forall(e => own(e.runId)))
    assertTrue(events.head.event.isInstanceOf[RunEvent.RunStarted])
    assertEquals(RunEvent.RunCompleted, events.last.event)
    // The first entry closed before the second's first event, and none of its events were
    // included.
    assertTrue(closed(first).closedAtSeq.get < events.head.seq)
    // Following from the end returns at once, with no events and finished set.
    val past = ok(submitter.follow(None, second.entryId, end, 2, 2.seconds))
    assertEquals((Vector.empty, end, true), (past.events, past.next, past.finished))
    // A window of zero events is refused.
    assertTrue(submitter.follow(None, second.entryId, 0, 0, 1.second).left.exists(_.isInstanceOf[ValidationError]))
  }

  @Test def workerRunsStartResumeAndRecoverForQueuedAndTypedAgents(): Unit = {
    val typist = ok(TypedAgent.text("typist", "types").bind(model, runtime))
    // Pairs alpha with a typed agent, so this worker takes entries for both.
    worker(Seq(QueuedAgent(alpha), QueuedAgent.typed(typist)))()
    // A suspended run closes its entry; a Resume entry answers the interrupt its events name.
    val t     = ThreadId("ask")
    // The confirm tool asks "colour for 7?", so the run suspends, and the entry closes as Done
    // with the Suspended status.
    val asked = closed(submit(t, ask("confirm", 7, 0)))
    assertEquals(Some(CheckpointStatus.Suspended), asked.outcome.collect { case EntryOutcome.Done(_, status) => status }.flatten)
    // The interrupt id comes from the RunSuspended event in the entry's own events.
    val id = ok(submitter.follow(None, asked.id, 0, 100, 1.second)).events.map(_.event).collectFirst { case RunEvent.RunSuspended(ids) => ids.head }.get
    assertTrue(isDone(closed(ok(submitter.submit(t, alpha.id, QueuedInput.Resume(Map(InterruptId(id) -> ujson.Str("blue"))))))))
    // Confirm.resume joins the question and the answer, giving "colour for 7? -> blue".
    assertEquals("colour for 7? -> blue", lastMessage(latest(t)))
    // A run that failed midway is taken over from its checkpoint by a Recover entry.
    val c = ThreadId("crashed")
    // With failing at 1, getAndDecrement returns 1 once, so exactly one model call fails: the
    // direct start, outside the queue.
    failing.set(1)
    assertTrue(ok(alpha.start(c, "answer recovered")).await.isLeft)
    // The Recover entry continues the failed run from its checkpoint, and the model call now
    // succeeds.
    assertTrue(isDone(closed(ok(submitter.submit(c, alpha.id, QueuedInput.Recover)))))
    assertEquals("recovered", lastMessage(latest(c)))
    // A typed agent renders its input; one it cannot decode fails the entry.
    assertTrue(isDone(closed(ok(submitter.submit(ThreadId("typed"), typist.id, QueuedInput.typed(TaskRequest("answer typed hello")))))))
    assertEquals("typed hello", lastMessage(latest(ThreadId("typed"))))
    // Raw JSON that is not a TaskRequest fails the typed entry with a decode error.
    closed(ok(submitter.submit(ThreadId("garbled"), typist.id, QueuedInput.Start(ujson.Num(1))))).outcome match {
      case Some(EntryOutcome.Failed(FailureReason.RunFailed(why))) => assertTrue(why.contains("does not decode"), why)
      case other                                                   => fail(s"garbled input: $other")
    }
  }

  @Test def threadsThatCannotRunNowArePassedOver(): Unit = {
    val t    = ThreadId("claimed")
    // The thread is claimed outside the queue, so the worker finds it busy and defers it.
    val held = ok(store.claim(t, ClaimRequest(RunId("outside"), None, 1.minute)))
    val waiting = submit(t, "answer after the claim")
    // A 300 ms unrunnable window ends the beta entry below quickly.
    worker()(_.withUnrunnableAfter(300.millis))
    eventually(counts(AgentMetrics.QueueDeferrals, "alpha", "busy") >= 2)
    // Deferral records no attempt.
    assertTrue(entry(waiting).attempts.isEmpty)
    ok(store.release(t, held.token))
    assertTrue(isDone(closed(waiting)))
    // A thread its agent cannot continue is passed over until the unrunnable window closes the entry.
    closed(submit(t, "answer beta", agent = beta)).outcome match {
      case Some(EntryOutcome.Failed(FailureReason.Unrunnable(why))) => assertTrue(why.contains("beta"), why)
      case other                                                    => fail(s"unrunnable: $other")
    }
    assertEquals(1.0, counts(AgentMetrics.QueueDeferrals, "beta", "unrunnable"))
  }

  @Test def failedRunIsRetriedAndAnExhaustedThreadIsSettled(): Unit = {
    worker()()
    // Only the first attempt's model call fails, so the second attempt completes.
    failing.set(1)
    val retried = closed(submit(ThreadId("flaky"), "answer at last"))
    assertEquals((true, 2), (isDone(retried), retried.attempts.size))
    // With 100 failures queued, both attempts of the two-attempt budget fail.
    failing.set(100)
    val t = ThreadId("broken")
    assertEquals(Some(EntryOutcome.Failed(FailureReason.AttemptsExhausted(2))), closed(submit(t, "answer never")).outcome)
    val settled = latest(t)
    assertEquals(CheckpointStatus.Failed, settled.status)
    // The exhausted thread is settled with a Failed checkpoint whose kind names the exhaustion.
    assertTrue(settled.outcome.exists { case RunOutcome.Failed(kind, _) => kind == "AttemptsExhausted"; case _ => false })
    // The collector is shared and never reset, so these counts cover both threads: three lapses
    // against three failed attempts (one on flaky, two on broken).
    assertEquals((3.0, 1.0), (counts(AgentMetrics.QueueLapses, "alpha"), counts(AgentMetrics.QueueAttempts, "alpha", "exhausted")))
    assertEquals(2.0, counts(AgentMetrics.QueuePlans, "alpha", "recover"))
  }

  @Test def deleteThreadCancelsItsEntriesWaitsForThemAndDeletesIt(): Unit = {
    worker()()
    val t       = ThreadId("doomed")
    val running = submit(t, ask("hold", 1, 1))
    started()
    val queued = submit(t, "answer never")
    // Deletion cancels the running and the queued entry, waits up to five seconds for the run to
    // stop, then removes the thread.
    ok(submitter.deleteThread(runtime, None, t, 5.seconds))
    assertEquals(None, ok(store.latest(t)))
    for (e <- Seq(running, queued)) assertEquals(Some(EntryOutcome.Cancelled(CancelReason.ThreadDeleted)), entry(e).outcome)
    // A run that does not stop within the wait keeps its thread.
    val s     = ThreadId("stubborn")
    // The stubborn tool swallows interrupts until `freed` opens, so this run outlasts the wait.
    val stuck = submit(s, ask("stubborn", 1, 1))
    started()
    // Deletion gives up with ThreadBusy and leaves the thread's checkpoints in place.
    assertTrue(submitter.deleteThread(runtime, None, s, 300.millis).left.exists(_.isInstanceOf[GraphError.ThreadBusy]))
    assertTrue(ok(store.latest(s)).isDefined)
    freed.countDown()
    // Once freed, the entry still closes as ThreadDeleted, from the cancel the failed deletion
    // recorded.
    assertEquals(Some(EntryOutcome.Cancelled(CancelReason.ThreadDeleted)), closed(stuck).outcome)
  }

  @Test def shutdownDrainsFinishedCancelledAndAbandonedRuns(): Unit = {
    val w = worker(start = false)()
    // An unstarted worker reports this problem in its health.
    assertEquals(Vector("the worker has not started"), w.health().problems)
    w.start()
    val napping = submit(ThreadId("d1"), ask("nap", 1, 1))
    val holding = submit(ThreadId("d2"), ask("hold", 1, 1))
    val stuck   = submit(ThreadId("d3"), ask("stubborn", 1, 1))
    started(3)
    // All three runs hold the worker's three slots.
    assertEquals(WorkerHealth(ready = true, WorkerState.Running, running = 3, Vector.empty), w.health())
    eventually(counts(AgentMetrics.QueueOpenEntries, "alpha", "leased") == 3.0)
    // With drainGrace at 1 s and exitTimeout at 600 ms, nap's 300 ms sleep finishes, hold (gate
    // still shut) is cancelled, and stubborn, which ignores interrupts, is abandoned.
    assertEquals(DrainReport(Vector(napping.entryId), Vector(holding.entryId), Vector(stuck.entryId)), w.shutdown())
    assertTrue(isDone(entry(napping)))
    val handedBack = entry(holding) // cancelled for the drain: open again, for the next worker to recover
    assertEquals((true, None, 1), (handedBack.isOpen, handedBack.leaseHolder, handedBack.attempts.size))
    assertEquals((false, WorkerState.Stopped), (w.health().ready, w.health().state))
    assertEquals(1.0, counts(AgentMetrics.DrainedRuns, "abandoned"))
  }

  @Test def sweepReclaimsTombstonesAndExpiredEntriesOneSweeperAtATime(): Unit = {
    // With a ticket lifetime of 1 ms, a closed entry is reclaimed at the next sweep, which runs
    // every 50 ms.
    val w    = worker(queueSettings = settings.withTicketLifetime(1.milli))(_.withSweepEvery(50.millis))
    val t    = ThreadId("swept")
    val gone = submit(t, "answer soon")
    eventually(submitter.entry(None, gone.entryId).left.exists(_.isInstanceOf[QueueError.TicketExpired])) // closed, then reclaimed
    // Deleting the thread leaves tombstones for the sweeper.
    ok(submitter.deleteThread(runtime, None, t, 1.second))
    eventually(counts(AgentMetrics.SweepTombstones) >= 2)
    // A rival claim on the sweep lock makes this worker's sweep skip and report nothing reclaimed.
    ok(store.claim(AgentWorker.SweepLock, ClaimRequest(RunId("rival"), None, 1.minute)))
    assertEquals(Right(SweepReport(0, 0, 0, skipped = true)), w.sweepOnce())
    assertTrue(counts(AgentMetrics.SweepPasses, "skipped") >= 1)
  }
}

/** The store, agents, submitter and workers the service tests share; every worker is shut down after the test. */
abstract class ServiceFixture {
  import ServiceFixture._

  protected val store     = new InMemoryCheckpointer()
  protected val runtime   = new GraphRuntime(store, Clock.systemUTC(), ok(ClaimPolicy.of(5.seconds, 1.second, None)), ok(WatchPolicy.of(false, 1.second)))
  protected val model     = new StandInModel()
  protected val counts    = new Counts
  /**
   * The budget of two attempts is what the exhaustion test expects in AttemptsExhausted(2).
   */
  protected val settings  = RunQueueSettings(maxAttempts = 2, lease = LeasePolicy(400.millis, 50.millis))
  /**
   * The submitter and every worker record into the same Counts, so each test sees both sides.
   */
  protected val submitter = new RunSubmitter(store.runQueue, store, settings, counts)

  // `hold` waits at the gate, `nap` sleeps, `stubborn` waits for `freed` through interrupts; each signals `entered`.
  protected val gate    = new CountDownLatch(1)
  protected val freed   = new CountDownLatch(1)
  protected val entered = new Semaphore(0)
  protected val failing = new AtomicInteger() // model calls still to fail
  /**
   * Retries the wait after every interrupt, so a stubborn run ends only when `freed` opens, never
   * on cancellation.
   */
  private def uninterruptibly(latch: CountDownLatch): Unit =
    try latch.await() catch { case _: InterruptedException => uninterruptibly(latch) }
  /**
   * Each tool signals `entered` before blocking, then returns a+b.
   */
  private val tools = Seq(
    tool("hold") { p => entered.release(); gate.await(); p.a + p.b },
    tool("nap") { p => entered.release(); Thread.sleep(300); p.a + p.b },
    tool("stubborn") { p => entered.release(); uninterruptibly(freed); p.a + p.b }
  )
  /**
   * Fails a call while the counter is above zero. Setting it to n fails the next n calls;
   * afterwards the counter keeps going negative and nothing fails until it is set again.
   */
  private val flaky = new AgentMiddleware {
    val id = MiddlewareId("flaky")
    override def wrapModelCall(request: ModelRequest, context: ModelContext)(next: ModelRequest => Result[ModelResponse]): Result[ModelResponse] =
      if (failing.getAndDecrement() > 0) Left(ProcessingError("model", "the model is down")) else next(request)
  }
  protected val alpha: Agent =
    // Only alpha has the tools, Confirm and the flaky middleware; beta has none of them.
    ok(Agent.builder("alpha", model).withRuntime(runtime).withTools(ok(ToolSet((tools :+ new Confirm)*))).withMiddleware(Vector(flaky)).build)
  protected val beta: Agent = ok(Agent.builder("beta", model).withRuntime(runtime).build)

  /**
   * Keeps every worker created, so stopWorkers can shut each one down.
   */
  private val workers = new ConcurrentLinkedQueue[AgentWorker]()

  /**
   * Opening both latches first lets held and stubborn runs end, so shutdown does not wait them
   * out; workers already shut down are shut down again.
   */
  @AfterEach def stopWorkers(): Unit = {
    gate.countDown(); freed.countDown()
    workers.forEach(_.shutdown(): Unit)
  }

  protected def worker(
    agents: Seq[QueuedAgent] = Seq(QueuedAgent(alpha), QueuedAgent(beta)),
    queue: RunQueue = store.runQueue,
    queueSettings: RunQueueSettings = settings,
    start: Boolean = true
  )(tune: WorkerSettings => WorkerSettings = identity): AgentWorker = {
    // Sweeping is off unless a test tunes it, and three slots let three held runs proceed at once.
    val base = WorkerSettings(concurrency = 3, pollInterval = 20.millis, drainGrace = 1.second, exitTimeout = 600.millis, sweepEvery = None, queueDepthEvery = 20.millis)
    val w    = ok(AgentWorker(queue, store, agents, tune(base), queueSettings, counts))
    workers.add(w)
    if (start) w.start()
    w
  }

  protected def submit(t: ThreadId, query: String, policy: BusyThreadPolicy = BusyThreadPolicy.Enqueue, agent: Agent = alpha): Ticket =
    ok(submitter.submit(t, agent.id, QueuedInput.query(query), policy = policy))
  protected def entry(t: Ticket): QueueEntry = ok(submitter.entry(None, t.entryId))
  /**
   * Waits up to ten seconds and fails the test if the entry is still open.
   */
  protected def closed(t: Ticket, tenant: Option[TenantId] = None): QueueEntry = {
    val e = ok(submitter.await(tenant, t.entryId, 10.seconds))
    assertFalse(e.isOpen, s"still open: $e")
    e
  }
  /** Waits for two renewals of the entry's lease: its worker has then passed on any stop the entry recorded before. */
  protected def relayed(t: Ticket): Unit =
    (1 to 2).foldLeft(entry(t).leaseExpiresAt) { (last, _) => eventually(entry(t).leaseExpiresAt != last); entry(t).leaseExpiresAt }: Unit
  /**
   * Takes n permits, one per tool entry, waiting up to ten seconds.
   */
  protected def started(n: Int = 1): Unit = assertTrue(entered.tryAcquire(n, 10, TimeUnit.SECONDS), "the tool was not entered")
  protected def latest(t: ThreadId): Checkpoint = ok(store.latest(t)).get.checkpoint
  /**
   * Reads the message list of the checkpoint's snapshot and returns the content of the last
   * message.
   */
  protected def lastMessage(c: Checkpoint): String = ok(ThreadState.of(c.snapshot.state).get(Messages.key)).last.message.content
  /**
   * Only a Done outcome with Completed counts; a suspended run's Done does not.
   */
  protected def isDone(e: QueueEntry): Boolean =
    e.outcome.exists { case EntryOutcome.Done(_, Some(CheckpointStatus.Completed)) => true; case _ => false }
}

object ServiceFixture {
  final case class Pair(a: Int, b: Int) derives ReadWriter
  /**
   * Both numbers are required fields.
   */
  private val pairSchema = Schema.`object`[Pair]("two numbers").withRequiredField("a", Schema.integer("a")).withRequiredField("b", Schema.integer("b"))

  /**
   * A Left fails the test with its formatted error; a Right is unwrapped.
   */
  def ok[A](r: Result[A]): A = r.fold(e => fail(e.formatted), identity)
  /**
   * For example, ask("hold", 2, 3) gives `call hold {"a":2,"b":3}`.
   */
  def ask(tool: String, a: Int, b: Int): String = s"""call $tool {"a":$a,"b":$b}"""
  def tool(name: String)(body: Pair => Int): AgentTool[Pair] =
    // The body's sum is returned as a JSON number in a successful outcome.
    AgentTool(AgentToolSpec(name, s"$name two numbers", pairSchema))((p: Pair, _: ToolContext) => ToolOutcome.Success(ToolContent.Json(ujson.Num(body(p)))))

  /**
   * Polls every 10 ms and fails after ten seconds.
   */
  def eventually(cond: => Boolean): Unit = {
    val end = System.nanoTime() + 10.seconds.toNanos
    while (!cond) { if (System.nanoTime() > end) fail("the condition never held"); Thread.sleep(10) }
  }

  /** A tool that asks before it answers. */
  final class Confirm extends AgentTool.Asking[Pair, String, String](AgentToolSpec("confirm", "asks a colour", pairSchema)) {
    /**
     * The first call only asks; resume later gives the answer appended to the question.
     */
    def execute(p: Pair, context: ToolContext): ToolOutcome = ToolOutcome.Ask(s"colour for ${p.a}?")
    def resume(p: Pair, question: String, answer: String, context: ToolContext): ToolOutcome =
      ToolOutcome.Success(ToolContent.Json(ujson.Str(s"$question -> $answer")))
  }

  /** Sums what the queue's metrics record, by series name and labels. */
  final class Counts extends MetricsCollector {
    private val seen = new ConcurrentHashMap[String, Double]()
    /**
     * For example, name "x" with labels alpha and busy gives the key x{alpha,busy}.
     */
    private def key(name: String, labels: Seq[String]) = labels.mkString(s"$name{", ",", "}")
    /**
     * Counter amounts are summed per key.
     */
    def increment(c: Metric.Counter, labels: Seq[String], amount: Double): Unit = seen.merge(key(c.name, labels), amount, _ + _): Unit
    /**
     * A timer adds one per observation; the duration is not recorded.
     */
    def observe(t: Metric.Timer, labels: Seq[String], d: FiniteDuration): Unit  = seen.merge(key(t.name, labels), 1.0, _ + _): Unit
    /**
     * A gauge keeps only its latest value.
     */
    def set(g: Metric.Gauge, labels: Seq[String], value: Double): Unit          = seen.put(key(g.name, labels), value): Unit
    def apply(m: Metric.Counter | Metric.Gauge, labels: String*): Double =
      // Unseen series read as 0.0, so a test can assert on a count that was never recorded.
      seen.getOrDefault(key(m match { case c: Metric.Counter => c.name; case g: Metric.Gauge => g.name }, labels), 0.0)
  }
}
