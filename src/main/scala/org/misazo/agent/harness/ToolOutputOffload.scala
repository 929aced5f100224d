package org.misazo.agent.harness

import org.misazo.agent.graph.*
import org.misazo.agent.graph.middleware.*
import org.misazo.agent.graph.tool.LockKey
import org.misazo.agent.graph.toolloop.Messages
import org.misazo.annotation.Experimental
import org.misazo.llmconnect.model.{ ContentPart, ToolMessage }
import org.misazo.types.Result
import java.security.MessageDigest
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import java.util.regex.Pattern
import scala.util.matching.Regex
import upickle.default.*
import ujson.Str

/** A tool result too large to show, stored behind the file tools under the reference that points
  * to it.
  *
  * @param key
  *   the segment the agent reads it back under, `/large_tool_results/<segment>` (derived from the
  *   tool call's idempotency key)
  * @param tool
  *   the tool that produced it (the name is capped in bytes)
  * @param content
  *   the stored text: the full result, or its head when it was over `maxResultBytes`
  * @param originalBytes
  *   its size as emitted (may exceed what was kept)
  * @param truncated
  *   `true` when the result outgrew what one result is allowed to persist, so the file holds only
  *   `maxResultBytes` of it
  */
@Experimental
final case class OffloadedResult private (
  key: String,
  tool: String,
  content: String,
  originalBytes: Long,
  truncated: Boolean
) {

  /**
   * Sizes are measured as JSON-encoded text, so escaping counts toward the budget. `originalBytes`
   * and `truncated` are not counted.
   */
  lazy val bytes: Long = Text.jsonBytes(key) + Text.jsonBytes(tool) + Text.jsonBytes(content)
}

@Experimental
object OffloadedResult {

  def apply(key: String, tool: String, content: String, originalBytes: Long, truncated: Boolean): OffloadedResult =
    new OffloadedResult(key, tool, content, originalBytes, truncated)

  final private case class Wire(
    key: String,
    tool: String,
    content: String,
    originalBytes: Long,
    truncated: Boolean
  ) derives ReadWriter

  given ReadWriter[OffloadedResult] = summon[ReadWriter[Wire]].bimap(
    r => Wire(r.key, r.tool, r.content, r.originalBytes, r.truncated),
    w => OffloadedResult(w.key, w.tool, w.content, w.originalBytes, w.truncated)
  )
}

/** The offloaded results of a run, oldest first, plus the keys that were lost.
  *
  * `evicted` lets a read of a dropped result say it was evicted rather than that it never existed.
  * Bounded by [[ToolOutputOffload.MaxEvicted]].
  */
@Experimental
final case class Offloads private (results: Vector[OffloadedResult], evicted: Vector[String]) {

  /** The bytes this state holds for them. */
  def bytes: Long = results.iterator.map(_.bytes).sum

  def get(key: String): Option[OffloadedResult] = results.find(_.key == key)

  private[harness] def applied(update: OffloadUpdate): Offloads = update match {
    case OffloadUpdate.Put(result, maxTotalBytes) =>
      // An update carries one result, but replay must not depend on that: a key already here is
      // superseded rather than kept twice, and the budget holds for whatever arrives.
      val appended = results.filterNot(_.key == result.key) :+ result
      var total    = appended.iterator.map(_.bytes).sum
      // The predicate updates the running total as it goes, so the oldest results are dropped
      // until the rest fit. For example, sizes 3, 2 and 4 with a budget of 6 start at 9: the 3
      // goes (total 6), and 6 is not over 6, so 2 and 4 stay.
      val kept     = appended.dropWhile { r =>
        val over = total > maxTotalBytes
        if (over) total -= r.bytes
        over
      }
      val gone = appended.take(appended.size - kept.size).map(_.key)
      // A key stored again is no longer evicted, so it is removed from `evicted`; keys dropped for
      // the budget are then added at the newest end.
      Offloads(kept, remembered(evicted.filterNot(_ == result.key), gone))
    case OffloadUpdate.Drop(keys) =>
      // Only keys actually held count. When none match, the state is returned unchanged and
      // nothing is added to `evicted`.
      val gone = results.map(_.key).filter(keys.contains)
      if (gone.isEmpty) this else Offloads(results.filterNot(r => gone.contains(r.key)), remembered(evicted, gone))
  }

  /**
   * A key evicted again moves to the newest end instead of appearing twice, and only the newest
   * MaxEvicted keys are kept.
   */
  private def remembered(before: Vector[String], gone: Vector[String]): Vector[String] =
    (before.filterNot(gone.contains) ++ gone).takeRight(ToolOutputOffload.MaxEvicted)
}

