/*
 * Checks delegation's rules one function at a time, mostly without running a model. It covers what
 * is validated when an agent with subagents is built, how `TaskLimits.at` combines a grant with
 * what the parent has left, how answers to a child's interrupts are grouped and checked under
 * composite ids, and how a task's outcome becomes the tool result the parent's model reads. Its
 * fixtures and helpers come from `DelegationTest`'s companion. The only run started here is the
 * prober's, which exists to obtain a live `ToolContext`.
 */
package org.misazo.agent.delegation

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.{ Agent, AgentId, AgentStatus }
import org.misazo.agent.graph._
import org.misazo.agent.graph.middleware.{ AgentMiddleware, MiddlewareId, PermissionMiddleware, PermissionRule }
import org.misazo.agent.graph.tool._
import org.misazo.agent.graph.toolloop._
import org.misazo.error.{ ProcessingError, ValidationError }
import org.misazo.llmconnect.model.UsageSummary
import org.misazo.stubs.StandInModel
import ujson.{ Null, Num, Obj, Str }

import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration._

class DelegationRulesTest {
  import DelegationTest.{ done, kSchema, keyTool, ok, runtimeOf, K }

  private val model   = new StandInModel()
  private val runtime = runtimeOf(new InMemoryCheckpointer())
  /**
   * A depth-1 child on thread child-1, shared by the interrupt and outcome tests; the outcome
   * messages quote its thread id.
   */
  private val child   = ChildRef(ThreadId("child-1"), RunId("r1"), AgentId.unsafe("helper"), Some(ToolCallId("call-1")), 1)

  @Test def budgetsGrantsAndBoundsAreCheckedWhenASubagentIsBound(): Unit = {
    // All three problems are reported together, each prefixed with the subagent's name. A
    // maxConcurrency of 2 is valid and adds nothing.
    assertEquals(Left(ValidationError("budget", Seq("subagent 'a': maxSteps must be positive, was 0", "subagent 'a': timeout must be positive, was 0 seconds",
      "subagent 'a': maxTokens must be positive, was -1"))), TaskBudget(Some(0), Some(0.seconds), Some(-1L), Some(2)).validated("a"))
    assertEquals(Left(ValidationError("delegation", Seq("maxConcurrentChildren must be positive, was 0", "maxDepth must be positive, was -1",
      "maxReportBytes must be at least 64, was 32"))), DelegationConfig().withMaxConcurrentChildren(0).withMaxDepth(-1).withMaxReportBytes(32).validated)
    // Zero is reported as not positive, not as under 64 the way 32 is above. A single problem
    // gives a single message.
    assertEquals(Left(ValidationError("delegation", "maxReportBytes must be positive, was 0")), DelegationConfig().withMaxReportBytes(0).validated)
    // A child is granted out of its parent's own tools and middleware, and never delegation or permissions.
    val mark  = new AgentMiddleware { val id = MiddlewareId("mark") }
    val rules = new PermissionMiddleware(Seq(PermissionRule.allow(Operation.Invoke, "**")))
    // The parent `boss` has one tool, `look`, and two middleware, `mark` and `rules`. Each case
    // changes only the subagent's inheritance, description or the delegation config.
    def built(inheritance: Inheritance, description: String = "A", delegation: DelegationConfig = DelegationConfig.default) =
      Agent.builder("boss", model).withRuntime(runtime).withTools(ok(ToolSet(keyTool("look")(identity)))).withMiddleware(Vector(mark, rules))
        .withSubagents(Vector(TypedAgent.text("a", description).withInheritance(inheritance))).withDelegation(delegation).build
    // Returns the build's error message and fails the test if the build succeeds.
    def refusal(inheritance: Inheritance, description: String = "A") = built(inheritance, description).fold(_.message, a => fail(s"built $a"))
    val none = Inheritance.none
    assertEquals("subagents: subagent 'a': the description is blank", refusal(none, " "))
    assertEquals("budget: subagent 'a': maxSteps must be positive, was 0", refusal(none.withBudget(TaskBudget().withMaxSteps(0))))
    // A tool the parent lacks is refused whether the grant names it to include or to exclude.
    assertEquals("inheritance: subagent 'a': agent 'boss' has no tool 'gone' to grant", refusal(none.withTools(ToolGrant.Only(Set("look", "gone")))))
    assertEquals("inheritance: subagent 'a': agent 'boss' has no tool 'nope' to grant", refusal(none.withTools(ToolGrant.AllExcept(Set("nope")))))
    // The message starts with the delegation problem even though `gone` is unknown too.
    assertTrue(refusal(none.withMiddleware(DelegationMiddleware.Id, MiddlewareId("gone")))
      .startsWith("inheritance: subagent 'a': middleware 'delegation' cannot be granted"))
    // The parent's permission middleware cannot be handed down; the plan below carries the
    // parent's rules in `ancestorRules` instead.
    assertTrue(refusal(none.withMiddleware(rules.id)).startsWith("inheritance: subagent 'a': a PermissionMiddleware cannot be granted"))
    assertEquals("inheritance: subagent 'a': agent 'boss' has no middleware 'gone' to grant", refusal(none.withMiddleware(MiddlewareId("gone"))))
    // A maxDepth of 0 makes the whole build fail.
    assertTrue(built(none, delegation = DelegationConfig().withMaxDepth(0)).isLeft)
    val plan = ok(built(none.withTools(ToolGrant.Only(Set("look"))).withMiddleware(mark.id))).delegation.subagents.head
    assertTrue(plan.tools.contains(PlannedTool("look", granted = true)) && plan.middleware.contains(mark.id), plan.toString)
    assertEquals(Vector(AgentId.unsafe("boss")), plan.ancestorRules.map(_.agent))
    val leaf = TypedAgent.text("leaf", "L")
    // `mid` may delegate, and with maxDepth 2 its own subagent sits at depth 2 on the path boss,
    // mid, leaf.
    val tree = ok(Agent.builder("boss", model).withRuntime(runtime).withSubagents(Vector(TypedAgent.text("mid", "M").withSubagents(leaf)
      .withInheritance(none.withDelegate(true)))).withDelegation(DelegationConfig().withMaxDepth(2)).build).delegation
    assertEquals(Some(2), tree.find(AgentId.unsafe("mid"), AgentId.unsafe("leaf")).map(_.depth), tree.toString)
  }

