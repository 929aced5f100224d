package org.misazo.util

import org.misazo.error.ValidationError
import org.misazo.types.Result

import scala.util.Try

/**
 * Reads JSON that came from outside (a model's answer, a stored payload) with bounds on its size
 * and nesting depth, so that a hostile or runaway text cannot exhaust memory or the stack.
 */
object BoundedJson {

  /** The largest text read, in characters. */
  val MaxChars: Int = 4 * 1024 * 1024

  /** The deepest nesting of arrays and objects read. */
  val MaxDepth: Int = 128

  /** The parsed value, or a [[ValidationError]] saying which bound or which syntax rule it broke. */
  def read(text: String): Result[ujson.Value] =
    if (text.length > MaxChars) Left(ValidationError("json", s"the text is ${text.length} characters, over the bound of $MaxChars"))
    else
      depthOf(text) match {
        case d if d > MaxDepth => Left(ValidationError("json", s"the text nests $d deep, over the bound of $MaxDepth"))
        case _ =>
          Try(ujson.read(text)).toEither.left.map(e => ValidationError("json", Option(e.getMessage).getOrElse(e.toString)))
      }

  // The deepest bracket nesting outside strings; a scan before the parse keeps the parser's
  // recursion within the bound.
  private def depthOf(text: String): Int = {
    var depth, max = 0
    var inString, escaped = false
    text.foreach { c =>
      if (inString) {
        if (escaped) escaped = false
        else if (c == '\\') escaped = true
        else if (c == '"') inString = false
      } else
        c match {
          case '"'       => inString = true
          case '[' | '{' => depth += 1; if (depth > max) max = depth
          case ']' | '}' => depth -= 1
          case _         =>
        }
    }
    max
  }
}
