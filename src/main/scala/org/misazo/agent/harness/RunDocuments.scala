package org.misazo.agent.harness

import org.misazo.agent.graph.middleware.{ MiddlewareId, ModelContext, PromptSection }
import org.misazo.agent.graph.{ FencingToken, RunContext, RunId, RunPosition, TaskId, ThreadId }
import org.misazo.error.CancelledError
import org.misazo.types.Result

// A run-keyed cache that turns repeated re-reads into bookkeeping instead of repeated reads.
//
// The cache is bounded by the number of distinct runs it is holding, not by retained bytes.
//
// Values are computed outside the shared lock, and only misses for the same key are serialised,
// so simultaneous branches resolving the same document share one read rather than duplicating it.
final private[harness] class RunCache[A](maxRuns: Int):
  require(maxRuns >= 1, s"maxCachedRuns must be at least 1, was $maxRuns")

  private final class Entry(val value: A):
    // The task that reports this value. Once a task has claimed it, only that task reports it again.
    var reporter: Option[TaskId] = None

  // One key's miss in progress: how many callers are attached to it, the entry once computed, and
  // the lock that lets only one of them compute at a time.
  final private class Slot:
    var users                                    = 0
    var entry: Option[Entry]                     = None // completed; consulted before anything else
    val turn: java.util.concurrent.locks.ReentrantLock = new java.util.concurrent.locks.ReentrantLock

  // A read is keyed by thread, run, fencing token and the identity of the run's incarnation, so a
  // restarted run under a fresh incarnation does not reuse what an earlier one computed.
  final private class Incarnation(
    val thread: ThreadId,
    val run: RunId,
    val token: Option[FencingToken],
    val of: AnyRef
  ):
    override def equals(other: Any): Boolean = other match
      case that: Incarnation =>
        (that.of eq of) && that.thread == thread && that.run == run && that.token == token
      case _ => false
    /**
     * Hashes the identity of `of` rather than its value, matching the `eq` test in `equals`; a
     * value-based hash could split equal keys across buckets.
     */
    override def hashCode: Int = (thread, run, token, System.identityHashCode(of)).hashCode

  private val lock = new Object

  // Completed keys in recency order: a re-read keeps the run it is serving. Evicting the oldest
  // keeps the footprint at `maxRuns` entries.
  private val done = new java.util.LinkedHashMap[Incarnation, Entry](16, 0.75f, true):
    override def removeEldestEntry(eldest: java.util.Map.Entry[Incarnation, Entry]): Boolean =
      size > maxRuns

  private val inFlight = new java.util.HashMap[Incarnation, Slot]

  // How many runs finished reads are being held for. Never more than `maxRuns`.
  def cached: Int      = lock.synchronized(done.size)
  def inFlightRuns: Int = lock.synchronized(inFlight.size)

  /** The value for `run`'s key: reused when it has already been computed, otherwise `compute`d
    * once and reused by every later call for the same key. Failures are never cached.
    *
    * When `reports` is set, `report` is called with the value, but only from the task that first
    * reported it; the decision is taken under the lock. */
  def apply(run: RunContext, reports: Boolean)(compute: => Result[A])(report: A => Unit): Result[A] =
    val position = run.position
    val key    = new Incarnation(position.threadId, position.runId, position.fencingToken, run.incarnation)

    def held(key: Incarnation): Option[Entry] = lock.synchronized(Option(done.get(key)))

    // A hit may report only when no task has claimed the entry yet, or when this task claimed it.
    def hit(reports: Boolean, position: RunPosition, report: A => Unit, entry: Entry): Result[A] =
      // Only calls with `reports` set can claim the entry. A call without it never blocks a later
      // task from reporting.
      val reporting = reports && lock.synchronized {
        val eligible = entry.reporter.forall(_ == position.taskId)
        if eligible then entry.reporter = Some(position.taskId)
        eligible
      }
      // The report runs outside the shared lock, so a slow emitter does not stall other keys.
      if reporting then report(entry.value)
      Right(entry.value)

    // The lookup in `done` and attaching to a slot happen under one lock. A slot therefore cannot
    // be removed between a miss and the increment of `users`.
    val found = lock.synchronized(
      Option(done.get(key)) match
        case Some(entry) => Left(entry)
        case None        =>
          val s = inFlight.computeIfAbsent(key, _ => new Slot)
          s.users += 1
          Right(s)
    )

    def release(slot: Slot, key: Incarnation): Unit = lock.synchronized {
      slot.users -= 1
      // The two-argument remove drops the mapping only while it still points at this slot, so a
      // newer slot for the same key is left alone.
      if slot.users == 0 then inFlight.remove(key, slot)
    }

    found match
      case Left(entry) => hit(reports, position, report, entry) // reused without computing again
      case Right(slot) =>
        scala.util.control.Exception.ultimately {
          release(slot, key)
        } {
          // An interrupt while waiting throws here; the outer `ultimately` still detaches this
          // caller from the slot.
          slot.turn.lockInterruptibly()
          scala.util.control.Exception.ultimately(slot.turn.unlock()) {
            // Checked again under the turn, so a caller that waited reuses what the previous holder
            // computed instead of computing it a second time.
            slot.entry.orElse(held(key)) match
              case Some(entry) => hit(reports, position, report, entry)
              case None        =>
                // A `Left` stores nothing, so the next caller waiting on the turn runs `compute`
                // itself.
                compute.flatMap { value =>
                  val entry = new Entry(value)
                  slot.entry = Some(entry)
                  lock.synchronized(done.put(key, entry))
                  hit(reports, position, report, entry)
                }
          }
        }

