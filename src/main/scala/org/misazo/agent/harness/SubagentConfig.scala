package org.misazo.agent.harness

import org.misazo.agent.delegation.{ DelegationConfig, Inheritance, TaskRequest, ToolGrant, TypedAgent }
import org.misazo.annotation.Experimental
import org.misazo.llmconnect.LLMClient
import org.misazo.llmconnect.model.CompletionOptions

/**
 * Configures the subagents a harness-backed agent can delegate to.
 *
 * The advertised pool is the general-purpose subagent, when [[generalPurpose]] is set, plus every
 * named specialist.
 *
 * A specialist [[org.misazo.agent.delegation.TypedAgent]] brings its own harness and is advertised
 * as-is. The general-purpose subagent has no harness of its own, so it is described and
 * parameterised here.
 *
 * @param generalPurpose the automatic subagent, if any
 * @param specialists additional named agents the model may delegate to
 * @param delegation limits applied to delegated tasks
 */
@Experimental
final case class SubagentConfig private (
  generalPurpose: Option[GeneralPurposeConfig],
  specialists: Vector[TypedAgent[?, ?]],
  delegation: DelegationConfig
) {

  def withGeneralPurpose(c: GeneralPurposeConfig): SubagentConfig = copy(generalPurpose = Some(c))
  /**
   * Passing `None` removes the general-purpose subagent, so with no specialists `offersAny`
   * becomes false.
   */
  def withGeneralPurpose(c: Option[GeneralPurposeConfig]): SubagentConfig =
    copy(generalPurpose = c)

  /**
   * This replaces the specialist list rather than appending to it, so a second call drops the
   * agents passed to the first.
   */
  def withSpecialists(agents: TypedAgent[?, ?]*): SubagentConfig = copy(specialists = agents.toVector)

  def withDelegation(c: DelegationConfig): SubagentConfig = copy(delegation = c)

  /** Does this build an advertised pool at all?  */
  def offersAny: Boolean = generalPurpose.isDefined || specialists.nonEmpty

  /**
   * The agents a harness whose own tool names are `parentTools` can delegate to: the
   * general-purpose agent, built against `parentTools`, followed by the specialists as built.
   */
  private[misazo] def agents(parentTools: Set[String]): Vector[TypedAgent[?, ?]] =
    // The general-purpose agent, when present, always comes first, then the specialists in the
    // order they were given.
    generalPurpose.map(_.agent(parentTools)).toVector ++ specialists
}

@Experimental
object SubagentConfig {

  /**
   * The constructor is private, so every instance is built here or by the `with…` copies.
   */
  def apply(
    generalPurpose: Option[GeneralPurposeConfig] = None,
    specialists: Vector[TypedAgent[?, ?]] = Vector.empty,
    delegation: DelegationConfig = DelegationConfig.default
  ): SubagentConfig = new SubagentConfig(generalPurpose, specialists, delegation)

  /** No subagents. */
  val none: SubagentConfig = SubagentConfig()

  /** The automatic subagent, with its defaults. */
  def deepAgents: SubagentConfig = SubagentConfig(generalPurpose = Some(GeneralPurposeConfig()))
}

/**
 * The automatic general-purpose subagent.
 *
 * By default its [[inheritance]] grants every tool of the parent except [[FileTools.Names]] and
 * [[ExecuteTool.Name]].
 */
@Experimental
final case class GeneralPurposeConfig private (
  description: String,
  systemPrompt: PromptMode,
  model: Option[(LLMClient, CompletionOptions)],
  inheritance: Inheritance
) {

  def withDescription(d: String): GeneralPurposeConfig            = copy(description = d)
  def withSystemPrompt(m: PromptMode): GeneralPurposeConfig       = copy(systemPrompt = m)
  def withModel(client: LLMClient, options: CompletionOptions): GeneralPurposeConfig =
    copy(model = Some(client -> options))
  def withModel(m: Option[(LLMClient, CompletionOptions)]): GeneralPurposeConfig =
    copy(model = m)
  def withInheritance(i: Inheritance): GeneralPurposeConfig       = copy(inheritance = i)

  /**
   * The subagent this builds for a parent whose own tools are `parentTools`.
   *
   * An [[org.misazo.agent.delegation.ToolGrant.AllExcept]] grant keeps only the excluded names the
   * parent actually has; any other grant is used as is.
   */
  private[harness] def agent(parentTools: Set[String]): TypedAgent[TaskRequest, String] = {
    val grant = inheritance.tools match {
      // Drop excluded names the parent lacks, so the exclusion set names only tools the parent
      // has. With only `search` and `execute` on the parent, the default grant becomes
      // `AllExcept(Set("execute"))`.
      case ToolGrant.AllExcept(names) => ToolGrant.AllExcept(names.intersect(parentTools))
      case other                      => other
    }
    val base = TypedAgent
      .text(GeneralPurposeConfig.Id, description)
      .withHarness(HarnessProfile().withSystemPrompt(systemPrompt))
      .withInheritance(inheritance.withTools(grant))
    // Without a model, the subagent keeps whatever `TypedAgent.text` gives it.
    model.fold(base)((client, options) => base.withModel(client, options))
  }
}

@Experimental
object GeneralPurposeConfig {

  /** The id the general-purpose subagent is offered under. */
  val Id: String = "general-purpose"

  /**
   * This text names the file tools and `execute` as withheld, so keep it in step with
   * `DefaultInheritance` when either changes.
   */
  val DefaultDescription: String =
    "A general-purpose agent for a self-contained task of several steps: researching a question, " +
      "working through files, or any bounded piece of work that can run apart from this " +
      "conversation. It has its own scratch files and your tools, except the file tools and " +
      "execute, and reports back once."

  val DefaultPromptSuffix: String =
    "You are a subagent: another agent gave you this one task, and sees nothing of your work but " +
      "your final answer. Make that answer a complete, self-contained report: what you found or " +
      "did, how you checked it, and what you could not do. Your files are your own scratch space; " +
      "the caller cannot read them."

  /** Every tool of the parent except the file tools and `execute`. */
  val DefaultInheritance: Inheritance =
    // This is a set union, so a file-tool name equal to `ExecuteTool.Name` appears only once.
    Inheritance(ToolGrant.AllExcept(FileTools.Names.toSet + ExecuteTool.Name))

  def apply(
    description: String = DefaultDescription,
    systemPrompt: PromptMode = PromptMode.Suffix(DefaultPromptSuffix),
    model: Option[(LLMClient, CompletionOptions)] = None,
    inheritance: Inheritance = DefaultInheritance
  ): GeneralPurposeConfig = new GeneralPurposeConfig(description, systemPrompt, model, inheritance)
}