  @Test def taskLimitsTakeTheTightestStepsAndTheParentsTokensDeadlineAndConcurrency(): Unit = {
    val seen = new AtomicReference[(Option[Int], Long, Vector[Either[TaskLimits.Refusal, TaskLimits]])]()
    // The limits need a live `ToolContext`, so they are computed inside a tool during a real run
    // and kept in `seen` for the assertions afterwards.
    val probe = AgentTool(AgentToolSpec[K]("probe", "Probes the limits", kSchema))((_: K, ctx: ToolContext) => {
      val now = Instant.now()
      // By default the parent has 50 steps, the subagent has no step cap of its own, and the time
      // is the moment of the probe.
      def at(budget: TaskBudget, parentSteps: Int = 50, own: Option[Int] = None, when: Instant = now) = TaskLimits.at(budget, parentSteps, own, ctx, when)
      seen.set((ctx.run.remainingSteps, ok(ToolLoop.runTokens(ctx.state, ctx.run)), Vector(
        at(TaskBudget()),
        at(TaskBudget(Some(2), Some(5.seconds), Some(200L), Some(8)), own = Some(5)),
        at(TaskBudget(maxSteps = Some(3), maxConcurrency = Some(1)), own = Some(1)),
        at(TaskBudget(), parentSteps = 0),
        at(TaskBudget(), when = now.plusSeconds(3600))
      )))
      done("probed")
    })
    val agent  = ok(Agent.builder("prober", model).withRuntime(runtime).withTools(ok(ToolSet(probe))).withMaxSteps(4).build)
    val config = RunConfig(budgets = RunBudgets(maxTokens = Some(1000L), timeout = Some(1.minute), maxConcurrency = 2))
    assertEquals(AgentStatus.Completed("probed"), ok(ok(agent.start(ThreadId("probe"), """call probe {"key":"k"}""", config)).await).status)
    val (remaining, used, limits) = seen.get
    // What remains of the run's 1000 tokens when the probe ran; each accepted case gets it as the
    // token limit.
    val left = Some(1000L - used)
    assertTrue(used > 0 && remaining.exists(_ < 4), s"$used $remaining")
    // With an empty budget, steps are the run's remaining steps, fewer than 50. Steps 2 with own 5
    // gives 2, the smallest, and concurrency 8 is held to the parent's 2. Steps 3 with own 1 gives
    // 1, and concurrency 1 stays 1. A parent with 0 steps is refused as StepLimitReached.
    assertEquals(Vector(
      Right(TaskLimits(remaining.get, None, left, None, 2)),
      Right(TaskLimits(2, Some(200L), left, Some(5.seconds), 2)),
      Right(TaskLimits(1, None, left, None, 1)),
      Left(TaskLimits.Refusal.Exhausted(TaskRefusal.StepLimitReached))
    ), limits.take(4))
    // An hour on lies past the run's one-minute timeout, so the grant is refused as Late.
    assertTrue(limits(4).left.exists(_.isInstanceOf[TaskLimits.Refusal.Late]), limits(4).toString)
    // The child's timeout is its grant, unless what is left of the parent's deadline is shorter.
    val now = Instant.parse("2025-01-01T00:00:00Z")
    // A 30 s grant with 10 s left becomes 10 s and is flagged as capped. A 5 s grant fits and is
    // kept unflagged. With no grant and a deadline already passed, the result is 1 ms, flagged.
    assertEquals((Some(10.seconds), true), ChildRunner.cappedTimeout(Some(30.seconds), Some(now.plusSeconds(10)), now))
    assertEquals((Some(5.seconds), false), ChildRunner.cappedTimeout(Some(5.seconds), Some(now.plusSeconds(10)), now))
    assertEquals((Some(1.milli), true), ChildRunner.cappedTimeout(None, Some(now.minusSeconds(1)), now))
  }

