package org.misazo.util

/** Lowercase hexadecimal text of bytes, as digests are shown. */
object Hex {

  /** The bytes as lowercase hex, two digits each. */
  def of(bytes: Array[Byte]): String = {
    val sb = new StringBuilder(bytes.length * 2)
    bytes.foreach(b => sb.append(f"${b & 0xff}%02x"))
    sb.toString
  }
}
