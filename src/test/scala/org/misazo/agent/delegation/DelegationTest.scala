/*
 * Runs parents and their subagents end to end over one shared in-memory store. It covers typed and
 * text subagents run on their own, task tools called by a parent, streamed and traced child runs,
 * limits that refuse a task, granted budgets, a child's approval surfacing on the parent, an
 * ancestor's deny rule, standalone resume and recover, and a rerun call finding its child thread.
 * A `task` line calls the parent's task tool, and its description becomes the child's own query.
 * `lines` splits the parent's answer back into one result per line.
 */
package org.misazo.agent.delegation

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.{ Agent, AgentBuilder, AgentId, AgentStatus }
import org.misazo.agent.events.SubagentEvents
import org.misazo.agent.graph._
import org.misazo.agent.graph.middleware.{ PermissionMiddleware, PermissionRule }
import org.misazo.agent.graph.tool._
import org.misazo.agent.graph.toolloop.{ ApprovalDecision, Messages }
import org.misazo.agent.harness.{ HarnessProfile, StateFileBackend, SubagentConfig, VPath }
import org.misazo.error.CancelledError
import org.misazo.llmconnect.model.ToolMessage
import org.misazo.stubs.StandInModel
import org.misazo.toolapi.Schema
import org.misazo.trace.{ TraceContext, Tracing }
import org.misazo.types.Result
import upickle.default.{ writeJs, ReadWriter }

import java.time.Clock
import java.util.concurrent.{ ConcurrentLinkedQueue, CountDownLatch }
import java.util.concurrent.atomic.{ AtomicInteger, AtomicReference }
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/** Delegation's jobs, each through agents on the stand-in model. */
class DelegationTest {
  import DelegationTest._

  private val store   = new InMemoryCheckpointer()
  /**
   * Claims last 30 s and are renewed every 10 s on the system clock.
   */
  private val runtime = runtimeOf(store)
  private val model   = new StandInModel()

  private def parent(name: String, subagents: TypedAgent[?, ?]*)(tune: AgentBuilder => AgentBuilder = b => b): Agent =
    ok(tune(Agent.builder(name, model).withRuntime(runtime).withSubagents(subagents.toVector)).build)
  private def bound[I, O](agent: TypedAgent[I, O]): BoundAgent[I, O] = ok(agent.bind(model, runtime))
  private def status(a: Agent, thread: String, query: String, config: RunConfig = RunConfig()): AgentStatus =
    ok(ok(a.start(ThreadId(thread), query, config)).await).status
  /**
   * The lines are joined with newlines into one query, so each line is a separate instruction in
   * the same turn.
   */
  private def answer(a: Agent, thread: String, lines: String*): String = status(a, thread, lines.mkString("\n")) match {
    case AgentStatus.Completed(text) => text
    case other                       => fail(s"not completed: $other")
  }
  /**
   * Reads at most 10 children of the thread.
   */
  private def children(thread: String): Vector[ChildThread] = ok(store.children(ThreadId(thread), None, 10))
  /**
   * Collects every tool message in the thread's latest state and splits them with `lines`, so
   * error results read as their plain text.
   */
  private def toolResults(thread: String): Vector[String] = {
    val state = ThreadState.of(ok(store.latest(ThreadId(thread))).get.checkpoint.snapshot.state)
    lines(ok(state.get(Messages.key)).map(_.message).collect { case m: ToolMessage => m.content }.mkString("\n"))
  }

