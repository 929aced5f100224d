package org.misazo.agent

import org.misazo.agent.delegation.{
  AncestorPermissions,
  AncestorRules,
  DelegationConfig,
  DelegationMiddleware,
  DelegationPlan,
  ParentScope,
  TypedAgent
}
import org.misazo.agent.graph.{ GraphRuntime, NodeId, RetentionPolicy }
import org.misazo.agent.graph.middleware.{ AgentMiddleware, MiddlewareId, PermissionMiddleware, Placement }
import org.misazo.agent.graph.tool.{ AgentTool, ToolArgumentValidator, ToolSet }
import org.misazo.agent.graph.toolloop.{ BreakpointPhase, OutputFormat, ToolLoop }
import org.misazo.agent.harness.HarnessProfile
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.llmconnect.LLMClient
import org.misazo.llmconnect.model.CompletionOptions
import org.misazo.toolapi.SchemaDefinition
import org.misazo.trace.Tracing
import org.misazo.types.Result
import upickle.default.ReadWriter

/**
 * Builds an [[Agent]]. Immutable: every `with…` returns a changed copy, and nothing is checked until [[build]] (or
 * [[inventory]]), which reports every problem it finds.
 */
@Experimental
final class AgentBuilder private (s: AgentBuilder.Settings) {
  import AgentBuilder.*

  /** The options every model call is made with. */
  def withCompletionOptions(options: CompletionOptions): AgentBuilder = new AgentBuilder(s.copy(options = options))

  /** The runtime the agent's runs run on; required. */
  def withRuntime(runtime: GraphRuntime): AgentBuilder = new AgentBuilder(s.copy(runtime = Some(runtime)))

  /** Adds `middleware` after the middleware already added; placements may reorder the stack. */
  def withMiddleware(middleware: Vector[AgentMiddleware]): AgentBuilder = new AgentBuilder(s.copy(middleware = s.middleware ++ middleware))

  /** Records the spans of the agent's model and tool calls with `tracing`. */
  def withTracing(tracing: Tracing): AgentBuilder = new AgentBuilder(s.copy(tracing = Some(tracing)))

  /** Builds the agent as a delegated child with what its parent grants it. */
  def inheriting(inherited: Inherited): AgentBuilder = new AgentBuilder(s.copy(inherited = Some(inherited)))

  /** The agent's own system prompt, before any section its middleware adds. */
  def withSystemPrompt(prompt: String): AgentBuilder = new AgentBuilder(s.copy(systemPrompt = Some(prompt)))

  /** The agent's own tools; replaces any set before. */
  def withTools(tools: ToolSet): AgentBuilder = new AgentBuilder(s.copy(tools = tools))

  /** The file harness the agent works in: its tools, middleware, prompt, retention and subagents. */
  def withHarness(profile: HarnessProfile): AgentBuilder = new AgentBuilder(s.copy(harness = Some(profile)))

  /** The model steps one turn may take. */
  def withMaxSteps(n: Int): AgentBuilder = new AgentBuilder(s.copy(maxSteps = Some(n)))

  /** Asks for a final answer that is JSON matching `schema` and reads as an `O`. */
  def withOutput[O: ReadWriter](schema: SchemaDefinition[O]): AgentBuilder = new AgentBuilder(s.copy(output = Some(OutputFormat.of(schema))))

  /** Streams the model's answers, their pieces going to the run's observer as they arrive. */
  def withStreaming: AgentBuilder = new AgentBuilder(s.copy(streaming = true))

  /** Adds subagents the agent may delegate tasks to. */
  def withSubagents(agents: Vector[TypedAgent[?, ?]]): AgentBuilder = new AgentBuilder(s.copy(subagents = s.subagents ++ agents))

  /** The limits of the agent's delegation; without it a harness's, else the defaults. */
  def withDelegation(config: DelegationConfig): AgentBuilder = new AgentBuilder(s.copy(delegation = Some(config)))