@Experimental
object Offloads {

  def apply(results: Vector[OffloadedResult], evicted: Vector[String]): Offloads =
    new Offloads(results, evicted)

  val empty: Offloads = Offloads(Vector.empty, Vector.empty)

  final private case class Wire(results: Vector[OffloadedResult], evicted: Vector[String]) derives ReadWriter

  given ReadWriter[Offloads] = summon[ReadWriter[Wire]].bimap(
    o => Wire(o.results, o.evicted),
    w => Offloads(w.results, w.evicted)
  )
}

/** A change to [[Offloads]]: store one result within a byte budget, or drop results by key. */
@Experimental
enum OffloadUpdate derives ReadWriter {
  case Put(result: OffloadedResult, maxTotalBytes: Long)
  case Drop(keys: Vector[String])
}

/** Keeps large tool results out of the model's context: a tool result over the threshold is
  * replaced, in what the model sees, by a head of it and a pointer to the full copy, which the file
  * tools then serve from the run's own state ([[OffloadBackend]]).
  *
  * An error is not offloaded; one over the threshold is cut instead.
  *
  * '''Retention.''' A file stays while the history can still reach it: once the conversation
  * summary covers the tool call that produced it, the file goes with it. The stored results are
  * bounded together by `maxTotalBytes`; past it the oldest go, and a read that finds such a file
  * says so, instead of answering as if the tool had never run.
  *
  * @param thresholdTokens
  *   a tool result over this, at four characters to the token, is moved.
  * @param maxResultBytes
  *   at most this much of any one result is kept (the rest is counted, not stored).
  * @param maxTotalBytes
  *   at most this for the run's results together, keys and tool names included.
  */