  @Test def boundAgentsRunToADecodedOutcomeTypedOrText(): Unit = {
    // `Q("owls")` becomes `answer {"summary":"about owls","count":4}`, where 4 is the length of
    // `owls`, and it decodes into `R`.
    ok(bound(researcher).run(Q("owls"))) match {
      case TaskOutcome.Reported(R("about owls", 4), ref, usage) =>
        // Run on its own, the child has no calling tool call and sits at depth 0.
        assertEquals((None, 0), (ref.toolCallId, ref.depth))
        assertTrue(usage.inputTokens > 0)
      case other => fail(s"typed run: $other")
    }
    val careless = TypedAgent[Q, R]("careless", "Answers off schema", qSchema, rSchema).withInputText(_ => """answer {"summary":1}""")
    ok(bound(careless).run(Q("x"))) match {
      // A numeric `summary` and a missing `count` cannot decode into `R`, so the outcome is
      // Refused as OutputInvalid, not a failed `Result`.
      case TaskOutcome.Refused(_, TaskRefusal.OutputInvalid(errors), _) => assertTrue(errors.nonEmpty)
      case other                                                       => fail(s"undecodable report: $other")
    }
    ok(bound(TypedAgent.text("echo", "Echoes")).run(TaskRequest("answer hello from echo"))) match {
      case TaskOutcome.Reported(report, _, _) => assertEquals("hello from echo", report)
      case other                              => fail(s"text run: $other")
    }
  }

  @Test def parentsModelCallsSubagentsThroughTaskToolsAndReadsTheirReports(): Unit = {
    val boss = parent("boss", TypedAgent.text("helper", "Helps with a task"), researcher)()
    // Text subagents are reached through `task`, chosen by `subagent_type`. The typed researcher
    // gets its own `task_researcher` tool, which takes its input schema, so it is called with a
    // topic rather than a description.
    assertEquals(Vector("helper" -> "task", "researcher" -> "task_researcher"), boss.delegation.subagents.map(p => AgentId.value(p.id) -> p.toolName))
    // The answer is the two tool results in order, the researcher's `R` written as JSON.
    assertEquals("the helper says hi\n{\"summary\":\"about bats\",\"count\":4}",
      answer(boss, "p1", task("helper", "answer the helper says hi"), """call task_researcher {"topic":"bats"}"""))
    assertEquals(Vector(1, 1), children("p1").map(_.origin.depth))
    assertTrue(children("p1").forall(_.status == CheckpointStatus.Completed))
  }

  @Test def aParentStartedWithAScopeReceivesItsChildsStartAndBothRunsChunks(): Unit = {
    val seen = new ConcurrentLinkedQueue[StreamEvent]()
    val boss = parent("speaker", TypedAgent.text("talker", "Talks").withStreaming())(_.withStreaming)
    // `RunScope` adds every stream event to `seen`. The child streams too, and its events arrive
    // wrapped in `Nested`.
    val run  = ok(boss.start(ThreadId("live"), task("talker", "answer child words") + "\nanswer parent words", events = Some(new RunScope(RunId("live"), seen.add(_): Unit))))
    assertEquals(AgentStatus.Completed("parent words"), ok(run.await).status)
    val events = seen.asScala.toVector
    def chunks(in: Vector[StreamEvent]) = in.collect { case StreamEvent.Progress("agent.model_chunk", _, text) => text.str }.mkString
    assertTrue(events.exists { case StreamEvent.Progress(name, _, _) => name == SubagentEvents.TaskStarted.name; case _ => false })
    // Chunks inside `Nested` join into the child's words and the top-level chunks into the
    // parent's, so the two streams stay separate.
    assertEquals(("child words", "parent words"), (chunks(events.collect { case StreamEvent.Nested(_, e) => e }), chunks(events)))
  }

  @Test def aTracedParentAndItsChildRecordSpansWhoseParentsAreRecorded(): Unit = {
    val spans   = new ConcurrentLinkedQueue[(TraceContext, String, String)]()
    // Keeps each span with its name and its `agent` attribute; an attribute map without `agent`
    // would throw here.
    val tracing: Tracing = (span, name, attributes) => spans.add((span, name, attributes("agent"))): Unit
    val boss    = parent("tracer", TypedAgent.text("helper", "Helps"))(_.withTracing(tracing))
    // The second task names a subagent that does not exist, and it is traced as part of the same
    // turn.
    answer(boss, "traced", task("helper", "answer hi"), task("nobody", "answer no"))
    val recorded = spans.asScala.toVector
    val ids      = recorded.map(_._1.spanId).toSet
    // Every span that has a parent must have that parent among the recorded spans.
    assertEquals(Vector.empty, recorded.filterNot(_._1.parentSpanId.forall(ids)))
    assertEquals(1, recorded.map(_._1.traceId).distinct.size)
    assertTrue(Set("agent.root" -> "tracer", "agent.run" -> "tracer", "agent.run" -> "helper", "agent.model_call" -> "helper").subsetOf(recorded.map(s => s._2 -> s._3).toSet))
  }