  @Test def delegatedAnswersGroupUnderTheirFirstIdAndAreCheckedAgainstWhatIsPending(): Unit = {
    def id(s: String) = InterruptId(s)
    assertEquals(id("p~c~q"), DelegatedAnswers.composite(id("p"), id("c~q")))
    // Keys are grouped by the part before the first `~`: `a~b~c` and `a~d` become one object under
    // `a` with the keys `b~c` and `d`, while `x` has no `~` and stays as it is.
    assertEquals(Right(Map(id("x") -> Num(3), id("a") -> Obj("b~c" -> 1, "d" -> 2))),
      DelegatedAnswers.group(Map(id("a~b~c") -> Num(1), id("a~d") -> Num(2), id("x") -> Num(3))))
    // Answering `a` directly and through `a~b` in the same map is refused.
    assertEquals(Left(ValidationError("answers", "interrupt(s) a answered both directly and through their delegated ids")),
      DelegatedAnswers.group(Map(id("a") -> Null, id("a~b") -> Null)))
    // A child's leaves are raised under composite ids; a grandchild's request keeps naming the grandchild.
    val approval   = ChildInterrupt.Approval(id("approval:1"), ApprovalRequest("c1", "write", Obj(), "asks"))
    val breakpoint = ChildInterrupt.Breakpoint(id("bp:2"), BreakpointRequest(NodeId("tools"), BreakpointPhase.Before, None))
    val question   = ChildInterrupt.Question(id("q:3"), ToolQuestionRequest("c3", "ask", Str("which?")))
    val deeper     = DelegatedRequest(child.copy(threadId = ThreadId("child-2"), depth = 2), question)
    val asked      = DelegatedQuestion(child, Vector(approval, breakpoint, ChildInterrupt.Delegated(id("task:8~q:3"), deeper)))
    // Each child interrupt is prefixed with `task:9~`. The grandchild keeps its own
    // `DelegatedRequest`, so its request still names child-2.
    val pending    = DelegatedQuestion.flatten(id("task:9"), asked)
    assertEquals(Vector(id("task:9~approval:1") -> DelegatedRequest(child, approval), id("task:9~bp:2") -> DelegatedRequest(child, breakpoint),
      id("task:9~task:8~q:3") -> deeper), pending)
    // The approval needs a decision and the breakpoint needs null. The question accepts any JSON,
    // so 5 passes. `task:9~zzz` is not pending, and `plain` draws no problem at all.
    assertEquals(Vector("the answer to approval 'task:9~approval:1' is not an approval decision",
      "the answer to breakpoint 'task:9~bp:2' must be null (Breakpoint.proceed)", "interrupt 'task:9~zzz' is not pending"),
      DelegatedAnswers.problems(Map(id("task:9~approval:1") -> Str("yes"), id("task:9~bp:2") -> Num(1), id("task:9~task:8~q:3") -> Num(5),
        id("task:9~zzz") -> Null, id("plain") -> Null), pending))
    assertEquals(Vector.empty, DelegatedAnswers.problems(Map(id("task:9~approval:1") -> upickle.default.writeJs[ApprovalDecision](ApprovalDecision.Approve),
      id("task:9~bp:2") -> Breakpoint.proceed), pending))
  }

  @Test def taskOutcomesReachTheModelBoundedByTheReportCap(): Unit = {
    // Unless a case says otherwise, failures are reported to the model and reports are capped at
    // 200 bytes.
    def told(outcome: TaskOutcome[String], failure: ChildFailure = ChildFailure.Report, max: Int = 200) =
      DelegationMiddleware.toolOutcome("helper", failure, max, outcome, None)
    assertEquals(ToolOutcome.Success(ToolContent.Json(Str("fine"))), told(TaskOutcome.Reported("fine", child, UsageSummary())))
    // A 300-byte report over the 200-byte cap becomes an error naming both sizes and the child
    // thread, instead of a shortened report.
    assertEquals(ToolOutcome.Error("subagent 'helper' report over 200 bytes (300); child thread child-1"),
      told(TaskOutcome.Reported("x" * 300, child, UsageSummary())))
    assertEquals(ToolOutcome.Error("subagent 'helper' (child thread child-1) its turn was blocked by guardrail 'g': rude"),
      told(TaskOutcome.Refused(child, TaskRefusal.Blocked("g", "rude"), UsageSummary())))
    // With ChildFailure.Fail, a child that was never started ends the parent's call as Fatal
    // instead of an error result.
    assertEquals(ToolOutcome.Fatal(ProcessingError("task", "subagent 'helper' was not started: its token limit was reached")),
      told(TaskOutcome.NotStarted(child.agent, TaskRefusal.TokenLimitReached), ChildFailure.Fail))
    // A refusal over the cap drops its trailing schema errors whole.
    val kept = "p: its answer did not match its output schema: first problem (and 2 more errors dropped)"
    val errors = TaskRefusal.OutputInvalid(Vector("first problem", "second problem", "third problem"))
    // The room allowed is the length of `kept` once wrapped, so only the first error fits and the
    // number of dropped errors is appended.
    assertEquals(kept, DelegationMiddleware.within("p: ", errors, ToolErrors.wrapped(kept)))
  }
}
