package org.misazo.agent

import org.misazo.agent.delegation.{ DelegatedAnswers, DelegatedQuestion, DelegatedRequest, DelegationPlan }
import org.misazo.agent.graph._
import org.misazo.agent.graph.toolloop._
import org.misazo.annotation.Experimental
import org.misazo.context.ConversationTokenCounter
import org.misazo.error.{ ProcessingError, ValidationError }
import org.misazo.llmconnect.LLMClient
import org.misazo.llmconnect.model.{ Message, UsageSummary }
import org.misazo.trace.{ TraceContext, Tracing }
import org.misazo.types.{ Result, TryOps }
import org.misazo.util.Hex
import upickle.default.{ read, ReadWriter }

import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import scala.util.Try

/**
 * An agent: a model with tools and middleware, running its tool loop as checkpointed runs on a [[GraphRuntime]].
 * Each run is one turn on a thread; it comes to rest answered, suspended on questions, or settled by a limit.
 *
 * {{{
 *   for {
 *     agent <- Agent.builder("assistant", client).withRuntime(runtime).withTools(tools).build
 *     run   <- agent.start(ThreadId("t-1"), "What is in the report?")
 *     done  <- run.await
 *   } yield done.status
 * }}}
 */
@Experimental
final class Agent private[agent] (
  /** The agent's id, which names its graph and stamps its events. */
  val id: AgentId,
  /** The runtime its runs run on. */
  val runtime: GraphRuntime,
  /** The agent's tool loop, whose graph its runs execute. */
  val loop: ToolLoop,
  /** The subagents the agent delegates to, as planned when it was built. */
  val delegation: DelegationPlan,
  tracing: Option[Tracing]
) {

  /**
   * Starts a turn answering `query` on `threadId`, a new thread or one at rest; `history` opens a new thread. The run's
   * live events, its nested children's among them, go to `events` when it is given, as to every start below.
   */
  def start(
    threadId: ThreadId,
    query: String,
    config: RunConfig = RunConfig(),
    history: Seq[Message] = Nil,
    events: Option[RunScope] = None
  ): Result[AgentRun] =
    begun(config, events, roots = true)(runtime.start(threadId, loop.graph, AgentInput(query, history.toVector), _, _, fresh = false))

  /** Starts the first turn of a thread that must not exist yet, writing `record` with its first checkpoint. */
  def startNew(threadId: ThreadId, query: String, config: RunConfig, record: StateUpdate, events: Option[RunScope] = None): Result[AgentRun] =
    begun(config, events, roots = true)(runtime.start(threadId, loop.graph, AgentInput(query), _, _, fresh = true, _ => Right(record)))

  /**
   * Continues a suspended thread with `answers`, keyed by the ids its status reported; a delegated question's leaves
   * are answered under their composite ids. Answers that do not fit fail with [[GraphError.InvalidResume]].
   */
  def startResume(threadId: ThreadId, answers: Map[InterruptId, ujson.Value], config: RunConfig, events: Option[RunScope] = None): Result[AgentRun] =
    DelegatedAnswers.group(answers).flatMap(grouped => begun(config, events, roots = true)(runtime.resume(threadId, loop.graph, grouped, _, _)))

  /** Takes over the thread's run whose claim lapsed, from its latest checkpoint. */
  def startRecover(threadId: ThreadId, config: RunConfig, events: Option[RunScope] = None): Result[AgentRun] =
    begun(config, events, roots = false)(runtime.recover(threadId, loop.graph, _, _))

  /** Deletes the thread, its checkpoints and its events. */
  def forget(threadId: ThreadId, config: RunConfig): Result[Unit] = runtime.deleteThread(threadId, configured(config))

  /** Whether this agent can continue a thread whose latest checkpoint is `latest`; [[GraphError.RestoreRejected]] if not. */
  def canContinue(latest: Checkpoint): Result[Unit] = loop.graph.restore(latest.snapshot).map(_ => ())

  /**
   * Settles a live thread that one of `runIds` wrote and a queue gave up on: its open tool calls answered with
   * `toolResult`, `outcome` recorded on a failed checkpoint. A thread at rest or written by another run is left alone.
   */
  def settleQueued(
    threadId: ThreadId,
    runIds: Set[RunId],
    outcome: RunOutcome,
    message: String,
    toolResult: String,
    config: RunConfig
  ): Result[Unit] =
    runtime.settle(
      threadId,
      loop.graph,
      outcome,
      message,
      configured(config),
      state => SettledTurn.closing(state, s"settled/${RunId.value(config.runId)}", toolResult),
      checkpoint => runIds(RunId(checkpoint.runId))
    )

  /** `config` as this agent runs it: when the agent traces and the config names no trace, its run roots a new one. */
  def configured(config: RunConfig): RunConfig =
    if (tracing.isEmpty || config.traceContext.isDefined) config
    else {
      val run = RunId.value(config.runId)
      config.withTraceContext(Some(TraceContext(AgentTraceSpans.spanId("trace", run) + AgentTraceSpans.spanId("root", run), AgentTraceSpans.spanId("span", run))))
    }

  /** The run `handle` drives; `answered` and `parent` as [[AgentRun]] describes them. */
  private[agent] def agentRun(
    handle: RunHandle[TurnOutput],
    events: Option[RunScope],
    answered: Boolean,
    parent: Option[(ThreadId, RunId)]
  ): AgentRun =
    new AgentRun(handle, events, answered, parent, loop, id)

  /**
   * The run `start` began with `config` as this agent runs it, its events forwarded into `events` as a child's are to
   * its parent. When the run `roots` a trace that `configured` made, the root span is recorded once the run started,
   * so that the run's own span has a recorded parent; a recovery continues a root already recorded.
   */
  private def begun(config: RunConfig, events: Option[RunScope], roots: Boolean)(
    start: (RunConfig, Option[Observer]) => Result[RunHandle[TurnOutput]]
  ): Result[AgentRun] = {
    val running = configured(config)
    start(running, events.map(Observer(Agent.StreamCapacity, _, true))).map { handle =>
      if (roots && config.traceContext.isEmpty) tracing.zip(running.traceContext).foreach((t, root) => ToolLoop.record(t, root, "agent.root", id, Map.empty))
      agentRun(handle, events, true, None)
    }
  }

  override def toString: String = s"Agent(${AgentId.value(id)})"
}

