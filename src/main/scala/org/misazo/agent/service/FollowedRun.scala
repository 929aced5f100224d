package org.misazo.agent.service

import org.misazo.agent.graph.EventRecord
import org.misazo.annotation.Experimental

/** One window of a queue entry's event stream.
  *
  * The events belong only to the entry's own runs. A multi-run entry interleaves every run's events on the shared
  * cursor line; filtering out another entry's events can leave the window short, so `events` may be empty while
  * `next` still advances - the caller asks again.
  *
  * Once a run of the entry has landed, nothing past that run's terminal event is consumable: `events` never carries
  * it, `next` is pinned to it, and `finished` goes true - whether the caller got there by draining the window or
  * arrived after it.
  *
  * @param entry
  *   the entry whose runs the events belong to - what `next` is measured against
  * @param events
  *   the entry's events in this window
  * @param next
  *   the `after` position to continue from - the last event's sequence number, or, while nothing of the entry has
  *   landed, the position given
  * @param finished
  *   true once no further event will ever come - the consumer may stop asking
  */
@Experimental
final case class FollowedRun(
  entry: QueueEntry,
  events: Vector[EventRecord],
  next: Long,
  finished: Boolean
)
