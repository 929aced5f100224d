/*
 * Checks the rules the tool loop enforces, each against hand-built inputs with exact expected
 * outputs. The rules covered are a JSON-schema argument validator, the pairing of assistant tool
 * calls with tool results, first-match permission rules, byte bounds on tool error text, and a
 * token budget that gates model calls. No runtime or model is started. Only the last test builds a
 * full `RunContext`, and that is just to reach `ModelContext.admitted`.
 */
package org.misazo.agent.graph.toolloop

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.AgentId
import org.misazo.agent.graph._
import org.misazo.agent.graph.middleware._
import org.misazo.agent.graph.tool._
import org.misazo.llmconnect.model._
import org.misazo.toolapi.Schema

import java.util.concurrent.atomic.AtomicInteger

class LoopRulesTest {

  @Test def validatorReportsEveryBreakAtItsPath(): Unit = {
    val schema = ujson.read(
      """{"type":"object","required":["name","size"],"additionalProperties":false,"properties":{
        |"name":{"type":"string","minLength":2,"maxLength":4},"size":{"type":"integer","minimum":1,"maximum":9},
        |"mode":{"enum":["r","w"]},"tags":{"type":"array","items":{"type":"string"},"maxItems":1},
        |"note":{"type":["string","null"]}}}""".stripMargin
    )
    val v = ToolArgumentValidator.default
    // Bounds are inclusive: "abcd" sits exactly at maxLength 4 and size 9 at maximum 9. The `null`
    // note passes because `note` allows either string or null.
    assertEquals(Vector.empty, v.validate(schema, ujson.read("""{"name":"abcd","size":9,"mode":"r","tags":["x"],"note":null}""")))
    // The validator does not stop at the first break. Here it reports seven, in the order the
    // assertion expects. The `tags` array yields two errors: its size 2 is over maxItems 1, and
    // its item 1 has the wrong type. The stray `extra` property is reported last.
    assertEquals(
      Vector(
        "$: missing required property 'size'",
        "$.name: length 1 is below minLength 2",
        "$.mode: must be one of \"r\", \"w\", was \"x\"",
        "$.tags: size 2 is above maxItems 1",
        "$.tags[1]: expected string, got integer",
        "$.note: expected string or null, got boolean",
        "$: unexpected property 'extra'"
      ),
      v.validate(schema, ujson.read("""{"name":"a","mode":"x","tags":["y",3],"note":true,"extra":1}"""))
    )
    // 1.5 is a JSON number but not an integer, so the error names it "number".
    assertEquals(Vector("$.size: expected integer, got number"), v.validate(schema, ujson.read("""{"name":"ab","size":1.5}""")))
    assertEquals(Vector("$.size: value 0 is below minimum 1"), v.validate(schema, ujson.read("""{"name":"ab","size":0}""")))
    // A wrong top-level type gives a single error, with no required-property errors added for the
    // empty array.
    assertEquals(Vector("$: expected object, got array"), v.validate(schema, ujson.Arr()))
    // `unsupported` lists schema keywords the validator does not check, as JSON-pointer paths, so
    // a caller can see what would be ignored.
    assertEquals(Seq("#/properties/p/pattern"), v.unsupported(ujson.read("""{"type":"object","properties":{"p":{"pattern":"x"}}}""")))
  }

  @Test def toolResultRuleFindsUnansweredAndStrayResults(): Unit = {
    // Builds an assistant message with empty text and one call to tool "t" for each id.
    def calls(ids: String*) = AssistantMessage("", ids.map(ToolCall(_, "t", ujson.Obj())))
    // Results may arrive in any order (b before a), as long as all of them come before the next
    // non-tool message.
    val kept = Vector(UserMessage("q"), calls("a", "b"), ToolMessage("1", "b"), ToolMessage("2", "a"), AssistantMessage("done"))
    assertEquals(Vector.empty, ToolResultRule.violations(kept))
    // Traced with 0-based indices: message 3 is a user message while 'b' is still open; message 4
    // answers 'x', which nothing opened; message 5 opens 'c', and the conversation ends before it
    // is answered.
    val broken = Vector(UserMessage("q"), calls("a", "b"), ToolMessage("1", "a"), UserMessage("more"), ToolMessage("?", "x"), calls("c"))
    assertEquals(
      Vector(
        "tool call 'b' is not answered before message 3",
        "message 4 answers tool call 'x', which is not open",
        "tool call 'c' is not answered by the end of the conversation"
      ),
      ToolResultRule.violations(broken)
    )
  }

