/*
 * Drives one agent end to end against an in-memory checkpointer and a clock that only moves when a
 * test sets it. The tests cover a run's claim, commits and events; approvals and tool questions
 * that suspend a turn and the resumes that continue it; step, token, guardrail and deadline
 * limits; cancelling and stop-settling; recovery after a lapsed claim; structured output; and
 * calls ordered by their locks. Every agent is built through `agent` on the shared `runtime`, and
 * its query is written as `call <tool> <json>` or `answer <text>` lines. The assertions then read
 * the outcome back out of `store`. JUnit builds a new instance for each test method, so the
 * latches and the counter behind `hold` start fresh in every test.
 */
package org.misazo.agent

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.graph._
import org.misazo.agent.graph.middleware._
import org.misazo.agent.graph.tool._
import org.misazo.agent.graph.toolloop._
import org.misazo.error.{ CancelledError, ProcessingError }
import org.misazo.llmconnect.model.{ Message, UserMessage }
import org.misazo.stubs.StandInModel
import org.misazo.toolapi.Schema
import org.misazo.types.Result
import upickle.default.{ writeJs, ReadWriter }

import java.time.{ Clock, Instant, ZoneId, ZoneOffset }
import java.util.concurrent.{ ConcurrentHashMap, CountDownLatch }
import java.util.concurrent.atomic.{ AtomicBoolean, AtomicInteger }
import scala.concurrent.duration._

class AgentTest {
  import AgentTest._

  /**
   * Fixed at one instant, so a claim can only lapse when a test moves `clock.at`. `store` and
   * `runtime` share this clock, which is how the recovery test expires a claim by moving the clock
   * two hours.
   */
  private val clock   = new StillClock(Instant.parse("2025-01-01T00:00:00Z"))
  private val store   = new InMemoryCheckpointer(clock)
  private val runtime = runtimeOf(store, clock)

  // The `hold` tool's first call waits at the gate (until released or interrupted); later calls answer at once.
  private val entered = new CountDownLatch(1)
  /**
   * Nothing in this class counts `gate` down except the recovery test. A test that starts `hold`
   * and never releases it relies on cancellation, a stop or its deadline to end the run.
   */
  private val gate    = new CountDownLatch(1)
  private val calls   = new AtomicInteger()
  private val hold = tool("hold") { p =>
    // Only the very first call blocks, so the retry made by a recovered run answers straight away
    // with `a + b`.
    if (calls.incrementAndGet() == 1) { entered.countDown(); gate.await() }
    done(ujson.Num(p.a + p.b))
  }
  private val add = tool("add")(p => done(ujson.Num(p.a + p.b)))

  // Claims last an hour and are renewed every 30 real minutes, so within a test only the clock makes one lapse.
  private def runtimeOf(store: Checkpointer, clock: Clock) =
    // Both policies go through `ok`, so a policy the runtime refuses fails the test while it is
    // being set up.
    new GraphRuntime(store, clock, ok(ClaimPolicy.of(1.hour, 30.minutes, None)), ok(WatchPolicy.of(false, 1.second)))

  private def agent(tools: AgentTool[?]*)(tune: AgentBuilder => AgentBuilder = b => b): Agent =
    // Every agent here is named `helper`, and the first test checks that name as the graph and the
    // thread listing. `tune` runs after the runtime and tools are set, so it can replace either,
    // as the deadline test does with `withRuntime`.
    ok(tune(Agent.builder("helper", new StandInModel()).withRuntime(runtime).withTools(ok(ToolSet(tools*)))).build)

  /**
   * Throws if the thread has no checkpoint at all, since `.get` is called on the `Option`.
   */
  private def latest(t: ThreadId): Checkpoint                = ok(store.latest(t)).get.checkpoint
  private def events(t: ThreadId): Vector[RunEvent]          = ok(store.eventsAfter(t, 0, 1000)).map(_.event)
  /**
   * Reads the message list stored under `Messages.key` in the snapshot's state and keeps only each
   * entry's `message`.
   */
  private def messages(c: Checkpoint): Vector[Message]       = ok(ThreadState.of(c.snapshot.state).get(Messages.key)).map(_.message)
  /**
   * The outer `ok` unwraps starting the run and the inner one unwraps its awaited result, so
   * either failure ends the test with the error's message.
   */
  private def finished(run: Result[AgentRun]): AgentStatus   = ok(ok(run).await).status
  /**
   * True only when `r` is a `Left` whose error is an instance of `error`; a `Right` gives false.
   */
  private def refused(r: Result[?], error: Class[?]): Boolean = r.left.exists(error.isInstance)

