package org.misazo.agent.service

import org.misazo.annotation.Experimental

/** What one pass of the worker's retention sweep did. */
@Experimental
final case class SweepReport(
  /** Thread rows examined. */
  examined: Int,
  /** Rows the checkpoint sweep reclaimed. */
  tombstones: Int,
  /** Entries reclaimed from the queue alongside them. */
  entries: Int,
  /** True when another worker held the sweep's lock, so nothing ran. */
  skipped: Boolean)
