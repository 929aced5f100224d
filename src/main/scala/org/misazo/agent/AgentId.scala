package org.misazo.agent

import org.misazo.error.ValidationError
import org.misazo.types.Result
import upickle.default.ReadWriter

/** The name of an agent: what a queue entry, a child thread and a metric label say ran it. */
opaque type AgentId = String

object AgentId {

  private val Allowed = "[A-Za-z0-9_.:-]{1,64}".r

  /** The id, if it is 1 to 64 characters of A-Z a-z 0-9 _ . : - */
  def of(raw: String): Result[AgentId] =
    if (Allowed.matches(raw)) Right(raw)
    else Left(ValidationError("agentId", s"'${raw.take(64)}' is not 1 to 64 characters of A-Z a-z 0-9 _ . : -"))

  /** The id, unchecked; for names checked elsewhere or fixed in code. */
  def unsafe(raw: String): AgentId = raw

  /** The id's text. */
  def value(id: AgentId): String = id

  given ReadWriter[AgentId] = ReadWriter.join(upickle.default.StringReader, upickle.default.StringWriter)
}
