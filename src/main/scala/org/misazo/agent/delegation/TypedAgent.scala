package org.misazo.agent.delegation

import org.misazo.agent.{ Agent, AgentBuilder, AgentId, AgentRun }
import org.misazo.agent.events.TaskEnded
import org.misazo.agent.graph.{
  Checkpoint,
  CheckpointStatus,
  Execution,
  GraphError,
  GraphRuntime,
  RunConfig,
  RunId,
  RunOrigin,
  StateUpdate,
  ThreadId
}
import org.misazo.agent.graph.middleware.{ AgentMiddleware, MiddlewareId, PermissionMiddleware }
import org.misazo.agent.graph.tool.{ AgentTool, ToolArgumentValidator, ToolContext, ToolSet }
import org.misazo.agent.graph.toolloop.{ AgentInput, LoopKeys }
import org.misazo.agent.harness.{ HarnessProfile, SubagentConfig }
import org.misazo.annotation.Experimental
import org.misazo.error.{ CancelledError, LLMError, ValidationError }
import org.misazo.llmconnect.LLMClient
import org.misazo.llmconnect.model.{ CompletionOptions, UsageSummary }
import org.misazo.toolapi.SchemaDefinition
import org.misazo.trace.Tracing
import org.misazo.types.Result
import scala.concurrent.duration.DurationLong
import upickle.default.{ ReadWriter, read, writeJs }

/**
 * A subagent built in code, typed at both ends.
 *
 * [[I]] is the task the parent hands over and [[O]] what the subagent must report; their codecs read and write both.
 * [[TypedAgent.text]] is the plain form: a [[TaskRequest]] in, text out.
 *
 * {{{
 *   val researcher = TypedAgent[Question, Report](
 *     id = "researcher",
 *     description = "Finds, reads, and synthesises primary sources.",
 *     input = SchemaDefinition.derived[Question],
 *     output = SchemaDefinition.derived[Report],
 *   )
 *     .withSystemPrompt("You are a meticulous research assistant.")
 *     .withTools(webTools)
 *     .withStreaming()
 * }}}
 *
 * It is immutable and may be bound any number of times; every `with…` returns a new value.
 *
 * @tparam I the task: rendered into the subagent's query
 * @tparam O what must be reported: decoded from a typed subagent's output, and the type of
 *           [[TaskOutcome.Reported]]
 */
