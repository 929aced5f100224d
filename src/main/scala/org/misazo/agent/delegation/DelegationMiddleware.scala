package org.misazo.agent.delegation

import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Semaphore

import scala.concurrent.duration.FiniteDuration
import scala.util.Try
import scala.util.control.Exception.ultimately

import org.misazo.agent.Agent
import org.misazo.agent.AgentId
import org.misazo.agent.AgentTraceSpans
import org.misazo.agent.events.SubagentEvents
import org.misazo.agent.graph.GraphError.DeadlineExceeded
import org.misazo.agent.graph.RunConfig
import org.misazo.agent.graph.RunOrigin
import org.misazo.agent.graph.ThreadId
import org.misazo.agent.graph.ToolCallId
import org.misazo.agent.graph.middleware.AgentMiddleware
import org.misazo.agent.graph.middleware.MiddlewareId
import org.misazo.agent.graph.middleware.ModelContext
import org.misazo.agent.graph.middleware.PromptSection
import org.misazo.agent.graph.tool.AgentTool
import org.misazo.agent.graph.tool.AgentToolSpec
import org.misazo.agent.graph.tool.BoundedErrors
import org.misazo.agent.graph.tool.ToolContent
import org.misazo.agent.graph.tool.ToolContext
import org.misazo.agent.graph.tool.ToolErrors
import org.misazo.agent.graph.tool.ToolOutcome
import org.misazo.agent.graph.tool.ToolResource
import org.misazo.agent.graph.toolloop.Messages
import org.misazo.agent.graph.toolloop.ToolLoop
import org.misazo.error.CancelledError
import org.misazo.error.LLMError
import org.misazo.error.ProcessingError
import org.misazo.toolapi.Schema
import org.misazo.toolapi.StringSchema
import org.misazo.types.Result

/**
 * The task tools derived from a family's delegable definitions: one shared `task`
 * for the task-shaped ones, one typed tool per typed one.
 */
