package org.misazo.llmconnect.model

import org.misazo.toolapi.ToolFunction
import upickle.default.ReadWriter

/** The messages sent to a model, oldest first. */
final case class Conversation(messages: Seq[Message])

/** What a model is asked for JSON in. */
sealed trait ResponseFormat

object ResponseFormat {

  /** An answer that is JSON matching `schema`; `name` names the schema to the provider. */
  final case class JsonSchema(schema: ujson.Value, name: String = "response", strict: Boolean = true) extends ResponseFormat
}

/**
 * How a completion is asked for: the cap on the answer's tokens, the tools the model may call and the format of its
 * answer.
 */
final case class CompletionOptions(
  maxTokens: Option[Int] = None,
  tools: Seq[ToolFunction[?, ?]] = Nil,
  responseFormat: Option[ResponseFormat] = None
) {

  /** The same options with the answer capped at `n` tokens. */
  def withMaxTokens(n: Int): CompletionOptions = copy(maxTokens = Some(n))
}

/** Tokens one call used: the prompt's, the answer's, and both. */
final case class TokenUsage(promptTokens: Int, completionTokens: Int, totalTokens: Int) derives ReadWriter

/** A change a client made to a request before sending it, such as a setting the model does not take. */
final case class RequestAdjustment(parameter: String, reason: String) derives ReadWriter

/** A piece of an answer as it streams in. */
final case class StreamedChunk(content: String)

/**
 * A model's answer to one call.
 *
 * @param toolCalls calls a provider reports beside the message rather than on it
 * @param adjustments the changes made to the request before it was sent
 */
final case class Completion(
  model: String,
  message: AssistantMessage,
  usage: Option[TokenUsage] = None,
  estimatedCost: Option[Double] = None,
  toolCalls: Seq[ToolCall] = Nil,
  adjustments: Seq[RequestAdjustment] = Nil
)

/** Usage summed over calls: the input and output tokens and the estimated cost. */
final case class UsageSummary(inputTokens: Long = 0L, outputTokens: Long = 0L, estimatedCost: Double = 0.0)
    derives ReadWriter {

  /** Both summaries added up. */
  def merge(other: UsageSummary): UsageSummary =
    UsageSummary(inputTokens + other.inputTokens, outputTokens + other.outputTokens, estimatedCost + other.estimatedCost)
}