@Experimental
final class TypedAgent[I, O] private (
  rawId: String,
  val description: String,
  private[delegation] val inputSchema: SchemaDefinition[I],
  private[delegation] val output: Either[String => O, SchemaDefinition[O]],
  private[delegation] val takesTaskRequest: Boolean,
  systemPrompt: Option[String],
  tools: Option[ToolSet],
  middleware: Vector[AgentMiddleware],
  harness: Option[HarnessProfile],
  model: Option[(LLMClient, CompletionOptions)],
  maxSteps: Option[Int],
  render: Option[I => String],
  val failure: ChildFailure,
  streaming: Boolean,
  val inheritance: Inheritance,
  private[delegation] val subagents: Vector[TypedAgent[?, ?]]
)(using private[delegation] val inputCodec: ReadWriter[I], private[delegation] val outputCodec: ReadWriter[O]) {

  // ---- Reading surface ---------------------------------------------------------------------------------------

  /** The declared identifier; validated as an [[AgentId]] at bind time. */
  def id: AgentId = AgentId.unsafe(rawId)

  /** The authored step cap, if one was set. */
  private[delegation] def ownMaxSteps: Option[Int] = maxSteps

  // ---- Identity and behaviour --------------------------------------------------------------------------------

  def withSystemPrompt(prompt: String): TypedAgent[I, O] = copy(systemPrompt = Some(prompt))

  /**
   * Replaces any earlier tool set rather than adding to it.
   */
  def withTools(tools: ToolSet): TypedAgent[I, O] = copy(tools = Some(tools))

  def withMiddleware(middleware: AgentMiddleware*): TypedAgent[I, O] =
    // Appends; earlier middleware is kept and keeps its order.
    copy(middleware = this.middleware ++ middleware)

  def withHarness(profile: HarnessProfile): TypedAgent[I, O] = copy(harness = Some(profile))

  /** This subagent's own model; without it the child shares the parent's client and options. */
  def withModel(client: LLMClient, options: CompletionOptions): TypedAgent[I, O] =
    copy(model = Some(client -> options))

  /** Caps this subagent's own steps. */
  def withMaxSteps(n: Int): TypedAgent[I, O] = copy(maxSteps = Some(n))

  /** Overrides how the task becomes the query, for inputs that do not render themselves sensibly. */
  def withInputText(render: I => String): TypedAgent[I, O] = copy(render = Some(render))

  /** Runs the subagent with streaming completions. */
  def withStreaming(): TypedAgent[I, O] = copy(streaming = true)

  /** Chooses what a failed run means to the delegating model; see [[ChildFailure]]. */
  def withFailure(policy: ChildFailure): TypedAgent[I, O] = copy(failure = policy)

  // ---- Composition -------------------------------------------------------------------------------------------

  def withInheritance(inheritance: Inheritance): TypedAgent[I, O] = copy(inheritance = inheritance)

  /** Grants this subagent children of its own. */
  def withSubagents(agents: TypedAgent[?, ?]*): TypedAgent[I, O] =
    // Appends to the subagents already granted.
    copy(subagents = this.subagents ++ agents)

  // ---- Binding -----------------------------------------------------------------------------------------------

  /** Binds the subagent against its own model. */
  def bind(
    client: LLMClient,
    runtime: GraphRuntime,
    options: CompletionOptions = CompletionOptions(),
    tracing: Option[Tracing] = None
  ): Result[BoundAgent[I, O]] = {
    val scope = ParentScope.standalone(client, runtime, options)
    // The standalone scope has no tracing of its own, so the caller's tracing is copied in. Only
    // the bound agent is returned, and the plan is dropped.
    bindUnder(scope.copy(tracing = tracing)).map(_._1)
  }

  /** Binds the subagent beneath `scope`, reporting what the child captured. */
  private[agent] def bindUnder(scope: ParentScope): Result[(BoundAgent[I, O], SubagentPlan)] = {
    // Recorded in the plan. It is true only when no withModel was set, so the child takes the
    // scope's client and options.
    val modelInherited    = model.isEmpty
    val (client, options) = model.getOrElse(scope.client -> scope.options)
    // A child offers delegation if it has subagents of its own or its harness offers any.
    val offers            = subagents.nonEmpty || harness.exists(_.subagents.offersAny)

    // Delegation is wired only when granted, offered, and still within the depth limit.
    val delegates = inheritance.delegate && offers && scope.childDepth + 1 <= scope.config.maxDepth

    for {
      // The blank description, the id, the budget and the grants are checked in this order, before
      // any builder is made. The first failure is the one reported.
      _                 <- Either.cond(
                             description.trim.nonEmpty,
                             (),
                             ValidationError("subagents", s"subagent '$rawId': the description is blank")
                           )
      _                 <- AgentId.of(rawId).left.map { e =>
                             ValidationError("subagents", s"subagent id '$rawId': ${e.message}")
                           }
      _                 <- inheritance.budget.validated(rawId)
      grantedTools      <- scope.grantedTools(rawId, inheritance.tools)
      grantedMiddleware <- scope.grantedMiddleware(rawId, inheritance.middleware)
      base       = Agent
                     .builder(rawId, client)
                     .withCompletionOptions(options)
                     .withRuntime(scope.runtime)
                     .withMiddleware(middleware)
      // Validators are carried over only for granted tools, including those contributed by granted
      // middleware, whose name has a validator in this scope. Other tools get none.
      traced     = scope.tracing
                     .fold(base)(base.withTracing)
                     .inheriting(
                       AgentBuilder.Inherited(
                         scope.childDepth,
                         scope.permissions,
                         grantedTools,
                         grantedMiddleware,
                         (grantedTools ++ grantedMiddleware.flatMap(_.tools))
                           .flatMap(t => scope.validators.get(t.spec.name).map(t.spec.name -> _))
                           .toMap
                       )
                     )
      prompted   = systemPrompt.fold(traced)(traced.withSystemPrompt)
      tooled     = tools.fold(prompted)(prompted.withTools)
      harnessed  = harness.fold(tooled) { h =>
                     // A harness on a child that may not delegate has its subagent config replaced
                     // by none, whatever the profile offered.
                     val subagents = if (delegates) h.subagents.withDelegation(scope.config) else SubagentConfig.none
                     tooled.withHarness(h.withSubagents(subagents))
                   }
      // A nested child (depth > 0) with no cap of its own is given Int.MaxValue explicitly. A
      // standalone agent with no cap is left to whatever the builder uses.
      limited    = maxSteps.orElse(Option.when(scope.childDepth > 0)(Int.MaxValue)).fold(harnessed)(harnessed.withMaxSteps)
      // A Left output (plain text) configures no structured output. The answer is then passed
      // through the text function by report.
      structured = output.fold(_ => limited, schema => limited.withOutput(schema))
      streamed   = if (streaming) structured.withStreaming else structured
      delegated  =
        if (!delegates) streamed
        // The harness carries the delegation config itself.
        else if (harness.isDefined) streamed.withSubagents(subagents)
        else streamed.withSubagents(subagents).withDelegation(scope.config)
      // Both the inventory and the build can fail the whole bind; no plan is produced in that
      // case.
      inventory         <- delegated.inventory
      agent             <- delegated.build
    } yield {
      // Tools in the inventory whose names are in this set are marked as granted by the parent.
      // The rest are the child's own.
      val grantedNames = grantedTools.map(_.spec.name).toSet ++ grantedMiddleware.flatMap(_.tools.map(_.spec.name))
      val plan         = SubagentPlan(
        parent = scope.agent,
        id = id,
        toolName = TaskTools.taskToolName(this),
        tools = inventory._1.map(name => PlannedTool(name, granted = grantedNames(name))),
        middleware = inventory._2,
        ancestorRules = scope.permissions,
        model = client.getClass.getSimpleName,
        modelInherited = modelInherited,
        budget = inheritance.budget,
        delegates = delegates,
        depth = scope.childDepth,
        maxDepth = scope.config.maxDepth,
        subagents = agent.delegation.subagents
      )
      (new BoundAgent[I, O](this, agent), plan)
    }
  }

  // ---- Delegation --------------------------------------------------------------------------------------------

  /** The query a child run is started with. */
  private[delegation] def rendered(input: I): String =
    // An authored renderer always wins. Otherwise a TaskRequest is sent as its bare description
    // only when takesTaskRequest is set, and anything else is sent as canonical JSON.
    render.fold(input match {
      case request: TaskRequest if takesTaskRequest => request.description
      case _                                        =>
        s"Task for subagent '$rawId', as JSON:\n${TaskTools.canonical(writeJs(input))}"
    })(_(input))

  private def copy(
    systemPrompt: Option[String] = systemPrompt,
    tools: Option[ToolSet] = tools,
    middleware: Vector[AgentMiddleware] = middleware,
    harness: Option[HarnessProfile] = harness,
    model: Option[(LLMClient, CompletionOptions)] = model,
    maxSteps: Option[Int] = maxSteps,
    render: Option[I => String] = render,
    failure: ChildFailure = failure,
    streaming: Boolean = streaming,
    inheritance: Inheritance = inheritance,
    subagents: Vector[TypedAgent[?, ?]] = subagents
  ): TypedAgent[I, O] =
    // The id, description, schemas, output and takesTaskRequest are fixed at construction and
    // carried over unchanged by every copy.
    new TypedAgent[I, O](
      rawId,
      description,
      inputSchema,
      output,
      takesTaskRequest,
      systemPrompt,
      tools,
      middleware,
      harness,
      model,
      maxSteps,
      render,
      failure,
      streaming,
      inheritance,
      subagents
    )
}

