package org.misazo.agent.service

import org.misazo.annotation.Experimental

/**
 * What [[AgentWorker.shutdown]] did with the runs it had in flight.
 *
 * No entry is lost from this report: every leased entry appears in exactly one
 * of its fields.
 */
@Experimental
final case class DrainReport(
  /** Entries whose runs ended inside the drain grace. */
  finished: Vector[EntryId],
  /** Entries whose runs were cancelled for the drain and exited in time. */
  cancelled: Vector[EntryId],
  /**
   * Entries whose runs did not exit within [[WorkerSettings.exitTimeout]] of
   * being cancelled. Their claims and leases are left to expire.
   */
  abandoned: Vector[EntryId])
