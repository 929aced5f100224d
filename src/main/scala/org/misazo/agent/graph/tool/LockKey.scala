package org.misazo.agent.graph.tool

import org.misazo.annotation.Experimental

/**
 * A hierarchical name for something a tool may need exclusive access to.
 *
 * A key is a sequence of path segments; a key conflicts with its ancestors and
 * descendants. [[conflictsWith]] is symmetric.
 */
opaque type LockKey = Vector[String]

@Experimental
object LockKey {

  /**
   * Build a key from path segments.
   *
   * Each part is split on `/` and empty segments are dropped, so
   * `LockKey("code/src")` and `LockKey("code", "src")` are the same key.
   */
  def apply(path: String, more: String*): LockKey = segmentsOf(path +: more)

  private def segmentsOf(parts: Seq[String]): Vector[String] =
    // "a//b/" yields the segments a and b; LockKey("") has no segments.
    parts.iterator.flatMap(_.split('/')).filter(_.nonEmpty).toVector

  extension (key: LockKey) {

    def segments: Vector[String] = key

    /** This key's child `path`, split into segments like [[LockKey.apply]]. */
    def /(path: String): LockKey = key ++ segmentsOf(List(path))

    /** Whether `key` and `other` share a scope, in either direction. */
    def conflictsWith(other: LockKey): Boolean =
      // Comparison is per segment, so "code" conflicts with "code/src" but not "codex"; a key with
      // no segments conflicts with every key.
      key.startsWith(other) || other.startsWith(key)

    /** Slash-joined rendering. */
    def render: String = key.mkString("/")
  }
}