object TypedAgent {

  /** A subagent whose input and report are both structured. */
  def apply[I: ReadWriter, O: ReadWriter](
    id: String,
    description: String,
    input: SchemaDefinition[I],
    output: SchemaDefinition[O]
  ): TypedAgent[I, O] =
    new TypedAgent[I, O](
      rawId = id,
      description = description,
      inputSchema = input,
      output = Right(output),
      // Only the stock TaskRequest codec marks a plain task input.
      takesTaskRequest = (summon[ReadWriter[I]] eq summon[ReadWriter[TaskRequest]]),
      systemPrompt = None,
      tools = None,
      middleware = Vector.empty,
      harness = None,
      model = None,
      maxSteps = None,
      render = None,
      failure = ChildFailure.Report,
      streaming = false,
      inheritance = Inheritance.none,
      subagents = Vector.empty
    )

  /** The plain subagent, as a typed agent: text in, text out. */
  def text(id: String, description: String): TypedAgent[TaskRequest, String] =
    // Identity output means a plain subagent's answer is never refused for failing to decode.
    new TypedAgent[TaskRequest, String](
      rawId = id,
      description = description,
      inputSchema = TaskTools.requestSchema,
      output = Left(identity[String]),
      takesTaskRequest = true,
      systemPrompt = None,
      tools = None,
      middleware = Vector.empty,
      harness = None,
      model = None,
      maxSteps = None,
      render = None,
      failure = ChildFailure.Report,
      streaming = false,
      inheritance = Inheritance.none,
      subagents = Vector.empty
    )
}

/**
 * A [[TypedAgent]] bound to a model and a runtime.
 *
 * The wrapped [[Agent]] is exposed for inspection; run and resume a subagent through [[run]] and [[resume]], which keep
 * its lineage checked.
 */