  @Test def limitsCheckedBeforeAChildStartsRefuseItsTaskToTheModel(): Unit = {
    val perTurn = parent("per-turn", TypedAgent.text("a", "A"), TypedAgent.text("b", "B"))(_.withDelegation(DelegationConfig().withMaxTasksPerTurn(1)))
    // With maxTasksPerTurn 1, the first task runs and the second is refused, and the refusal
    // becomes its tool result.
    assertEquals(Vector("one", "task for subagent 'b' refused: this turn's task calls are over maxTasksPerTurn = 1"),
      lines(answer(perTurn, "turn", task("a", "answer one"), task("b", "answer two"))))
    // A `DelegationMiddleware` built directly at depth 1 under the default config leaves no room
    // for another level, so `g` is refused.
    val nested = ok(Agent.builder("nested", model).withRuntime(runtime)
      .withMiddleware(Vector(new DelegationMiddleware(Vector(bound(TypedAgent.text("g", "G"))), DelegationConfig.default, depth = 1))).build)
    assertEquals(Vector("task for subagent 'g' refused: it would nest deeper than maxDepth = 1"), lines(answer(nested, "deep", task("g", "answer no"))))
    // Ten tokens are gone before the child can start: the refusal becomes the tool result and no
    // child thread is created.
    status(parent("spent", TypedAgent.text("h", "H"))(), "spent", task("h", "answer hi"), RunConfig(budgets = RunBudgets(maxTokens = Some(10L))))
    assertEquals(Vector("subagent 'h' was not started: its token limit was reached"), toolResults("spent"))
    assertEquals(Vector.empty, children("spent"))
    // Two children on a cap of one: the second waits for the first's slot.
    val (live, peak) = (new AtomicInteger, new AtomicInteger)
    // `peak` keeps the most `slow` calls running at once across both children.
    val slow = ok(ToolSet(keyTool("slow") { k => peak.accumulateAndGet(live.incrementAndGet(), math.max); Thread.sleep(150); live.decrementAndGet(); k }))
    val capped = parent("capped", TypedAgent.text("c1", "C1").withTools(slow), TypedAgent.text("c2", "C2").withTools(slow))(
      _.withDelegation(DelegationConfig().withMaxConcurrentChildren(1)))
    // With one child slot the children run one after the other, so `peak` stays 1, and the answer
    // keeps both results in call order.
    assertEquals("x\ny", answer(capped, "capped", task("c1", """call slow {"key":"x"}"""), task("c2", """call slow {"key":"y"}""")))
    assertEquals(1, peak.get)
  }

  @Test def aChildOverItsGrantedBudgetIsRefusedWithTheLimitItReached(): Unit = {
    def granted(id: String, budget: TaskBudget, tool: AgentTool[?]) =
      TypedAgent.text(id, id).withTools(ok(ToolSet(tool))).withInheritance(Inheritance.none.withBudget(budget))
    val look  = keyTool("look")(identity)
    val naps  = new CountDownLatch(1)
    // Three children, each over its grant: one step, three tokens, and a 200 ms timeout around a
    // `nap` that blocks on `naps`.
    val boss = parent("budgeted", granted("stepper", TaskBudget().withMaxSteps(1), look), granted("spender", TaskBudget().withMaxTokens(3L), look),
      granted("sleeper", TaskBudget().withTimeout(200.millis), keyTool("nap") { k => naps.await(); k }))()
    val said = lines(answer(boss, "budgeted", task("stepper", "call look {\"key\":\"k\"}\nanswer done"),
      task("spender", "call look {\"key\":\"k\"}\nanswer a long answer of many words"), task("sleeper", "call nap {\"key\":\"k\"}")))
    val threads = children("budgeted").map(c => AgentId.value(c.origin.agent) -> ThreadId.value(c.threadId)).toMap
    // The stepper uses its one step on `look` before it can answer, and the spender's long answer
    // goes over 3 tokens.
    assertEquals(Vector(s"subagent 'stepper' (child thread ${threads("stepper")}) its step limit was reached",
      s"subagent 'spender' (child thread ${threads("spender")}) its token limit was reached"), said.take(2))
    // The sleeper's timeout is reported as a failed run, not as a limit reached.
    assertTrue(said(2).startsWith(s"subagent 'sleeper' (child thread ${threads("sleeper")}) its run failed: "), said(2))
    // Releases the `nap` still blocked on `naps`, so the sleeper's thread can end.
    naps.countDown()
  }