@Experimental
final class ToolOutputOffload(
  val thresholdTokens: Int = ToolOutputOffload.DefaultThresholdTokens,
  val maxResultBytes: Long = ToolOutputOffload.DefaultMaxResultBytes,
  val maxTotalBytes: Long = ToolOutputOffload.DefaultMaxTotalBytes,
  val id: MiddlewareId = MiddlewareId("tool-output-offload")
) extends AgentMiddleware {
  import ToolOutputOffload.*

  /** Checked at construction, not when the first large result arrives. */
  require(
    thresholdTokens >= 1000,
    s"ToolOutputOffload: thresholdTokens must be at least 1000, was $thresholdTokens"
  )
  require(maxResultBytes >= 1L, s"ToolOutputOffload: maxResultBytes must be at least 1, was $maxResultBytes")
  // Subtracting instead of adding keeps a huge maxResultBytes from overflowing. The defaults pass:
  // 4 MiB minus 128 bytes is at least 1 MiB.
  require(
    maxTotalBytes >= MetadataBytes && maxTotalBytes - MetadataBytes >= maxResultBytes,
    s"ToolOutputOffload: maxTotalBytes ($maxTotalBytes) must be at least maxResultBytes " +
      s"($maxResultBytes) plus $MetadataBytes bytes for each result's key and tool name"
  )

  /**
   * 20,000 tokens gives 80,000 characters. This is compared with character counts, not bytes.
   */
  private val thresholdChars: Long = thresholdTokens.toLong * 4

  override def writes: Set[StateKey[?, ?]] = Set(key)

  override def wrapToolCall(request: ToolCallRequest, context: org.misazo.agent.graph.tool.ToolContext)(
    next: () => org.misazo.agent.graph.tool.ToolOutcome
  ): org.misazo.agent.graph.tool.ToolOutcome =
    // Only successes are offloaded; an over-long error is cut instead.
    next() match {
      case org.misazo.agent.graph.tool.ToolOutcome.Success(content, update) =>
        // resultText may give a text under the limit; only one over it is moved.
        resultText(content, thresholdChars) match {
          case Some(text) if text.length > thresholdChars =>
            // Keyed by the tool call's idempotency key, not by any ordinal within the run.
            val segment      = segmentOf(IdempotencyKey.value(context.idempotencyKey))
            // The segment is at most 64 path-safe characters or a 64-character hex digest, and the
            // name is cut to 64 bytes. Together they fit MetadataBytes.
            val tool         = Text.cutEncoded(ToolName.value(request.toolName), MaxNameBytes)._1
            val (kept, over) = Text.cutEncoded(text, maxResultBytes)
            // Counts the UTF-8 size of the whole text, even when only a head of it is stored.
            val offloaded    = OffloadedResult(segment, tool, kept, Text.utf8Bytes(text), over)
            org.misazo.agent.graph.tool.ToolOutcome.Success(
              shown(content, preview(offloaded, text)),
              // The budget travels with the update, so it is enforced as the result is stored.
              update.combine(StateUpdate.update(key, OffloadUpdate.Put(offloaded, maxTotalBytes)))
            )
          case _ => org.misazo.agent.graph.tool.ToolOutcome.Success(content, update)
        }
      case org.misazo.agent.graph.tool.ToolOutcome.Error(message) if message.length > thresholdChars =>
        // Not offloaded, but not kept whole either.
        org.misazo.agent.graph.tool.ToolOutcome.Error(capped(message))
      case other => other
    }

  override def wrapModelCall(request: ModelRequest, context: ModelContext)(
    next: ModelRequest => Result[ModelResponse]
  ): Result[ModelResponse] = {
    // Results the summary already covers are dropped with this step's response.
    val dropped = coveredBySummary(context.state)
    // Only what is sent changes: the run's own record keeps the content.
    val sent = request.messages.map {
      // Any tool message still over the limit is capped here, whether or not it was offloaded.
      case tool: ToolMessage if ContentPart.text(tool.parts).length > thresholdChars =>
        ToolMessage(
          ContentPart.Text(capped(ContentPart.text(tool.parts))) +: tool.parts.filter(ContentPart.isMedia),
          tool.toolCallId
        )
      case other => other
    }
    // The same request is passed on when nothing was capped.
    val updated = if (sent == request.messages) request else request.withMessages(sent)
    next(updated).map { response =>
      // The Drop rides on this step's response, so covered results leave state when the response
      // is applied, and only if there are any.
      if (dropped.isEmpty) response
      else response.addUpdate(StateUpdate.update(key, OffloadUpdate.Drop(dropped)))
    }
  }

  /** A result that enters no file must still not enter the window whole. Cut under the limit, so
    * the marker cannot push the result back over.
    */
  private def capped(text: String): String = {
    val note = s"\n[cut: this tool result is ${text.length} characters, over this agent's limit of $thresholdTokens tokens]"
    // The note's length is taken off the cut, so the cut text plus the note stays within
    // thresholdChars.
    SummarizationMiddleware.cut(text, thresholdChars - note.length) + note
  }

  private def preview(result: OffloadedResult, full: String): String = {
    val (head, total) = firstLines(full, PreviewLines)
    // Each preview line is cut to PreviewLineChars.
    val shown = head.map(line => if (line.length > PreviewLineChars) cutChars(line) + "..." else line)
    val cut   =
      // Counts the characters of the stored head, not its bytes.
      if (result.truncated) s" Only its first ${result.content.length} characters are stored: the rest is lost."
      else ""
    val more = Option.when(total > shown.size)(s"[... ${total - shown.size} more lines]")
    (Vector(
      s"[The result of ${result.tool} is ${full.length} characters (about ${(full.length + 3) / 4} tokens), over " +
        s"this agent's limit of $thresholdTokens tokens, so it is not shown here. It is stored, read-only, at " +
        s"${pathOf(result.key)}: read it in pages with a file tool.$cut Its first lines:]"
    ) ++ shown ++ more).mkString("\n")
  }

  /** The results the summary already accounts for: the tool messages that named their paths are
    * covered by the summary, so their files have nothing left to point at.
    */
  private def coveredBySummary(state: org.misazo.agent.graph.ThreadState): Vector[String] =
    (for {
      // Nothing is dropped unless a summary exists, results are held, and the summary's last
      // message is still in the history.
      summary <- state.get(SummarizationMiddleware.key).toOption.flatten
      offloads <- state.get(key).toOption.filter(_.results.nonEmpty)
      history  <- state.get(Messages.key).toOption
      through   = history.indexWhere(_.id == summary.throughMessageId)
      if through >= 0
    } yield {
      // Measured against the results still held, not against every path the text ever showed.
      val named = history
        .take(through + 1)
        .iterator
        .collect { case StoredToolText(text) => text }
        .flatMap(text => PathPattern.findAllMatchIn(text).map(_.group(1)))
        .toSet
      // Keeps the held results' order, and drops only keys whose paths appear in tool messages up
      // to and including the summarized one.
      offloads.results.map(_.key).filter(named)
    }).getOrElse(Vector.empty)
}

