package org.misazo.agent.service

import org.misazo.agent.{ Agent, AgentId }
import org.misazo.agent.delegation.BoundAgent
import org.misazo.agent.graph.toolloop.AgentInput
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.llmconnect.model.Message
import org.misazo.types.Result

import scala.util.Try

/**
 * An agent the queue can execute, bound to a payload reader (EXPERIMENTAL).
 *
 * [[QueuedAgent.apply]] serves every untyped [[Agent]] (raw text query, plus
 * any conversation history); [[QueuedAgent.typed]] serves a
 * [[org.misazo.agent.delegation.BoundAgent]].
 *
 * '''Experimental''': part of the Agent Service Layer.
 */
@Experimental
final class QueuedAgent private (
  private[service] val agent: Agent,
  private[service] val query: ujson.Value => Result[(String, Seq[Message])]
) {
  def id: AgentId = agent.id
}

@Experimental
object QueuedAgent {

  import upickle.default.*

  /**
   * Queue any untyped [[Agent]]. The payload is read as an [[AgentInput]];
   * its query and history are passed on.
   */
  def apply(agent: Agent): QueuedAgent =
    // Try turns a failed read into a Left, so a malformed payload comes back as a ValidationError
    // rather than a thrown exception.
    new QueuedAgent(
      agent,
      input =>
        Try(read[AgentInput](input)).toEither.left
          .map { thrown =>
            // Only the exception's class name is reported, not its message or the payload.
            ValidationError(
              "input",
              s"the queued input is not an agent input (${thrown.getClass.getSimpleName})"
            )
          }
          .map(in => (in.query, in.history))
    )

  /** Queue a typed agent; the bound agent turns the payload into a query. */
  def typed[I, O](agent: BoundAgent[I, O]): QueuedAgent =
    // Typed payloads carry no conversation history, so the agent always runs with an empty one.
    new QueuedAgent(agent.agent, input => agent.queuedQuery(input).map(query => (query, Nil)))
}