@Experimental
final class BoundAgent[I, O] private[delegation] (
  val definition: TypedAgent[I, O],
  private[agent] val agent: Agent
) {

  def id: AgentId = agent.id

  /** Opens a fresh thread for `input`, and forgets it again if the run fails. */
  def run(input: I, config: RunConfig = RunConfig()): Result[TaskOutcome[O]] = {
    val threadId = ThreadId(java.util.UUID.randomUUID().toString)
    val ref      = ChildRef(threadId, config.runId, agent.id, None, 0)
    // Each call gets a fresh random thread, so repeating this overload never reattaches to an
    // earlier run.
    val outcome  = rendered(input).flatMap(query => continued(ref, config)(agent.start(threadId, query, config)))
    outcome match {
      case Left(error) =>
        // If forgetting the thread fails, the failure is only logged. The caller still receives
        // the run's own error.
        org.misazo.agent.AgentRun
          .uninterrupted(agent.forget(threadId, config))
          .left
          .foreach(e =>
            BoundAgent.logger.warn(
              s"The thread ${ThreadId.value(threadId)} of a failed standalone subagent run was not forgotten: ${e.message}"
            )
          )
        Left(error)
      case ok          => ok
    }
  }

  /**
   * Runs the subagent on `input` under `threadId` and blocks until it reaches a rest state.
   *
   * The thread is bound to the input that started it: a repeat with the same input recovers a running thread or
   * reports a settled or suspended one, and the same id with different input is refused.
   */
  def run(threadId: ThreadId, input: I, config: RunConfig): Result[TaskOutcome[O]] = {
    // A caller-chosen thread is standalone: no tool call id and depth 0, so resume and recover
    // accept it.
    val ref = ChildRef(threadId, config.runId, agent.id, None, 0)

    def loop(query: String): Result[TaskOutcome[O]] = {
      // The digest is taken over the rendered query, not the typed input. Two inputs that render
      // to the same text count as the same input for this thread.
      val digest = DelegationKeys.digest(AgentInput(query))

      // Retries while the thread changes under the attempt, and waits out a busy thread until its claim lapses.
      def attempt(cutoff: Option[Long], waits: Int): Result[TaskOutcome[O]] =
        // The interrupt flag is checked before every attempt, so a cancelled caller stops between
        // retries and waits.
        if (Thread.currentThread().isInterrupted) Left(CancelledError(s"subagent ${AgentId.value(agent.id)}"))
        else
          attach(ref, query, digest, config) match {
            case BoundAgent.Step.Done(result) => result
            case BoundAgent.Step.Again        => attempt(cutoff, waits)
            case BoundAgent.Step.Busy(busy)   =>
              // The deadline is fixed at the first busy answer and passed on unchanged, so later
              // waits never extend it. With a claimTtl of 30 seconds, a busy thread is waited on
              // for at most about 60 seconds from the first ThreadBusy.
              val until = cutoff.getOrElse(System.nanoTime() + (agent.runtime.claimTtl * 2L).toNanos)
              ChildRunner.pause(until, waits, busy) match {
                case Left(stop) => Left(stop)
                case Right(_)   => attempt(Some(until), waits + 1)
              }
          }

      attempt(None, 0)
    }

    rendered(input).flatMap(query => loop(query))
  }

  def run(threadId: ThreadId, input: I): Result[TaskOutcome[O]] =
    run(threadId, input, RunConfig())

  // Decodes with the definition's input codec.
  private[agent] def queuedQuery(input: ujson.Value): Result[String] =
    // The decode failure reports only the exception's class name, not its message.
    scala.util
      .Try(read(input)(definition.inputCodec))
      .toEither
      .left
      .map(thrown =>
        ValidationError(
          "input",
          s"subagent '${AgentId.value(agent.id)}': the queued input does not decode (${thrown.getClass.getSimpleName})"
        )
      )
      .flatMap(rendered)

  // `rendered` may run the author's `withInputText`; a throw becomes a validation error.
  private def rendered(input: I): Result[String] =
    CancelledError.attempt(s"subagent ${AgentId.value(agent.id)} input") {
      scala.util
        .Try(definition.rendered(input))
        .toEither
        .left
        .map(thrown =>
          ValidationError(
            "input",
            s"subagent '${AgentId.value(agent.id)}': rendering the input failed: $thrown"
          )
        )
    }

  /** One attempt at attaching to the caller-chosen thread: start it, recover it, or report where it rests. */
  private def attach(ref: ChildRef, query: String, digest: String, config: RunConfig): BoundAgent.Step[O] = {
    def refused(field: String, why: String): BoundAgent.Step[O] =
      BoundAgent.Step.Done(
        Left(ValidationError(field, s"subagent '${AgentId.value(agent.id)}': ${ThreadId.value(ref.threadId)} $why"))
      )

    val graph = agent.loop.graph
    agent.runtime.childAtRest(ref.threadId, graph, agent.configured(config)) match {
      // Only a RestoreRejected leads to the stored graph id lookup. A different graph id becomes a
      // refusal naming that graph. A failed lookup returns its own error, and a matching or absent
      // id returns the original rejection.
      case Left(rejected: GraphError.RestoreRejected) =>
        // A thread this graph cannot restore may belong to another graph altogether.
        agent.runtime.storedGraphId(ref.threadId, agent.configured(config)) match {
          case Right(Some(other)) if other != graph.id => refused("threadId", s"is a thread of '$other'")
          case Left(error)                             => BoundAgent.Step.Done(Left(error))
          case Right(_)                                => BoundAgent.Step.Done(Left(rejected))
        }
      case Left(error)                                => BoundAgent.Step.Done(Left(error))
      case Right(None)                                =>
        // The input digest is stored with the first checkpoint. Later calls naming this thread id
        // are compared against it below.
        val record = StateUpdate.update(DelegationKeys.input, Some(digest))
        admitted(ref, config)(agent.startNew(ref.threadId, query, config, record))
      case Right(Some((checkpoint, exec)))            =>
        // A checkpoint with an origin was started by a parent's tool call. Reaching it through the
        // standalone path is refused.
        if (checkpoint.origin.isDefined)
          refused("threadId", "is a delegated child; continue it through its parent")
        else if (!exec.state.get(DelegationKeys.input).toOption.flatten.contains(digest))
          refused(
            "input",
            "was not started by this call's input; a caller-chosen thread id must identify its input"
          )
        else {
          // The reported ref takes the run id from the checkpoint, not from this call's config. A
          // recovered or settled thread belongs to the run that wrote it.
          val at = ref.copy(runId = RunId(checkpoint.runId))
          checkpoint.status match {
            case CheckpointStatus.Running                             =>
              // A thread still marked Running is recovered from its checkpoint rather than started
              // again.
              admitted(ref, config)(agent.startRecover(ref.threadId, config))
            case CheckpointStatus.Suspended                           =>
              BoundAgent.Step.Done(
                AgentRun
                  .status(agent.runtime.suspendedResult(graph, exec), false, agent.loop)
                  .flatMap(status => AgentRun.result(ref.threadId, at.runId, agent.id, exec.state, None, status))
                  .map(outcome(_, at))
              )
            case CheckpointStatus.Completed | CheckpointStatus.Failed =>
              BoundAgent.Step.Done(settled(at, checkpoint, exec))
          }
        }
    }
  }

  /** Starts `begin`; a thread that moved in the meantime is tried again, and a busy one is waited for. */
  private def admitted(ref: ChildRef, config: RunConfig)(begin: => Result[AgentRun]): BoundAgent.Step[O] =
    begin match {
      case Right(run)                              => BoundAgent.Step.Done(awaited(ref, config, run))
      // Each of these means the thread changed between reading its rest state and starting. Again
      // re-reads the state instead of failing the call.
      case Left(
            _: GraphError.ThreadExists | _: GraphError.NothingToRecover | _: GraphError.IncompleteRun |
            _: GraphError.PendingInterrupts | _: GraphError.NotSuspended
          )                                       =>
        BoundAgent.Step.Again
      case Left(busy: GraphError.ThreadBusy)       => BoundAgent.Step.Busy(busy)
      case Left(error)                             => BoundAgent.Step.Done(Left(error))
    }

  /** Reports a settled thread from the outcome its checkpoint recorded. */
  private def settled(ref: ChildRef, checkpoint: Checkpoint, exec: Execution): Result[TaskOutcome[O]] =
    // A Completed or Failed checkpoint without a recorded outcome cannot be reported and is
    // treated as a rejected restore.
    checkpoint.outcome match {
      case None           =>
        Left(
          GraphError.RestoreRejected(
            agent.loop.graph.id,
            List(
              s"thread '${ThreadId.value(ref.threadId)}' is ${checkpoint.status} with no recorded outcome"
            )
          )
        )
      case Some(recorded) =>
        AgentRun.settledStatus(recorded, exec.state) match {
          case Right(status)                       =>
            AgentRun.result(ref.threadId, ref.runId, agent.id, exec.state, None, status).map(outcome(_, ref))
          // An invalid report on a settled thread becomes a Refused. Its usage comes from state,
          // or is empty when absent.
          case Left(GraphError.OutputInvalid(all)) =>
            val usage = exec.state.get(LoopKeys.usage).toOption.getOrElse(UsageSummary())
            Right(TaskOutcome.Refused(ref, TaskRefusal.OutputInvalid(all), usage))
          case Left(error)                         => Left(error)
        }
    }

  /** Answers a suspended standalone thread and continues it to the next rest state. */
  def resume(
    ref: ChildRef,
    answers: Map[org.misazo.agent.graph.InterruptId, ujson.Value],
    config: RunConfig = RunConfig()
  ): Result[TaskOutcome[O]] =
    standalone(ref).flatMap(_ => continued(ref, config)(agent.startResume(ref.threadId, answers, config)))

  /** Re-drives the named standalone thread from its last persisted checkpoint. */
  def recover(ref: ChildRef, config: RunConfig = RunConfig()): Result[TaskOutcome[O]] =
    standalone(ref).flatMap(_ => continued(ref, config)(agent.startRecover(ref.threadId, config)))

  /**
   * Refuses a thread that is not a standalone run of this subagent: a run of another agent, or a child delegated under
   * a parent's tool call, which is continued through that parent.
   */
  private def standalone(ref: ChildRef): Result[Unit] =
    // A run of another agent is refused first. A ref that carries a tool call id or a nonzero
    // depth belongs to a parent's delegation.
    if (ref.agent != agent.id)
      Left(
        ValidationError(
          "child",
          s"subagent '${AgentId.value(agent.id)}': ${ThreadId.value(ref.threadId)} is a run of '${AgentId.value(ref.agent)}'"
        )
      )
    else if (ref.toolCallId.nonEmpty || ref.depth != 0)
      Left(
        ValidationError(
          "child",
          s"subagent '${AgentId.value(agent.id)}': ${ThreadId.value(ref.threadId)} is a delegated child; continue it through its parent"
        )
      )
    else Right(())

  /**
   * The check comes before begin is evaluated because begin is by-name; no run is started once the
   * thread is interrupted.
   */
  private def continued(ref: ChildRef, config: RunConfig)(begin: => Result[org.misazo.agent.AgentRun])
    : Result[TaskOutcome[O]] =
    // Checked before `begin`, which may start a run.
    if (Thread.currentThread().isInterrupted) Left(CancelledError(s"subagent ${AgentId.value(agent.id)}"))
    else begin.flatMap(run => awaited(ref, config, run))

  private def awaited(ref: ChildRef, config: RunConfig, run: org.misazo.agent.AgentRun): Result[TaskOutcome[O]] = {
    // Captured before awaiting, for the outcomes that carry no result of their own.
    val runId = run.runId
    org.misazo.agent.Agent.awaitBlocking(run) match {
      case Right(result)                            =>
        Right(outcome(result, ref.copy(runId = result.runId)))
      case Left(GraphError.OutputInvalid(problems)) =>
        // An invalid report is an outcome, not a failure.
        Right(
          TaskOutcome.Refused(ref.copy(runId = runId), TaskRefusal.OutputInvalid(problems), BoundAgent.storedUsage(agent, ref.threadId, runId, config))
        )
      case Left(c: CancelledError)                  => Left(c)
      case Left(error)                              =>
        // A checkpoint still running under this run id turns the failure into a refusal.
        agent.runtime.childAtRest(ref.threadId, agent.loop.graph, config) match {
          // Only a checkpoint of this same run still marked Running turns the error into a Refused
          // with its stored usage. A settled checkpoint, one of another run, or a failed lookup
          // leaves the error as it was.
          case Right(Some((checkpoint, exec))) if checkpoint.runId == RunId.value(runId) && checkpoint.status == CheckpointStatus.Running =>
            val usage = exec.state.get(LoopKeys.usage).toOption.getOrElse(UsageSummary())
            Right(TaskOutcome.Refused(ref.copy(runId = runId), TaskRefusal.Failed(error.message), usage))
          case _                                                                                                                         => Left(error)
        }
    }
  }

  /**
   * Starts or continues this subagent as a delegated child of the parent's tool call, on the thread derived from its
   * origin. `answers` continues a suspended child.
   */
  private[delegation] def delegated(
    input: I,
    origin: RunOrigin,
    config: RunConfig,
    ctx: ToolContext,
    answers: Option[DelegatedAnswers] = None,
    stepLimit: Option[Int] = None,
    parentTokens: Option[Long] = None
  ): Result[(TaskOutcome[O], Option[LLMError], Option[TaskEnded])] = {
    // The thread id is derived from parent, agent and call. Starting and resuming the same tool
    // call always reach the same child thread.
    val threadId = ThreadId.child(origin.parent, origin.agent, origin.call)
    val ref      = ChildRef(threadId, config.runId, agent.id, Some(ctx.toolCallId), origin.depth)
    // Only the Report policy asks ChildRunner to settle a failed child. Every other policy passes
    // false.
    val settle   = definition.failure == ChildFailure.Report

    rendered(input)
      .flatMap { text =>
        val query = AgentInput(text)
        answers.fold(ChildRunner.run(agent, origin, query, config, ctx, settle, stepLimit, parentTokens)) { answered =>
          ChildRunner.resume(agent, origin, query, answered, config, ctx, settle, stepLimit, parentTokens)
        }
      }
      .map { childEnd =>
        val (made, cause, ended, label) = childEnd match {
          case ChildEnd.Ended(result, _)   =>
            val ended = ref.copy(runId = result.runId)
            val made  = outcome(result, ended)
            // A suspended child gets no label, so no TaskEnded is produced for it. It has not
            // ended yet.
            val label = made match {
              case TaskOutcome.Refused(_, refusal, _) => Some(TaskRefusal.label(refusal))
              case _: TaskOutcome.Suspended[?]        => None
              case _                                  => Some("completed")
            }
            (made, None, ended, label)
          case ChildEnd.Failed(e, summary) =>
            // A distinct cause of the refusal, reported beside it.
            e match {
              case oi @ GraphError.OutputInvalid(problems) =>
                val reason = TaskRefusal.OutputInvalid(problems)
                val failed = failedRef(ref, config)
                (TaskOutcome.Refused(failed, reason, summary), Some(oi), failed, Some(TaskRefusal.label(reason)))
              case other                                  =>
                val reason = TaskRefusal.Failed(other.message)
                val failed = failedRef(ref, config)
                (TaskOutcome.Refused(failed, reason, summary), Some(other), failed, Some(TaskRefusal.label(reason)))
            }
        }
        (made, cause, label.map(taskEnded(ended, _, childEnd.usage, origin, config)))
      }
  }

  /** Points the `ref` of a child that did not settle at the run its checkpoint records, if there is one. */
  private def failedRef(ref: ChildRef, config: RunConfig): ChildRef =
    // If there is no checkpoint or the lookup fails, the ref is returned unchanged with its
    // original run id.
    agent.runtime
      .childAtRest(ref.threadId, agent.loop.graph, config)
      .toOption
      .flatten
      .fold(ref)(pair => ref.copy(runId = RunId(pair._1.runId)))

  /** The settlement record, with the wall-clock time the child got. */
  private def taskEnded(
    child: ChildRef,
    status: String,
    usage: UsageSummary,
    origin: RunOrigin,
    config: RunConfig
  ): TaskEnded = {
    // Prefers the start recorded on the child's checkpoint over the parent's stamp.
    val startedAt =
      // The child's own recorded start is used when its checkpoint carries an origin. Otherwise
      // the parent's stamp from the origin is used.
      agent.runtime
        .childAtRest(child.threadId, agent.loop.graph, config)
        .toOption
        .flatten
        .flatMap(_._1.origin)
        .map(_.startedAt)
        .getOrElse(origin.startedAt)
    // Negative spans are clamped to zero. A start stamped 5 ms after the runtime's now gives 0 ns,
    // not -5 ms.
    val elapsed   = java.time.Duration.between(startedAt, agent.runtime.now()).toNanos.max(0L)
    TaskEnded(child, status, usage, elapsed.nanos)
  }

  private def outcome(result: org.misazo.agent.AgentResult, ref: ChildRef): TaskOutcome[O] =
    result.status match {
      case org.misazo.agent.AgentStatus.Completed(answer)       =>
        report(result, answer) match {
          case Right(value)  => TaskOutcome.Reported(value, ref, result.usage)
          case Left(problem) =>
            // A report that does not decode did not meet the contract.
            TaskOutcome.Refused(
              ref,
              TaskRefusal.OutputInvalid(Vector(problem.message)),
              result.usage
            )
        }
      case org.misazo.agent.AgentStatus.Blocked(guardrail, why) =>
        TaskOutcome.Refused(ref, TaskRefusal.Blocked(guardrail, why), result.usage)
      case org.misazo.agent.AgentStatus.StepLimitReached        =>
        TaskOutcome.Refused(ref, TaskRefusal.StepLimitReached, result.usage)
      case org.misazo.agent.AgentStatus.TokenLimitReached       =>
        TaskOutcome.Refused(ref, TaskRefusal.TokenLimitReached, result.usage)
      case suspended: org.misazo.agent.AgentStatus.Suspended    =>
        TaskOutcome.Suspended(ref, suspended)
    }

  private def report(result: org.misazo.agent.AgentResult, answer: String): Result[O] =
    definition.output match {
      // A text subagent's answer always succeeds. Only a schema-backed output can fail to decode
      // and become a refusal.
      case Left(text)  => Right(text(answer))
      case Right(_)    => result.decodeOutput[O](definition.outputCodec)
    }
}