private[agent] object TaskTools {

  /** The shared task tool's name. */
  val TaskToolName: String = "task"

  /**
   * A definition's own task tool name: the shared `task` for a task-shaped
   * definition, else `task_<id>`.
   */
  def taskToolName(definition: TypedAgent[?, ?]): String =
    // Every task-shaped definition maps to the same name, so they collapse into one entry in the
    // names set.
    if (definition.takesTaskRequest) TaskToolName else s"task_${AgentId.value(definition.id)}"

  /**
   * The derived task tool names of [[definitions]]: the shared `task` plus one
   * per typed subagent.
   */
  def names(definitions: Vector[TypedAgent[?, ?]]): Set[String] =
    definitions.map(taskToolName).toSet

  import org.misazo.agent.graph.tool.Operation.Invoke

  import ujson.*

  /** The canonical JSON text of [[json]]: object keys sorted at every depth. */
  def canonical(json: Value): String = {
    def sorted(value: Value): Value = value match {
      // Keys are sorted by string ordering at every depth, so equal values always render to the
      // same text whatever their insertion order.
      case Obj(members) => Obj.from(members.toSeq.sortBy(_._1).map { case (k, v) => k -> sorted(v) })
      case Arr(items)   => Arr.from(items.map(sorted))
      case leaf         => leaf
    }
    ujson.write(sorted(json))
  }

  /**
   * The shared `task` call's arguments: the target subagent and a plain-English
   * description of the task. Only task-shaped subagents are reachable through it.
   */
  final case class TaskCall(
    subagent_type: String,
    description: String
  ) derives upickle.default.ReadWriter

  /** The canonical [[TaskRequest]] body for a task-shaped tool argument. */
  val requestSchema: org.misazo.toolapi.SchemaDefinition[TaskRequest] =
    Schema
      .`object`[TaskRequest]("A task for a subagent")
      .withRequiredField(
        "description",
        Schema.string[String]("The task, self-contained: everything the subagent needs, since it sees nothing else")
      )

  /** The shared `task` tool's specification over the task-shaped subagents. */
  def taskSpec(taskShaped: Vector[TypedAgent[?, ?]]): AgentToolSpec[TaskCall] = {
    val schema = Schema
      .`object`[TaskCall]("A task for one of the subagents")
      .withRequiredField(
        "subagent_type",
        StringSchema("The subagent to run the task")
          .withEnum(taskShaped.map(a => AgentId.value(a.id)))
      )
      .withRequiredField(
        "description",
        Schema.string[String]("The task, self-contained: everything the subagent needs, since it sees nothing else")
      )
    // One resource per target subagent: tasks for different subagents may run
    // in parallel, tasks for the same one are serialised.
    AgentToolSpec[TaskCall](
      name = TaskToolName,
      description =
        "Delegates a bounded, self-contained task to a subagent, which works on it alone, with a fresh " +
          "conversation, and returns only its report. Independent tasks issued in one message run in parallel.",
      inputSchema = schema
    ).withResources(args => Vector(ToolResource(Invoke, s"task:${args.subagent_type}")))
  }

  /** A typed subagent's own tool specification. */
  def typedSpec[I](definition: TypedAgent[I, ?]): AgentToolSpec[I] =
    AgentToolSpec[I](
      name = taskToolName(definition),
      description = definition.description,
      inputSchema = definition.inputSchema
    )(definition.inputCodec)
      .withResources(_ => Vector(ToolResource(Invoke, s"task:${AgentId.value(definition.id)}")))

  /** The derived tool surface of [[definitions]]: at most one shared `task`, then the typed ones. */
  def specs(definitions: Vector[TypedAgent[?, ?]]): Vector[AgentToolSpec[?]] = {
    val (shaped, typed) = definitions.partition(_.takesTaskRequest)
    // Partition keeps definition order, so the shared tool comes first and the typed tools follow
    // in their given order.
    Option.when(shaped.nonEmpty)(taskSpec(shaped)).toVector ++ typed.map(typedSpec)
  }

  /** The parent's system-prompt section describing [[definitions]]. */
  def section(definitions: Vector[TypedAgent[?, ?]]): String = {
    val lines = definitions.map { d =>
      val how =
        if (d.takesTaskRequest) s"`$TaskToolName` with subagent_type \"${AgentId.value(d.id)}\""
        else s"`${taskToolName(d)}`"
      s"- ${AgentId.value(d.id)} ($how): ${d.description}"
    }
    (
      Seq(
        "## Subagents",
        "You can delegate a bounded, self-contained task to a subagent. It works on it alone " +
          "and returns only its report."
      ) ++ lines
    ).mkString("\n")
  }

  /**
   * Builds a task-shaped subagent's input from [[request]] through the input's
   * own codec; a decode failure becomes the error text.
   */
  def fromRequest[I: upickle.default.ReadWriter](request: TaskRequest): Either[String, I] =
    // The request is serialised to JSON and read back as I, so I's codec must accept an object
    // carrying a description field. The exception text becomes part of the error.
    Try(upickle.default.read[I](upickle.default.writeJs(request))).toEither.left
      .map(e => s"the task does not decode: $e")

  /**
   * The 1-based position of the [[ToolContext.toolCallId]] call among the calls
   * of [[names]] the model emitted in the current turn; a call not found counts
   * after all of them.
   */
  def positionInTurn(ctx: ToolContext, names: Set[String]): Int = {
    val history = ctx.state.get(Messages.key).getOrElse(Vector.empty)
    // The current turn starts at the latest user message.
    val turn  = history.lastIndexWhere {
      case org.misazo.agent.graph.toolloop.StoredMessage(_, _: org.misazo.llmconnect.model.UserMessage) => true
      case _                                                                                          => false
    } match {
      // With no user message in the history, the whole history counts as the current turn.
      case -1 => history
      case i  => history.drop(i)
    }
    val calls = turn.flatMap {
      case org.misazo.agent.graph.toolloop.StoredMessage(_, msg: org.misazo.llmconnect.model.AssistantMessage) =>
        msg.toolCalls.filter(call => names(call.name))
      case _                                                                                                  => Vector.empty
    }
    // If an id repeats, its last occurrence decides the position. For example, with calls [task,
    // task_b, task] where the context id is the third, the position is 3.
    calls.lastIndexWhere(_.id == ToolCallId.value(ctx.toolCallId)) match {
      // A call id not found in the turn gets a position past every found call. For example, with 3
      // matching calls and maxTasksPerTurn = 3, it gets position 4 and is refused.
      case -1 => calls.size + 1
      case i  => i + 1
    }
  }

}

