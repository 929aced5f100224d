package org.misazo.agent.graph.tool

import org.misazo.llmconnect.model.ContentPart

import ujson.{ Obj, Str, Value }

/** A tool that states a ceiling, in bytes, for the errors it reports. */
private[agent] trait BoundedErrors {
  def maxErrorBytes: Int
}

/**
 * Enforcement of the [[BoundedErrors]] contract: measuring tool results
 * against a tool's stated bound and cutting failures down to it.
 *
 * The comparison and the cut use the same byte arithmetic, so a bound cannot
 * be met by one and missed by the other.
 */
private[agent] object ToolErrors {

  /** Shown in place of the removed bytes, and accounted inside the budget. */
  private val Cut = " ... (truncated)"

  /**
   * Bytes, not chars: "é" counts as 2.
   */
  private def utf8(text: String): Int = text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length

  /** The UTF-8 size of `text` wrapped as `{"error": …}`. */
  def wrapped(text: String): Int = utf8(Obj("error" -> Str(text)).render())

  /** `text` cut down to at most `max` bytes of the eventual wrapped envelope. */
  def bounded(text: String, max: Int): String =
    if (wrapped(text) <= max) text
    else {
      // Binary search over code points, not bytes, so a cut never lands inside
      // a multi-byte sequence.
      val points = text.codePoints.toArray
      def candidate(n: Int): String  = new String(points, 0, n) + Cut
      def fits(n: Int): Boolean      = wrapped(candidate(n)) <= max
      def largest(lo: Int, hi: Int): Int =
        if (lo >= hi) lo
        else {
          // The +1 rounds mid up; with lo = hi - 1, rounding down would call largest(lo, hi) again
          // and never end.
          val mid = (lo + hi + 1) / 2
          if (fits(mid)) largest(mid, hi) else largest(lo, mid - 1)
        }
      // When even the marker alone does not fit, the result is empty.
      val n = largest(0, points.length)
      // n is 0 here only when even the marker plus the 12-byte envelope exceeds max.
      if (fits(n)) candidate(n) else ""
    }

  /**
   * The over-bound diagnosis for a tool, or `None` when there is nothing to
   * report. Only a tool stating a [[BoundedErrors]] can be held to a bound.
   */
  def overBound(tool: AgentTool[_], parts: Vector[ContentPart]): Option[String] =
    tool match {
      case bounded: BoundedErrors =>
        parts match {
          case Vector(ContentPart.Text(text)) =>
            val bytes = wrapped(text)
            Option.when(bytes > bounded.maxErrorBytes)(
              s"Tool '${tool.spec.name}' result over ${bounded.maxErrorBytes} bytes ($bytes)"
            )
          case _ =>
            // Anything other than a single text part is reported as a violation.
            Some(s"Tool '${tool.spec.name}' result must be one text part, was ${parts.size} parts")
        }
      // A tool without BoundedErrors never gets a diagnosis, even for a multi-part result.
      case _ => None
    }

  /**
   * The text a stored result carries: a non-blank string as it is, any other
   * value rendered as JSON.
   */
  def storedText(content: Value): String =
    content match {
      // A blank string is rendered as JSON, so "  " is stored with its quotes and the text is
      // never blank.
      case Str(s) if s.trim.nonEmpty => s
      case other                     => other.render()
    }

  /**
   * The text one result should carry into the transcript: a failure of a
   * bounded tool is cut down to its bound, everything else is kept as it is.
   */
  def recorded(tool: Option[AgentTool[_]], content: String, isError: Boolean): String =
    tool match {
      // Only failures are cut; a successful result from a bounded tool passes through whole.
      case Some(t: BoundedErrors) if isError => bounded(content, t.maxErrorBytes)
      case _                                 => content
    }
}
