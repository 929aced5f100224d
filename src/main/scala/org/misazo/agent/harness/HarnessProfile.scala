/*
 * Describes an agent harness as an immutable profile and turns it, on demand, into concrete tools,
 * middleware, a system prompt and a retention policy. The small config classes each hold the
 * limits for one middleware and change only through with-methods that return new values.
 * HarnessProfile gathers those configs with the backend, optional sandbox, tool selection,
 * permissions, timeout and subagent settings. Assembly checks the tool selection, prompt, timeout
 * and delegation in turn, picks the backend the middleware run over, and then builds every
 * middleware, gathering their construction errors into one. The default system prompt is built
 * from the same tool selection, so it speaks only of tools the model will have.
 */
package org.misazo.agent.harness

import org.misazo.agent.graph.RetentionPolicy
import org.misazo.agent.graph.middleware.{ AgentMiddleware, PermissionMiddleware, PermissionRule }
import org.misazo.agent.graph.tool.AgentTool
import org.misazo.annotation.Experimental
import org.misazo.context.ConversationTokenCounter
import org.misazo.error.ValidationError
import org.misazo.types.Result

import scala.concurrent.duration.{ Duration, FiniteDuration }
import scala.util.Try

/**
 * Which harness tools the model may call.
 *
 * Whatever names a selection leaves unmatched is reported when the harness is
 * assembled, together with the names that do exist.
 */
@Experimental
enum ToolSelection {

  /** Every tool the harness carries, given its backend and sandbox. */
  case All

  /** Exactly these tools, and no others. */
  case Only(names: Set[String])

  /** Every carried tool except these. */
  case Except(names: Set[String])
}

/**
 * How the harness builds its system prompt.
 */
@Experimental
enum PromptMode {

  /**
   * Instructions describing the harness's own tools, written for the tools
   * actually selected.
   */
  case Default

  /** The caller's prompt, unadorned. */
  case Replace(text: String)

  /**
   * Harness instructions followed by the caller's prompt.
   */
  case Suffix(text: String)
}

/**
 * [[TodoMiddleware]] configuration.
 */
@Experimental
final case class TodoConfig private (maxTodos: Int, maxTodoChars: Int) {
  def withMaxTodos(n: Int): TodoConfig     = TodoConfig(n, maxTodoChars)
  def withMaxTodoChars(n: Int): TodoConfig = TodoConfig(maxTodos, n)
}
@Experimental
object TodoConfig {
  def apply(
    maxTodos: Int = TodoMiddleware.DefaultMaxTodos,
    maxTodoChars: Int = TodoMiddleware.DefaultMaxTodoChars
  ): TodoConfig = new TodoConfig(maxTodos, maxTodoChars)
}

/**
 * [[SummarizationMiddleware]] configuration.
 *
 * A caller wanting a model to do the summarizing brings a [[SummaryCompressor]].
 */
@Experimental
final case class SummarizationConfig private (
  trigger: SummaryTrigger,
  keepRecent: Int,
  maxSummaryTokens: Int,
  compressor: Option[SummaryCompressor]
) {
  def withTrigger(t: SummaryTrigger): SummarizationConfig =
    SummarizationConfig(t, keepRecent, maxSummaryTokens, compressor)
  def withKeepRecent(n: Int): SummarizationConfig =
    SummarizationConfig(trigger, n, maxSummaryTokens, compressor)
  def withMaxSummaryTokens(n: Int): SummarizationConfig =
    SummarizationConfig(trigger, keepRecent, n, compressor)
  /**
   * Wraps the compressor in Some. The Option overload below also accepts None, which clears it, so
   * assembly falls back to a digest compressor over an OpenAI token counter.
   */
  def withCompressor(c: SummaryCompressor): SummarizationConfig =
    SummarizationConfig(trigger, keepRecent, maxSummaryTokens, Some(c))
  def withCompressor(c: Option[SummaryCompressor]): SummarizationConfig =
    SummarizationConfig(trigger, keepRecent, maxSummaryTokens, c)
}
@Experimental
object SummarizationConfig {