object BoundAgent {

  /** What one attempt at attaching to a thread came to. */
  private enum Step[+O] {
    case Done(result: Result[TaskOutcome[O]])
    case Again
    case Busy(error: GraphError.ThreadBusy)
  }

  private val logger = org.slf4j.LoggerFactory.getLogger(classOf[BoundAgent[?, ?]])

  /** The usage recorded on the newest checkpoint of `runId`, or none when it cannot be found or restored. */
  private[delegation] def storedUsage(agent: Agent, threadId: ThreadId, runId: RunId, config: RunConfig): UsageSummary = {
    // Pages back through the thread's history until the run's newest checkpoint turns up.
    def newestOf(before: Option[Checkpoint]): Option[Checkpoint] =
      // A page shorter than UsagePage means the history is exhausted. A full page is followed from
      // its last checkpoint. With a page of 16, a run first seen after 40 newer checkpoints is
      // found on the third page.
      agent.runtime.history(threadId, before.map(_.id), UsagePage, config).toOption match {
        case Some(page) =>
          page.find(_.runId == RunId.value(runId)) match {
            case found @ Some(_) => found
            case None =>
              if (page.size < UsagePage) None else newestOf(page.lastOption)
          }
        case None => None
      }
    // If any lookup or restore fails, the result is an empty UsageSummary rather than an error.
    newestOf(None)
      .flatMap(checkpoint => agent.loop.graph.restore(checkpoint.snapshot).toOption)
      .flatMap(_.state.get(LoopKeys.usage).toOption)
      .getOrElse(UsageSummary())
  }

