package org.misazo.stubs

import org.misazo.error.ValidationError
import org.misazo.llmconnect.LLMClient
import org.misazo.llmconnect.model._
import org.misazo.types.ProviderModelTypes.ProviderId
import org.misazo.types.Result
import org.misazo.util.{ BoundedJson, Hex }

import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest

/**
 * Stands in for a model provider: a client that plays a model by reading the conversation it is given, so that what
 * it answers is computed from the caller's input. Its rules:
 *
 *  - In the newest user message, each line `call <tool-name> <json-arguments>` becomes one tool call of its first
 *    reply (no arguments means `{}`). A call's id is `call-<digest>-<n>`, `n` counting the calls from 1 and the digest
 *    taken over the conversation up to that message, so ids are unique and the same conversation gets the same ids.
 *  - Once every call of that reply has a result (a tool message with its id after it), it answers with the text after
 *    a line starting `answer ` (to the end of the message, call lines left out) when there is one, else with the
 *    tool results it saw, one per line. A reply whose calls are not all answered is refused, as providers refuse it.
 *  - A message with neither kind of line is answered with its own text; with a JSON response format asked for, the
 *    `answer` text is the JSON, so write the JSON after `answer `.
 *  - Usage counts whitespace-separated words: the prompt's over every message's text (an assistant's calls
 *    included), the answer's over its text and calls. With `maxTokens` set, the answer's text is cut after that many
 *    words. A prompt over the context window less the reserve is refused.
 */
final class StandInModel(contextWindow: Int = 128000, reserveCompletion: Int = 4096) extends LLMClient {

  def complete(conversation: Conversation, options: CompletionOptions): Result[Completion] =
    validate().flatMap { _ =>
      val messages = Option(conversation.messages).getOrElse(Nil).toVector
      val prompt   = messages.map(m => StandInModel.words(StandInModel.text(m))).sum
      val room     = contextWindow - reserveCompletion
      if (prompt > room)
        Left(ValidationError("conversation", s"the prompt is $prompt tokens, over the $room the window leaves"))
      else
        reply(messages).map { answer =>
          val cut     = options.maxTokens.fold(answer.content)(StandInModel.firstWords(answer.content, _))
          val message = answer.copy(content = cut)
          val out     = StandInModel.words(StandInModel.text(message))
          Completion(StandInModel.Name, message, usage = Some(TokenUsage(prompt, out, prompt + out)))
        }
    }

  /** The answer of [[complete]], its text handed on in word-sized pieces that join back into it. */
  def streamComplete(
    conversation: Conversation,
    options: CompletionOptions,
    onChunk: StreamedChunk => Unit
  ): Result[Completion] =
    complete(conversation, options).map { c =>
      c.message.content.split("(?<=\\s)(?=\\S)").filter(_.nonEmpty).foreach(piece => onChunk(StreamedChunk(piece)))
      c
    }

  def getContextWindow(): Int    = contextWindow
  def getReserveCompletion(): Int = reserveCompletion

  override def validate(): Result[Unit] = {
    val problems = Vector(
      Option.when(contextWindow <= 0)(s"the context window must be positive, was $contextWindow"),
      Option.when(reserveCompletion < 0 || reserveCompletion >= contextWindow)(
        s"the reserve must be at least 0 and below the context window, was $reserveCompletion"
      )
    ).flatten
    Either.cond(problems.isEmpty, (), ValidationError("StandInModel", problems))
  }

  override def providerId: Option[ProviderId] = Some(StandInModel.Name)

  private def reply(messages: Vector[Message]): Result[AssistantMessage] = {
    val at    = messages.lastIndexWhere(_.isInstanceOf[UserMessage])
    val said  = if (at < 0) "" else Option(messages(at).content).getOrElse("")
    val lines = said.linesIterator.toVector
    val answer = lines.indexWhere(_.startsWith("answer ")) match {
      case -1 => None
      case i  => Some((lines(i).stripPrefix("answer ") +: lines.drop(i + 1).filterNot(_.startsWith("call "))).mkString("\n"))
    }
    val after = messages.drop(at + 1)
    calls(lines, StandInModel.digest(messages.take(at + 1))).flatMap { calls =>
      after.indexWhere { case a: AssistantMessage => Option(a.toolCalls).exists(_.nonEmpty); case _ => false } match {
        case -1 if calls.nonEmpty => Right(AssistantMessage("", calls))
        case -1                   => Right(AssistantMessage(answer.getOrElse(said)))
        case i =>
          val results = after(i).asInstanceOf[AssistantMessage].toolCalls.map { c =>
            c.id -> after.drop(i + 1).collectFirst { case t: ToolMessage if t.toolCallId == c.id => t.content }
          }
          val missing = results.collect { case (id, None) => id }
          if (missing.nonEmpty) Left(ValidationError("conversation", s"tool calls without a result: ${missing.mkString(", ")}"))
          else Right(AssistantMessage(answer.getOrElse(results.flatMap(_._2).mkString("\n"))))
      }
    }
  }

  /** One tool call per `call` line, numbered from 1 after the conversation's `digest`. */
  private def calls(lines: Vector[String], digest: String): Result[Vector[ToolCall]] =
    lines.filter(_.startsWith("call ")).zipWithIndex.foldLeft[Result[Vector[ToolCall]]](Right(Vector.empty)) {
      case (acc, (line, i)) =>
        val (name, rest) = line.stripPrefix("call ").trim.span(!_.isWhitespace)
        acc.flatMap { calls =>
          if (name.isEmpty) Left(ValidationError("conversation", s"the line '$line' names no tool"))
          else
            BoundedJson
              .read(if (rest.trim.isEmpty) "{}" else rest.trim)
              .left
              .map(e => ValidationError("conversation", s"the arguments of $name are not JSON: ${e.message}"))
              .map(args => calls :+ ToolCall(s"call-$digest-${i + 1}", name, args))
        }
    }
}

object StandInModel {

  /** The model's name, also its provider id. */
  val Name: String = "stand-in"

  /** The first 12 hex digits of the SHA-256 of the messages' roles and texts. */
  private def digest(messages: Seq[Message]): String = {
    val text = messages.map(m => s"${m.role}:${m.content}").mkString("\n")
    Hex.of(MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8))).take(12)
  }

  private def words(text: String): Int = Option(text).fold(0)(_.split("\\s+").count(_.nonEmpty))

  private def text(message: Message): String = message match {
    case a: AssistantMessage =>
      val calls = Option(a.toolCalls).getOrElse(Nil).map(c => s"${c.name} ${c.arguments.render()}")
      (Option(a.content).getOrElse("") +: calls).mkString(" ")
    case other => other.content
  }

  /** `text` up to the end of its `n`th word. */
  private def firstWords(text: String, n: Int): String =
    if (n <= 0) "" else "\\S+".r.findAllMatchIn(text).drop(n - 1).nextOption().fold(text)(m => text.substring(0, m.end))
}
