package org.misazo.agent.graph.toolloop

import org.misazo.agent.graph.StateKey
import org.misazo.annotation.Experimental
import org.misazo.llmconnect.model.{ ContentPart, Message, ToolCall, UsageSummary }
import upickle.default.ReadWriter

/** The input of an agent's turn: the user's query, and any earlier conversation to start from. */
@Experimental
final case class AgentInput(query: String, history: Vector[Message] = Vector.empty) derives ReadWriter

/** The output of an agent's turn: its final answer. */
@Experimental
final case class TurnOutput(answer: String) derives ReadWriter

/** Where the current turn stands: the model steps it has taken and the tokens its committed steps used. */
@Experimental
final case class TurnState(steps: Int = 0, tokens: Long = 0L) derives ReadWriter

/** The result of one tool call, recorded as it completes, until its tool message is appended. */
@Experimental
final case class ToolResult(
  assistantMessageId: String,
  toolCallId: String,
  isError: Boolean,
  parts: Vector[ContentPart]
) derives ReadWriter

/**
 * A tool call queued to run: the call, the stored id of the assistant message that made it, and whether a person has
 * approved it.
 */
@Experimental
final case class ToolTask(assistantMessageId: String, call: ToolCall, approved: Boolean = false) derives ReadWriter

/** The state keys of the tool loop. */
@Experimental
object LoopKeys {

  /** The usage of the thread's committed turns; an update adds to it. */
  val usage: StateKey[UsageSummary, UsageSummary] =
    StateKey[UsageSummary, UsageSummary]("loop-usage", UsageSummary())((total, more) => Right(total.merge(more)))

  /** The current turn. */
  val turn: StateKey[TurnState, TurnState] = StateKey.replace("loop-turn", TurnState())

  /** The results of the current round's tool calls; an update appends. */
  val results: StateKey[Vector[ToolResult], Vector[ToolResult]] =
    StateKey[Vector[ToolResult], Vector[ToolResult]]("loop-results", Vector.empty)((held, more) => Right(held ++ more))

  /** The current round's tool queue and its lock schedule. */
  val queue: StateKey[LockSchedule, LockSchedule] = StateKey.replace("loop-queue", LockSchedule.empty)
}