@Experimental
object Agent {

  /** The events an observed run buffers before its forwarding falls behind. */
  val StreamCapacity: Int = 1024

  /** The model steps a turn may take unless the builder sets another limit. */
  val DefaultMaxSteps: Int = 50

  /** A builder of the agent `name` (its [[AgentId]]) running on `client`. */
  def builder(name: String, client: LLMClient): AgentBuilder = AgentBuilder(name, client)

  /** Blocks until `run` comes to rest; interrupting the waiting thread cancels the run. */
  def awaitBlocking(run: AgentRun): Result[AgentResult] = run.await
}

/**
 * A started run of an agent.
 *
 * @param events the scope the run's events are forwarded through, when someone observes it
 * @param parent the parent thread and run of a delegated child; `None` for a run of its own
 */
@Experimental
final class AgentRun private[agent] (
  handle: RunHandle[TurnOutput],
  val events: Option[RunScope],
  answered: Boolean,
  val parent: Option[(ThreadId, RunId)],
  loop: ToolLoop,
  agent: AgentId
) {

  /** The run's id. */
  def runId: RunId = handle.runId

  /** The thread the run is on. */
  def threadId: ThreadId = handle.threadId

  /** Blocks until the run comes to rest and reports how; interrupting the waiting thread cancels the run. */
  def await: Result[AgentResult] =
    handle.await().flatMap { result =>
      val state = result match {
        case RunResult.Completed(_, s) => s
        case RunResult.Suspended(_, s) => s
        case RunResult.Settled(_, s)   => s
      }
      AgentRun.status(result, answered, loop).flatMap(AgentRun.result(threadId, runId, agent, state, parent, _))
    }

  /** Cancels the run: it stops and leaves its latest checkpoint to a recovery. */
  def cancel(): Unit = handle.cancel()

  /**
   * Stops the run and settles it with `outcome`, its open tool calls answered with `toolResult`. With `interrupt`
   * the running step first finishes; otherwise it is cancelled. A later call replaces an interrupt not yet applied.
   */
  def stopSettling(toolResult: String, outcome: RunOutcome.Failed, interrupt: Boolean): Unit =
    handle.stop(outcome, state => SettledTurn.closing(state, s"stopped/${RunId.value(runId)}", toolResult), atBoundary = interrupt)

  override def toString: String = s"AgentRun(${RunId.value(runId)} on ${ThreadId.value(threadId)})"
}