  /** One hundred thousand tokens. */
  val DefaultTriggerTokens: Int = 100000

  /**
   * With no arguments, summarization triggers at DefaultTriggerTokens (100000) tokens and carries
   * no compressor of its own.
   */
  def apply(
    trigger: SummaryTrigger = SummaryTrigger.Tokens(DefaultTriggerTokens),
    keepRecent: Int = SummarizationMiddleware.DefaultKeepRecent,
    maxSummaryTokens: Int = SummarizationMiddleware.DefaultMaxSummaryTokens,
    compressor: Option[SummaryCompressor] = None
  ): SummarizationConfig =
    new SummarizationConfig(trigger, keepRecent, maxSummaryTokens, compressor)
}

/**
 * [[ToolOutputOffload]] configuration.
 */
@Experimental
final case class OffloadConfig private (
  thresholdTokens: Int,
  maxResultBytes: Long,
  maxTotalBytes: Long
) {
  /**
   * The byte limits stay Longs and the threshold an Int, and none of them is checked until
   * ToolOutputOffload is constructed during assembly.
   */
  def withThresholdTokens(n: Int): OffloadConfig = OffloadConfig(n, maxResultBytes, maxTotalBytes)
  def withMaxResultBytes(n: Long): OffloadConfig = OffloadConfig(thresholdTokens, n, maxTotalBytes)
  def withMaxTotalBytes(n: Long): OffloadConfig  = OffloadConfig(thresholdTokens, maxResultBytes, n)
}
@Experimental
object OffloadConfig {
  def apply(
    thresholdTokens: Int = ToolOutputOffload.DefaultThresholdTokens,
    maxResultBytes: Long = ToolOutputOffload.DefaultMaxResultBytes,
    maxTotalBytes: Long = ToolOutputOffload.DefaultMaxTotalBytes
  ): OffloadConfig =
    new OffloadConfig(thresholdTokens, maxResultBytes, maxTotalBytes)
}

/**
 * [[SkillsMiddleware]] configuration.
 */
@Experimental
final case class SkillsConfig private (
  sources: Vector[VPath],
  maxSkills: Int,
  maxDescriptionChars: Int,
  maxSectionTokens: Int,
  maxScanned: Int,
  maxCachedRuns: Int
) {
  /**
   * Replaces the whole source list rather than appending to it, so a caller who adds a source must
   * pass DefaultSource again to keep it.
   */
  def withSources(s: Vector[VPath]): SkillsConfig =
    SkillsConfig(s, maxSkills, maxDescriptionChars, maxSectionTokens, maxScanned, maxCachedRuns)

  def withMaxSkills(n: Int): SkillsConfig =
    SkillsConfig(sources, n, maxDescriptionChars, maxSectionTokens, maxScanned, maxCachedRuns)
  def withMaxDescriptionChars(n: Int): SkillsConfig =
    SkillsConfig(sources, maxSkills, n, maxSectionTokens, maxScanned, maxCachedRuns)
  def withMaxSectionTokens(n: Int): SkillsConfig =
    SkillsConfig(sources, maxSkills, maxDescriptionChars, n, maxScanned, maxCachedRuns)
  def withMaxScanned(n: Int): SkillsConfig =
    SkillsConfig(sources, maxSkills, maxDescriptionChars, maxSectionTokens, n, maxCachedRuns)
  def withMaxCachedRuns(n: Int): SkillsConfig =
    SkillsConfig(sources, maxSkills, maxDescriptionChars, maxSectionTokens, maxScanned, n)
}
/**
 * DefaultSource is parsed with VPath when this object is first initialized, and toOption.get
 * unwraps the parse result, so the default list holds that one path.
 */
@Experimental
object SkillsConfig {

  /** The conventional place for skills. */
  val DefaultSource: VPath = VPath("/skills").toOption.get

