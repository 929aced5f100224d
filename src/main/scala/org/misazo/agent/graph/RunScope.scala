package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.slf4j.LoggerFactory

import scala.util.control.NonFatal

/** Where the events of run `runId` are delivered: `sink` receives each one, in order. */
@Experimental
final class RunScope(val runId: RunId, sink: StreamEvent => Unit) {

  /** Delivers `event`; a failing sink is logged and never disturbs the run. */
  def emit(event: StreamEvent): Unit =
    try sink(event)
    catch { case NonFatal(e) => RunScope.logger.warn(s"The event sink of run ${RunId.value(runId)} failed: $e") }
}

private object RunScope {
  private val logger = LoggerFactory.getLogger(classOf[RunScope])
}