@Experimental
object AgentRun {

  /** Runs `body` with the calling thread's interrupt cleared, so that it completes, then sets the interrupt again. */
  def uninterrupted[A](body: => Result[A]): Result[A] = {
    val interrupted = Thread.interrupted()
    try body
    finally if (interrupted) Thread.currentThread().interrupt()
  }

  /**
   * The status a run at rest reports. With `answered`, interrupts that already carry an answer are left out of a
   * suspension; `loop` tells which tools' questions are a delegated child's.
   */
  def status(result: RunResult[TurnOutput], answered: Boolean, loop: ToolLoop): Result[AgentStatus] =
    result match {
      case RunResult.Completed(output, _)     => Right(AgentStatus.Completed(output.answer))
      case RunResult.Settled(outcome, state)  => settledStatus(outcome, state)
      case RunResult.Suspended(interrupts, _) => suspended(interrupts.filter(i => !answered || i.answer.isEmpty), loop)
    }

  /**
   * The status of a run settled with `outcome`. An invalid answer is [[GraphError.OutputInvalid]], and a failure the
   * error it records, since neither has a status to report.
   */
  def settledStatus(outcome: RunOutcome, state: ThreadState): Result[AgentStatus] =
    outcome match {
      case RunOutcome.Answered                 => state.get(Messages.key).map(h => AgentStatus.Completed(ToolLoop.answerOf(h)))
      case RunOutcome.StepLimitReached         => Right(AgentStatus.StepLimitReached)
      case RunOutcome.TokenLimitReached        => Right(AgentStatus.TokenLimitReached)
      case RunOutcome.Blocked(guardrail, why)  => Right(AgentStatus.Blocked(guardrail, why))
      case RunOutcome.OutputInvalid(errors)    => Left(GraphError.OutputInvalid(errors))
      case RunOutcome.Failed(kind, message)    => Left(ProcessingError(kind, message))
    }

  /** The result of run `runId` of `agent` at rest in `state` with `status`; its usage is the thread's committed turns'. */
  def result(
    threadId: ThreadId,
    runId: RunId,
    agent: AgentId,
    state: ThreadState,
    parent: Option[(ThreadId, RunId)],
    status: AgentStatus
  ): Result[AgentResult] =
    state.get(LoopKeys.usage).map(usage => AgentResult(threadId, runId, agent, status, usage, parent))

  private def suspended(interrupts: Vector[Interrupt], loop: ToolLoop): Result[AgentStatus] =
    interrupts.foldLeft[Result[AgentStatus.Suspended]](Right(AgentStatus.Suspended(Vector.empty, Vector.empty, Vector.empty, Vector.empty, Vector.empty))) {
      (acc, i) =>
        acc.flatMap { s =>
          Try[Result[AgentStatus.Suspended]](i.kind match {
            case ToolLoop.Kind.Approval => Right(s.copy(approvals = s.approvals :+ (i.id -> read[ApprovalRequest](i.payload))))
            case ToolLoop.Kind.Question =>
              val request = read[ToolQuestionRequest](i.payload)
              if (loop.tool(request.toolName).exists(t => DelegatedQuestion.asks(t.spec)))
                Right(s.copy(delegated = s.delegated ++ DelegatedQuestion.flatten(i.id, read[DelegatedQuestion](request.question))))
              else Right(s.copy(questions = s.questions :+ (i.id -> request)))
            case ToolLoop.Kind.MiddlewareQuestion =>
              Right(s.copy(middlewareQuestions = s.middlewareQuestions :+ (i.id -> read[MiddlewareQuestionRequest](i.payload))))
            case ToolLoop.Kind.Breakpoint =>
              Right(s.copy(breakpoints = s.breakpoints :+ (i.id -> read(i.payload)(using ToolLoop.breakpointCodec))))
            case other => Left(ProcessingError("interrupt", s"interrupt '${InterruptId.value(i.id)}' is of an unknown kind '$other'"))
          }).toResult.flatten
        }
    }
}

