package org.misazo.agent.graph

import java.nio.ByteBuffer
import java.nio.charset.{ CodingErrorAction, StandardCharsets }
import java.security.MessageDigest
import scala.util.Try

import upickle.core.Visitor

/** SHA-256 over length-prefixed parts. Each part's 4-byte length prefix makes
  * the framing injective — `("ab","c")` and `("a","bc")` can never alias.
  * Also owns the canonical-JSON and lossless-string helpers.
  */
private[graph] object KeyDigest {

  /**
   * Each part is hashed as a 4-byte big-endian length followed by its bytes, and parts are hashed
   * in order. For example, `Seq("ab")` feeds `00 00 00 02 61 62`. An empty `parts` hashes nothing
   * and yields the digest of zero input.
   */
  def of(parts: Seq[String]): String = {
    val digest = MessageDigest.getInstance("SHA-256")
    parts.foreach { part =>
      val bytes = encoded(part)
      // The length counted is of the encoded bytes, not the chars, so it matches exactly what the
      // next update feeds.
      digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array())
      digest.update(bytes)
    }
    // A SHA-256 digest is 32 bytes, which is always 64 lowercase hex chars.
    hex(digest.digest())
  }

  /** Any JSON value rendered with object members in ascending key order,
    * recursively. Members stream straight from the source value into the
    * renderer in sorted order: no intermediate value tree is materialized.
    */
  def canonical(json: ujson.Value): String = {
    val out = new java.io.StringWriter()
    sortedInto(json, ujson.Renderer(out, indent = -1, escapeUnicode = true))
    out.toString
  }

  /** Replay `value` into `to` with object members in key order. Arrays
    * recurse item by item; scalars defer to `ujson`'s own transform.
    */
  private def sortedInto[T](value: ujson.Value, to: Visitor[_, T]): T = value match {
    // A Scala null, as opposed to `ujson.Null`, is rendered as JSON null instead of failing the
    // match.
    case null => to.visitNull(-1)
    case ujson.Obj(members) =>
      val obj = to.visitObject(members.size, jsonableKeys = true, index = -1).narrow
      // Keys sort by UTF-16 code unit order, which is String's natural ordering.
      members.toSeq.sortBy { case (k, _) => k }.foreach { case (k, v) =>
        obj.visitKeyValue(obj.visitKey(-1).visitString(k, -1))
        obj.visitValue(sortedInto(v, obj.subVisitor), -1)
      }
      obj.visitEnd(-1)
    case ujson.Arr(items) =>
      val arr = to.visitArray(items.length, -1).narrow
      items.foreach(item => arr.visitValue(sortedInto(item, arr.subVisitor), -1))
      arr.visitEnd(-1)
    case scalar => scalar.transform(to)
  }

  /** Lossless UTF-8 encoding. `String.getBytes` substitutes `?` for an unpaired
    * surrogate, which would hand distinct inputs the same bytes; text with
    * surrogates goes through a strict encoder instead.
    */
  def encoded(text: String): Array[Byte] =
    // Any surrogate, paired or not, takes the strict path. Well-formed pairs still encode normally
    // there.
    if (!text.exists(Character.isSurrogate))
      text.getBytes(StandardCharsets.UTF_8) // scalafix:ok DisableSyntax.noGetBytes — this helper owns it
    else
      strictlyEncoded(text)

  private def strictlyEncoded(text: String): Array[Byte] = {
    val encoder = StandardCharsets.UTF_8
      .newEncoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
    // The strict encoder throws on an unpaired surrogate, and `Try` turns that throw into the
    // fallback below.
    Try(encoder.encode(java.nio.CharBuffer.wrap(text))).toOption match {
      case Some(buffer) =>
        val bytes = new Array[Byte](buffer.remaining())
        buffer.get(bytes)
        bytes
      // Byte 0xFF never occurs in valid UTF-8, so this leading tag keeps the fallback apart. Each
      // char then follows as two bytes, high byte first.
      case None =>
        // Tag + UTF-16BE: distinct from every UTF-8 encoding, so this cannot
        // alias a legitimate key.
        (-1 : Byte) +: text.toCharArray.flatMap(c => Seq((c >> 8).toByte, c.toByte))
    }
  }

  /**
   * Formats as lowercase hex with no delimiter.
   */
  private val lowerHex = java.util.HexFormat.of()

  def hex(bytes: Array[Byte]): String = lowerHex.formatHex(bytes)
}