  @Test def aChildsApprovalSuspendsTheParentAndTheParentsResumeReachesIt(): Unit = {
    val writes = new AtomicInteger
    val write = AgentTool(AgentToolSpec[K]("write", "Writes", kSchema).withResources(k => Vector(ToolResource(Operation.Write, k.key))))(
      (k: K, _: ToolContext) => { writes.incrementAndGet(); done(s"wrote ${k.key}") })
    val helper = TypedAgent.text("helper", "Helps").withTools(ok(ToolSet(write)))
      .withMiddleware(new PermissionMiddleware(Seq(PermissionRule.ask(Operation.Write, "**"))))
    val boss = parent("boss", helper)()
    val t    = ThreadId("asks")
    val id = status(boss, "asks", task("helper", """call write {"key":"f.txt"}""")) match {
      // The first four slots of `Suspended` are empty. The fifth holds the child's approval,
      // wrapped in a `DelegatedRequest` that names the child.
      case AgentStatus.Suspended(Vector(), Vector(), Vector(), Vector(), Vector((id, DelegatedRequest(child, ChildInterrupt.Approval(_, request))))) =>
        assertEquals(("helper", 1, "write"), (AgentId.value(child.agent), child.depth, request.toolName))
        assertEquals(Vector(child.threadId), children("asks").map(_.threadId))
        id
      case other => fail(s"not suspended on the child's approval: $other")
    }
    // The parent answers under a composite id, which contains `DelegatedAnswers.Separator`.
    assertTrue(InterruptId.value(id).contains(DelegatedAnswers.Separator))
    assertTrue(boss.startResume(t, Map(id -> ujson.Str("yes")), RunConfig()).left.exists(_.isInstanceOf[GraphError.InvalidResume]))
    assertEquals(0, writes.get)
    // The approval travels down to the child, which runs `write` once and reports the result, and
    // that report becomes the parent's answer.
    val approved = ok(ok(boss.startResume(t, Map(id -> writeJs[ApprovalDecision](ApprovalDecision.Approve)), RunConfig())).await)
    assertEquals(AgentStatus.Completed("wrote f.txt"), approved.status)
    assertEquals(1, writes.get)
  }

  @Test def anAncestorsDenyRuleHoldsInsideItsGeneralPurposeChild(): Unit = {
    val rules = Vector(PermissionRule.deny(Operation.Write, "/secret/**"), PermissionRule.allow(Operation.Write, "**"),
      PermissionRule.allow(Operation.Invoke, "**"))
    // `SubagentConfig.deepAgents` supplies the `general-purpose` subagent used below, and the deny
    // rule comes before the broad allow.
    val boss = parent("boss")(_.withHarness(HarnessProfile(permissions = rules, subagents = SubagentConfig.deepAgents)))
    def write(path: String) = s"call write_file ${ujson.write(ujson.Obj("path" -> path, "content" -> "x"))}"
    // The child has no rules of its own: only the parent's, enforced around its calls, refuse the first write.
    assertEquals(Vector("Denied: write /secret/k.txt (by agent 'boss')", "Created /open/k.txt (1 bytes)"),
      lines(answer(boss, "gp", task("general-purpose", s"${write("/secret/k.txt")}\n${write("/open/k.txt")}"))))
    // The child's own file state shows that only the allowed write landed.
    val state = ThreadState.of(ok(store.latest(children("gp").head.threadId)).get.checkpoint.snapshot.state)
    assertEquals(Set("/open/k.txt"), ok(state.get(StateFileBackend().files)).keySet.map(VPath.value))
  }

