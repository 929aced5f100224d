package org.misazo.agent.harness

import org.misazo.agent.graph.{ EffectKey, IdempotencyKey, RunContext, StateKey, ThreadState, withLock }
import org.misazo.agent.graph.tool.ToolContext
import org.misazo.annotation.Experimental
import org.misazo.types.Result

import java.util.concurrent.locks.ReentrantLock

/**
 * What one backend call sees: the run, the thread state it reads, and the idempotency base its
 * effects are keyed by. Values a backend advances here are seen by later reads through the same
 * context before the state itself carries them.
 */
@Experimental
final class FileContext private (val run: RunContext, val state: ThreadState, base: IdempotencyKey) {

  private val lock     = new ReentrantLock
  private var advanced = Map.empty[StateKey[?, ?], Any]

  /**
   * The key of the effect `operation` on what `parts` name, derived from this call's idempotency
   * base, so a replay of the call finds its recorded outcome and another call gets its own key.
   */
  def effectKey(operation: String, parts: String*): EffectKey = run.effectKey(base, operation, parts)

  /** The value of `key` as this context last advanced it, else as the thread state holds it. */
  def latest[S](key: StateKey[S, ?]): Result[S] =
    withLock(lock)(advanced.get(key)) match {
      case Some(value) => Right(value.asInstanceOf[S])
      case None        => state.get(key)
    }

  /** Records `value` as the latest of `key`, for the reads that follow through this context. */
  def advance[S](key: StateKey[S, ?], value: S): Unit = withLock(lock) { advanced = advanced.updated(key, value) }
}

@Experimental
object FileContext {

  /** The context of one tool call, keyed by the call's idempotency key. */
  def apply(context: ToolContext): FileContext = new FileContext(context.run, context.state, context.idempotencyKey)

  /** The context of work outside a tool call, such as a middleware's reads, keyed by the run's task. */
  def apply(run: RunContext, state: ThreadState): FileContext =
    new FileContext(run, state, IdempotencyKey(s"task:${run.position.taskId.value}"))
}