  /** Stops every run at `node` ([[ToolLoop.ModelNode]] or [[ToolLoop.ToolsNode]]) in `phase`, until a resume proceeds. */
  def withBreakpoint(node: NodeId, phase: BreakpointPhase): AgentBuilder = new AgentBuilder(s.copy(breakpoints = s.breakpoints + (node -> phase)))

  /** The names of the built agent's tools, and the ids of its middleware in placement order. */
  def inventory: Result[(Vector[String], Vector[MiddlewareId])] =
    assembled.map(a => (a.setup.tools.map(_.spec.name), a.setup.middleware.map(_.id)))

  /** The agent, or every problem with what was given. */
  def build: Result[Agent] =
    assembled.flatMap(a => ToolLoop.of(a.setup).map(new Agent(a.setup.agent, a.runtime, _, a.plan, s.tracing)))

  private lazy val assembled: Result[Assembled] =
    for {
      id       <- AgentId.of(s.name)
      runtime  <- s.runtime.toRight(ValidationError("runtime", s"agent '${s.name}' has no runtime: set one with withRuntime"))
      steps    <- s.maxSteps.fold[Result[Int]](Right(Agent.DefaultMaxSteps))(n => Either.cond(n >= 1, n, ValidationError("maxSteps", s"must be at least 1, was $n")))
      harness  <- s.harness.fold[Result[Option[org.misazo.agent.harness.Harness]]](Right(None))(_.assembled.map(Some(_)))
      inherited = s.inherited.getOrElse(Inherited(0, Vector.empty, Vector.empty, Vector.empty, Map.empty))
      tools     = inherited.grantedTools ++ harness.fold(Vector.empty)(_.tools) ++ s.tools.tools
      own       = harness.fold(Vector.empty)(_.middleware) ++ inherited.grantedMiddleware ++ s.middleware
      rules     = own.collect { case p: PermissionMiddleware => p.orderedRules }.flatten
      ownRules  = Option.when(rules.nonEmpty)(AncestorRules(id, rules)).toVector
      // Every delegated child is bound by its ancestors' rules, and by its own Deny before its own middleware.
      ancestors = Option.when(inherited.childDepth > 0 || inherited.permissions.nonEmpty)(new AncestorPermissions(inherited.permissions, ownRules)).toVector
      children <- delegated(id, runtime, steps, tools, own, inherited, ownRules)
      stack    <- placed(ancestors ++ own ++ children.map(_._1))
      all       = tools ++ stack.flatMap(_.tools)
      _        <- checked(all, stack)
    } yield Assembled(
      ToolLoop.Setup(
        agent = id,
        client = s.client,
        options = s.options,
        systemPrompt = (s.systemPrompt.toVector ++ harness.map(_.systemPrompt)).filter(_.trim.nonEmpty).reduceOption(_ + "\n\n" + _),
        tools = all,
        middleware = stack,
        format = s.output,
        validators = inherited.validators,
        maxSteps = steps,
        sectionTokens = MaxPromptSectionTokens,
        streaming = s.streaming,
        breakpoints = s.breakpoints,
        tracing = s.tracing,
        retention = harness.fold(RetentionPolicy.keepAll)(_.retention)
      ),
      runtime,
      children.fold(DelegationPlan.empty)(_._2)
    )

  /** The delegation middleware over the subagents given and the harness's, with their plan; none without subagents. */
  private def delegated(
    id: AgentId,
    runtime: GraphRuntime,
    maxSteps: Int,
    tools: Vector[AgentTool[?]],
    middleware: Vector[AgentMiddleware],
    inherited: Inherited,
    ownRules: Vector[AncestorRules]
  ): Result[Option[(AgentMiddleware, DelegationPlan)]] = {
    val pool   = s.harness.map(_.subagents)
    val agents = s.subagents ++ pool.fold(Vector.empty)(_.agents(tools.map(_.spec.name).toSet))
    if (agents.isEmpty) Right(None)
    else
      s.delegation.orElse(pool.map(_.delegation)).getOrElse(DelegationConfig.default).validated.flatMap { config =>
        val scope = ParentScope(id, s.client, s.options, runtime, s.tracing, tools, middleware, inherited.permissions ++ ownRules,
          inherited.childDepth + 1, config, inherited.validators)
        agents
          .foldLeft[Result[Vector[(org.misazo.agent.delegation.BoundAgent[?, ?], org.misazo.agent.delegation.SubagentPlan)]]](Right(Vector.empty)) {
            (acc, agent) => acc.flatMap(bound => agent.bindUnder(scope).map(bound :+ _))
          }
          .map(bound => Some(new DelegationMiddleware(bound.map(_._1), config, inherited.childDepth, Set.empty, maxSteps) -> DelegationPlan(bound.map(_._2))))
      }
  }