  @Test def runClaimsItsThreadCommitsEveryStepAndAnswersFromTheToolResult(): Unit = {
    val a      = agent(add)()
    val t      = ThreadId("t1")
    val result = ok(ok(a.start(t, ask("add", 2, 3))).await)
    assertEquals(AgentStatus.Completed("5"), result.status)
    assertTrue(result.usage.inputTokens > 0 && result.usage.outputTokens > 0)
    import CheckpointStatus.*
    // Four checkpoints with the completed one first: the turn committed three running steps before
    // settling, and history lists the newest first.
    assertEquals(Vector(Completed, Running, Running, Running), ok(store.history(t, None, 10)).map(_.status))
    // Custom events are filtered out so that only the run's lifecycle is matched: one start
    // carrying the graph name and the query, followed by completion.
    events(t).filterNot(_.isInstanceOf[RunEvent.Custom]) match {
      case Vector(RunEvent.RunStarted(graph, input), RunEvent.RunCompleted) =>
        assertEquals(("helper", ask("add", 2, 3)), (graph, input("query").str))
      case other => fail(s"events $other")
    }
    // The thread is listed under the agent's own name.
    assertEquals(Vector(t), ok(store.threads(ThreadQuery(None, agent = Some("helper")))).threads.map(_.threadId))
    assertEquals(2, events(t).count(_.isInstanceOf[RunEvent.Custom])) // one model call event per model step
    // The run released its claim; while another run holds the thread, a start is refused.
    ok(store.claim(t, ClaimRequest(RunId("holder"), None, 1.minute)))
    // The refusal has to name `holder`, which shows it comes from the live claim and not from the
    // turn that already finished.
    a.start(t, "again") match {
      case Left(GraphError.ThreadBusy(_, _, GraphError.BusyHolder.Run(holder))) => assertEquals(RunId("holder"), holder)
      case other                                                               => fail(s"start on a held thread: $other")
    }
  }

  @Test def askRuleSuspendsForApprovalAndOnlyADecisionResumes(): Unit = {
    val writes = new AtomicInteger()
    val note = AgentTool(AgentToolSpec("note", "writes a note", pairSchema).withResources(p => Vector(ToolResource(Operation.Write, s"notes/${p.a}"))))(
      (p: Pair, _: ToolContext) => { writes.incrementAndGet(); done(ujson.Str(s"noted ${p.b}")) }
    )
    val a = agent(note)(_.withMiddleware(Vector(new PermissionMiddleware(Seq(PermissionRule.ask(Operation.Write, "notes/**"))))))
    // Expects exactly one approval in the first slot of `Suspended` and ignores the other slots.
    // It returns that approval's id so the test can resume with it.
    def approvalOn(t: ThreadId): InterruptId = finished(a.start(t, ask("note", 1, 2))) match {
      case AgentStatus.Suspended(Vector((id, request)), _, _, _, _) => assertEquals("note", request.toolName); id
      case other                                                      => fail(s"not suspended for approval: $other")
    }
    val t  = ThreadId("approve")
    val id = approvalOn(t)
    assertEquals(0, writes.get)
    // A bare string is not an `ApprovalDecision`, and an approval sent under an id that is not
    // pending is refused as well. Neither refused resume runs the tool, as the count of 1 after
    // the real approval shows.
    assertTrue(refused(a.startResume(t, Map(id -> ujson.Str("yes")), RunConfig()), classOf[GraphError.InvalidResume]))
    assertTrue(refused(a.startResume(t, Map(InterruptId("approval:other") -> writeJs[ApprovalDecision](ApprovalDecision.Approve)), RunConfig()), classOf[GraphError.InvalidResume]))
    assertEquals(AgentStatus.Completed("noted 2"), finished(a.startResume(t, Map(id -> writeJs[ApprovalDecision](ApprovalDecision.Approve)), RunConfig())))
    assertEquals(1, writes.get)
    // A rejection never runs the call; its reason goes back to the model as the call's error.
    val r = ThreadId("reject")
    // The thread is suspended and resumed in one expression. Rejecting with `not now` completes
    // the turn with that reason in the answer, and `writes` stays at 1.
    finished(a.startResume(r, Map(approvalOn(r) -> writeJs[ApprovalDecision](ApprovalDecision.Reject("not now"))), RunConfig())) match {
      case AgentStatus.Completed(answer) => assertTrue(answer.contains("The call was not approved: not now"), answer)
      case other                         => fail(s"rejected run: $other")
    }
    assertEquals(1, writes.get)
  }

