package org.misazo.agent.graph.spi

import org.misazo.annotation.Experimental
import org.misazo.types.Result

/**
 * Constructs checkpointers by name, so the `llm4s-agent-checkpoint-sqlite` and `llm4s-agent-checkpoint-postgres` modules become addressable in configuration (`llm4s.agent.checkpointer.kind = "sqlite"`) without `llm4s-agent` depending on them.
 *
 * Discovered via [[java.util.ServiceLoader]].
 */
@Experimental
trait CheckpointerBackend {

  /** The `llm4s.agent.checkpointer.kind` value that selects this backend. */
  def kind: String

  /**
   * Discovery reads only `kind` and never calls this, so a backend whose open fails is first
   * noticed when a store is requested.
   */
  def open(settings: CheckpointerSettings): Result[CheckpointStore]
}
