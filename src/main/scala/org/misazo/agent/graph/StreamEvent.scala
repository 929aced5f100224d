package org.misazo.agent.graph

import org.misazo.agent.delegation.ChildRef
import org.misazo.annotation.Experimental

/** What a run streams to its observer while it runs. */
@Experimental
enum StreamEvent {

  /** A run event as it was committed to the thread's history. */
  case Committed(record: EventRecord)

  /** A custom event that is streamed but not stored (`EventType.progress`, a child's start). */
  case Progress(name: String, version: Int, payload: ujson.Value)

  /** An event of a child run, forwarded to its parent. */
  case Nested(child: ChildRef, event: StreamEvent)

  /** `dropped` events were lost here; 0 means the stream is incomplete from this point on. */
  case LiveGap(dropped: Int)

  /** The observer stopped delivering: nothing more follows on this stream. */
  case Disconnected(reason: String)
}
