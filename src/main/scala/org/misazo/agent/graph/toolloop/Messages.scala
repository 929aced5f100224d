package org.misazo.agent.graph.toolloop

import org.misazo.agent.graph.StateKey
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.llmconnect.model.{ AssistantMessage, Message, ToolMessage }
import upickle.default.ReadWriter

/** One message of a thread's conversation, under the id it is stored with. */
@Experimental
final case class StoredMessage(id: String, message: Message) derives ReadWriter

/** A change to the stored conversation. */
@Experimental
enum MessageUpdate derives ReadWriter {

  /** Adds `message` after the newest one. */
  case Append(message: StoredMessage)
}

/** The thread's conversation store: every message, in order, each under its own id. */
@Experimental
object Messages {

  /** The stored conversation. An append under an id already stored is refused, so ids name one message each. */
  val key: StateKey[Vector[StoredMessage], MessageUpdate] =
    StateKey[Vector[StoredMessage], MessageUpdate]("messages", Vector.empty) {
      case (stored, MessageUpdate.Append(m)) if stored.exists(_.id == m.id) =>
        Left(ValidationError("messages", s"a message with id '${m.id}' is already stored"))
      case (stored, MessageUpdate.Append(m)) => Right(stored :+ m)
    }
}

/**
 * The rule a conversation must keep to be sent to a model: every tool call of an assistant message is answered by a
 * tool message before the next message that is not a tool message, and no tool message answers a call that is not
 * open.
 */
@Experimental
object ToolResultRule {

  /** Every break of the rule in `messages`, one line each with the message's index; empty when they keep it. */
  def violations(messages: Vector[Message]): Vector[String] = {
    def unanswered(open: Vector[String], at: String): Vector[String] =
      open.map(id => s"tool call '$id' is not answered $at")

    val (found, open) = messages.zipWithIndex.foldLeft((Vector.empty[String], Vector.empty[String])) {
      case ((found, open), (tool: ToolMessage, i)) =>
        if (open.contains(tool.toolCallId)) (found, open.filterNot(_ == tool.toolCallId))
        else (found :+ s"message $i answers tool call '${tool.toolCallId}', which is not open", open)
      case ((found, open), (assistant: AssistantMessage, i)) =>
        val calls = Option(assistant.toolCalls).getOrElse(Nil).filter(_ != null).map(_.id).toVector
        (found ++ unanswered(open, s"before message $i"), calls)
      case ((found, open), (_, i)) =>
        (found ++ unanswered(open, s"before message $i"), Vector.empty)
    }
    found ++ unanswered(open, "by the end of the conversation")
  }
}
