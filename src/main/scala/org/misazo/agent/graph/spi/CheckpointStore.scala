package org.misazo.agent.graph.spi

import org.misazo.agent.graph.Checkpointer
import org.misazo.agent.service.RunQueue
import org.misazo.annotation.Experimental
import org.misazo.error.ConfigurationError
import org.misazo.types.Result
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An opened checkpointer, as produced by a [[CheckpointerBackend]].
 *
 * Carries the [[Checkpointer]] itself (the graph-engine interface a backend implements) and the resources it holds, so releasing them is part of the value rather than a cast the caller may forget: [[close]] closes exactly what was opened.
 */
@Experimental
final class CheckpointStore private (
  /** The backend name, for positioned diagnostics. */
  val kind: String,
  /** The checkpoint store itself. */
  val checkpointer: Checkpointer,
  queue: Option[RunQueue],
  release: () => Unit,
  closed: AtomicBoolean
) extends AutoCloseable {

  /** The work queue this checkpointer was paired with, if any. */
  def runQueue: Result[RunQueue] = queue.toRight(
    ConfigurationError(
      s"The '$kind' checkpoint store has no run queue: llm4s.agent.checkpointer.kind must name a store with one (memory, sqlite or postgres)",
      List("llm4s.agent.checkpointer.kind")
    )
  )

  /**
   * Returns this store paired with a work queue. For backends that do not ship one of their own.
   *
   * The queue must persist the same way the checkpointer does; otherwise a durable run whose checkpoint survives a crash is running on a queue that does not, and nothing recovers it.
   */
  def withRunQueue(queue: RunQueue): CheckpointStore =
    // The copy shares `release` and the same `closed` flag with this store. Closing either one
    // releases the resources once, and both then report `isClosed`.
    new CheckpointStore(kind, checkpointer, Some(queue), release, closed)

  /**
   * Closes the underlying store: its connection pool, or whatever else the backend holds.
   *
   * Idempotent.
   */
  override def close(): Unit =
    // `compareAndSet` lets only the first caller run `release`, even under concurrent calls. If
    // `release` throws, the store stays marked closed and is never released again.
    if (closed.compareAndSet(false, true)) release()

  def isClosed: Boolean = closed.get()

  override def toString: String = s"CheckpointStore($kind)"
}

object CheckpointStore {

  /** Pairs a checkpointer with the action that releases it. */
  def apply(kind: String, checkpointer: Checkpointer, close: () => Unit): CheckpointStore =
    // Every store built here gets its own flag and has no queue until `withRunQueue`.
    new CheckpointStore(kind, checkpointer, None, close, new AtomicBoolean(false))

  /** Pairs a checkpointer that is itself closeable. */
  def apply(kind: String, checkpointer: Checkpointer & AutoCloseable): CheckpointStore =
    apply(kind, checkpointer, () => checkpointer.close())

  /** A store with nothing behind it to release. */
  def unmanaged(kind: String, checkpointer: Checkpointer): CheckpointStore =
    // Closing an unmanaged store only sets the flag.
    apply(kind, checkpointer, () => ())
}
