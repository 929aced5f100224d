package org.misazo.agent.graph.tool

import org.misazo.annotation.Experimental

/** An operation a tool performs on a named target. */
@Experimental
final case class ToolResource(operation: Operation, target: String)