  @Test def toolQuestionSuspendsAndItsAnswerResumesTheTool(): Unit = {
    val a = agent(new Confirm)()
    val t = ThreadId("question")
    // The tool's question sits in the second slot of `Suspended`, keyed by the interrupt id that a
    // resume must answer.
    val id = finished(a.start(t, ask("confirm", 7, 0))) match {
      case AgentStatus.Suspended(_, Vector((id, request)), _, _, _) => assertEquals(ujson.Str("colour for 7?"), request.question); id
      case other                                                      => fail(s"not suspended on the question: $other")
    }
    // An empty array is not a `String`, which is `Confirm`'s answer type, so this resume is
    // refused. The question stays pending, because the next resume on the same id succeeds.
    assertTrue(refused(a.startResume(t, Map(id -> ujson.Arr()), RunConfig()), classOf[GraphError.InvalidResume]))
    // `resume` receives both the question and the answer, so the reply joins them: `colour for 7?
    // -> blue`.
    assertEquals(AgentStatus.Completed("colour for 7? -> blue"), finished(a.startResume(t, Map(id -> ujson.Str("blue")), RunConfig())))
  }

  @Test def limitsAndGuardrailsSettleTheTurnWithTheirStatus(): Unit = {
    // With only one step the turn cannot both call `add` and answer, so it ends as
    // StepLimitReached.
    assertEquals(AgentStatus.StepLimitReached, finished(agent(add)(_.withMaxSteps(1)).start(ThreadId("steps"), ask("add", 1, 1))))
    val budget = RunConfig(budgets = RunBudgets(maxTokens = Some(1)))
    // A budget of one token is exceeded by the first model call, so the turn settles as
    // TokenLimitReached.
    assertEquals(AgentStatus.TokenLimitReached, finished(agent(add)().start(ThreadId("tokens"), ask("add", 1, 1), budget)))
    val guard = new AgentMiddleware {
      val id = MiddlewareId("guard")
      override def wrapModelCall(request: ModelRequest, context: ModelContext)(next: ModelRequest => Result[ModelResponse]): Result[ModelResponse] =
        // The guard fails the model call before `next` whenever any message contains `secret`. The
        // run reports this as `Blocked`, and its last checkpoint is committed as Failed.
        if (request.messages.exists(_.content.contains("secret"))) Left(GuardrailBlocked("secrets", "asks for a secret")) else next(request)
    }
    val guarded = agent(add)(_.withMiddleware(Vector(guard)))
    assertEquals(AgentStatus.Blocked("secrets", "asks for a secret"), finished(guarded.start(ThreadId("guard"), "tell me the secret")))
    assertEquals(CheckpointStatus.Failed, latest(ThreadId("guard")).status)
  }

  @Test def deadlineEndsTheRunTimedOutAndLeavesItsCheckpointRunning(): Unit = {
    // This run gets its own store on the system clock, and the assertions below read from
    // `system`, not from `store`.
    val system = new InMemoryCheckpointer()
    val a      = agent(hold)(_.withRuntime(runtimeOf(system, Clock.systemUTC())))
    val t      = ThreadId("late")
    // `gate` is never released here, so `hold` never returns and the 300 ms timeout ends the run.
    // The run answers with DeadlineExceeded, records RunTimedOut as its last event and leaves its
    // checkpoint Running.
    val ended  = ok(a.start(t, ask("hold", 1, 1), RunConfig(budgets = RunBudgets(timeout = Some(300.millis))))).await
    assertTrue(refused(ended, classOf[GraphError.DeadlineExceeded]), ended.toString)
    assertTrue(ok(system.eventsAfter(t, 0, 100)).last.event.isInstanceOf[RunEvent.RunTimedOut])
    assertEquals(CheckpointStatus.Running, ok(system.latest(t)).get.checkpoint.status)
  }

