package org.misazo.agent.harness

import org.misazo.error.{ CancelledError, ValidationError }
import org.misazo.types.Result

import java.util.concurrent.CancellationException
import java.util.regex.{ Pattern, PatternSyntaxException }
import scala.collection.mutable

/**
 * The text and size helpers every backend and file tool shares, so that each measures, splits and
 * refuses text the same way.
 *
 * Sizes come in two measures: UTF-8 bytes, and the bytes a string takes once escaped inside a JSON
 * string (without its quotes), which is how state and stores hold it.
 */
private[harness] object Text {

  /** The largest count a listing or page limit may ask for: the most elements one JVM array holds. */
  val MaxLength: Int = Int.MaxValue - 8

  /** The longest pattern the glob and grep tools accept, in characters. */
  val MaxPatternChars: Int = 1000

  /** How many characters of a string [[quoted]] shows before it cuts. */
  private val MaxQuotedChars = 120

  /**
   * `s` made safe to show between quotes in a message: backslashes, quotes, control characters,
   * line separators and unpaired surrogates are escaped, and a long string is cut with `…`.
   */
  def quoted(s: String): String = {
    val out = new java.lang.StringBuilder
    var i   = 0
    while (i < s.length && i < MaxQuotedChars) {
      val c = s.charAt(i)
      val pair = Character.isHighSurrogate(c) && i + 1 < s.length && Character.isLowSurrogate(s.charAt(i + 1))
      if (pair) { out.append(c).append(s.charAt(i + 1)); i += 1 }
      else if (c == '\\' || c == '\'') out.append('\\').append(c)
      else if (c == '\n') out.append("\\n")
      else if (c == '\t') out.append("\\t")
      else if (Character.isISOControl(c) || Character.isSurrogate(c) || c == '\u2028' || c == '\u2029')
        out.append(f"\\u${c.toInt}%04x")
      else out.append(c)
      i += 1
    }
    if (i < s.length) out.append('…')
    out.toString
  }

  /** The UTF-8 size of the code point at `i` and the chars it spans; an unpaired surrogate counts 3. */
  private def utf8At(s: String, i: Int): (Int, Int) = {
    val c = s.charAt(i)
    if (c < 0x80) (1, 1)
    else if (c < 0x800) (2, 1)
    else if (Character.isHighSurrogate(c) && i + 1 < s.length && Character.isLowSurrogate(s.charAt(i + 1))) (4, 2)
    else (3, 1)
  }

  /** The size of the code point at `i` once escaped in a JSON string, and the chars it spans. */
  private def jsonAt(s: String, i: Int): (Int, Int) = {
    val c = s.charAt(i)
    if (c == '"' || c == '\\' || c == '\n' || c == '\r' || c == '\t' || c == '\b' || c == '\f') (2, 1)
    else if (c < 0x20) (6, 1)
    else if (Character.isSurrogate(c) && utf8At(s, i)._2 == 1) (6, 1) // unpaired: written as \\uXXXX
    else utf8At(s, i)
  }

  /** Sums a measure over `s`, stopping once past `limit`, so a huge string is never walked whole. */
  private def measured(s: String, limit: Long)(at: (String, Int) => (Int, Int)): Long = {
    var total = 0L
    var i     = 0
    while (i < s.length && total <= limit) {
      val (bytes, chars) = at(s, i)
      total += bytes
      i += chars
    }
    total
  }

  /** The UTF-8 size of `s`; it never throws, counting an unpaired surrogate as 3 bytes. */
  def utf8Bytes(s: String): Long = measured(s, Long.MaxValue)(utf8At)

  /** The size of `s` escaped in a JSON string, quotes not counted: what state and stores hold. */
  def jsonBytes(s: String): Long = measured(s, Long.MaxValue)(jsonAt)

  /** Whether [[jsonBytes]] of `s` is over `limit`, counting no further than needed to tell. */
  def jsonBytesOver(s: String, limit: Long): Boolean =
    // Every char costs at least one byte, so a longer string is over without being walked.
    s.length > limit || measured(s, limit)(jsonAt) > limit

  /** A cheap check, made before anything else, that `content` cannot fit `max` bytes as stored. */
  def oversized(content: String, max: Long): Boolean = jsonBytesOver(content, max)

  /**
   * The longest prefix of `s` whose JSON-escaped size fits `maxBytes`, and whether anything was cut.
   * JSON-escaped bytes are at least the UTF-8 ones, so the cut also bounds the UTF-8 size, and a
   * kept text fits a budget measured by [[jsonBytes]]. A surrogate pair is never split.
   */
  def cutEncoded(s: String, maxBytes: Long): (String, Boolean) =
    if (!jsonBytesOver(s, maxBytes)) (s, false)
    else {
      var total = 0L
      var i     = 0
      var done  = false
      while (!done && i < s.length) {
        val (bytes, chars) = jsonAt(s, i)
        if (total + bytes > maxBytes) done = true
        else { total += bytes; i += chars }
      }
      (s.substring(0, i), true)
    }

  /**
   * The encoded size of `value` as compact JSON, counted up to just past `cap`: a result over
   * `cap` only says that it is over. The walk keeps its own stack, so no nesting overflows it.
   */
  def jsonValueBytes(value: ujson.Value, cap: Long): Long = {
    val pending = mutable.Stack[ujson.Value](value)
    var total   = 0L
    while (pending.nonEmpty && total <= cap) {
      pending.pop() match {
        case ujson.Str(s)    => total += 2 + jsonBytes(s)
        case ujson.Arr(a)    =>
          total += 2 + math.max(0, a.size - 1)
          a.foreach(pending.push)
        case ujson.Obj(o)    =>
          total += 2 + math.max(0, o.size - 1)
          o.foreach { case (k, v) => total += 3 + jsonBytes(k); pending.push(v) }
        case other           => total += ujson.write(other).length
      }
    }
    total
  }

  /** Whether `value` nests no more than `max` arrays and objects deep; walked without recursion. */
  def depthWithin(value: ujson.Value, max: Int): Boolean = {
    val pending = mutable.Stack[(ujson.Value, Int)]((value, 0))
    var within  = true
    while (within && pending.nonEmpty) {
      val (v, depth) = pending.pop()
      v match {
        case ujson.Arr(a) => within = depth + 1 <= max; a.foreach(x => pending.push((x, depth + 1)))
        case ujson.Obj(o) => within = depth + 1 <= max; o.valuesIterator.foreach(x => pending.push((x, depth + 1)))
        case _            => ()
      }
    }
    within
  }

  /** Why `s` is not storable text, if it is not: it holds a NUL, or an unpaired surrogate. */
  def binaryReason(s: String): Option[String] =
    if (s.indexOf(0) >= 0) Some("is binary (it contains NUL); only UTF-8 text is supported")
    else {
      var i = 0
      var unpaired = false
      while (!unpaired && i < s.length) {
        val c = s.charAt(i)
        if (Character.isHighSurrogate(c) && i + 1 < s.length && Character.isLowSurrogate(s.charAt(i + 1))) i += 2
        else { unpaired = Character.isSurrogate(c); i += 1 }
      }
      Option.when(unpaired)("is not valid Unicode text (it contains an unpaired surrogate)")
    }

  /**
   * The lines of `content`, ended by `\n`, `\r\n` or `\r`. A final line end adds no empty line, so
   * an empty text has no lines.
   */
  def lines(content: String): Vector[String] = {
    val out   = Vector.newBuilder[String]
    var start = 0
    var i     = 0
    while (i < content.length) {
      val c = content.charAt(i)
      if (c == '\n' || c == '\r') {
        out += content.substring(start, i)
        if (c == '\r' && i + 1 < content.length && content.charAt(i + 1) == '\n') i += 1
        start = i + 1
      }
      i += 1
    }
    if (start < content.length) out += content.substring(start)
    out.result()
  }

  /** At most `limit` lines from `offset` on; empty when `offset` is past the end. */
  def page(lines: Vector[String], offset: Int, limit: Int): Vector[String] = lines.drop(offset).take(limit)

  /**
   * `content` with `old` replaced by `replacement`, and how many times: once, where `old` occurs
   * exactly once, or everywhere with `replaceAll`. A result longer than `maxBytes` characters cannot
   * fit any measure of it and is refused before it is built; a result that is not text is refused.
   */
  def edited(
    path: VPath,
    content: String,
    old: String,
    replacement: String,
    replaceAll: Boolean,
    maxBytes: Long
  ): Result[(String, Int)] = {
    def refused(reason: String) = Left(BackendRefused.at("edit", path, reason))
    if (old.isEmpty) refused("old_string must not be empty")
    else {
      val count = Iterator
        .iterate(content.indexOf(old))(i => content.indexOf(old, i + old.length))
        .takeWhile(_ >= 0)
        .take(if (replaceAll) Int.MaxValue else 2)
        .size
      val length = content.length.toLong + count.toLong * (replacement.length - old.length)
      if (count == 0) refused("does not contain old_string; read the file and copy the text exactly")
      else if (count > 1 && !replaceAll)
        refused("contains old_string more than once; give more surrounding text to make it unique, or set replace_all")
      else if (length > maxBytes) refused(s"would be $length characters after the edit, over the limit of $maxBytes bytes")
      else {
        val next =
          if (replaceAll) content.replace(old, replacement)
          else {
            val at = content.indexOf(old)
            content.substring(0, at) + replacement + content.substring(at + old.length)
          }
        binaryReason(next).fold[Result[(String, Int)]](Right((next, count)))(why => refused(s"after the edit $why"))
      }
    }
  }

  /** Refuses a listing or page `limit` outside 1..[[MaxLength]] for the operation on `path`. */
  def checkLimitAt(operation: String, path: VPath, limit: Int): Result[Unit] =
    Either.cond(limit >= 1 && limit <= MaxLength, (), BackendRefused.at(operation, path, limitReason(limit)))

  /** The same check, for an operation whose target is text rather than a path. */
  def checkLimit(operation: String, target: String, limit: Int): Result[Unit] =
    Either.cond(limit >= 1 && limit <= MaxLength, (), BackendRefused(operation, quoted(target), limitReason(limit)))

  private def limitReason(limit: Int) = s"limit must be in 1..$MaxLength, was $limit"

  /** `pattern` compiled as a regular expression, or why it is not one. */
  def compiled(pattern: String): Result[Pattern] =
    try Right(Pattern.compile(pattern))
    catch {
      case e: PatternSyntaxException =>
        Left(ValidationError("pattern", s"'${quoted(pattern)}' is not a valid regular expression: ${e.getDescription}"))
    }

  /**
   * Checks a pattern argument before a search starts: `"grep"` patterns must compile as regular
   * expressions, any other tool's are globs, which are relative to the searched path. Every pattern
   * must be non-empty and at most [[MaxPatternChars]] long.
   */
  def checkPattern(tool: String, pattern: String): Result[Unit] =
    if (pattern.isEmpty) Left(ValidationError("pattern", "must not be empty"))
    else if (pattern.length > MaxPatternChars)
      Left(ValidationError("pattern", s"is longer than $MaxPatternChars characters"))
    else if (tool == "grep") compiled(pattern).map(_ => ())
    else if (pattern.startsWith("/"))
      Left(ValidationError("pattern", s"'${quoted(pattern)}' is a glob relative to the path searched; drop the leading /"))
    else Right(())

  /** A line the regex reads through, checking for an interrupt as it goes, so no pattern runs unbounded. */
  private final class Interruptible(s: CharSequence) extends CharSequence {
    def length: Int = s.length
    def charAt(i: Int): Char = {
      if (Thread.currentThread().isInterrupted) throw new CancellationException("interrupted")
      s.charAt(i)
    }
    def subSequence(start: Int, end: Int): CharSequence = new Interruptible(s.subSequence(start, end))
    override def toString: String = s.toString
  }

  /** The 1-based lines of `content` on which `regex` finds a match, produced lazily. */
  def matches(path: VPath, content: String, regex: Pattern): Iterator[GrepMatch] =
    lines(content).iterator.zipWithIndex.collect {
      case (line, i) if regex.matcher(new Interruptible(line)).find() => GrepMatch(path, i + 1, line)
    }

  /**
   * Runs a walk or search. An interrupt, met before or inside it, becomes a [[CancelledError]] with
   * the flag set again; a [[SearchAborted]] becomes a refusal naming the file that stopped it.
   */
  def interruptibly[A](operation: String)(body: => Result[A]): Result[A] = {
    def cancelled = {
      Thread.currentThread().interrupt()
      Left(CancelledError(s"$operation was interrupted"))
    }
    if (Thread.currentThread().isInterrupted) cancelled
    else
      try body
      catch {
        case _: CancellationException | _: InterruptedException => cancelled
        case e: SearchAborted =>
          Left(BackendRefused.at(operation, e.path, s"${e.reason}, so the search stopped rather than skip it"))
      }
  }
}