  // Checkpoints read per page of history.
  private val UsagePage = 16
}

/**
 * What an agent is at the moment it plans its subagents.
 *
 * A child's authority is never more than this: tools and middleware are granted out of the parent's own, and
 * ancestral permissions are passed on to what the child is built with.
 */
private[agent] final case class ParentScope(
  agent: AgentId,
  client: LLMClient,
  options: CompletionOptions,
  runtime: GraphRuntime,
  tracing: Option[Tracing],
  tools: Vector[AgentTool[?]],
  middleware: Vector[AgentMiddleware],
  permissions: Vector[AncestorRules],
  childDepth: Int,
  config: DelegationConfig,
  validators: Map[String, ToolArgumentValidator] = Map.empty
) {

  /**
   * The tools a child inherits, out of this parent's own. Naming a tool the parent lacks is a wiring error, not
   * something to grant silently.
   */
  def grantedTools(id: String, grant: ToolGrant): Result[Vector[AgentTool[?]]] = {
    val names = tools.map(_.spec.name).toSet

    def known(asked: Set[String]): Result[Unit] = {
      // Names are sorted so that the error message is the same for the same set.
      val missing = (asked -- names).toVector.sorted
      if (missing.isEmpty) Right(())
      else
        Left(
          ValidationError(
            "inheritance",
            s"subagent '$id': agent '${AgentId.value(agent)}' has no tool ${missing.map(n => s"'$n'").mkString(", ")} to grant"
          )
        )
    }

    grant match {
      case ToolGrant.None              => Right(Vector.empty)
      // Both Only and AllExcept check their names against the parent's tools. Excluding a tool the
      // parent lacks is an error too.
      case ToolGrant.Only(asked)       => known(asked).map(_ => tools.filter(t => asked(t.spec.name)))
      case ToolGrant.AllExcept(except) => known(except).map(_ => tools.filterNot(t => except(t.spec.name)))
    }
  }

  /**
   * The middleware a child inherits, out of this parent's own.
   *
   * Delegation and ancestor permissions are reserved and cannot be granted, and neither can a PermissionMiddleware.
   */
  def grantedMiddleware(id: String, ids: Set[MiddlewareId]): Result[Vector[AgentMiddleware]] = {
    // Reserved ids are checked first, then granted PermissionMiddleware, then unknown ids.
    // Reserved ids are removed from missing, so naming one reports only the reservation.
    val reserved = Set(DelegationMiddleware.Id, AncestorPermissions.Id).intersect(ids)
    val missing  = ids -- middleware.map(_.id) -- reserved

    if (reserved.nonEmpty)
      Left(
        ValidationError(
          "inheritance",
          s"subagent '$id': middleware ${reserved.map(m => s"'${MiddlewareId.value(m)}'").toVector.sorted.mkString(", ")} cannot be granted: delegation is granted with Inheritance.delegate, and ancestors' permissions always apply"
        )
      )
    else if (middleware.exists(m => ids(m.id) && m.isInstanceOf[PermissionMiddleware]))
      Left(
        ValidationError(
          "inheritance",
          s"subagent '$id': a PermissionMiddleware cannot be granted: every ancestor's permission rules reach a child through ancestor-permissions already, and granting them would evaluate one policy twice"
        )
      )
    else if (missing.nonEmpty)
      Left(
        ValidationError(
          "inheritance",
          s"subagent '$id': agent '${AgentId.value(agent)}' has no middleware ${missing.map(m => s"'${MiddlewareId.value(m)}'").toVector.sorted.mkString(", ")} to grant"
        )
      )
    else Right(middleware.filter(m => ids(m.id)))
  }
}

private[agent] object ParentScope {

  /** The scope of a standalone run. */
  def standalone(client: LLMClient, runtime: GraphRuntime, options: CompletionOptions): ParentScope =
    // A standalone scope grants nothing: no tools, middleware or ancestor permissions, at depth 0
    // under the default delegation config.
    ParentScope(
      agent = AgentId.unsafe("standalone"),
      client = client,
      options = options,
      runtime = runtime,
      tracing = None,
      tools = Vector.empty,
      middleware = Vector.empty,
      permissions = Vector.empty,
      childDepth = 0,
      config = DelegationConfig.default
    )
}
