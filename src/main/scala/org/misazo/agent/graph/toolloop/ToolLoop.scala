package org.misazo.agent.graph.toolloop

import org.misazo.agent.{ AgentId, AgentTraceSpans }
import org.misazo.agent.delegation.{ CountedUpdate, DelegatedAnswers, DelegatedQuestion, DelegationKeys, TimedOutUpdate }
import org.misazo.agent.graph._
import org.misazo.agent.graph.middleware._
import org.misazo.agent.graph.tool._
import org.misazo.annotation.Experimental
import org.misazo.error.{ CancelledError, LLMError, ValidationError }
import org.misazo.llmconnect.LLMClient
import org.misazo.llmconnect.model._
import org.misazo.toolapi.ToolFunction
import org.misazo.trace.{ TraceContext, Tracing }
import org.misazo.types.{ Result, TryOps }
import org.slf4j.LoggerFactory
import upickle.default.{ read, readwriter, writeJs, ReadWriter }

import java.util.concurrent.{ CompletableFuture, ExecutionException, Semaphore, TimeoutException }
import java.util.concurrent.TimeUnit.NANOSECONDS
import scala.concurrent.duration.FiniteDuration
import scala.util.Try
import scala.util.control.NonFatal

/**
 * An agent's tool loop as a graph of two nodes. `model` asks the model for the next message through the middlewares'
 * `wrapModelCall`; an answer ends the turn, tool calls are queued for `tools`. `tools` runs one wave of the queued
 * calls per step, calls whose locks conflict waiting for a later wave, each through the middlewares' `wrapToolCall`,
 * and once every call of the message has a result, appends the results and returns to `model`. A call that needs an
 * approval or an answer, and a breakpoint, park the run until a resume answers them.
 */
@Experimental
final class ToolLoop private (
  /** The loop's graph: what an agent's runs execute. */
  val graph: CompiledGraph[AgentInput, TurnOutput],
  steps: ToolLoop.Steps
) {

  /** The tool named `name`, if the agent has it. */
  private[agent] def tool(name: String): Option[AgentTool[?]] = steps.byName.get(name)
}

@Experimental
object ToolLoop {

  /** The node that calls the model. */
  val ModelNode: NodeId = NodeId("model")

  /** The node that runs the queued tool calls. */
  val ToolsNode: NodeId = NodeId("tools")

  /** The results of the current round's tool calls, recorded as each completes. */
  val results: StateKey[Vector[ToolResult], Vector[ToolResult]] = LoopKeys.results

  /** The current round's queue of tool calls and its lock schedule. */
  val queue: StateKey[LockSchedule, LockSchedule] = LoopKeys.queue

  /** The tokens the run has used: its turn's committed steps and what it spent since the last commit. */
  def runTokens(state: ThreadState, run: RunContext): Result[Long] =
    state.get(LoopKeys.turn).map { turn =>
      val pending = run.usage.pending.usage
      turn.tokens + pending.inputTokens + pending.outputTokens
    }

  /** The kinds of the interrupts the loop parks with. */
  private[agent] object Kind {
    val Approval           = "approval"
    val Question           = "question"
    val MiddlewareQuestion = "middleware-question"
    val Breakpoint         = "breakpoint"
  }

  /** How a breakpoint request is stored in its interrupt, its node as plain text. */
  private[agent] val breakpointCodec: ReadWriter[BreakpointRequest] =
    readwriter[ujson.Value].bimap[BreakpointRequest](
      r => ujson.Obj("node" -> NodeId.value(r.node), "phase" -> writeJs(r.phase), "call" -> writeJs(r.call)),
      v => BreakpointRequest(NodeId(v("node").str), read[BreakpointPhase](v("phase")), read[Option[ToolCall]](v("call")))
    )

  /** The text of the newest assistant message, the answer of a finished turn. */
  private[agent] def answerOf(history: Vector[StoredMessage]): String =
    history.reverseIterator.collectFirst { case StoredMessage(_, a: AssistantMessage) => a.content }.getOrElse("")

  /** What an agent's loop is made of. `middleware` is in placement order, the outermost first. */
  private[agent] final case class Setup(
    agent: AgentId,
    client: LLMClient,
    options: CompletionOptions,
    systemPrompt: Option[String],
    tools: Vector[AgentTool[?]],
    middleware: Vector[AgentMiddleware],
    format: Option[OutputFormat],
    validators: Map[String, ToolArgumentValidator],
    maxSteps: Int,
    sectionTokens: Int,
    streaming: Boolean,
    breakpoints: Set[(NodeId, BreakpointPhase)],
    tracing: Option[Tracing],
    retention: RetentionPolicy
  )