/**
 * The delegation runtime: derives one shared task tool for the task-shaped
 * subagents and one typed tool per other subagent from [[subagents]], runs each
 * call as a governed child run, and surfaces the derived catalogue in the
 * system prompt.
 *
 * Per call, in order: the turn position limit, the nesting depth limit, the
 * effective budgets ([[TaskLimits.at]]), a slot of the concurrency cap, then the
 * child run itself.
 *
 * The concurrency cap is keyed by the run's incarnation, so concurrent
 * delegating actions of one incarnation share one cap instance.
 */
final private[agent] class DelegationMiddleware(
  subagents: Vector[BoundAgent[?, ?]],
  config: DelegationConfig,
  depth: Int,
  familyTaskNames: Set[String] = Set.empty,
  /** The family's step limit, the child step bound where the budget sets none. */
  maxSteps: Int = Agent.DefaultMaxSteps
) extends AgentMiddleware {
  import DelegationMiddleware.toolOutcome
  import TaskTools.TaskCall

  val id: MiddlewareId = DelegationMiddleware.Id

  /**
   * One concurrency cap per run incarnation, shared by every delegating action
   * of it. Weak keys let a finished run's entry be collected.
   */
  private val slots = Collections.synchronizedMap(new WeakHashMap[AnyRef, Semaphore]())

  /** Subagents served through the one shared `task` tool. */
  private val taskShaped = subagents.filter(_.definition.takesTaskRequest)

  /** Tool names belonging to this family's subagents. */
  private val toolNames = TaskTools.names(subagents.map(_.definition))

  /**
   * This middleware's derived task tool family: its own subagent tools plus
   * any an outer middleware registered. `positionInTurn` counts calls from this
   * set.
   */
  private val turnTaskNames: Set[String] = toolNames ++ familyTaskNames

  /**
   * The shared tool exists only when at least one subagent is task-shaped.
   */
  override val tools: Vector[AgentTool[?]] =
    (Option.when(taskShaped.nonEmpty)(
      new TaskTool(TaskTools.taskSpec(taskShaped.map(_.definition)), config.maxReportBytes)(
        run = sharedTask(_, None, _),
        answer = (args, answers, ctx) => sharedTask(args, Some(answers), ctx)
      )
    ).toVector) ++
      subagents.filterNot(_.definition.takesTaskRequest).map(typedTool)

  override def promptSections(context: ModelContext): Result[Vector[PromptSection]] =
    // Every subagent is listed, task-shaped and typed alike, each with the tool and argument that
    // reaches it.
    Right(Vector(PromptSection(MiddlewareId.value(id), TaskTools.section(subagents.map(_.definition)), true)))

  /** A model-correctable refusal — an `Error` tool result the model can act on. */
  private def error(message: String): ToolOutcome =
    ToolOutcome.Error(ToolErrors.bounded(message, config.maxReportBytes))

  /** The family's shared task tool: dispatches to the named task-shaped subagent. */
  private def sharedTask(args: TaskCall, answers: Option[DelegatedAnswers], ctx: ToolContext): ToolOutcome =
    // The schema's enum restricts subagent_type, but a value outside taskShaped still gets a
    // model-correctable error instead of a failure.
    taskShaped.find(b => AgentId.value(b.id) == args.subagent_type) match {
      case None        => error(s"no subagent '${args.subagent_type}' takes a task description")
      case Some(bound) => viaRequest(bound, args.description, answers, ctx)
    }

  /** Decodes [[description]] into the subagent's input, then delegates. */
  private def viaRequest[I, O](
    bound: BoundAgent[I, O],
    description: String,
    answers: Option[DelegatedAnswers],
    ctx: ToolContext
  ): ToolOutcome = {
    implicit val inputCodec: upickle.default.ReadWriter[I] = bound.definition.inputCodec
    TaskTools.fromRequest[I](TaskRequest(description)) match {
      case Left(problem) => error(problem)
      case Right(input)  => delegate(bound, input, answers, ctx)
    }
  }

  /** A subagent's own typed tool — its input is the tool's, always. */
  private def typedTool[I, O](bound: BoundAgent[I, O]): AgentTool[I] =
    new TaskTool(TaskTools.typedSpec(bound.definition), config.maxReportBytes)(
      run = (input, ctx) => delegate(bound, input, None, ctx),
      answer = (input, answers, ctx) => delegate(bound, input, Some(answers), ctx)
    )

  private def delegate[I, O](
    bound: BoundAgent[I, O],
    input: I,
    answers: Option[DelegatedAnswers],
    ctx: ToolContext
  ): ToolOutcome = {
    val name     = AgentId.value(bound.id)
    // Position limits are model-correctable Error results: the model adapts
    // rather than the run failing.
    //
    // The position counts calls of the whole family's task tools, this
    // middleware's own and any an outer one registered.
    val position = TaskTools.positionInTurn(ctx, turnTaskNames)
    // The turn-position limit is checked before depth and budgets, so an over-limit call never
    // reads budget state or takes a slot.
    if (position > config.maxTasksPerTurn)
      error(s"task for subagent '$name' refused: this turn's task calls are over maxTasksPerTurn = ${config.maxTasksPerTurn}")
    else if (depth + 1 > config.maxDepth)
      error(s"task for subagent '$name' refused: it would nest deeper than maxDepth = ${config.maxDepth}")
    else
      TaskLimits.at(
        bound.definition.inheritance.budget,
        maxSteps,
        bound.definition.ownMaxSteps,
        ctx,
        bound.agent.runtime.now()
      ) match {
        // A late parent aborts the run rather than reporting the task as refused.
        case Left(TaskLimits.Refusal.Late(late)) => ToolOutcome.Fatal(late)
        // Reading the parent's budget state failed: fatal, not an exhaustion report.
        case Left(TaskLimits.Refusal.Failed(error)) => ToolOutcome.Fatal(error)
        case Left(TaskLimits.Refusal.Exhausted(reason)) =>
          // Exhaustion produces a NotStarted outcome with no cause, so its handling follows the
          // subagent's ChildFailure setting.
          toolOutcome(name, bound.definition.failure, config.maxReportBytes, TaskOutcome.NotStarted(bound.id, reason), cause = None)(
            bound.definition.outputCodec
          )
        case Right(limits) =>
          // The map lock makes lookup-and-insert atomic, so concurrent actions of one incarnation
          // get the same semaphore. The semaphore is fair, so waiting tasks take freed slots in
          // arrival order. Its permit count is read only when the entry is created.
          val slot = slots.computeIfAbsent(ctx.run.incarnation, _ => new Semaphore(config.maxConcurrentChildren, true))
          // Cancellation while waiting for a slot is fatal.
          CancelledError.attempt(s"task $name") { Right(slot.acquire()) } match {
            case Left(cancelled) => ToolOutcome.Fatal(cancelled)
            case Right(_)        =>
              // The release is inside `ultimately`, so the slot comes back even if the child run
              // throws. It is reached only after a successful acquire, so a cancelled wait never
              // releases a permit it did not take.
              ultimately(slot.release())(run(bound, input, answers, ctx, limits))
          }
      }
  }

  private def run[I, O](
    bound: BoundAgent[I, O],
    input: I,
    answers: Option[DelegatedAnswers],
    ctx: ToolContext,
    limits: TaskLimits
  ): ToolOutcome = {
    val name     = AgentId.value(bound.id)
    // The delegation span nests under the parent's tool call, itself under the
    // parent's run span.
    val callSpan = AgentTraceSpans.toolCall(
      AgentTraceSpans.run(
        ctx.run.position.threadId,
        ctx.run.position.runId,
        ctx.run.position.fencingToken,
        ctx.run.config.traceContext
      ),
      ctx.idempotencyKey
    )
    // The child's origin; startedAt from the subagent's runtime clock.
    val origin = RunOrigin(ctx.run.position.threadId, ctx.idempotencyKey, bound.id, bound.agent.runtime.now(), depth + 1, Some(callSpan))
    // A child that could not start at all goes to notRun, where only a ValidationError stays
    // model-correctable.
    bound.delegated(input, origin, childConfig(ctx.run.config, limits), ctx, answers, Some(limits.maxSteps), limits.parentTokens) match {
      case Left(error) => DelegationMiddleware.notRun(name, error, config.maxReportBytes)
      case Right((outcome, cause, ended)) =>
        val result = toolOutcome(name, bound.definition.failure, config.maxReportBytes, outcome, cause)(bound.definition.outputCodec)
        // The end event is emitted only for reported or refused results.
        result match {
          // Ask and Fatal results emit no end event.
          case _: ToolOutcome.Success | _: ToolOutcome.Error =>
            ended.foreach(SubagentEvents.TaskEnded.emit(ctx.run, _))
          case _ => ()
        }
        result
    }
  }

  /** The child's configuration: the parent's tenant and principal, the effective budgets. */
  private def childConfig(parent: RunConfig, limits: TaskLimits): RunConfig = RunConfig(
    tenantId = parent.tenantId,
    principal = parent.principal,
    budgets = parent.budgets
      .withTimeout(limits.timeout)
      .withMaxTokens(limits.maxTokens)
      .withMaxConcurrency(limits.maxConcurrency),
    childRetention = config.childRetention
  )
}

