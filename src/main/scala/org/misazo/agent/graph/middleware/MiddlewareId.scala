package org.misazo.agent.graph.middleware

import org.misazo.annotation.Experimental

/** The identity of a middleware instance; two instances of one class in one agent need two ids. */
opaque type MiddlewareId = String

@Experimental
object MiddlewareId {

  /** The id named `id`. */
  def apply(id: String): MiddlewareId = id

  extension (id: MiddlewareId) {

    /** The id as text. */
    def value: String = id
  }
}

/** The name of a tool, as a middleware sees it on a call. */
opaque type ToolName = String

@Experimental
object ToolName {

  /** The tool name `name`. */
  def apply(name: String): ToolName = name

  extension (name: ToolName) {

    /** The name as text. */
    def value: String = name
  }
}