  /**
   * The loop of `setup`, refused when its output format cannot be honoured. Its graph declares the loop's keys and
   * every key a tool or middleware writes.
   */
  private[agent] def of(setup: Setup): Result[ToolLoop] = {
    val steps    = new Steps(setup)
    val problems = setup.format.toVector.flatMap(_.problems(ToolArgumentValidator.default, setup.sectionTokens))
    if (problems.nonEmpty) Left(ValidationError("output", problems.map(p => s"the output format cannot be honoured: $p")))
    else CompiledGraph[AgentInput, TurnOutput](
      id = AgentId.value(setup.agent),
      version = Version,
      entry = ModelNode,
      nodes = Vector(
        GraphNode(ModelNode, Vector(ToolsNode, ModelNode), steps.model),
        GraphNode(ToolsNode, Vector(ModelNode, ToolsNode), steps.tools)
      ),
      keys = OwnKeys ++ setup.middleware.flatMap(_.writes) ++ setup.tools.flatMap(_.writes),
      begin = steps.begin,
      output = state => state.get(Messages.key).map(h => TurnOutput(answerOf(h))),
      resumable = steps.resumable,
      settling = (state, message) => SettledTurn.closing(state, "settled", message),
      remaining = steps.remaining,
      retention = setup.retention,
      ended = steps.ended
    ).map(new ToolLoop(_, steps))
  }

  private val Version          = "1"
  private val MaxCorrections   = 2
  private val CorrectionSuffix = "/correction"
  private val ChunkEvent       = "agent.model_chunk"
  private val logger           = LoggerFactory.getLogger(classOf[ToolLoop])

  /** Records `span` of `agent` with `tracing`; a failing tracer is logged, never fatal. */
  private[agent] def record(tracing: Tracing, span: TraceContext, name: String, agent: AgentId, attributes: Map[String, String]): Unit =
    Try(tracing.record(span, name, attributes + ("agent" -> AgentId.value(agent)))).failed.foreach(e => logger.warn(s"Recording span $name failed: $e"))

  private val OwnKeys: Vector[StateKey[?, ?]] = Vector(
    Messages.key, LoopKeys.usage, LoopKeys.turn, LoopKeys.results, LoopKeys.queue, DelegationKeys.priorUsage,
    DelegationKeys.input, DelegationKeys.grant, DelegationKeys.counted, DelegationKeys.timedOut
  )

  /** What becomes of one queued call this wave: it runs (with the question and answer it resumes), is decided, or waits. */
  private enum Plan {
    case Run(task: ToolTask, resume: Option[(ujson.Value, ujson.Value)], answered: Boolean)
    case Done(task: ToolTask, outcome: ToolOutcome)
    case Wait(task: ToolTask, interrupt: Interrupt)
  }

  /** How one queued call ended this wave. */
  private enum Ending {
    case Finished(result: ToolResult, update: StateUpdate)
    case Asked(task: ToolTask, interrupt: Interrupt)
    case Deferred(task: ToolTask)
    case Failed(error: LLMError)
  }

  /** The steps of the loop's two nodes, over one agent's setup. */
  private final class Steps(s: Setup) {

    val byName: Map[String, AgentTool[?]]       = s.tools.map(t => t.spec.name -> t).toMap
    private val functions: Vector[ToolFunction[?, ?]] = s.tools.map(t => functionOf(t))
    private val format: Option[ResponseFormat]   = s.format.map(_.responseFormat).orElse(s.options.responseFormat)
    private val options: CompletionOptions       = s.options.copy(tools = functions, responseFormat = format)

    private def functionOf[A](tool: AgentTool[A]): ToolFunction[A, ujson.Value] =
      ToolFunction(tool.spec.name, tool.spec.description, tool.spec.inputSchema)

    /** A new turn: the history on a thread's first turn, the user's query, and a fresh turn count. */
    def begin(input: AgentInput, state: ThreadState): Result[StateUpdate] =
      state.get(Messages.key).map { history =>
        val past  = if (history.isEmpty) input.history.zipWithIndex.map((m, i) => StoredMessage(s"h$i", m)) else Vector.empty
        val asked = past :+ StoredMessage(s"u${history.size + past.size}", UserMessage(input.query))
        asked
          .foldLeft(StateUpdate.empty)((u, m) => u.update(Messages.key, MessageUpdate.Append(m)))
          .update(LoopKeys.turn, TurnState())
          .update(DelegationKeys.counted, CountedUpdate.Reset)
      }

