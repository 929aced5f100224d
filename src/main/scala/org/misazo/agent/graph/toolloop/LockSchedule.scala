package org.misazo.agent.graph.toolloop

import org.misazo.agent.graph.tool.LockKey
import upickle.default.ReadWriter

/** The per-wave lock schedule for the current batch of tool calls.
  *
  * - `locks`: for this batch, the key-string paths of the locks each call holds. A call absent
  *   from the map holds no locks.
  * - `waiting`: the tools queued this wave, in order.
  * - `refused`: the ids of calls that were refused their locks.
  */
final case class LockSchedule(
  locks: Map[String, Vector[String]],
  waiting: Vector[ToolTask],
  refused: Set[String] = Set.empty
) derives ReadWriter {

  /** The locks `callId` holds this wave, as `LockKey`s. Empty when the call holds none. */
  def locksOf(callId: String): Set[LockKey] =
    // Duplicate paths collapse into one key.
    locks.getOrElse(callId, Vector.empty).map(LockKey(_)).toSet

  /** This schedule with `waiting` replaced and everything else held. */
  def withWaiting(w: Vector[ToolTask]): LockSchedule =
    copy(waiting = w)

  /** True when any call holds a lock or any call was refused. */
  def needsRecording: Boolean =
    // A call mapped to an empty vector does not count; refusals alone are enough.
    locks.values.exists(_.nonEmpty) || refused.nonEmpty
}

object LockSchedule {

  /** A schedule with no locks, no waiting tools and no refusals. */
  val empty: LockSchedule = LockSchedule(Map.empty, Vector.empty)

  /** Builds a schedule from per-call lock keys, rendered and sorted; `waiting` starts empty. */
  def of(locks: Map[String, Set[LockKey]], refused: Set[String]): LockSchedule =
    LockSchedule(
      locks.view.mapValues(_.map(LockKey.render).toVector.sorted).toMap,
      Vector.empty,
      refused
    )
}
