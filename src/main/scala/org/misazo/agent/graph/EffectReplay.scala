package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import upickle.default.*

/** The observable check [[EffectIntent.Verifiable]] replays by: equality
  * against this value decides whether a crashed effect landed. Built from a
  * SHA-256 digest of the observed bytes.
  */
opaque type StateCheck = String

@Experimental
object StateCheck {

  /**
   * Has no `sha256:` prefix, so it never equals a check built by `of`.
   */
  val absent: StateCheck = "absent"

  /**
   * The result is `sha256:` followed by 64 lowercase hex chars.
   */
  def of(bytes: Array[Byte]): StateCheck =
    "sha256:" + KeyDigest.hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes))

  /**
   * Goes through `encoded`, so texts that differ only in unpaired surrogates still get distinct
   * checks.
   */
  def of(text: String): StateCheck = of(KeyDigest.encoded(text))

  extension (check: StateCheck) def value: String = check

  // A raw string in both directions.
  given ReadWriter[StateCheck] = ReadWriter.join(StringReader, StringWriter)
}
