package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.types.Result

/** A started run of a graph whose runs answer `O`. */
@Experimental
final class RunHandle[O] private[graph] (val runId: RunId, val threadId: ThreadId, run: ActiveRun[O]) {

  /**
   * Blocks until the run comes to rest. Interrupting the waiting thread cancels the run; the wait then still ends
   * with the run's own end, and the interrupt status is set again.
   */
  def await(): Result[RunResult[O]] = run.await()

  /** Cancels the run: it stops, records what it lost, and leaves its last checkpoint to be recovered. */
  def cancel(): Unit = run.cancel()

  /**
   * Stops the run and settles it with `outcome`, its state closed by `fold`. `atBoundary` lets the running step
   * finish and commit first; otherwise the step is cancelled.
   */
  def stop(outcome: RunOutcome, fold: ThreadState => Result[StateUpdate], atBoundary: Boolean): Unit =
    run.stop(outcome, fold, atBoundary)
}