    /** The steps left: the step limit, narrowed by a delegation grant, less the turn's steps. */
    def remaining(state: ThreadState, usage: RunUsage): Option[Int] = {
      val cap   = state.get(DelegationKeys.grant).toOption.flatten.flatMap(_.stepCap).fold(s.maxSteps)(_.min(s.maxSteps))
      val taken = state.get(LoopKeys.turn).fold(_ => 0, _.steps).toLong + usage.pending.steps
      Some((cap - taken).max(Int.MinValue.toLong).toInt)
    }

    // ---- The model node ----------------------------------------------------------------------------------------

    def model(ctx: NodeContext): Result[NodeResult] =
      for {
        history <- ctx.state.get(Messages.key)
        queued  <- ctx.state.get(LoopKeys.queue)
        result  <-
          if (resumedAfter(ctx, ModelNode)) onward(ctx, queued)
          else if (ctx.run.remainingSteps.exists(_ <= 0)) finish(ctx, StateUpdate.empty, RunOutcome.StepLimitReached)
          else if (ctx.parked.isEmpty && s.breakpoints((ModelNode, BreakpointPhase.Before)))
            park(ctx, StateUpdate.empty, Vector(breakpoint(ModelNode, BreakpointPhase.Before, None)))
          else called(ctx, history)
      } yield result

    private def called(ctx: NodeContext, history: Vector[StoredMessage]): Result[NodeResult] = {
      val context = new ModelContext(ctx.run, ctx.state, s.agent)
      for {
        sections <- s.middleware.foldLeft[Result[Vector[PromptSection]]](Right(Vector.empty)) { (acc, m) =>
                      acc.flatMap(got => m.promptSections(context).map(got ++ _))
                    }
        turn     <- ctx.state.get(LoopKeys.turn)
        system    = prompt(sections ++ s.format.map(_.section))
        request   = ModelRequest(system.map(SystemMessage(_)).toVector ++ history.map(_.message), options)
        result   <- sent(ctx, context, request, turn.steps + 1) match {
                      case Left(_: ModelContext.TokenLimitRefused) => finish(ctx, StateUpdate.empty, RunOutcome.TokenLimitReached)
                      case Left(e @ (_: GuardrailBlocked | _: GraphError.OutputInvalid)) =>
                        finish(ctx, StateUpdate.empty, RunOutcome.blocked(e))
                      case Left(e)         => Left(e)
                      case Right(response) => answered(ctx, history, response)
                    }
      } yield result
    }

    /** The system prompt: the agent's own, then every section; a section over the budget is cut unless pinned. */
    private def prompt(sections: Vector[PromptSection]): Option[String] = {
      val limit = PromptSection.charsFor(s.sectionTokens)
      val texts = s.systemPrompt.toVector ++ sections.map(p => if (p.pinned || p.text.length <= limit) p.text else p.text.take(limit.toInt))
      Option.when(texts.exists(_.trim.nonEmpty))(texts.filter(_.trim.nonEmpty).mkString("\n\n"))
    }

    /** The request through every middleware, outermost first; the model is called under the run's token budget. */
    private def sent(ctx: NodeContext, context: ModelContext, request: ModelRequest, attempt: Int): Result[ModelResponse] = {
      lazy val definitions = ModelContext.definitions(functions, format)
      val model: ModelRequest => Result[ModelResponse] = req =>
        context.admitted {
          val conversation = Conversation(req.messages)
          CancelledError.attempt("the model call") {
            Try(
              if (!s.streaming) s.client.complete(conversation, req.options)
              else
                s.client.streamComplete(
                  conversation,
                  req.options,
                  chunk => ctx.run.nested(StreamEvent.Progress(ChunkEvent, 1, ujson.Str(chunk.content)))
                )
            ).toResult.flatten
          }.map { completion =>
            context.recordCall(completion, attempt, req.messages, definitions, s.client.providerId)
            traced(ctx, _.child(AgentTraceSpans.spanId(ctx.run.position.checkpointId, "model")), "agent.model_call",
              Map("model" -> completion.model, "attempt" -> attempt.toString))
            ModelResponse(completion)
          }
        }
      s.middleware.foldRight(model)((m, inner) => req => m.wrapModelCall(req, context)(inner))(request)
    }