@Experimental
object ToolOutputOffload {

  /** 20,000 tokens, at four characters to the token. Set this to a fraction of your model's window. */
  val DefaultThresholdTokens: Int = 20000

  /** What one result may add to the run's state. */
  val DefaultMaxResultBytes: Long = 1024L * 1024

  /** What offloaded results may hold together; the oldest are dropped past it, and a read that
    * finds one gone says so.
    */
  val DefaultMaxTotalBytes: Long = 4L * 1024 * 1024

  /** Where offloaded results are served. */
  val Mount: VPath = VPath("/large_tool_results").toOption.get

  /** How many evicted keys are remembered, so a read of one can say it was evicted. */
  val MaxEvicted: Int = 1024

  /** The lines a stub shows, and how much of each: a preview is context, not a dump. */
  val PreviewLines: Int     = 10
  val PreviewLineChars: Int = 200

  /** The stored results: the middleware writes them and [[OffloadBackend]] serves them. */
  val key: StateKey[Offloads, OffloadUpdate] =
    // Applying an update never fails.
    StateKey[Offloads, OffloadUpdate]("offloads", Offloads.empty, (current, update) => Right(current.applied(update)))

  /** A path under [[Mount]]; the lookahead keeps a longer name from matching as its first 64 characters. */
  private[harness] val PathPattern: Regex = (Pattern.quote(VPath.value(Mount)) + "/([A-Za-z0-9_-]{1,64})(?![A-Za-z0-9_-])").r

  /**
   * Segments from segmentOf always match PathPattern, so a path shown in a preview is found again
   * by coveredBySummary.
   */
  def pathOf(segment: String): String = s"${VPath.value(Mount)}/$segment"

  private val MaxNameBytes: Long = 64L

  /** What each result's key and tool name may take together, beyond its content. */
  val MetadataBytes: Long = 2 * MaxNameBytes

  /** The key itself when it is already path-safe, otherwise its SHA-256 digest. */
  private[harness] def segmentOf(key: String): String =
    // Uses the same character set and length as PathPattern. Anything longer or with other
    // characters is hashed.
    if (key.matches("[A-Za-z0-9_-]{1,64}")) key
    else sha256(key)

  /** Not a secret: only collision resistance matters here. */
  private def sha256(s: String): String = {
    val digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8))
    // `& 0xff` reads each byte as unsigned, and `%02x` pads it to two digits, so 32 bytes give 64
    // hex characters.
    digest.map(b => f"${b & 0xff}%02x").mkString
  }

  /** The first `n` lines of `s` and the number of all its lines, without splitting the whole text. */
  private[harness] def firstLines(s: String, n: Int): (Vector[String], Long) = {
    val head  = Vector.newBuilder[String]
    var count = 0L
    var start = 0
    while (start < s.length) {
      // A trailing newline does not count an extra empty line: "a\n" has one line, and an empty
      // string has none.
      val nl  = s.indexOf('\n', start)
      val end = if (nl < 0) s.length else nl
      // A line is kept to one character more than a preview shows, so a huge line costs what a
      // short one does, and the extra character marks it as longer.
      if (count < n) {
        // Copies at most PreviewLineChars + 1 characters, however long the line is.
        val line = s.substring(start, math.min(end, start + PreviewLineChars + 1))
        // A trailing carriage return is stripped only when the whole line was copied.
        head += (if (end - start <= PreviewLineChars + 1) line.stripSuffix("\r") else line)
      }
      count += 1
      start = if (nl < 0) s.length else nl + 1
    }
    (head.result(), count)
  }

  /** Cuts a preview line to [[PreviewLineChars]]. */
  private def cutChars(line: String): String = SummarizationMiddleware.cut(line, PreviewLineChars)

  /** The text the limit is measured on. A JSON value other than a non-blank string is rendered only
    * when it is over `limit`; otherwise there is no text.
    */
  private def resultText(content: org.misazo.agent.graph.tool.ToolContent, limit: Long): Option[String] =
    content match {
      // A non-blank string is measured as itself, not quoted again.
      case org.misazo.agent.graph.tool.ToolContent.Json(Str(text)) if text.trim.nonEmpty => Some(text)
      case org.misazo.agent.graph.tool.ToolContent.Json(value) =>
        // A non-string value is rendered only when its encoded size is over the limit.
        Option.when(Text.jsonValueBytes(value, limit) > limit)(value.render())
      case org.misazo.agent.graph.tool.ToolContent.Parts(parts) => Some(ContentPart.text(parts))
    }

  /** What the agent sees instead: a JSON result becomes a string. */
  private def shown(content: org.misazo.agent.graph.tool.ToolContent, preview: String): org.misazo.agent.graph.tool.ToolContent =
    content match {
      // Any JSON shape becomes a string holding the preview, so the model sees text, not the
      // original structure.
      case org.misazo.agent.graph.tool.ToolContent.Json(_) => org.misazo.agent.graph.tool.ToolContent.Json(Str(preview))
      // Media parts are kept.
      case org.misazo.agent.graph.tool.ToolContent.Parts(parts) =>
        org.misazo.agent.graph.tool.ToolContent.Parts(ContentPart.Text(preview) +: parts.filter(ContentPart.isMedia))
    }

  private object StoredToolText {
    def unapply(m: org.misazo.agent.graph.toolloop.StoredMessage): Option[String] =
      m.message match {
        // Only tool messages are scanned for offload paths.
        case t: ToolMessage => Some(t.content)
        case _              => None
      }
  }
}

