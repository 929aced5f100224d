package org.misazo.agent.graph

import org.misazo.annotation.Experimental

/** The identity of one effect: a digest of the thread, the idempotency base,
  * the operation and its discriminator. `scope` names the owning thread.
  */
@Experimental
final case class EffectKey private (value: String, operation: String, scope: String) {
  /**
   * The rendering leaves out `scope`.
   */
  override def toString: String = s"EffectKey($operation, $value)"
}

object EffectKey {

  /** Derive the key for `operation`, discriminated by the given parts.
    *
    * The discriminator is framed by its part count, so parts cannot shift
    * between the fixed fields and the discriminator.
    */
  private[graph] def derive(
    threadId: ThreadId,
    base: IdempotencyKey,
    operation: String,
    discriminator: Seq[String]
  ): EffectKey =
    // The part count is placed ahead of the discriminator. For example, `Seq("a","b")` appends
    // `"2","a","b"`, while `Seq("a")` appends `"1","a"`, so the two can never collide.
    new EffectKey(
      KeyDigest.of(
        Seq("llm4s-effect-v1", ThreadId.value(threadId), IdempotencyKey.value(base), operation) ++
          (s"${discriminator.size}" +: discriminator)
      ),
      operation,
      scopeOf(threadId)
    )

  /** Ownership namespace: the thread alone. */
  private[graph] def scopeOf(threadId: ThreadId): String =
    // This uses a different tag from `derive`, so a scope digest is never the key digest of the
    // same thread.
    KeyDigest.of(Seq("llm4s-effect-scope-v1", ThreadId.value(threadId)))

  /** Rebuilds a key read back from a stored record. */
  private[graph] def stored(value: String, operation: String, scope: String): EffectKey =
    // Nothing is re-derived or checked here; the stored strings are taken as given.
    new EffectKey(value, operation, scope)
}
