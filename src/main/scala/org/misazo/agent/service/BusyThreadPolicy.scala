package org.misazo.agent.service

import org.misazo.annotation.Experimental

/** How a submission treats a thread that already has open work. */
@Experimental
enum BusyThreadPolicy {

  /** Refuse the submission with `ThreadBusy` while the thread has open work or a live claim. */
  case Reject

  /** Queue behind the thread's open work and wait its turn. */
  case Enqueue

  /** Go ahead of queued work: close queued Interrupt entries and ask the running attempt to stop. */
  case Interrupt
}
