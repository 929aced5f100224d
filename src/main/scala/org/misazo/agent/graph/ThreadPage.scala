package org.misazo.agent.graph

import org.misazo.annotation.Experimental

/**
 * One page of a listing
 *
 * @param threads
 *   at most the query's `limit` summaries, most recently updated first
 * @param next
 *   the position after the last of them, or `None` when these are the last threads the query matches. `Some` does not
 *   promise the next page is non-empty
 */
@Experimental
final case class ThreadPage(threads: Vector[ThreadSummary], next: Option[ThreadCursor])

object ThreadPage {

  /** Pages `found`, which arrive most recently updated first; a row beyond `limit` means another page follows */
  def of(found: Vector[ThreadSummary], limit: Int): ThreadPage = {
    val page = found.take(limit)
    // With limit 50, 51 found rows give a page of 50 and the 50th row's cursor; the 51st only
    // signals that more follow.
    ThreadPage(page, Option.when(found.size > limit)(page.last.cursor))
  }
}