  def apply(
    sources: Vector[VPath] = Vector(DefaultSource),
    maxSkills: Int = SkillsMiddleware.DefaultMaxSkills,
    maxDescriptionChars: Int = SkillsMiddleware.DefaultMaxDescriptionChars,
    maxSectionTokens: Int = SkillsMiddleware.DefaultMaxSectionTokens,
    maxScanned: Int = SkillsMiddleware.DefaultMaxScanned,
    maxCachedRuns: Int = SkillsMiddleware.DefaultMaxCachedRuns
  ): SkillsConfig =
    new SkillsConfig(
      sources,
      maxSkills,
      maxDescriptionChars,
      maxSectionTokens,
      maxScanned,
      maxCachedRuns
    )
}

/**
 * [[InstructionMemoryMiddleware]] configuration.
 */
@Experimental
final case class InstructionsConfig private (
  paths: Vector[VPath],
  maxFileTokens: Int,
  maxTotalTokens: Int,
  maxCachedRuns: Int
) {
  /**
   * Replaces every instruction path, as withSources does for skills; the default single path is
   * not kept.
   */
  def withPaths(p: Vector[VPath]): InstructionsConfig =
    InstructionsConfig(p, maxFileTokens, maxTotalTokens, maxCachedRuns)

  def withMaxFileTokens(n: Int): InstructionsConfig  = InstructionsConfig(paths, n, maxTotalTokens, maxCachedRuns)
  def withMaxTotalTokens(n: Int): InstructionsConfig = InstructionsConfig(paths, maxFileTokens, n, maxCachedRuns)
  def withMaxCachedRuns(n: Int): InstructionsConfig  = InstructionsConfig(paths, maxFileTokens, maxTotalTokens, n)
}
/**
 * As with SkillsConfig, DefaultPath is parsed once at initialization and gives a one-element
 * default list.
 */
@Experimental
object InstructionsConfig {

  /** The conventional single instruction file. */
  val DefaultPath: VPath = VPath("/AGENTS.md").toOption.get

  def apply(
    paths: Vector[VPath] = Vector(DefaultPath),
    maxFileTokens: Int = InstructionMemoryMiddleware.DefaultMaxFileTokens,
    maxTotalTokens: Int = InstructionMemoryMiddleware.DefaultMaxTotalTokens,
    maxCachedRuns: Int = InstructionMemoryMiddleware.DefaultMaxCachedRuns
  ): InstructionsConfig =
    new InstructionsConfig(paths, maxFileTokens, maxTotalTokens, maxCachedRuns)
}

/**
 * A declarative description of an agent harness: its filesystem, the tools the
 * model calls, and the context governance around them.
 *
 * Nothing runs when a profile is built: tools, backends and middleware are
 * constructed only when the profile is assembled.
 */
