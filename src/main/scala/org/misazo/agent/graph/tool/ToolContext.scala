package org.misazo.agent.graph.tool

import org.misazo.agent.delegation.TimedOutChild
import org.misazo.agent.graph.{ IdempotencyKey, RunContext, ThreadState, ToolCallId }
import org.misazo.annotation.Experimental

import java.util.concurrent.atomic.{ AtomicBoolean, AtomicReference }

/**
 * What one tool call sees: the run it belongs to, the thread's state as the call reads it, the call's ids, whether a
 * person approved it, and its timeout.
 *
 * @param idempotencyKey stable across retries of the same call, so an effect keyed by it happens once
 * @param approved       true when the call was approved after it asked for permission
 */
@Experimental
final class ToolContext private[agent] (
  val run: RunContext,
  val state: ThreadState,
  val toolCallId: ToolCallId,
  val idempotencyKey: IdempotencyKey,
  val approved: Boolean,
  val timeout: ToolTimeout
)

/**
 * The timeout of one tool call as the call sees it: whether the call has been cut off by it, and what a cut-off call
 * leaves behind for the loop to record.
 */
@Experimental
final class ToolTimeout private[agent] () {
  private val expired    = new AtomicBoolean(false)
  private val leftBehind = new AtomicReference[Option[TimedOutChild]](None)

  /** True once the call's timeout has cancelled it. */
  def timedOut: Boolean = expired.get

  /** Records the child run a cut-off call leaves behind, or that it leaves none. */
  private[agent] def left(child: Option[TimedOutChild]): Unit = leftBehind.set(child)

  /** What the call last recorded with [[left]]. */
  private[agent] def leftChild: Option[TimedOutChild] = leftBehind.get

  /** Marks the call as cut off by its timeout; set before the call is cancelled. */
  private[agent] def expire(): Unit = expired.set(true)
}
