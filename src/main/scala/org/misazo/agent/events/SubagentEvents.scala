package org.misazo.agent.events

import org.misazo.agent.delegation.ChildRef
import org.misazo.agent.graph.EventType
import org.misazo.annotation.Experimental
import org.misazo.llmconnect.model.UsageSummary
import org.misazo.util.DurationJson.millisRW
import upickle.default.{ ReadWriter, macroRW }

import scala.concurrent.duration.FiniteDuration

/**
 * Subagent lifecycle event types, each at version 1.
 */
@Experimental
object SubagentEvents {

  /** Event type for a child task that has started. */
  val TaskStarted: EventType[TaskStarted] =
    EventType("agent.task_started", 1)

  /** Event type for a child task that has ended. */
  val TaskEnded: EventType[TaskEnded] =
    // The durable set is built from this name, so renaming the string changes that set as well.
    EventType("agent.task_ended", 1)

  /**
   * Names of the durable event types. Of the two subagent events only `TaskEnded` is durable.
   */
  val durable: Set[String] = Set(TaskEnded.name)
}

@Experimental
final case class TaskStarted(child: ChildRef) derives ReadWriter

/**
 * The given is defined with macroRW, which picks up the imported millisRW for the duration field,
 * so duration is written as a millisecond count.
 */
object TaskEnded {
  // The duration is written in milliseconds via the imported millisRW.
  given ReadWriter[TaskEnded] = macroRW
}

@Experimental
final case class TaskEnded(child: ChildRef, status: String, usage: UsageSummary, duration: FiniteDuration)
