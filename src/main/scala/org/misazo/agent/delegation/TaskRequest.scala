package org.misazo.agent.delegation

import org.misazo.annotation.Experimental
import upickle.default.ReadWriter

/** A plain task for a subagent: a self-contained description of the work, the input of [[TypedAgent.text]]. */
@Experimental
final case class TaskRequest(description: String) derives ReadWriter