@Experimental
final case class HarnessProfile private (
  backend: FileBackend,
  sandbox: Option[SandboxBackend],
  tools: ToolSelection,
  todos: Option[TodoConfig],
  summarization: Option[SummarizationConfig],
  offload: Option[OffloadConfig],
  skills: Option[SkillsConfig],
  instructions: Option[InstructionsConfig],
  systemPrompt: PromptMode,
  permissions: Vector[PermissionRule],
  toolTimeout: Option[FiniteDuration],
  retention: RetentionPolicy,
  subagents: SubagentConfig
) {
  /**
   * Each Option overload lets a caller switch a feature off with None, while the plain overload
   * switches it on.
   */
  def withBackend(b: FileBackend): HarnessProfile                       = copy(backend = b)
  def withSandbox(s: SandboxBackend): HarnessProfile                    = copy(sandbox = Some(s))
  def withSandbox(s: Option[SandboxBackend]): HarnessProfile            = copy(sandbox = s)
  def withTools(t: ToolSelection): HarnessProfile                       = copy(tools = t)
  def withTodos(c: TodoConfig): HarnessProfile                          = copy(todos = Some(c))
  def withTodos(c: Option[TodoConfig]): HarnessProfile                  = copy(todos = c)
  def withSummarization(c: SummarizationConfig): HarnessProfile         = copy(summarization = Some(c))
  def withSummarization(c: Option[SummarizationConfig]): HarnessProfile = copy(summarization = c)
  def withOffload(c: OffloadConfig): HarnessProfile                     = copy(offload = Some(c))
  def withOffload(c: Option[OffloadConfig]): HarnessProfile             = copy(offload = c)
  def withSkills(c: SkillsConfig): HarnessProfile                       = copy(skills = Some(c))
  def withSkills(c: Option[SkillsConfig]): HarnessProfile               = copy(skills = c)
  def withInstructions(c: InstructionsConfig): HarnessProfile           = copy(instructions = Some(c))
  def withInstructions(c: Option[InstructionsConfig]): HarnessProfile   = copy(instructions = c)
  def withSystemPrompt(m: PromptMode): HarnessProfile                   = copy(systemPrompt = m)
  /**
   * Replaces the rules wholesale. An empty vector means no PermissionMiddleware is built at all.
   */
  def withPermissions(rules: Vector[PermissionRule]): HarnessProfile    = copy(permissions = rules)
  /**
   * Nothing is checked here: a zero or negative duration is stored and rejected only by
   * timeoutValid during assembly.
   */
  def withToolTimeout(t: FiniteDuration): HarnessProfile                = copy(toolTimeout = Some(t))
  def withToolTimeout(t: Option[FiniteDuration]): HarnessProfile        = copy(toolTimeout = t)
  def withRetention(r: RetentionPolicy): HarnessProfile                 = copy(retention = r)
  def withSubagents(c: SubagentConfig): HarnessProfile                  = copy(subagents = c)

  /**
   * The harness tool names this profile carries, before selection narrows them.
   * Available without building anything.
   */
  def toolNames: Vector[String] =
    // With a sandbox, ExecuteTool.Name follows the file tool names; without one, only
    // FileTools.Names remain. This order is the one listed in unknown-tool messages.
    FileTools.Names ++ sandbox.map(_ => ExecuteTool.Name)

  /** The tool set a [[ToolSelection]] picks out of [[toolNames]], or why none can be. */
  private def selection(sandboxLater: Boolean): Result[Set[String]] = {
    // known is what the profile carries now, so while sandboxLater is true the execute tool is not
    // yet in it.
    val known = toolNames.toSet

    // named is what gets checked against known, and chosen is the result. All names nothing, so it
    // cannot fail on names. Except removes its names from known, yet any it lists that are not
    // carried are still reported.
    val (named, chosen) = tools match {
      case ToolSelection.All           => (Set.empty[String], known)
      case ToolSelection.Only(names)   => (names, names)
      case ToolSelection.Except(names) => (names, known -- names)
    }

    // Only an explicit Only naming execute reaches this. All or Except without a sandbox just
    // leave execute out, since known lacks it. With sandboxLater the sandbox is expected later, so
    // the name passes.
    val executeWithout = tools match {
      case ToolSelection.Only(names)
          if sandbox.isEmpty && !sandboxLater && names(ExecuteTool.Name) =>
        Some(s"'${ExecuteTool.Name}' needs a sandbox: set one with withSandbox")
      case _ => None
    }

    // Execute is removed before the diff, so it is judged only by the rule above and never
    // reported as unknown. Example: Only(Set("foo", "bar")) gives two messages, for bar and then
    // foo, because they are sorted.
    val unknown = (named - ExecuteTool.Name).diff(known).toVector.sorted.map { name =>
      s"'$name' is not a harness tool; the harness tools are ${toolNames.mkString(", ")}"
    }

    (executeWithout.toVector ++ unknown).toList match {
      // All problems come back together under the field harness.tools, with the execute message
      // first.
      case Nil      => Right(chosen)
      case problems => Left(ValidationError("harness.tools", problems))
    }
  }

  /**
   * Build the harness this profile describes: the selected tools, the
   * middleware, the system prompt and the retention.
   */
  private[misazo] def assembled: Result[Harness] =
    // The steps run in order and stop at the first Left, so a bad selection hides later prompt or
    // timeout errors. Only middlewareOver reports several errors at once.
    for {
      selected   <- selection(sandboxLater = false)
      prompt     <- promptText
      _          <- timeoutValid
      _          <- delegationValid
      // The tools are built over the same backend as the middleware, so with offload on, the file
      // tools can reach the offload mount.
      files      <- filesBackend
      middleware <- middlewareOver(files)
    } yield {
      // Every carried tool is built and then filtered by spec name. An Only name that is not
      // carried matches nothing, but selection has already rejected it.
      val chosen = (FileTools(files) ++ sandbox.map(ExecuteTool(_))).filter(t => selected(t.spec.name))
      Harness(chosen.map(bounded), middleware, prompt, retention)
    }

  /**
   * Everything that can fail, short of touching the sandbox.
   */
  private[misazo] def checkedBeforeSandbox: Result[Unit] =
    // Mirrors assembled, but sandboxLater lets Only name execute before a sandbox exists. It
    // constructs the backend and middleware but no tools.
    for {
      _ <- selection(sandboxLater = true)
      _ <- promptText
      _ <- timeoutValid
      _ <- delegationValid
      files <- filesBackend
      _     <- middlewareOver(files)
    } yield ()

  /** A tool with the profile's timeout as its default, when one is set. */
  private def bounded[A](tool: AgentTool[A]): AgentTool[A] =
    // Without a timeout the tool is returned as it is. Otherwise the timeout is applied through
    // AgentTool.withDefaultTimeout.
    toolTimeout.fold(tool)(AgentTool.withDefaultTimeout(tool, _))

  private def promptText: Result[String] = systemPrompt match {
    // Default cannot fail, because defaultPrompt reads a selection error as an empty selection.
    case PromptMode.Default       => Right(HarnessProfile.defaultPrompt(this))
    case PromptMode.Replace(text) =>
      // Whitespace alone counts as blank, so Replace("  \n") is rejected.
      if (text.trim.isEmpty)
        Left(ValidationError("harness.systemPrompt", "a replacement prompt must not be blank"))
      else Right(text)
    case PromptMode.Suffix(text)  =>
      // A blank suffix is dropped rather than rejected. Otherwise the caller's text follows the
      // default prompt after one blank line.
      Right(if (text.trim.isEmpty) HarnessProfile.defaultPrompt(this) else s"${HarnessProfile.defaultPrompt(this)}\n\n$text")
  }

  private def timeoutValid: Result[Unit] =
    // filter keeps the timeout only when it is not positive, so Some here means invalid. Example:
    // a timeout of zero seconds gives "must be positive, was 0 seconds", while None passes.
    toolTimeout.filter(_ <= Duration.Zero) match {
      case Some(t) => Left(ValidationError("harness.toolTimeout", s"must be positive, was $t"))
      case None    => Right(())
    }

  private def delegationValid: Result[Unit] =
    // Files the delegation error under harness.subagents, keeping only its message, and discards
    // the validated value.
    subagents.delegation.validated
      .left
      .map(e => ValidationError("harness.subagents", e.message))
      .map(_ => ())

  /**
   * The backend the middleware operate on.
   *
   * When the profile offloads, the result is a [[CompositeBackend]] over the
   * profile's own backend, with the offloaded results mounted at
   * [[ToolOutputOffload.Mount]].
   */
  private def filesBackend: Result[FileBackend] =
    // Without offload, the profile's backend is used unchanged. With it, CompositeBackend mounts
    // OffloadBackend at ToolOutputOffload.Mount, and that construction can itself return an error.
    if (offload.isEmpty) Right(backend)
    else CompositeBackend(backend, ToolOutputOffload.Mount -> OffloadBackend)

  private def middlewareOver(files: FileBackend): Result[Vector[AgentMiddleware]] = {
    // Each part is validated independently, so one bad number does not hide the others.
    val parts: Vector[Result[Option[AgentMiddleware]]] = Vector(
      HarnessProfile.checked("permissions") {
        // An empty rule list produces no middleware, rather than one with nothing to enforce.
        Option.when(permissions.nonEmpty)(new PermissionMiddleware(permissions))
      },
      summarization.fold[Result[Option[AgentMiddleware]]](Right(None)) { c =>
        // A caller's compressor is used as it is. Otherwise a digest compressor over an OpenAI
        // token counter is built, and if the counter cannot be made, its error stands for this
        // part without passing through checked.
        c.compressor
          .fold[Result[SummaryCompressor]](ConversationTokenCounter.openAI().map(SummaryCompressor.digest))(Right(_))
          .flatMap { compressor =>
            HarnessProfile.checked("summarization") {
              Some(
                new SummarizationMiddleware(
                  c.trigger,
                  c.keepRecent,
                  compressor,
                  c.maxSummaryTokens
                )
              )
            }
          }
      },
      HarnessProfile.checked("offload") {
        // Offload limits go straight to ToolOutputOffload's constructor, and checked reports
        // anything it throws under harness.offload.
        offload.map(c => new ToolOutputOffload(c.thresholdTokens, c.maxResultBytes, c.maxTotalBytes))
      },
      HarnessProfile.checked("skills") {
        // Skills are read through files, the backend chosen for this assembly, so they can see the
        // offload mount when offload is on.
        skills.map(c =>
          new SkillsMiddleware(
            c.sources,
            files,
            c.maxSkills,
            c.maxDescriptionChars,
            c.maxSectionTokens,
            c.maxScanned,
            c.maxCachedRuns
          )
        )
      },
      HarnessProfile.checked("instructions") {
        // Instruction files are read through the same backend as skills.
        instructions.map(c =>
          new InstructionMemoryMiddleware(
            c.paths,
            files,
            c.maxFileTokens,
            c.maxTotalTokens,
            c.maxCachedRuns
          )
        )
      },
      HarnessProfile.checked("todos") {
        todos.map(c => new TodoMiddleware(c.maxTodos, c.maxTodoChars))
      }
    )

    parts.collect { case Left(err) => err }.toList match {
      // Right(None) parts are dropped here, which leaves only the enabled middleware.
      case Nil    => Right(parts.collect { case Right(Some(mw)) => mw })
      case errors => Left(ValidationError("harness", errors.map(_.message)))
    }
  }
}