// A parsed document as the middleware carries it, with its prompt section and the issues its
// parse reported. They are cached together, so a reused parse still carries its report.
final private[harness] case class RunRead[A](value: A, section: Option[String], report: Option[DocumentsReported])

final private[harness] class RunDocuments[A](id: MiddlewareId, maxRuns: Int)(
  load: (FileContext, Report) => Result[(A, Option[String])]
):
  private val cache = new RunCache[RunRead[A]](maxRuns)

  def cached: Int = cache.cached

  /** The parsed document and its report, without emitting the report. */
  def apply(context: ModelContext): Result[RunRead[A]] = read(context, reports = false)

  /** The prompt section for this turn, emitting the parse's report. */
  def sections(context: ModelContext): Result[Vector[PromptSection]] =
    read(context, reports = true).map { run =>
      run.section
        .map(PromptSection(MiddlewareId.value(id), _, true))
        .toVector
    }

  // A failed read or parse is not cached, so it is tried again on the next call.
  private def read(context: ModelContext, reports: Boolean): Result[RunRead[A]] =
    cache(context.run, reports) {
      // The report is built inside `compute`, so it is cached with the value and a reused parse
      // emits the first parse's issues.
      val report = new Report
      load(FileContext(context.run, context.state), report).map { case (value, section) =>
        RunRead(value, section, report.result(id))
      }
    }(done => Report.emit(context.run, done.report))

final private[harness] case class BoundedText(text: String, cut: Boolean, lastLineCut: Boolean = false)