private[agent] object DelegationMiddleware {

  /** The engine identity of the delegation middleware. */
  val Id: MiddlewareId = MiddlewareId("delegation")

  /**
   * The typed task outcome as a tool outcome: the completed report crosses the
   * boundary alone and bounded; a refusal is handled per [[ChildFailure]]; a
   * suspension becomes the delegated question, carrying the child's reference
   * and pending interrupts.
   */
  def toolOutcome[O: upickle.default.ReadWriter](
    name: String,
    failure: ChildFailure,
    maxReportBytes: Int,
    outcome: TaskOutcome[O],
    cause: Option[LLMError]
  ): ToolOutcome = {

    /**
     * A refused child run classifies exhaustively over [[ChildFailure]]:
     * [[ChildFailure.Report]] states the refusal as a model-correctable `Error`,
     * [[ChildFailure.Fail]] propagates the cause fatally.
     */
    def refused(prefix: String, reason: TaskRefusal): ToolOutcome =
      failure match {
        case ChildFailure.Report =>
          ToolOutcome.Error(within(prefix, reason, maxReportBytes))
        case ChildFailure.Fail =>
          // A refusal that carries no cause, such as a NotStarted exhaustion, is made fatal
          // through a ProcessingError built from the same prefix and reason.
          ToolOutcome.Fatal(cause.getOrElse(ProcessingError("task", s"$prefix${reason.describe}")))
      }

    outcome match {
      case TaskOutcome.Reported(report, child, _) =>
        val json  = upickle.default.writeJs(report)
        val bytes = ToolErrors.storedText(json).getBytes(StandardCharsets.UTF_8).length
        // The limit is on the UTF-8 byte length of the stored text, not the character count. An
        // oversized report is never truncated: it becomes an Error naming the child thread.
        if (bytes > maxReportBytes)
          ToolOutcome.Error(
            cut(
              s"subagent '$name' report over $maxReportBytes bytes ($bytes); child thread ${ThreadId.value(child.threadId)}",
              maxReportBytes
            )
          )
        else ToolOutcome.Success(ToolContent.Json(json))
      case TaskOutcome.Refused(child, reason, _) =>
        refused(s"subagent '$name' (child thread ${ThreadId.value(child.threadId)}) ", reason)
      case TaskOutcome.NotStarted(_, reason) =>
        refused(s"subagent '$name' was not started: ", reason)
      // A suspension asks the parent the child's pending questions.
      case TaskOutcome.Suspended(child, status) =>
        ToolOutcome.Ask(DelegatedQuestion(child, ChildInterrupt.of(status)))
    }
  }

  /**
   * A child run that could not start: a validation error is a model-correctable
   * `Error`, anything else is fatal.
   */
  def notRun(name: String, error: LLMError, maxReportBytes: Int): ToolOutcome =
    error match {
      case v: org.misazo.error.ValidationError =>
        ToolOutcome.Error(cut(s"subagent '$name' was not run: ${v.message}", maxReportBytes))
      case other => ToolOutcome.Fatal(other)
    }

  /**
   * The model-facing statement of a refused child run, bounded by the tool's own
   * cap. The [[TaskRefusal.OutputInvalid]] error list is dropped last-first, so
   * the leading errors are kept whole.
   */
  private[delegation] def within(prefix: String, reason: TaskRefusal, max: Int): String = {
    val full = s"$prefix${reason.describe}"
    // The wrapped size is measured, not the raw text, so the text plus its error wrapping stays
    // within max.
    if (ToolErrors.wrapped(full) <= max) return full
    reason match {
      case TaskRefusal.OutputInvalid(errors) =>
        (errors.size - 1 to 0 by -1).iterator
          .map { kept =>
            val dropped = errors.size - kept
            s"${prefix}its answer did not match its output schema: ${errors.take(kept).mkString("; ")} " +
              s"(and $dropped more ${if (dropped == 1) "error" else "errors"} dropped)"
          }
          .find(ToolErrors.wrapped(_) <= max)
          .getOrElse(cut(full, max))
      case _ => cut(full, max)
    }
  }

  private[delegation] def cut(text: String, max: Int): String =
    ToolErrors.bounded(text, max)
}