/** The backing that serves what [[ToolOutputOffload]] moved out: read-only, out of the run's own
  * record, so its paths hold a file exactly while the result is held. It writes nothing
  * ([[writes]] is empty).
  */
@Experimental
object OffloadBackend extends FileBackend {

  val writes: Set[StateKey[?, ?]] = Set.empty

  /**
   * Every offloaded path shares this one lock.
   */
  private val lock: LockKey = FileBackend.LockRoot / "offloads"

  /** Every path shares one lock. */
  def locks(path: VPath): Set[LockKey] = Set(lock)

  private def offloads(ctx: FileContext): Offloads =
    // With no offload state yet, the backend serves an empty tree.
    ctx.state.get(ToolOutputOffload.key).getOrElse(Offloads.empty)

  /** One file per stored result, named by its key, at the root. */
  private def files(ctx: FileContext): Map[VPath, FileEntry] =
    offloads(ctx).results.iterator
      .flatMap(r => (VPath.root / r.key).toOption.map(_ -> FileEntry(r.content, Instant.EPOCH)))
      .toMap

  def ls(path: VPath, limit: Int, ctx: FileContext): org.misazo.types.Result[Listing[FileInfo]] =
    FileTree
      .ls(files(ctx), path, limit)
      .map(listing =>
        // Offloaded files carry no real modification time.
        listing.copy(items = listing.items.map(item => item.copy(modified = None)))
      )

  def read(path: VPath, offset: Int, limit: Int, ctx: FileContext): org.misazo.types.Result[FileLines] = {
    val all = files(ctx)
    // Only a direct child's name can be a key, so only those misses are worth telling apart from
    // "never existed".
    if (
      !all.contains(path)
      && VPath.parent(path).contains(VPath.root)
      && offloads(ctx).evicted.contains(VPath.name(path))
    )
      Left(
        BackendRefused.at(
          "read",
          path,
          "was evicted: offloaded tool results are kept oldest first within a bound, and dropped once the " +
            "conversation summary covers them; call the tool again if you need it",
          BackendRefused.Kind.NotFound
        )
      )
    else FileTree.read(all, path, offset, limit)
  }

  private def readOnly[A](operation: String, path: VPath): org.misazo.types.Result[A] =
    // Every mutating operation refuses without touching state.
    Left(BackendRefused.at(operation, path, "is read-only: offloaded tool results cannot be changed"))

  def write(path: VPath, content: String, ctx: FileContext): org.misazo.types.Result[(FileWritten, StateUpdate)] =
    readOnly("write", path)

  def edit(
    path: VPath,
    old: String,
    replacement: String,
    replaceAll: Boolean,
    ctx: FileContext
  ): org.misazo.types.Result[(FileEdited, StateUpdate)] = readOnly("edit", path)

  def delete(path: VPath, ctx: FileContext): org.misazo.types.Result[(FileDeleted, StateUpdate)] =
    readOnly("delete", path)

  def find(under: VPath, accept: VPath => Boolean, limit: Int, ctx: FileContext): org.misazo.types.Result[Listing[VPath]] =
    FileTree.find(files(ctx), under, accept, limit)

  def search(
    under: VPath,
    regex: Pattern,
    accept: VPath => Boolean,
    limit: Int,
    ctx: FileContext
  ): org.misazo.types.Result[Listing[GrepMatch]] =
    FileTree.search(files(ctx), under, regex, accept, limit)
}