  /** The tool names and middleware ids given twice. */
  private def checked(tools: Vector[AgentTool[?]], stack: Vector[AgentMiddleware]): Result[Unit] = {
    def twice[A](xs: Vector[A]): Vector[A] = xs.diff(xs.distinct).distinct
    val problems =
      twice(tools.map(_.spec.name)).map(n => s"tool '$n' is given more than once") ++
        twice(stack.map(m => MiddlewareId.value(m.id))).map(m => s"middleware '$m' is given more than once")
    Either.cond(problems.isEmpty, (), ValidationError(s"agent '${s.name}'", problems))
  }
}

@Experimental
object AgentBuilder {

  /**
   * What a parent grants a delegated child: its depth, its ancestors' permission rules, and the tools and middleware
   * granted it with the argument validators of those tools.
   */
  final case class Inherited(
    childDepth: Int,
    permissions: Vector[AncestorRules],
    grantedTools: Vector[AgentTool[?]],
    grantedMiddleware: Vector[AgentMiddleware],
    validators: Map[String, ToolArgumentValidator]
  )

  /** The tokens a prompt section may take before it is cut, unless pinned. */
  private[agent] val MaxPromptSectionTokens: Int = 4000

  private[agent] def apply(name: String, client: LLMClient): AgentBuilder =
    new AgentBuilder(Settings(name, client, CompletionOptions(), None, Vector.empty, None, None, None, ToolSet.empty, None, None, None, false, Vector.empty, None, Set.empty))

  private final case class Settings(
    name: String,
    client: LLMClient,
    options: CompletionOptions,
    runtime: Option[GraphRuntime],
    middleware: Vector[AgentMiddleware],
    tracing: Option[Tracing],
    inherited: Option[Inherited],
    systemPrompt: Option[String],
    tools: ToolSet,
    harness: Option[HarnessProfile],
    maxSteps: Option[Int],
    output: Option[OutputFormat],
    streaming: Boolean,
    subagents: Vector[TypedAgent[?, ?]],
    delegation: Option[DelegationConfig],
    breakpoints: Set[(NodeId, BreakpointPhase)]
  )

  private final case class Assembled(setup: ToolLoop.Setup, runtime: GraphRuntime, plan: DelegationPlan)

  /**
   * The stack in placement order, outermost first: a middleware that must sit outside another comes before it, and
   * otherwise the order given is kept. Contradictory placements are refused.
   */
  private def placed(stack: Vector[AgentMiddleware]): Result[Vector[AgentMiddleware]] = {
    def outside(a: AgentMiddleware, b: AgentMiddleware): Boolean = (a ne b) && a.placement(b).exists(_.isInstanceOf[Placement.Outside])
    @annotation.tailrec
    def loop(left: Vector[AgentMiddleware], done: Vector[AgentMiddleware]): Result[Vector[AgentMiddleware]] =
      if (left.isEmpty) Right(done)
      else
        left.find(m => !left.exists(outside(_, m))) match {
          case Some(next) => loop(left.filterNot(_ eq next), done :+ next)
          case None =>
            Left(ValidationError("middleware", s"the placements of ${left.map(m => s"'${MiddlewareId.value(m.id)}'").mkString(", ")} contradict each other"))
        }
    loop(stack, Vector.empty)
  }
}
