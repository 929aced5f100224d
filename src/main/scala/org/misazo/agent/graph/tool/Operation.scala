package org.misazo.agent.graph.tool

import org.misazo.annotation.Experimental

/**
 * A named side-effect operation declared by a tool.
 */
@Experimental
enum Operation:
  /** Reads from an existing resource (file, KV entry, DB row). */
  case Read

  /** Writes to an existing resource (file update, KV put, row update). */
  case Write

  /** Removes a resource. */
  case Delete

  /** Runs arbitrary code (subprocess, eval, dynamic dispatch). */
  case Execute

  /** Makes an outbound network request. */
  case Network

  /** Invokes another tool or agent. */
  case Invoke

  /**
   * Lower-case label for this operation.
   */
  def label: String = toString.toLowerCase(java.util.Locale.ROOT)