  @Test def boundAgentResumeAndRecoverContinueAStandaloneChild(): Unit = {
    val asker = bound(TypedAgent.text("asker", "Asks").withTools(ok(ToolSet(new Asker))))
    val (ref, question) = ok(asker.run(ThreadId("s1"), TaskRequest("call ask {\"key\":\"size\"}"))) match {
      case TaskOutcome.Suspended(ref, status) => (ref, status.questions.head._1)
      case other                              => fail(s"not suspended: $other")
    }
    // A run started directly has no tool call and sits at depth 0 on the thread it was given.
    assertEquals((ThreadId("s1"), None, 0), (ref.threadId, ref.toolCallId, ref.depth))
    // A different bound agent cannot resume `asker`'s suspended thread.
    assertTrue(bound(TypedAgent.text("other", "O")).resume(ref, Map(question -> ujson.Str("large"))).isLeft)
    // The same thread run with a different input is refused, because the thread's turn was started
    // by another input.
    assertTrue(asker.run(ThreadId("s1"), TaskRequest("other input")).left.exists(_.message.contains("was not started by this call's input")))
    assertEquals("which size? -> large", reported(asker.resume(ref, Map(question -> ujson.Str("large")))))
    // A run cut off inside its tool leaves its checkpoint running; recover takes it up from there.
    val (entered, calls) = (new CountDownLatch(1), new AtomicInteger)
    val napper = bound(TypedAgent.text("napper", "Naps").withTools(ok(ToolSet(keyTool("nap") { k =>
      // The first call blocks on a latch that nothing counts down, so the run can only end by
      // being interrupted.
      if (calls.incrementAndGet() == 1) { entered.countDown(); new CountDownLatch(1).await() }
      s"slept $k"
    }))))
    val cut = new AtomicReference[Result[TaskOutcome[String]]]()
    // Run in its own virtual thread so the test can interrupt it.
    val waiter = Thread.ofVirtual().start(() => cut.set(napper.run(ThreadId("s2"), TaskRequest("call nap {\"key\":\"well\"}"))))
    entered.await(); waiter.interrupt(); waiter.join()
    // The interrupt surfaces as CancelledError, and the checkpoint stays Running.
    assertTrue(cut.get.left.exists(_.isInstanceOf[CancelledError]), cut.get.toString)
    assertEquals(Some(CheckpointStatus.Running), ok(store.latest(ThreadId("s2"))).map(_.checkpoint.status))
    // A ref that claims a tool call at depth 1 does not match this standalone thread and is
    // refused. The depth-0 ref with no call recovers it.
    assertTrue(napper.recover(ChildRef(ThreadId("s2"), RunId.random(), napper.id, Some(ToolCallId("c1")), 1)).isLeft)
    assertEquals("slept well", reported(napper.recover(ChildRef(ThreadId("s2"), RunId.random(), napper.id, None, 0))))
    // `nap` ran twice: once in the cut run and once more in the recovery.
    assertEquals(2, calls.get)
  }