    /** The model's message: tool calls queue a round, an answer ends the turn once it is in the required format. */
    private def answered(ctx: NodeContext, history: Vector[StoredMessage], response: ModelResponse): Result[NodeResult] = {
      val completion = response.completion
      val own        = Option(completion.message.toolCalls).getOrElse(Nil)
      val message    = if (own.isEmpty && Option(completion.toolCalls).exists(_.nonEmpty)) completion.message.withToolCalls(completion.toolCalls) else completion.message
      val calls      = Option(message.toolCalls).getOrElse(Nil).toVector
      val at         = ctx.run.position.checkpointId
      val said       = response.update.update(Messages.key, MessageUpdate.Append(StoredMessage(s"$at/model", message)))
      if (calls.nonEmpty) {
        val round = LockSchedule(Map.empty, calls.map(ToolTask(s"$at/model", _)))
        onward(ctx, ModelNode, said.update(LoopKeys.queue, round), ToolsNode, None)
      } else
        s.format.fold(finish(ctx, said, RunOutcome.Answered)) { f =>
          f.check(message.content, ToolArgumentValidator.default) match {
            case Right(_) => finish(ctx, said, RunOutcome.Answered)
            case Left(problems) if corrections(history) >= MaxCorrections =>
              finish(ctx, said, RunOutcome.OutputInvalid(problems :+ s"the answer was: ${OutputFormat.echoed(message.content)}"))
            case Left(problems) =>
              val correction = StoredMessage(s"$at$CorrectionSuffix", UserMessage(OutputFormat.correction(problems)))
              onward(ctx, ModelNode, said.update(Messages.key, MessageUpdate.Append(correction)), ModelNode, None)
          }
        }
    }

    /** The correction turns since the turn's own user message. */
    private def corrections(history: Vector[StoredMessage]): Int =
      history.reverseIterator
        .takeWhile(m => !(m.message.isInstanceOf[UserMessage] && !m.id.endsWith(CorrectionSuffix)))
        .count(_.id.endsWith(CorrectionSuffix))

    // ---- The tools node ----------------------------------------------------------------------------------------

    def tools(ctx: NodeContext): Result[NodeResult] =
      ctx.state.get(LoopKeys.queue).flatMap { queued =>
        val waiting = queued.waiting
        if (resumedAfter(ctx, ToolsNode) || waiting.isEmpty) onward(ctx, queued)
        else if (ctx.parked.isEmpty && s.breakpoints((ToolsNode, BreakpointPhase.Before)))
          park(ctx, StateUpdate.empty, Vector(breakpoint(ToolsNode, BreakpointPhase.Before, waiting.headOption.map(_.call))))
        else wave(ctx, waiting)
      }

    /** Runs the calls that can run now, at most one holder of any lock, and records how each ended. */
    private def wave(ctx: NodeContext, waiting: Vector[ToolTask]): Result[NodeResult] = {
      val parked = ctx.parked.filter(_.kind != Kind.Breakpoint).map(i => callOf(i) -> i).toMap
      val plans  = waiting.map(task => parked.get(task.call.id).fold(Plan.Run(task, None, answered = false))(planned(task, _)))
      // Answered calls go first, so a lock held by an unanswered call never takes an answer's turn.
      val runs = plans.collect { case r: Plan.Run => r }.sortBy(!_.answered)
      val (picked, deferred) = runs.foldLeft((Vector.empty[(Plan.Run, Set[LockKey])], Vector.empty[ToolTask])) {
        case ((picked, deferred), run) =>
          val locks = locksOf(run.task)
          if (picked.exists(_._2.exists(held => locks.exists(_.conflictsWith(held))))) (picked, deferred :+ run.task)
          else (picked :+ (run -> locks), deferred)
      }
      parallel(ctx, picked.map(_._1)).flatMap { ran =>
        val endings = plans.map {
          case Plan.Wait(task, interrupt) => Ending.Asked(task, interrupt)
          case Plan.Done(task, outcome)   => ending(task, outcome, None, StateUpdate.empty)
          case Plan.Run(task, _, _)       => ran.getOrElse(task.call.id, Ending.Deferred(task))
        }
        endings.collectFirst { case Ending.Failed(e) => e } match {
          case Some(e @ (_: GuardrailBlocked | _: GraphError.OutputInvalid)) => finish(ctx, StateUpdate.empty, RunOutcome.blocked(e))
          case Some(e) => Left(e)
          case None =>
            val done    = endings.collect { case f: Ending.Finished => f }
            val update  = done.foldLeft(StateUpdate.empty)(_ combine _.update)
            val asked   = endings.collect { case Ending.Asked(_, i) => i }
            val left    = endings.collect { case Ending.Asked(t, _) => t; case Ending.Deferred(t) => t }
            val first   = picked.headOption.map(_._1.task.call)
            if (left.isEmpty) closed(ctx, waiting.head.assistantMessageId, update, done.map(_.result), first)
            else {
              val schedule = LockSchedule.of(picked.map((r, l) => r.task.call.id -> l).toMap, deferred.map(_.call.id).toSet).withWaiting(left)
              val kept     = update.update(LoopKeys.results, done.map(_.result)).update(LoopKeys.queue, schedule)
              if (asked.nonEmpty) park(ctx, kept, asked) else onward(ctx, ToolsNode, kept, ToolsNode, first)
            }
        }
      }
    }