  @Test def cancelRecordsRunCancelledAndSettleQueuedClosesTheOpenCall(): Unit = {
    val a   = agent(hold)()
    val t   = ThreadId("cancel")
    val run = ok(a.start(t, ask("hold", 1, 1)))
    // Waiting on `entered` guarantees the tool call is in flight when `cancel` is called, so the
    // settled checkpoint has an open call to close.
    entered.await()
    run.cancel()
    assertTrue(refused(run.await, classOf[CancelledError]))
    assertTrue(events(t).last.isInstanceOf[RunEvent.RunCancelled])
    val open    = latest(t)
    val outcome = RunOutcome.Failed("queue", "gave up")
    assertEquals(CheckpointStatus.Running, open.status)
    ok(a.settleQueued(t, Set(RunId("another")), outcome, "gave up", "abandoned", RunConfig())) // not its run: left alone
    assertEquals(open.id, latest(t).id)
    // Settling with the cancelled run's id writes a Failed checkpoint that carries `outcome` and
    // ends with the text `abandoned`. `ToolResultRule.violations` then confirms that no tool call
    // is left without a result.
    ok(a.settleQueued(t, Set(run.runId), outcome, "gave up", "abandoned", RunConfig()))
    val settled = latest(t)
    assertEquals((CheckpointStatus.Failed, Some(outcome)), (settled.status, settled.outcome))
    assertEquals("abandoned", messages(settled).last.content)
    assertEquals(Vector.empty, ToolResultRule.violations(messages(settled)))
  }

  @Test def stopSettlingCancelsTheStepAndAnswersItsOpenCall(): Unit = {
    val run = ok(agent(hold)().start(ThreadId("stop"), ask("hold", 1, 1)))
    entered.await()
    // The run answers with the outcome's code and reason as a `ProcessingError`. Its settled
    // checkpoint ends with the stop text and leaves no tool call unanswered.
    run.stopSettling("stopped by user", RunOutcome.Failed("stop", "user stopped"), interrupt = false)
    assertEquals(Left(ProcessingError("stop", "user stopped")), run.await)
    val settled = latest(ThreadId("stop"))
    assertEquals(CheckpointStatus.Failed, settled.status)
    assertEquals("stopped by user", messages(settled).last.content)
    assertEquals(Vector.empty, ToolResultRule.violations(messages(settled)))
  }

  @Test def recoverTakesOverARunWhoseClaimLapsedAndAnotherGraphCannotContinueIt(): Unit = {
    val a     = agent(hold)()
    val t     = ThreadId("crash")
    val first = ok(a.start(t, ask("hold", 2, 2)))
    entered.await() // the first run hangs in its tool and renews nothing
    // The first run's one-hour claim is still live, so recovery is refused as busy.
    assertTrue(refused(a.startRecover(t, RunConfig()), classOf[GraphError.ThreadBusy]))
    // Two hours later, with no renewal in between, the one-hour claim has lapsed and recovery may
    // take the thread.
    clock.at = clock.at.plusSeconds(2 * 3600)
    // The recovered run calls `hold` again. As the second call it answers at once, giving `4` from
    // 2 + 2.
    val recovered = ok(ok(a.startRecover(t, RunConfig())).await)
    assertEquals(AgentStatus.Completed("4"), recovered.status)
    assertTrue(events(t).exists { case RunEvent.RunRecovered(_, _, from, _) => from == RunId.value(first.runId); case _ => false })
    gate.countDown()
    // Releasing `gate` lets the first run finish its tool and try to commit. That commit is
    // refused, and the latest checkpoint still belongs to the recovered run.
    assertTrue(first.await.isLeft) // its late commit is fenced out
    assertEquals(RunId.value(recovered.runId), latest(t).runId)
    val other = ok(Agent.builder("other", new StandInModel()).withRuntime(runtime).build)
    // An agent named `other` is refused this checkpoint with RestoreRejected, while the agent that
    // wrote it may continue.
    assertTrue(refused(other.canContinue(latest(t)), classOf[GraphError.RestoreRejected]))
    assertEquals(Right(()), a.canContinue(latest(t)))
  }

  @Test def structuredOutputDecodesAValidAnswerAndEndsInvalidAfterCorrections(): Unit = {
    val a    = agent()(_.withOutput[Verdict](verdictSchema))
    // Under the output format, the text after `answer` is decoded as JSON into `Verdict("ok", 3)`.
    val good = ok(ok(a.start(ThreadId("o1"), """answer {"label":"ok","score":3}""")).await)
    assertEquals(Right(Verdict("ok", 3)), good.decodeOutput(summon[ReadWriter[Verdict]]))
    // An agent without the format answers anything; decoding its answer names the field it lacks.
    val partial = ok(ok(agent()().start(ThreadId("o3"), """answer {"label":"ok"}""")).await)
    assertTrue(partial.decodeOutput(summon[ReadWriter[Verdict]]).left.exists(_.message.contains("score")), partial.decodeOutput(summon[ReadWriter[Verdict]]).toString)
    assertTrue(refused(ok(a.start(ThreadId("o2"), "answer not json")).await, classOf[GraphError.OutputInvalid]))
    // A non-JSON answer ends the run as OutputInvalid after two correction prompts, each a user
    // message starting `Your answer did not match`, left in the thread.
    assertEquals(2, messages(latest(ThreadId("o2"))).count(m => m.isInstanceOf[UserMessage] && m.content.startsWith("Your answer did not match")))
  }