/** What a profile assembles into: the selected tools, the middleware, the system prompt and the retention. */
final private[misazo] case class Harness(
  tools: Vector[AgentTool[_]],
  middleware: Vector[AgentMiddleware],
  systemPrompt: String,
  retention: RetentionPolicy
)

@Experimental
object HarnessProfile {

  /** Checkpoints kept per run by [[defaultRetention]]. */
  val DefaultRetainedCheckpoints: Int = 20

  /**
   * The retention the harness applies unless told otherwise: the newest
   * [[DefaultRetainedCheckpoints]] per run.
   */
  def defaultRetention: RetentionPolicy =
    // Only maxCheckpoints is set; every other RetentionPolicy field takes its own default.
    RetentionPolicy(
      maxCheckpoints = Some(DefaultRetainedCheckpoints)
    )

  /**
   * Every field has a default, so HarnessProfile() gives a StateFileBackend with no sandbox, all
   * file tools, no middleware, the default prompt and no delegation.
   */
  def apply(
    backend: FileBackend = StateFileBackend(),
    sandbox: Option[SandboxBackend] = None,
    tools: ToolSelection = ToolSelection.All,
    todos: Option[TodoConfig] = None,
    summarization: Option[SummarizationConfig] = None,
    offload: Option[OffloadConfig] = None,
    skills: Option[SkillsConfig] = None,
    instructions: Option[InstructionsConfig] = None,
    systemPrompt: PromptMode = PromptMode.Default,
    permissions: Vector[PermissionRule] = Vector.empty,
    toolTimeout: Option[FiniteDuration] = None,
    retention: RetentionPolicy = defaultRetention,
    subagents: SubagentConfig = SubagentConfig.none
  ): HarnessProfile =
    new HarnessProfile(
      backend,
      sandbox,
      tools,
      todos,
      summarization,
      offload,
      skills,
      instructions,
      systemPrompt,
      permissions,
      toolTimeout,
      retention,
      subagents
    )