  @Test def aCallRunAgainFindsItsChildThreadRatherThanRunningItTwice(): Unit = {
    val (entered, works, waits) = (new CountDownLatch(1), new AtomicInteger, new AtomicInteger)
    val helper = TypedAgent.text("helper", "Helps").withTools(ok(ToolSet(keyTool("work") { k => works.incrementAndGet(); s"did $k" })))
    val wait = keyTool("wait") { k => if (waits.incrementAndGet() == 1) { entered.countDown(); new CountDownLatch(1).await() }; s"waited $k" }
    val boss = parent("boss", helper)(_.withTools(ok(ToolSet(wait))))
    val t    = ThreadId("again")
    // The child finishes `work` in the first step, and then the parent's own `wait` blocks.
    val first = ok(boss.start(t, task("helper", """call work {"key":"it"}""") + "\ncall wait {\"key\":\"a bit\"}"))
    entered.await()
    val until = System.nanoTime() + 5.seconds.toNanos
    // Polls for up to 5 s until the child's thread is Completed, so the child's report exists
    // before the step is lost.
    while (!children("again").exists(_.status == CheckpointStatus.Completed) && System.nanoTime() < until) Thread.sleep(10)
    first.cancel() // the step is lost with the child's report in it
    assertTrue(first.await.isLeft)
    val child = children("again").head
    // Recovery reruns the step. The task call finds the completed child and reuses its report, so
    // both results appear.
    assertEquals(AgentStatus.Completed("did it\nwaited a bit"), ok(ok(boss.startRecover(t, RunConfig())).await).status)
    assertEquals(Vector(child.threadId), children("again").map(_.threadId))
    // The child's thread id is derived from the parent thread, the agent and the call, which is
    // how the rerun call finds it.
    assertEquals(ThreadId.child(t, AgentId.unsafe("helper"), child.origin.call), child.threadId)
    // `work` ran once, and the child thread holds a single run id.
    assertEquals((1, 1), (works.get, ok(store.history(child.threadId, None, 100)).map(_.runId).distinct.size))
  }
}

object DelegationTest {
  final case class Q(topic: String) derives ReadWriter
  final case class R(summary: String, count: Int) derives ReadWriter
  final case class K(key: String) derives ReadWriter

  val qSchema = Schema.`object`[Q]("a question").withRequiredField("topic", Schema.string[String]("the topic"))
  val rSchema = Schema.`object`[R]("a report").withRequiredField("summary", Schema.string[String]("s")).withRequiredField("count", Schema.integer("n"))
  val kSchema = Schema.`object`[K]("a key").withRequiredField("key", Schema.string[String]("k"))

  /** A typed subagent whose query asks the stand-in for a report computed from the topic. */
  val researcher: TypedAgent[Q, R] = TypedAgent[Q, R]("researcher", "Researches a topic", qSchema, rSchema)
    .withInputText(q => s"""answer {"summary":"about ${q.topic}","count":${q.topic.length}}""")

  /**
   * Fails with the error's formatted text.
   */
  def ok[A](r: Result[A]): A = r.fold(e => fail(e.formatted), identity)
  def runtimeOf(store: Checkpointer): GraphRuntime =
    new GraphRuntime(store, Clock.systemUTC(), ok(ClaimPolicy.of(30.seconds, 10.seconds, None)), ok(WatchPolicy.of(false, 1.second)))
  def done(text: String): ToolOutcome = ToolOutcome.Success(ToolContent.Json(ujson.Str(text)))
  def keyTool(name: String)(body: String => String): AgentTool[K] =
    AgentTool(AgentToolSpec[K](name, s"The $name tool", kSchema))((k: K, _: ToolContext) => done(body(k.key)))
  def task(subagent: String, description: String): String =
    // For example, `task("a", "answer one")` gives `call task
    // {"subagent_type":"a","description":"answer one"}`.
    s"call task ${ujson.write(ujson.Obj("subagent_type" -> subagent, "description" -> description))}"
  def reported[O](outcome: Result[TaskOutcome[O]]): O = ok(outcome) match {
    case TaskOutcome.Reported(report, _, _) => report
    case other                              => fail(s"no report: $other")
  }

  /** The parent's answer, one tool result a line, with error results read out of their envelope. */
  def lines(answer: String): Vector[String] =
    // Any line starting `{"error"` is parsed and replaced by its `error` string, so refusals
    // compare as plain text.
    answer.linesIterator.toVector.map(l => if (l.startsWith("{\"error\"")) ujson.read(l)("error").str else l)

  /** A tool that asks before it answers. */
  final class Asker extends AgentTool.Asking[K, String, String](AgentToolSpec[K]("ask", "Asks the user", kSchema)) {
    /**
     * Always asks first, and `resume` joins the question and the answer with ` -> `.
     */
    def execute(args: K, context: ToolContext): ToolOutcome = ToolOutcome.Ask(s"which ${args.key}?")
    def resume(args: K, question: String, answer: String, context: ToolContext): ToolOutcome = done(s"$question -> $answer")
  }
}