    /** A queued call whose parked interrupt a resume answered: run it, resume it, or record its decision. */
    private def planned(task: ToolTask, interrupt: Interrupt): Plan =
      interrupt.answer match {
        case None => Plan.Wait(task, interrupt)
        case Some(answer) =>
          interrupt.kind match {
            case Kind.Approval =>
              Try(read[ApprovalDecision](answer)).toOption match {
                case Some(ApprovalDecision.Approve)        => Plan.Run(task.copy(approved = true), None, answered = true)
                case Some(ApprovalDecision.Reject(reason)) => Plan.Done(task, ToolOutcome.Error(s"The call was not approved: $reason"))
                case None                                  => Plan.Wait(task, interrupt.copy(answer = None))
              }
            case Kind.Question =>
              val question = interrupt.payload.objOpt.flatMap(_.get("question")).getOrElse(ujson.Null)
              Plan.Run(task, Some(question -> answer), answered = true)
            // A middleware asked in the call's place: the person's answer is the call's result.
            case _ => Plan.Done(task, ToolOutcome.Success(ToolContent.Json(answer)))
          }
      }

    private def locksOf(task: ToolTask): Set[LockKey] =
      byName.get(task.call.name).fold(Set.empty[LockKey])(t => declaredLocks(t, task.call.arguments))

    private def declaredLocks[A](tool: AgentTool[A], arguments: ujson.Value): Set[LockKey] =
      tool.spec.decode(arguments).fold(_ => Set.empty, tool.spec.locksOf)

    /** Runs `runs` on virtual threads, at most the run's concurrency at once; how each ended, by call id. */
    private def parallel(ctx: NodeContext, runs: Vector[Plan.Run]): Result[Map[String, Ending]] =
      CancelledError.attempt("the tool calls") {
        val slots = new Semaphore(math.max(1, ctx.run.config.budgets.maxConcurrency))
        val calls = runs.map { run =>
          val box = new CompletableFuture[Ending]()
          val thread = Thread.ofVirtual().start { () =>
            try {
              slots.acquire()
              try box.complete(called(ctx, run)) finally slots.release()
            } catch { case e: Throwable => box.completeExceptionally(e) }
            ()
          }
          (run.task.call.id, thread, box)
        }
        try Right(calls.map((id, _, box) => id -> unboxed(box.get())).toMap)
        catch {
          case e: InterruptedException =>
            calls.foreach(_._2.interrupt())
            calls.foreach(_._2.join())
            throw e
        }
      }

    private def unboxed[A](get: => A): A =
      try get
      catch { case e: ExecutionException => throw Option(e.getCause).getOrElse(e) }