/**
 * The derived task tool: the shared `task` and the typed tools execute through
 * it and resume through it.
 */
final private[delegation] class TaskTool[A](
  base: AgentToolSpec[A],
  val maxErrorBytes: Int
)(
  run: (A, ToolContext) => ToolOutcome,
  answer: (A, DelegatedAnswers, ToolContext) => ToolOutcome
) extends AgentTool.Asking[A, DelegatedQuestion, DelegatedAnswers](base)
    with BoundedErrors {
  def execute(args: A, context: ToolContext): ToolOutcome = run(args, context)

  /** The answers go back to the call's own delegation. */
  override def resume(
    args: A,
    question: DelegatedQuestion,
    answers: DelegatedAnswers,
    context: ToolContext
  ): ToolOutcome =
    // The question is not passed on: the answers go to the same delegation with the call's
    // original arguments.
    answer(args, answers, context)
}

/**
 * The effective budgets of a child run: the family's inheritance ceilings within
 * what the parent's own budgets have left.
 */
final private[delegation] case class TaskLimits(
  maxSteps: Int,
  maxTokens: Option[Long],
  /** The parent's remaining tokens, if it has a token budget. */
  parentTokens: Option[Long],
  timeout: Option[FiniteDuration],
  maxConcurrency: Int
)