  @Test def permissionsTakeTheFirstDecidingRuleAndAPartialAskDowngradesALaterAllow(): Unit = {
    def write(target: String) = ToolResource(Operation.Write, target)
    // Rule order matters: for a given resource, the first rule that decides wins.
    val rules = new PermissionMiddleware(
      Seq(
        PermissionRule.deny(Operation.Write, "secret/**"),
        PermissionRule.ask(Operation.Write, "docs/*.md"),
        PermissionRule.allow(Operation.Write, "docs/**"),
        PermissionRule.allow(Operation.Read, "**")
      )
    )
    assertEquals(PermissionDecision.Deny, rules.decide(write("secret/a")))
    // "docs/a.md" matches the ask rule before it reaches the broader allow rule.
    assertEquals(PermissionDecision.Ask, rules.decide(write("docs/a.md")))
    assertEquals(PermissionDecision.Allow, rules.decide(write("docs/a.txt")))
    assertEquals(PermissionDecision.Ask, rules.decide(write("docs/*")))
    // No rule matches, so the decision falls to Deny.
    assertEquals(PermissionDecision.Deny, rules.decide(write("elsewhere")))
    assertEquals(PermissionDecision.Allow, rules.decide(ToolResource(Operation.Read, "secret/a")))
  }

  @Test def boundedToolErrorsAreCutToTheirBoundWithoutSplittingACharacter(): Unit = {
    // "é" is two bytes in UTF-8, so this text is 200 bytes.
    val text = "é" * 100
    val cut  = ToolErrors.bounded(text, 60)
    assertTrue(cut.endsWith(" ... (truncated)") && cut.startsWith("éé"), cut)
    // The cut is as long as possible. With its wrapping it fits in 60 bytes, but one more "é"
    // would not fit.
    assertTrue(ToolErrors.wrapped(cut) <= 60 && ToolErrors.wrapped("é" + cut) > 60)
    assertEquals("short", ToolErrors.bounded("short", 60))
    // At 10 bytes even the truncation marker cannot fit, so nothing is kept.
    assertEquals("", ToolErrors.bounded(text, 10))
    val spec  = AgentToolSpec("t", "t", Schema.string[String]("s"))
    val plain = AgentTool(spec)((_: String, _: ToolContext) => ToolOutcome.Error(text))
    val bounded = new AgentTool[String] with BoundedErrors {
      def spec: AgentToolSpec[String]                          = plain.spec
      def execute(a: String, c: ToolContext): ToolOutcome      = ToolOutcome.Error(text)
      def maxErrorBytes: Int                                   = 40
    }
    // `recorded` applies the bound only to errors, and only for tools that mix in `BoundedErrors`
    // (40 bytes here).
    assertEquals(ToolErrors.bounded(text, 40), ToolErrors.recorded(Some(bounded), text, isError = true))
    assertEquals(text, ToolErrors.recorded(Some(bounded), text, isError = false))
    assertEquals(text, ToolErrors.recorded(Some(plain), text, isError = true))
    // `overBound` returns `Some` when a result's content exceeds the tool's bound, and `None` when
    // it fits.
    assertTrue(ToolErrors.overBound(bounded, Vector(ContentPart.Text(text))).isDefined)
    assertEquals(None, ToolErrors.overBound(bounded, Vector(ContentPart.Text("fits"))))
  }

  @Test def modelCallsAreRefusedOnceTheTokenBudgetIsSpent(): Unit = {
    val sink = new RunContext.Sink {
      def durable(name: String, version: Int, payload: ujson.Value): Unit = ()
      def stream(event: StreamEvent): Unit                                = ()
    }
    // `spent` is stored as the committed turn total in `TurnState`, and `budget` becomes the run's
    // `maxTokens`.
    def context(spent: Long, budget: Option[Long]): ModelContext = {
      val config = RunConfig(budgets = RunBudgets(maxTokens = budget))
      val at     = RunPosition(ThreadId("t"), RunId("r"), None, TaskId("task"), "c")
      val run    = new RunContext(config, at, EffectJournal.local(), new RunUsage(), None, () => None, new Object, "r", () => false, sink)
      val state  = ThreadState.empty.applied(StateUpdate.update(LoopKeys.turn, TurnState(1, spent))).fold(e => fail(e.message), identity)
      new ModelContext(run, state, AgentId.unsafe("a"))
    }
    // Counts how often the admitted body actually runs.
    val calls = new AtomicInteger()
    def call(c: ModelContext) = c.admitted { calls.incrementAndGet(); Right(()) }
    assertTrue(call(context(999, Some(1000))).isRight)
    // Spending exactly the budget (1000 of 1000) already counts as spent.
    val spent = context(1000, Some(1000))
    assertTrue(call(spent).left.exists(_.isInstanceOf[ModelContext.TokenLimitRefused]))
    // A refusal is also recorded on the run's usage.
    assertTrue(spent.run.usage.refused)
    val pending = context(990, Some(1000)) // what the run spent since its last commit counts too
    // Adds a usage of total 10, so 990 committed plus 10 pending reaches 1000 and the call is
    // refused.
    pending.run.usage.add("m", TokenUsage(5, 5, 10), None)
    assertTrue(call(pending).isLeft)
    assertTrue(call(context(5000, None)).isRight)
    // Only the calls at 999 tokens and with no budget ran their body, so refused calls never reach
    // it.
    assertEquals(2, calls.get)
  }
}