/**
 * How a run came to rest, with the usage of the thread's committed turns.
 *
 * @param parent the parent thread and run of a delegated child's run, when the result came from it directly
 */
@Experimental
final case class AgentResult private[agent] (
  threadId: ThreadId,
  runId: RunId,
  agent: AgentId,
  status: AgentStatus,
  usage: UsageSummary,
  parent: Option[(ThreadId, RunId)]
) {

  /** The answer read as an `O` with `codec`; a run that did not complete, or an answer that does not read, fails. */
  def decodeOutput[O](codec: ReadWriter[O]): Result[O] =
    status match {
      case AgentStatus.Completed(answer) => OutputFormat.decode[O](answer)(using codec)
      case other => Left(ValidationError("output", s"run ${RunId.value(runId)} has no answer to decode: it ended ${other.toString.takeWhile(_ != '(')}"))
    }
}

/** How a run of an agent came to rest. */
@Experimental
enum AgentStatus {

  /** The turn ended with `answer`. */
  case Completed(answer: String)

  /**
   * The run waits for answers, each request under the id to answer it with: approvals of tool calls, questions of
   * tools and of middlewares, breakpoints, and the questions of delegated children, under composite ids.
   */
  case Suspended(
    approvals: Vector[(InterruptId, ApprovalRequest)],
    questions: Vector[(InterruptId, ToolQuestionRequest)],
    middlewareQuestions: Vector[(InterruptId, MiddlewareQuestionRequest)],
    breakpoints: Vector[(InterruptId, BreakpointRequest)],
    delegated: Vector[(InterruptId, DelegatedRequest)]
  )

  /** A guardrail refused the turn, citing `reason`. */
  case Blocked(guardrail: String, reason: String)

  /** The turn took every step it was allowed. */
  case StepLimitReached

  /** The run used its token budget. */
  case TokenLimitReached
}

/** The spans an agent's runs record, with ids derived from what they stand for, so a run taken over nests alike. */
@Experimental
object AgentTraceSpans {

  /** The span of run `runId` on `threadId` under its claim `token`, below `parent` or as the root of a new trace. */
  def run(threadId: ThreadId, runId: RunId, token: Option[FencingToken], parent: Option[TraceContext]): TraceContext = {
    val parts = Seq("run", ThreadId.value(threadId), RunId.value(runId), token.fold("")(t => FencingToken.value(t).toString))
    parent.fold(TraceContext(spanId(("trace" +: parts.tail)*) + spanId(parts*), spanId(parts*)))(_.child(spanId(parts*)))
  }

  /** The span of the tool call keyed `key`, below `parent`. */
  def toolCall(parent: TraceContext, key: IdempotencyKey): TraceContext =
    parent.child(spanId("tool", parent.spanId, IdempotencyKey.value(key)))

  /** A 16-hex-digit span id derived from `parts`. */
  private[agent] def spanId(parts: String*): String =
    Hex.of(MessageDigest.getInstance("SHA-256").digest(parts.mkString("\u0000").getBytes(UTF_8))).take(16)
}

/** How an agent costs the messages of its context. */
@Experimental
object ContextPruning {

  private lazy val counter: Option[ConversationTokenCounter] = ConversationTokenCounter.openAI().toOption

  /** The tokens of a message by OpenAI's tokenizer, or an estimate from its text when the tokenizer is unavailable. */
  val defaultTokenCounter: Message => Int =
    message => counter.flatMap(c => Try(c.countMessage(message)).toOption).getOrElse(ConversationTokenCounter.estimateOpaqueTokens(message.content))
}
