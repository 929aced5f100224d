package org.misazo.agent.graph

/**
 * The fingerprint a snapshot written before graph shapes were recorded would carry, and the check of a
 * stored one against it.
 */
private[graph] final class LegacyFingerprint(
  structure: Vector[String],
  keys: Vector[String],
  newDigest: () => java.security.MessageDigest = () => java.security.MessageDigest.getInstance("SHA-256")
) {

  /** Sorted once per fingerprint; the recovery subset search omits members without changing this order. */
  private val sortedKeys = keys.sorted

  /**
   * Lines are joined with no trailing newline, and each key appends "\nkey:" and its name:
   * structure a, b with key x hashes "a\nb\nkey:x".
   */
  private val structureBytes = structure.mkString("\n").getBytes(java.nio.charset.StandardCharsets.UTF_8)

  private def overStructure() = {
    val digest = newDigest()
    digest.update(structureBytes)
    digest
  }

  /**
   * The digest of the structure lines alone.
   *
   * Every keyed fingerprint starts with exactly these bytes, so they are hashed once and the digest is
   * cloned for each fingerprint. A digest that cannot be cloned is built again instead.
   */
  private lazy val prefix = overStructure()

  /**
   * Each fingerprint needs its own digest, since digest() completes it; clone may throw, and then
   * the structure is hashed again.
   */
  private def started() = scala.util.Try(prefix.clone().asInstanceOf[java.security.MessageDigest])
    .getOrElse(overStructure())

  private def over(kept: Vector[String]): String = {
    val digest = started()
    kept.foreach(k => digest.update(s"\nkey:$k".getBytes(java.nio.charset.StandardCharsets.UTF_8)))
    org.misazo.util.Hex.of(digest.digest())
  }

  /** The fingerprint over the structure and every key. */
  val value: String = over(sortedKeys)

  /**
   * Whether `stored` is a fingerprint this graph would once have written, given `held`, the keys the
   * snapshot's state holds.
   *
   * Besides the exact fingerprint, every fingerprint that omits a non-empty subset of the keys missing from
   * `held` is tried; with more than [[GraphEvolution.MaxLegacyAddedKeys]] such keys, the search is not made
   * and the check fails.
   */
  def matches(stored: String, held: Set[String]): Boolean =
    stored == value || {
      val optional = sortedKeys.filterNot(held)
      optional.size <= GraphEvolution.MaxLegacyAddedKeys &&
      optional.nonEmpty && (1 until (1 << optional.size)).exists { dropped =>
        val gone = optional.indices.collect { case i if (dropped & (1 << i)) != 0 => optional(i) }.toSet
        over(sortedKeys.filterNot(gone)) == stored
      }
    }
}