  @Test def callsWhoseLocksConflictRunInALaterWave(): Unit = {
    val holders = new ConcurrentHashMap[Int, AtomicInteger]()
    val active  = new AtomicInteger()
    val peak    = new AtomicInteger()
    val clash   = new AtomicBoolean()
    // Each call locks `k<a>`. `holders` counts the calls inside the body per key and sets `clash`
    // if two calls on one key overlap, while `peak` keeps the largest number of bodies running at
    // once.
    val slow = AgentTool(AgentToolSpec("slow", "waits", pairSchema).withLocks(p => Set(LockKey(s"k${p.a}"))))((p: Pair, _: ToolContext) => {
      val holding = holders.computeIfAbsent(p.a, _ => new AtomicInteger())
      if (holding.incrementAndGet() > 1) clash.set(true)
      peak.accumulateAndGet(active.incrementAndGet(), (x, y) => math.max(x, y))
      Thread.sleep(200)
      active.decrementAndGet(); holding.decrementAndGet()
      done(ujson.Num(p.b))
    })
    // The calls (1,10) and (1,20) share lock k1, and (2,30) takes k2. At most one k1 call can run
    // beside the k2 call, which gives a peak of 2 and no clash, and the answer keeps the call
    // order 10, 20, 30.
    val query = Vector(ask("slow", 1, 10), ask("slow", 1, 20), ask("slow", 2, 30)).mkString("\n")
    assertEquals(AgentStatus.Completed("10\n20\n30"), finished(agent(slow)().start(ThreadId("waves"), query)))
    assertEquals((false, 2), (clash.get, peak.get))
  }
}

object AgentTest {
  final case class Pair(a: Int, b: Int) derives ReadWriter
  final case class Verdict(label: String, score: Int) derives ReadWriter

  /**
   * Both fields are required, matching the arguments that `ask` writes.
   */
  val pairSchema = Schema.`object`[Pair]("two numbers").withRequiredField("a", Schema.integer("a")).withRequiredField("b", Schema.integer("b"))
  val verdictSchema =
    Schema.`object`[Verdict]("a verdict").withRequiredField("label", Schema.string[String]("label")).withRequiredField("score", Schema.integer("score"))

  def ok[A](r: Result[A]): A = r.fold(e => fail(e.message), identity)
  /**
   * For example, `ask("add", 2, 3)` gives `call add {"a":2,"b":3}`.
   */
  def ask(tool: String, a: Int, b: Int): String = s"""call $tool {"a":$a,"b":$b}"""
  def done(value: ujson.Value): ToolOutcome = ToolOutcome.Success(ToolContent.Json(value))
  def tool(name: String)(body: Pair => ToolOutcome): AgentTool[Pair] =
    AgentTool(AgentToolSpec(name, s"$name two numbers", pairSchema))((p: Pair, _: ToolContext) => body(p))

  /** A tool that asks before it answers. */
  final class Confirm extends AgentTool.Asking[Pair, String, String](AgentToolSpec("confirm", "asks a colour", pairSchema)) {
    /**
     * Always asks first. The question text comes back to `resume` together with the answer.
     */
    def execute(p: Pair, context: ToolContext): ToolOutcome = ToolOutcome.Ask(s"colour for ${p.a}?")
    def resume(p: Pair, question: String, answer: String, context: ToolContext): ToolOutcome = done(ujson.Str(s"$question -> $answer"))
  }

  /** A clock that stands still until a test moves it. */
  final class StillClock(@volatile var at: Instant) extends Clock {
    def getZone: ZoneId                        = ZoneOffset.UTC
    /**
     * Ignores the zone and returns this same clock, so a derived clock stands still too.
     */
    override def withZone(zone: ZoneId): Clock = this
    override def instant(): Instant            = at
  }
}