  /**
   * A profile without delegation.
   */
  def apply(
    backend: FileBackend,
    sandbox: Option[SandboxBackend],
    tools: ToolSelection,
    todos: Option[TodoConfig],
    summarization: Option[SummarizationConfig],
    offload: Option[OffloadConfig],
    skills: Option[SkillsConfig],
    instructions: Option[InstructionsConfig],
    systemPrompt: PromptMode,
    permissions: Vector[PermissionRule],
    toolTimeout: Option[FiniteDuration],
    retention: RetentionPolicy
  ): HarnessProfile =
    // Passes SubagentConfig.none through to the full apply. A call that gives all twelve of these
    // arguments resolves here, since this overload needs no defaults.
    HarnessProfile(
      backend,
      sandbox,
      tools,
      todos,
      summarization,
      offload,
      skills,
      instructions,
      systemPrompt,
      permissions,
      toolTimeout,
      retention,
      SubagentConfig.none
    )

  /**
   * A profile with todos, summarization, offload, skills, instructions and
   * [[SubagentConfig.deepAgents]] subagents, each at its defaults.
   */
  def deepAgents: HarnessProfile =
    // Leaves the backend and sandbox at their defaults, so this profile carries no execute tool.
    HarnessProfile(
      todos = Some(TodoConfig()),
      summarization = Some(SummarizationConfig()),
      offload = Some(OffloadConfig()),
      skills = Some(SkillsConfig()),
      instructions = Some(InstructionsConfig()),
      subagents = SubagentConfig.deepAgents
    )

