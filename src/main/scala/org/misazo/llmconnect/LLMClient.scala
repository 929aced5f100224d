package org.misazo.llmconnect

import org.misazo.annotation.Experimental
import org.misazo.llmconnect.model.{ Completion, CompletionOptions, Conversation, StreamedChunk }
import org.misazo.types.ProviderModelTypes.ProviderId
import org.misazo.types.Result

/**
 * A connection to a model provider. The provider is a host this library talks to, not part of it: the caller hands
 * in an implementation.
 */
@Experimental
trait LLMClient {

  /** The model's answer to `conversation`. */
  def complete(conversation: Conversation, options: CompletionOptions): Result[Completion]

  /** The model's answer to `conversation`, handing each piece of its text to `onChunk` as it arrives. */
  def streamComplete(
    conversation: Conversation,
    options: CompletionOptions,
    onChunk: StreamedChunk => Unit
  ): Result[Completion]

  /** The tokens the model reads and writes in one call, prompt and answer together. */
  def getContextWindow(): Int

  /** The tokens of the context window kept free for the answer. */
  def getReserveCompletion(): Int

  /** Checks the client's settings; by default there is nothing to check. */
  def validate(): Result[Unit] = Right(())

  /** The provider this client connects to, when it names one. */
  def providerId: Option[ProviderId] = None
}

@Experimental
object LLMClient {

  private val Fenced = "(?s)```[A-Za-z]*\\s*(.*?)```".r

  /**
   * The JSON in a model's answer: the inside of its first fenced code block, else the text from the first `{` or `[`
   * to the last bracket that closes it, else the whole answer trimmed.
   */
  def extractJson(answer: String): String = {
    val text = Option(answer).getOrElse("").trim
    Fenced.findFirstMatchIn(text) match {
      case Some(m) => m.group(1).trim
      case None =>
        val start = text.indexWhere(c => c == '{' || c == '[')
        val end   = if (start < 0) -1 else text.lastIndexOf(if (text(start) == '{') '}' else ']')
        if (end > start) text.substring(start, end + 1) else text
    }
  }
}