private[delegation] object TaskLimits {

  /** Why a child run is refused before it starts. */
  enum Refusal {

    /** Budget exhausted: reported as the [[TaskRefusal]]. */
    case Exhausted(reason: TaskRefusal)

    /** The parent's deadline has passed: fatal. */
    case Late(error: DeadlineExceeded)

    /** Reading the parent's budget state failed: a genuine fatal, never an exhaustion report. */
    case Failed(error: LLMError)
  }

  /**
   * The effective budgets of a child run of [[budget]] at [[now]], or why it
   * must not start.
   */
  def at(budget: org.misazo.agent.delegation.TaskBudget, parentMaxSteps: Int, ownMaxSteps: Option[Int], ctx: ToolContext, now: java.time.Instant): Either[Refusal, TaskLimits] = {
    val parent    = ctx.run.config.budgets
    // The family's step ceiling, the subagent's own and the run's remaining
    // steps all bind.
    val steps     = budget.maxSteps
      .getOrElse(parentMaxSteps)
      .min(ownMaxSteps.getOrElse(Int.MaxValue))
      .min(ctx.run.remainingSteps.getOrElse(Int.MaxValue))
    // The deadline is checked before the step and token budgets: a late parent
    // fails fatally.
    ctx.run.deadline.filterNot(now.isBefore) match {
      case Some(_) =>
        Left(Refusal.Late(DeadlineExceeded(ThreadId.value(ctx.run.position.threadId), Some(ctx.run.position.checkpointId))))
      case None =>
        // Zero or negative steps left means the child is reported as not started, not treated as
        // fatal.
        if (steps <= 0)
          Left(Refusal.Exhausted(TaskRefusal.StepLimitReached))
        else {
          val parentLeft: Either[Refusal, Option[Long]] = parent.maxTokens match {
            case None      => Right(None)
            case Some(max) =>
              // The token count is read only when the parent has a token budget. A failed read is
              // Failed, never an exhaustion.
              ToolLoop.runTokens(ctx.state, ctx.run) match {
                case Left(error)   => Left(Refusal.Failed(error))
                case Right(used) =>
                  (max - used) match {
                    // Remaining tokens of zero or less refuse the child. For example, max 1000
                    // with 1000 used leaves 0 and is refused, while 400 used passes Some(600) to
                    // the child.
                    case left if left <= 0L => Left(Refusal.Exhausted(TaskRefusal.TokenLimitReached))
                    case left               => Right(Some(left))
                  }
              }
          }
          parentLeft.map(left => TaskLimits(
            maxSteps = steps,
            maxTokens = budget.maxTokens,
            parentTokens = left,
            timeout = budget.timeout,
            // The subagent's own concurrency cap, never above the parent's.
            maxConcurrency = budget.maxConcurrency.fold(parent.maxConcurrency)(_.min(parent.maxConcurrency))
          ))
        }
    }
  }
}
