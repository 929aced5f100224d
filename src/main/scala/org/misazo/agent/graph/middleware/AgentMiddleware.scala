package org.misazo.agent.graph.middleware

import org.misazo.agent.graph.StateKey
import org.misazo.agent.graph.tool.{ AgentTool, ToolContext, ToolOutcome }
import org.misazo.annotation.Experimental
import org.misazo.types.Result

/**
 * A unit of agent behaviour wrapped around the tool loop: it may add tools and prompt sections, and wrap each model
 * call and each tool call. Every hook has a pass-through default, so a middleware overrides only what it changes.
 */
@Experimental
trait AgentMiddleware {

  /** This instance's identity within the agent. */
  def id: MiddlewareId

  /** The tools this middleware contributes. */
  def tools: Vector[AgentTool[?]] = Vector.empty

  /** The state keys this middleware writes, which the agent's graph must declare. */
  def writes: Set[StateKey[?, ?]] = Set.empty

  /** A constraint on where this middleware sits relative to `other`; `None` when it has none. */
  def placement(other: AgentMiddleware): Option[Placement] = None

  /** The sections this middleware adds to the system prompt of a model call. */
  def promptSections(context: ModelContext): Result[Vector[PromptSection]] = Right(Vector.empty)

  /** Wraps one tool call; `next` runs the rest of the stack and the tool itself. */
  def wrapToolCall(request: ToolCallRequest, context: ToolContext)(next: () => ToolOutcome): ToolOutcome = next()

  /** Wraps one model call; `next` runs the rest of the stack and the model itself. */
  def wrapModelCall(request: ModelRequest, context: ModelContext)(
    next: ModelRequest => Result[ModelResponse]
  ): Result[ModelResponse] = next(request)
}

/** Where a middleware must sit relative to another one in the agent's stack. */
@Experimental
enum Placement {

  /** Outside the other one: it sees a call first and its result last. `reason` says why. */
  case Outside(reason: String)
}

/**
 * One section of the system prompt. A pinned section is kept whole whatever else the prompt must give up.
 *
 * @param id names the section, so that two middlewares' sections can be told apart
 */
@Experimental
final case class PromptSection(id: String, text: String, pinned: Boolean = false)

@Experimental
object PromptSection {

  /** Characters per token, the estimate used wherever a section is costed. */
  private val CharsPerToken: Int = 4

  /** The characters a budget of `tokens` allows, at four characters per token. */
  def charsFor(tokens: Int): Long = tokens.toLong * CharsPerToken
}

/** What a permission rule decides for a resource. */
@Experimental
enum PermissionDecision {

  /** The resource may be used. */
  case Allow

  /** The resource may be used once a person approves the call. */
  case Ask

  /** The resource must not be used. */
  case Deny
}