  /** [[PromptMode.Default]] instructions, shaped by what the profile carries. */
  def defaultPrompt(profile: HarnessProfile): String = {
    // An invalid selection counts as selecting nothing, so the prompt drops its tool sections
    // instead of failing; assembled reports the error itself.
    val selected  = profile.selection(sandboxLater = false).getOrElse(Set.empty[String])
    // Uses the selected set as a predicate: true when any file tool name is selected.
    val files     = FileTools.Names.exists(selected)

    // The sections stay in a fixed order, those that are None are dropped, and the rest are joined
    // by blank lines. The offload hint needs read_file, because it tells the model to read the
    // saved result with that tool.
    Vector(
      Some(Prompt.Intro),
      Some(Prompt.work(profile.todos.isDefined)),
      Option.when(files)(Prompt.files(selected)),
      Option.when(profile.summarization.isDefined || profile.offload.isDefined)(
        Prompt.context(
          profile.summarization.isDefined,
          selected(FileTools.WriteFile),
          profile.offload.isDefined && selected(FileTools.ReadFile)
        )
      ),
      Option.when(profile.sandbox.isDefined && selected(ExecuteTool.Name))(Prompt.Execute),
      Option.when(profile.subagents.offersAny)(Prompt.Delegation),
      Some(Prompt.Safety)
    ).flatten.mkString("\n\n")
  }

  /**
   * The instructions, each stating only what the tools it accompanies can do.
   *
   * The prompt is built from the same selection the tools were.
   */
  // scalafmt: { maxColumn = 200 }
  private object Prompt {

    val Intro: String =
      "You are an agent that completes tasks by working step by step with the tools you are given."

