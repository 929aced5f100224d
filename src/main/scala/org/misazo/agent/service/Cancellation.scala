package org.misazo.agent.service

import org.misazo.agent.graph.ThreadId
import org.misazo.annotation.Experimental

/** What [[RunQueue.cancel]] targets. */
@Experimental
enum CancelTarget {

  /** One entry. */
  case Entry(id: EntryId)

  /** Every entry still open on a thread. */
  case Thread(threadId: ThreadId)
}

/**
 * What [[RunQueue.cancel]] did: every targeted entry as it now stands, and the ids of those it
 * closed (queued entries); a running entry is asked to stop and stays open.
 */
@Experimental
final case class Cancellation(entries: Vector[QueueEntry], closed: Set[EntryId]) {

  /** The entries this cancel closed. */
  def closedEntries: Vector[QueueEntry] = entries.filter(e => closed(e.id))
}
