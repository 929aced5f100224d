package org.misazo.llmconnect.model

import upickle.default.ReadWriter

/** Who speaks a message; the names lower-case to the roles' wire names. */
enum MessageRole {
  case System, User, Assistant, Tool
}

/** One message of a conversation. Every kind is a case class, so equal messages compare equal. */
sealed trait Message derives ReadWriter {

  /** Who speaks it. */
  def role: MessageRole

  /** Its text. */
  def content: String
}

/** An instruction from whoever runs the model; `name` optionally names its author to the provider. */
final case class SystemMessage(content: String, name: Option[String] = None) extends Message derives ReadWriter {
  def role: MessageRole = MessageRole.System
}

/** The user's turn: text and media parts. */
final case class UserMessage(parts: Vector[ContentPart]) extends Message derives ReadWriter {
  def role: MessageRole    = MessageRole.User
  def content: String      = ContentPart.text(parts)
}

object UserMessage {

  /** A user message of one text part. */
  def apply(content: String): UserMessage = UserMessage(Vector(ContentPart.Text(content)))
}

/** The model's turn: its text, the tools it calls and the thinking it showed. */
final case class AssistantMessage(
  content: String,
  toolCalls: Seq[ToolCall] = Nil,
  thinking: Seq[ThinkingBlock] = Nil
) extends Message derives ReadWriter {
  def role: MessageRole = MessageRole.Assistant

  /** The same answer carrying `calls` as its tool calls. */
  def withToolCalls(calls: Seq[ToolCall]): AssistantMessage = copy(toolCalls = calls)
}

/** The result of the tool call `toolCallId`, as text and media parts. */
final case class ToolMessage(parts: Vector[ContentPart], toolCallId: String) extends Message derives ReadWriter {
  def role: MessageRole = MessageRole.Tool
  def content: String   = ContentPart.text(parts)
}

object ToolMessage {

  /** A tool result of one text part. */
  def apply(content: String, toolCallId: String): ToolMessage = ToolMessage(Vector(ContentPart.Text(content)), toolCallId)
}

/** One tool call the model asks for: its id, the tool's name and the JSON arguments. */
final case class ToolCall(id: String, name: String, arguments: ujson.Value) derives ReadWriter

/** Reasoning a model shows beside its answer. */
enum ThinkingBlock derives ReadWriter {

  /** Readable reasoning, with the provider's signature that lets it be sent back. */
  case Text(thought: String, signature: Option[String] = None)

  /** Reasoning the provider withheld, kept as its opaque data so it can be sent back. */
  case Redacted(data: String)

  /** Reasoning in a provider's own format, named by `provider`. */
  case Opaque(provider: String, data: String)
}

/** A part of a user or tool message: text, or media carried as base64 data. */
enum ContentPart derives ReadWriter {
  case Text(text: String)
  case Image(name: String, mediaType: String, data: String)
  case Document(name: String, mediaType: String, data: String)

  /** What the part is, as `text`, `image (name)` or `document (name)`. */
  def kind: String = this match {
    case Text(_)              => "text"
    case Image(name, _, _)    => s"image ($name)"
    case Document(name, _, _) => s"document ($name)"
  }
}

object ContentPart {

  /** The text parts joined by newlines; media parts are left out. */
  def text(parts: Vector[ContentPart]): String = parts.collect { case Text(t) => t }.mkString("\n")

  /** True for an image or a document. */
  def isMedia(part: ContentPart): Boolean = !part.isInstanceOf[Text]
}