private[harness] object DocumentText:

  /** A text file, read forward and kept to at most `maxChars` characters, stopping as soon as
    * `stop` accepts a complete line that fit.
    *
    * `None` only when the file does not exist; any other failure is returned as an error. */
  def read(
    backend: FileBackend,
    path: VPath,
    maxChars: Long,
    ctx: FileContext,
    stop: String => Boolean = _ => false
  ): Result[Option[BoundedText]] =
    // An interrupted thread is refused before any backend read is attempted.
    if Thread.currentThread().isInterrupted then Left(CancelledError(s"read ${VPath.value(path)}"))
    else
      // The request is clamped by `Text.MaxLength` before narrowing to `Int`.
      val limit = math.min(maxChars + 2L, Text.MaxLength).toInt
      backend.read(path, 0, limit, ctx) match
        // Only `NotFound` maps to `None`; every other refusal stays an error.
        case Left(refused: BackendRefused) if refused.kind == BackendRefused.Kind.NotFound => Right(None)
        case Left(error)                                                                  => Left(error)
        case Right(page)                                                                  =>
          val out         = new StringBuilder
          val lines       = page.lines.iterator
          var started     = false
          var outcome     = Option.empty[Boolean] // whether the ENTRY is cut, once decided
          var lastLineCut = false // the entry's last LINE, rather than the entry, was snipped
          while outcome.isEmpty && lines.hasNext do
            val line      = lines.next()
            val separator = if started then 1 else 0
            started = true
            val room      = maxChars - out.length - separator
            // This is reached when the text already fills `maxChars` exactly and even the newline
            // has no room. The entry is marked cut without a trailing separator.
            if room < 0 then outcome = Some(true) // the previous line was the last we had room for
            else
              if separator == 1 then out.append('\n')
              if line.length > room then
                out.append(cut(line, room))
                lastLineCut = true
                outcome = Some(true)
              else
                out.append(line)
                // `stop` only sees lines that were kept whole; a snipped line never ends the read
                // as complete.
                if stop(line) then outcome = Some(false)
          // When no line decided the outcome, the entry is cut only if the page held fewer lines
          // than the file has.
          Right(Some(BoundedText(out.toString, outcome.getOrElse(page.lines.size < page.totalLines), lastLineCut)))

  /** Cuts to `max` UTF-16 code units without leaving a broken surrogate at the end. */
  def cut(s: String, max: Long): String =
    if s.length <= max then s
    else if max <= 0 then ""
    else
      val end = max.toInt
      // For example, with "ab" followed by an emoji pair and `max = 3`, the char at index 2 is a
      // high surrogate, so the result is "ab".
      s.substring(0, if Character.isHighSurrogate(s.charAt(end - 1)) then end - 1 else end)

  /** Flattens one line of file content for a caption: control characters and the line and
    * paragraph separators become spaces. */
  def oneLine(s: String): String =
    s.map(c => if !Character.isISOControl(c) && c != '\u2028' && c != '\u2029' then c else ' ')

  /** Caps `s` to `max` whole codepoints, marking a shortened caption with `…`. */
  def clipMarked(s: String, max: Int): String =
    // The marked result has `max + 1` codepoints because the ellipsis is appended after the cap.
    if s.codePointCount(0, s.length) <= max then s
    else s.substring(0, s.offsetByCodePoints(0, max)) + "\u2026"

/** [[SectionText]] packs rendered text to a fixed ceiling: whole parts kept verbatim, otherwise as
  * much of one part as still fits, recording whether anything was cut.
  *
  * `cutFrom`, when given, is the text that gets cut in place of `part`. */
final private[harness] class SectionText(maxChars: Long):
  private val out = new StringBuilder

  def length: Int       = out.length
  def remaining: Long   = maxChars - out.length
  def isEmpty: Boolean  = out.length == 0

  /** Appends all of `part` if it fits in what is left, and says whether it did; appends nothing when it does not. */
  def addWhole(part: String): Boolean =
    if part.length > remaining then false
    else
      out.append(part)
      true

  /** `part` whole if it fits, otherwise cut down with `marker` on its end. The result says whether
    * anything was cut, and is absent when no more than `prefix` characters would have been kept. */
  def addCut(part: String, prefix: Int, marker: String, cutFrom: Option[String] = None): Option[Boolean] =
    if part.length <= remaining then
      out.append(part)
      Some(false)
    else
      // The marker's length is reserved first. When it does not fit, `remaining - marker.length`
      // is negative and `cut` keeps nothing.
      val kept = DocumentText.cut(cutFrom.getOrElse(part), remaining - marker.length)
      // Returning `None` appends nothing, not even the marker.
      if kept.length <= prefix then None
      else
        out.append(kept).append(marker)
        Some(true)

  def text: String            = out.toString
  def since(start: Int): String = out.substring(start)

/** The issues found while parsing one document, kept so the loss is never silent. At most
  * [[Report.MaxIssues]] are kept; the rest are only counted. */
final private[harness] class Report:
  private val kept             = Vector.newBuilder[DocumentIssue]
  private var count            = 0
  private var omitted          = 0
  def add(issue: DocumentIssue): Unit =
    // `count` only counts kept issues; anything past `MaxIssues` only increments `omitted`.
    if count < Report.MaxIssues then
      kept += issue
      count += 1
    else omitted += 1

  def result(middleware: MiddlewareId): Option[DocumentsReported] =
    val issues = kept.result()
    // `omitted` is only reported alongside kept issues, since it grows only after `MaxIssues` were
    // kept.
    Option.when(issues.nonEmpty)(DocumentsReported(MiddlewareId.value(middleware), issues, omitted))

private[harness] object Report:
  /** How many issues are kept before the rest are only counted. */
  val MaxIssues = 32

  /** Records the issues, if any, as a run event. */
  def emit(run: RunContext, reported: Option[DocumentsReported]): Unit =
    reported.foreach(HarnessEvents.DocumentsReported.emit(run, _))