    /** One call: through the middleware stack within its timeout, and how it ended. */
    private def called(ctx: NodeContext, run: Plan.Run): Ending = {
      val task    = run.task
      val call    = task.call
      val timeout = new ToolTimeout()
      val key     = IdempotencyKey(s"${task.assistantMessageId}/${call.id}")
      val context = new ToolContext(ctx.run, ctx.state, ToolCallId(call.id), key, task.approved, timeout)
      val (outcome, asker, expired) = byName.get(call.name) match {
        case None =>
          (ToolOutcome.Error(s"There is no tool named '${call.name}'; the tools are ${byName.keys.toVector.sorted.mkString(", ")}"), None, false)
        case Some(tool) =>
          tool.spec.timeout match {
            case None =>
              val (o, a) = invoked(tool, call, context, run.resume)
              (o, a, false)
            case Some(limit) =>
              timed(limit, timeout)(invoked(tool, call, context, run.resume)) match {
                case Some((o, a)) => (o, a, false)
                case None         => (ToolOutcome.Error(s"Tool '${call.name}' did not finish within $limit"), None, true)
              }
          }
      }
      val timedOut =
        if (expired) StateUpdate.update(DelegationKeys.timedOut, timeout.leftChild.fold(TimedOutUpdate.Cleared(call.id))(TimedOutUpdate.Pending(call.id, _)))
        else if (ctx.state.get(DelegationKeys.timedOut).toOption.exists(_.contains(call.id))) StateUpdate.update(DelegationKeys.timedOut, TimedOutUpdate.Cleared(call.id))
        else StateUpdate.empty
      traced(ctx, AgentTraceSpans.toolCall(_, key), "agent.tool_call", Map("tool" -> call.name, "outcome" -> outcome.getClass.getSimpleName))
      ending(task, outcome, asker, timedOut)
    }

    /** The call checked against its schema, decoded, and run (or resumed) through every middleware. */
    private def invoked[A](
      tool: AgentTool[A],
      call: ToolCall,
      context: ToolContext,
      resume: Option[(ujson.Value, ujson.Value)]
    ): (ToolOutcome, Option[MiddlewareId]) = {
      val spec     = tool.spec
      val problems = s.validators.getOrElse(spec.name, ToolArgumentValidator.default).validate(spec.inputSchema.toJsonSchema(false), call.arguments)
      if (problems.nonEmpty) (ToolOutcome.Error(s"Tool '${spec.name}': the arguments do not match its schema: ${problems.mkString("; ")}"), None)
      else
        spec.decode(call.arguments) match {
          case Left(e) => (ToolOutcome.Error(e.message), None)
          case Right(args) =>
            val body: () => ToolOutcome = () =>
              try
                (resume, tool) match {
                  case (Some((question, answers)), asking: AgentTool.Asking[?, ?, ?]) =>
                    asking.asInstanceOf[AgentTool.Asking[A, ?, ?]].resumeEncoded(args, question, answers, context)
                  case _ => tool.execute(args, context)
                }
              catch { case NonFatal(e) => ToolOutcome.Error(s"Tool '${spec.name}' failed: $e") }
            stacked(ToolCallRequest(ToolName(spec.name), call.arguments, spec.resourcesOf(args)), context)(body)
        }
    }

    /** `inner` wrapped by every middleware, outermost first, with the middleware that asked, if one did. */
    private def stacked(request: ToolCallRequest, context: ToolContext)(inner: () => ToolOutcome): (ToolOutcome, Option[MiddlewareId]) = {
      var asker = Option.empty[MiddlewareId]
      val run = s.middleware.foldRight(inner) { (m, next) => () =>
        var below: ToolOutcome = null
        val out = m.wrapToolCall(request, context)(() => { below = next(); below })
        // An Ask that did not come up from below is this middleware's own question.
        if (out.isInstanceOf[ToolOutcome.Ask[?]] && !(out eq below)) asker = Some(m.id)
        out
      }
      val out = run()
      (out, asker)
    }

    /** `body` on its own thread for at most `limit`; on expiry the call is marked timed out, then cancelled. */
    private def timed[A](limit: FiniteDuration, timeout: ToolTimeout)(body: => A): Option[A] = {
      val box    = new CompletableFuture[A]()
      val worker = Thread.ofVirtual().start(() => { try box.complete(body) catch { case e: Throwable => box.completeExceptionally(e) }; () })
      try Some(unboxed(box.get(limit.toNanos, NANOSECONDS)))
      catch {
        case _: TimeoutException =>
          timeout.expire()
          worker.interrupt()
          worker.join()
          None
        case e: InterruptedException =>
          worker.interrupt()
          worker.join()
          throw e
      }
    }

