package org.misazo.agent.service

import org.misazo.annotation.Experimental

/**
 * Lifecycle state of an agent service worker.
 */
@Experimental
enum WorkerState:
  /**
   * Ordinals follow declaration order, so reordering these cases changes them.
   */
  case NotStarted, Running, Draining, Stopped
