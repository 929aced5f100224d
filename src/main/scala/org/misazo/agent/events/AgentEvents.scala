package org.misazo.agent.events

import org.misazo.agent.graph.EventType
import org.misazo.annotation.Experimental
import org.misazo.llmconnect.model.{ RequestAdjustment, TokenUsage }
import org.misazo.types.ProviderModelTypes.ProviderId
import upickle.default.ReadWriter

/** The agent's own event types, each at version 1. */
@Experimental
object AgentEvents {

  /** Event type for a model call that completed. */
  val ModelCallCompleted: EventType[ModelCallCompleted] = EventType("agent.model_call_completed", 1)
}

/**
 * One completed model call.
 *
 * @param attempt   0 for a call made through an accounted client; the loop's own calls count from 1
 * @param toolCalls the tool calls of the answer
 * @param usage     the usage the provider reported; None when it reported none
 */
@Experimental
final case class ModelCallCompleted(
  agent: String,
  model: String,
  attempt: Int,
  toolCalls: Int,
  usage: Option[CallUsage],
  estimatedCost: Option[Double],
  provider: Option[ProviderId],
  adjustments: List[RequestAdjustment]
) derives ReadWriter

/** The tokens of one model call. */
@Experimental
final case class CallUsage(inputTokens: Int, outputTokens: Int, totalTokens: Int) derives ReadWriter

@Experimental
object CallUsage {

  /** The usage a provider reported. */
  def fromTokenUsage(usage: TokenUsage): CallUsage =
    CallUsage(usage.promptTokens, usage.completionTokens, usage.totalTokens)
}