    /** How `outcome` ends the call: a result, a question to park, or a failure of the run. */
    private def ending(task: ToolTask, outcome: ToolOutcome, asker: Option[MiddlewareId], extra: StateUpdate): Ending = {
      val call = task.call
      def finished(isError: Boolean, parts: Vector[ContentPart], update: StateUpdate) =
        Ending.Finished(ToolResult(task.assistantMessageId, call.id, isError, parts), update.combine(extra))
      def asked(kind: String, payload: ujson.Value) =
        Ending.Asked(task, Interrupt(InterruptId(s"$kind:${call.id}"), ToolsNode, kind, payload))
      outcome match {
        case ToolOutcome.Success(ToolContent.Json(value), update) =>
          finished(false, Vector(ContentPart.Text(ToolErrors.storedText(value))), update)
        case ToolOutcome.Success(ToolContent.Parts(parts), update) => finished(false, parts, update)
        case ToolOutcome.Error(message) =>
          val tool = byName.get(call.name)
          tool.flatMap(ToolErrors.overBound(_, Vector(ContentPart.Text(message)))).foreach(d => logger.warn(s"$d; it is cut to its bound"))
          finished(true, Vector(ContentPart.Text(ToolErrors.recorded(tool, message, isError = true))), StateUpdate.empty)
        case ToolOutcome.NeedsApproval(reason) =>
          asked(Kind.Approval, writeJs(ApprovalRequest(call.id, call.name, call.arguments, reason)))
        case ask: ToolOutcome.Ask[?] =>
          // No middleware made the question, so the tool asked it; only an asking tool can be resumed with the answer.
          val own = asker.isEmpty && byName.get(call.name).exists(_.isInstanceOf[AgentTool.Asking[?, ?, ?]])
          if (own) asked(Kind.Question, writeJs(ToolQuestionRequest(call.id, call.name, ask.encoded)))
          else
            asker.fold(finished(true, Vector(ContentPart.Text(s"Tool '${call.name}' asked a question it cannot be resumed with")), StateUpdate.empty)) { m =>
              asked(Kind.MiddlewareQuestion, writeJs(MiddlewareQuestionRequest(MiddlewareId.value(m), ask.encoded)))
            }
        case ToolOutcome.Fatal(error) => Ending.Failed(error)
      }
    }

    /** The round is complete: every call's result becomes its tool message, in the order the model made the calls. */
    private def closed(ctx: NodeContext, assistant: String, update: StateUpdate, results: Vector[ToolResult], first: Option[ToolCall]): Result[NodeResult] =
      for {
        history  <- ctx.state.get(Messages.key)
        recorded <- ctx.state.get(LoopKeys.results)
        all       = recorded ++ results
        calls     = history.find(_.id == assistant).collect { case StoredMessage(_, a: AssistantMessage) => a.toolCalls }.getOrElse(Nil)
        answered  = calls.foldLeft(update) { (u, call) =>
                      all.find(_.toolCallId == call.id).fold(u) { r =>
                        u.update(Messages.key, MessageUpdate.Append(StoredMessage(s"$assistant/tool/${call.id}", messageOf(r))))
                      }
                    }
        cleared   = (if (ctx.state.isSet(LoopKeys.results)) answered.remove(LoopKeys.results) else answered).remove(LoopKeys.queue)
        result   <- onward(ctx, ToolsNode, cleared, ModelNode, first)
      } yield result

    private def messageOf(result: ToolResult): ToolMessage =
      if (result.isError) ToolMessage(Vector(ContentPart.Text(ujson.Obj("error" -> ContentPart.text(result.parts)).render())), result.toolCallId)
      else ToolMessage(result.parts, result.toolCallId)

    // ---- Resuming ----------------------------------------------------------------------------------------------

    /** Why `answers` cannot answer the parked interrupts: each answer must be of the kind its interrupt asks for. */
    def resumable(pending: Vector[Interrupt], answers: Map[InterruptId, ujson.Value]): Vector[String] =
      answers.toVector.sortBy((id, _) => InterruptId.value(id)).flatMap { (id, answer) =>
        pending.find(_.id == id).toVector.flatMap(problems(_, answer))
      }

    private def problems(interrupt: Interrupt, answer: ujson.Value): Vector[String] = {
      val id = InterruptId.value(interrupt.id)
      interrupt.kind match {
        case Kind.Approval if Try(read[ApprovalDecision](answer)).isFailure =>
          Vector(s"the answer to approval '$id' is not an approval decision")
        case Kind.Breakpoint if answer != Breakpoint.proceed =>
          Vector(s"the answer to breakpoint '$id' must be null (Breakpoint.proceed)")
        case Kind.Question =>
          (for {
            request <- Try(read[ToolQuestionRequest](interrupt.payload)).toOption
            tool    <- byName.get(request.toolName)
            asked   <- tool.spec.question
          } yield
            if (DelegatedQuestion.asks(tool.spec))
              Try {
                val question = read[DelegatedQuestion](request.question)
                val grouped  = read[DelegatedAnswers](answer)
                DelegatedAnswers.problems(
                  grouped.answers.map((leaf, value) => DelegatedAnswers.composite(interrupt.id, leaf) -> value),
                  DelegatedQuestion.flatten(interrupt.id, question)
                )
              }.getOrElse(Vector(s"the answer to question '$id' is not a set of delegated answers"))
            else
              Try(read[Any](answer)(using asked.answerCodec.asInstanceOf[ReadWriter[Any]])).failed.toOption.toVector
                .map(e => s"the answer to question '$id' does not decode: ${e.getMessage}")
          ).getOrElse(Vector.empty)
        case _ => Vector.empty
      }
    }

