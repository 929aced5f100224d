package org.misazo.context

import com.knuddels.jtokkit.Encodings
import com.knuddels.jtokkit.api.{Encoding, EncodingType}
import org.misazo.llmconnect.model.{AssistantMessage, Message}
import org.misazo.types.{Result, TryOps}

import scala.util.Try

/** Counts the tokens a message costs a model, with a tokenizer's encoding. */
final class ConversationTokenCounter private (encoding: Encoding) {

  /** The tokens of one message: its role, its text, its tool calls, and a fixed overhead per message. */
  def countMessage(message: Message): Int = {
    val calls = message match {
      case a: AssistantMessage => a.toolCalls.map(c => count(c.name) + count(c.arguments.render())).sum
      case _                   => 0
    }
    ConversationTokenCounter.PerMessageOverhead + count(message.role.toString.toLowerCase) + count(message.content) + calls
  }

  private def count(text: String): Int = encoding.countTokensOrdinary(text)
}

object ConversationTokenCounter {

  /** Tokens a chat format spends on each message beyond its text. */
  private val PerMessageOverhead = 3

  /** A counter with the tokenizer of OpenAI's current chat models; fails when the encoding cannot be loaded. */
  def openAI(): Result[ConversationTokenCounter] =
    Try(new ConversationTokenCounter(Encodings.newLazyEncodingRegistry().getEncoding(EncodingType.O200K_BASE))).toResult

  /** A tokenizer-free estimate of the tokens of a text: about four characters a token, at least one. */
  def estimateOpaqueTokens(text: String): Int = math.max(1, (text.length + 3) / 4)
}