    def work(todos: Boolean): String = {
      val plan =
        if (todos)
          "Plan: for a task of more than a few steps, write a plan with write_todos first, keep one item " +
            "in_progress at a time, and mark each done as soon as it is finished."
        else "Plan: for a task of more than a few steps, decide the steps before you start."

      // stripMargin removes the leading spaces up to each |, which leaves three dash-led lines
      // under the heading.
      s"""How to work:
         |- $plan
         |- Act: take one step at a time, and read the result of each tool call before the next.
         |- Verify: check your work before you answer - read back what you wrote, run what you can - and say what you could not check.""".stripMargin
    }

    def files(selected: String => Boolean): String = {
      def listed(names: Vector[String]): String =
        // Example: ls, glob and grep become "ls, glob and grep"; a single name stands alone; an
        // empty list gives an empty string.
        if (names.size <= 1) names.mkString
        else s"${names.init.mkString(", ")} and ${names.last}"

      // The finders keep this fixed order whatever order the selection has.
      val finders   = Vector(FileTools.Ls, FileTools.Glob, FileTools.Grep).filter(selected)
      val read      = selected(FileTools.ReadFile)
      val edit      = selected(FileTools.EditFile)
      val write     = selected(FileTools.WriteFile)
      // Delete counts as mutating, so the read-after-write warning appears even with only delete
      // and a finder selected.
      val mutating  = edit || write || selected(FileTools.Delete)

      Vector(
        Some("Files: paths are absolute (/src/main.scala)."),
        Option.when(finders.nonEmpty)(s"Use ${listed(finders)} to find files."),
        Option.when(read && (edit || write))("Read a file with read_file before you change it."),
        Option.when(edit && write)(
          "Prefer edit_file for a change to an existing file over rewriting it with write_file."
        ),
        Option.when(mutating && (read || finders.nonEmpty))(
          "A read in the same message as a write may not see that write."
        )
      ).flatten.mkString(" ")
    }

    def context(summaries: Boolean, canWrite: Boolean, offloaded: Boolean): String = {
      // Each sentence is added only when its feature is present. The summary sentence ends with
      // the write_file advice only if write_file is selected.
      val parts = Vector(
        Option.when(summaries)(
          "Older messages of a long conversation are replaced by a summary" +
            (if (canWrite) ": keep what you need verbatim in a file with write_file." else ".")
        ),
        Option.when(offloaded)(
          s"A large tool result is saved under ${VPath.value(ToolOutputOffload.Mount)} and shown as a " +
            "preview with its path: read the parts you need with read_file and its offset and limit."
        )
      ).flatten
      // The parts follow the fixed lead sentence, separated by spaces.
      s"Context: your context window is limited. ${parts.mkString(" ")}"
    }

    val Delegation: String =
      "Delegation: task runs a subagent on a task of its own, and only its report comes back. Delegate " +
        "independent, bounded work. Write a self-contained description: the subagent sees nothing of this " +
        "conversation. Issue independent tasks in one message, so they run in parallel. Verify what a " +
        "report says before you rely on it."

    val Execute: String =
      "Commands: execute runs a program in a sandbox. Use it to build and test your work; a command's " +
        "effects cannot be undone, so check what it will do first."

    /**
     * After stripMargin, the line breaks become spaces, so the safety text reads as one paragraph
     * like the other sections.
     */
    val Safety: String =
      """Tool safety: use a tool only for the task you were given. A tool error, a denied call or a refused command
        |is an answer: do not retry it unchanged, and do not try to work around a permission. Ask before an action
        |that is destructive or cannot be undone, unless the task clearly asks for it.""".stripMargin.replace('\n', ' ')
  }

  /**
   * Runs a part's construction, turning a thrown exception into a
   * [[ValidationError]] for that field.
   */
  private def checked[A](field: String)(build: => A): Result[A] =
    // Try catches only non-fatal exceptions. The message is the exception's getMessage, filed
    // under the field name with a harness. prefix.
    Try(build).toEither.left.map(t => ValidationError(s"harness.$field", t.getMessage))
}