    // ---- Shared ------------------------------------------------------------------------------------------------

    private def callOf(interrupt: Interrupt): String = InterruptId.value(interrupt.id).stripPrefix(s"${interrupt.kind}:")

    private def breakpoint(node: NodeId, phase: BreakpointPhase, call: Option[ToolCall]): Interrupt =
      Interrupt(breakpointId(node, phase), node, Kind.Breakpoint, writeJs(BreakpointRequest(node, phase, call))(using breakpointCodec))

    private def breakpointId(node: NodeId, phase: BreakpointPhase): InterruptId =
      InterruptId(s"${Kind.Breakpoint}:${NodeId.value(node)}:$phase")

    /** True when this step resumes past a breakpoint after `node`, whose step already committed. */
    private def resumedAfter(ctx: NodeContext, node: NodeId): Boolean =
      ctx.parked.exists(i => i.id == breakpointId(node, BreakpointPhase.After) && i.answer.isDefined)

    /** Goes on from a committed step: to the queued calls while any wait, else to the model. */
    private def onward(ctx: NodeContext, queued: LockSchedule): Result[NodeResult] =
      folded(ctx, StateUpdate.empty).map(NodeResult.Next(_, if (queued.waiting.nonEmpty) ToolsNode else ModelNode))

    /** Goes on to `to`, unless a breakpoint after `node` parks the run first. */
    private def onward(ctx: NodeContext, node: NodeId, update: StateUpdate, to: NodeId, call: Option[ToolCall]): Result[NodeResult] =
      folded(ctx, update).map { u =>
        if (s.breakpoints((node, BreakpointPhase.After))) NodeResult.Park(u, Vector(breakpoint(node, BreakpointPhase.After, call)))
        else NodeResult.Next(u, to)
      }

    private def finish(ctx: NodeContext, update: StateUpdate, outcome: RunOutcome): Result[NodeResult] =
      folded(ctx, update).map(NodeResult.Finish(_, outcome))

    private def park(ctx: NodeContext, update: StateUpdate, interrupts: Vector[Interrupt]): Result[NodeResult] =
      folded(ctx, update).map(NodeResult.Park(_, interrupts))

    /** `update` with what the step spent since the last commit: usage, steps, and the children whose usage it holds. */
    private def folded(ctx: NodeContext, update: StateUpdate): Result[StateUpdate] = {
      val pending = ctx.run.usage.pending
      ctx.state.get(LoopKeys.turn).map { turn =>
        val tokens  = pending.usage.inputTokens + pending.usage.outputTokens
        val counted =
          if (pending.children.isEmpty) update
          else update.update(DelegationKeys.counted, CountedUpdate.Add(pending.children.map(ThreadId.value)))
        if (pending.usage == UsageSummary() && pending.steps == 0L) counted
        else counted.update(LoopKeys.usage, pending.usage).update(LoopKeys.turn, TurnState(turn.steps + pending.steps.toInt, turn.tokens + tokens))
      }
    }

    /** Records a span under the run's span, when the agent traces. */
    private def traced(ctx: NodeContext, span: TraceContext => TraceContext, name: String, attributes: Map[String, String]): Unit =
      s.tracing.foreach { tracing =>
        val at = ctx.run.position
        record(tracing, span(AgentTraceSpans.run(at.threadId, at.runId, at.fencingToken, ctx.run.config.traceContext)), name, s.agent, attributes)
      }

    /** Records the span of a run that ended, which the spans of its steps and its children's runs nest under. */
    def ended(thread: ThreadId, runId: RunId, token: FencingToken, config: RunConfig): Unit =
      s.tracing.foreach(record(_, AgentTraceSpans.run(thread, runId, Some(token), config.traceContext), "agent.run", s.agent, Map.empty))
  }
}
