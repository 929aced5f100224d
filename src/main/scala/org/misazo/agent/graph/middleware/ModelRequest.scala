package org.misazo.agent.graph.middleware

import org.misazo.agent.graph.StateUpdate
import org.misazo.agent.graph.tool.ToolResource
import org.misazo.annotation.Experimental
import org.misazo.error.{ LLMError, NonRecoverableError }
import org.misazo.llmconnect.model.{ Completion, CompletionOptions, Message }

/**
 * One tool call as middleware sees it.
 *
 * @param resources what the call touches, in the order the tool declares them
 */
@Experimental
final case class ToolCallRequest(toolName: ToolName, arguments: ujson.Value, resources: Vector[ToolResource])

/** One model call as middleware sees it: the messages to send, system messages first, and the options. */
@Experimental
final case class ModelRequest(messages: Vector[Message], options: CompletionOptions) {

  /** This request sending `messages` instead. */
  def withMessages(messages: Vector[Message]): ModelRequest = copy(messages = messages)
}

/** A model's answer on its way back through middleware, with the state update that rides on the step. */
@Experimental
final case class ModelResponse(completion: Completion, update: StateUpdate = StateUpdate.empty) {

  /** This response with `more` applied after its own update. */
  def addUpdate(more: StateUpdate): ModelResponse = copy(update = update.combine(more))
}

/** A guardrail refused an input or an output; `guardrail` names it and `reason` says why. */
@Experimental
final case class GuardrailBlocked(guardrail: String, reason: String) extends LLMError with NonRecoverableError {
  def message: String = s"blocked by guardrail '$guardrail': $reason"
}
