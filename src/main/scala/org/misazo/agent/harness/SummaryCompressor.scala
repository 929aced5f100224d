package org.misazo.agent.harness

import org.misazo.agent.graph.middleware.ModelContext
import org.misazo.annotation.Experimental
import org.misazo.context.{ ConversationTokenCounter, HistoryCompressor }
import org.misazo.error.ValidationError
import org.misazo.llmconnect.LLMClient
import org.misazo.llmconnect.model._
import org.misazo.types.Result

/**
 * How a [[SummarizationMiddleware]] folds old conversation into its running summary.
 *
 * [[SummaryCompressor.model]] summarizes through a model, one call per chunk of the fold; the extractive
 * [[SummaryCompressor.digest]] reduces the transcript with [[HistoryCompressor]] and needs no model call.
 *
 * Both keep media parts visible by kind and name. The digest falls back to per-kind counts once that list outgrows
 * its share of the budget.
 */
@Experimental
trait SummaryCompressor {

  /**
   * Folds `messages` into `previous`, the summary so far, within `maxTokens`.
   */
  def compress(previous: Option[String], messages: Vector[Message], maxTokens: Int, context: ModelContext): Result[String]
}

/** The built-in [[SummaryCompressor]]s, and the machinery they share. */
@Experimental
object SummaryCompressor {

  /** Default per-call input ceiling of [[model]], in tokens. */
  val DefaultMaxInputTokens: Int = 16_000

  /** Leads a system message that holds an earlier digest; its text is taken over without this header. */

  /** Characters reserved for the marker appended to a cut line, so a line cut to fit still fits once labelled. */
  private val CutMarkerChars = 48

  /** The smallest `maxInputTokens` [[model]] accepts. */
  val MinInputTokens: Int = 16

  /** The smallest `maxTokens` a digest accepts. */
  val MinSummaryTokens: Int = 32

  /** Starts the line listing the media parts being folded away. */
  private val MediaPrefix = "Media: "

  /**
   * Starts the line giving media parts as per-kind counts, used once the listed form has outgrown its share of the
   * budget.
   */
  private val CountedPrefix = MediaPrefix + "counted "

  /** The two media kinds a marker can name. */
  private val Kind = "(image|document)"

  /**
   * A media line as [[mediaLine]] writes it: [[MediaPrefix]] followed by at least one `[kind (name)]`, `", "`
   * separated.
   */
  private val Named = raw"\Q$MediaPrefix\E\[$Kind \([^()\[\]]*\)\](?:, \[$Kind \([^()\[\]]*\)\])*".r

  /** A [[CountedPrefix]] line: `counted ` then one-or-more `<count> <kind>` items, `", "` separated. */
  private val Counted = raw"\Q$CountedPrefix\E\d{1,18} $Kind(?:, \d{1,18} $Kind)*".r

  /** The kind inside each bracket of a [[Named]] line. */
  private val NamedKind = raw"\[$Kind ".r

  /** One `<count> <kind>` item of a [[CountedPrefix]] line. */
  private val CountedKind = raw"(\d{1,18}) $Kind".r

  /**
   * A [[SummaryCompressor]] that reduces messages extractively with [[HistoryCompressor]] instead of summarizing
   * them through a model. It keeps what the transcript contains and needs no model call.
   *
   * `counter` measures the messages for the reducer. The result is held to `maxTokens` taken as four characters per
   * token; media parts are listed apart from the text. Messages with media are reduced through a text-only copy.
   */
  def digest(counter: ConversationTokenCounter): SummaryCompressor = new Digest(counter)

  /**
   * A [[SummaryCompressor]] that summarizes through `client`, accounted through the model context.
   *
   * The rendered messages are sent in chunks of at most `maxInputTokens` (four characters per token), each folded
   * into the summary so far by one call. A line longer than a whole chunk is cut and marked as cut.
   *
   * @param maxInputTokens The per-call ceiling on what is summarized.
   * @throws IllegalArgumentException when `maxInputTokens` is below [[MinInputTokens]].
   */
  def model(
    client: LLMClient,
    options: CompletionOptions = CompletionOptions(),
    maxInputTokens: Int = DefaultMaxInputTokens
  ): SummaryCompressor = {
    // Thrown rather than returned as a Result. The floor keeps maxChars above CutMarkerChars: 16
    // tokens give 64 characters, leaving 16 for a cut line.
    require(
      maxInputTokens >= MinInputTokens,
      s"SummaryCompressor.model: maxInputTokens must be at least $MinInputTokens, was $maxInputTokens"
    )
    new Model(client, options, maxInputTokens)
  }

  /**
   * The media parts of user and tool messages, as one [[MediaPrefix]] line of markers in the order they came up - or
   * `None` when there are none.
   */
  private def mediaLine(messages: Vector[Message]): Option[String] = {
    val media = messages.flatMap {
      case u: UserMessage => u.parts.filter(ContentPart.isMedia)
      case t: ToolMessage => t.parts.filter(ContentPart.isMedia)
      case _              => Vector.empty[ContentPart]
    }

    Option.when(media.nonEmpty)(media.map(marker).mkString(MediaPrefix, ", ", ""))
  }

  /** `[kind (name)]`, with brackets, parentheses and control characters replaced and the name cut to 100 characters. */
  private def marker(part: ContentPart): String = {
    // Every part that is not an image is labelled a document, since Kind knows only these two
    // words.
    val word = if (part.isInstanceOf[ContentPart.Image]) "image" else "document"
    // The part's kind without the kind word and the parentheses leaves its name
    val inner = part.kind.stripPrefix(word).trim.stripPrefix("(").stripSuffix(")")
    // Brackets, parentheses and control characters are replaced so the marker still matches Named
    // and stays on one line. Otherwise mediaCounts could not read it back after the summary is
    // split into lines.
    val safe  = inner.map(c => if ("()[]".contains(c) || Character.isISOControl(c)) '_' else c).take(100)
    s"[$word ($safe)]"
  }

  /**
   * The media lines joined, or, when they exceed `max` characters, one [[CountedPrefix]] line of per-kind counts
   * read back by [[mediaCounts]]. `None` when there are no lines.
   */
  private def mediaText(lines: Vector[String], max: Long): Option[String] = {
    val joined = lines.mkString("\n")
    if (lines.isEmpty) None
    else if (joined.length <= max) Some(joined)
    else
      // Lines mediaCounts does not recognise drop out of the totals.
      Some(counted(lines.flatMap(mediaCounts).foldLeft(Map.empty[String, Long])(add)))
  }

  /** Per-kind counts of a media line, or `None` when the line is not one. */
  private def mediaCounts(line: String): Option[Map[String, Long]] =
    // Counts have at most 18 digits, so toLong below cannot overflow.
    if (Counted.matches(line))
      Some(
        CountedKind
          .findAllMatchIn(line.stripPrefix(CountedPrefix))
          .map(m => Map(m.group(2) -> m.group(1).toLong))
          .foldLeft(Map.empty[String, Long])(add)
      )
    else if (Named.matches(line))
      Some(NamedKind.findAllMatchIn(line).map(m => Map(m.group(1) -> 1L)).foldLeft(Map.empty[String, Long])(add))
    else
      None

  /** Sums counts per kind, saturating at `Long.MaxValue`. */
  private def add(a: Map[String, Long], b: Map[String, Long]): Map[String, Long] =
    b.foldLeft(a) { case (acc, (kind, n)) =>
      val sofar = acc.getOrElse(kind, 0L)
      // Subtracting first detects overflow without overflowing, because counts are never negative.
      acc.updated(kind, if (Long.MaxValue - sofar < n) Long.MaxValue else sofar + n)
    }

  private def counted(counts: Map[String, Long]): String =
    // Kinds are sorted so equal counts always give the same line, e.g. "Media: counted 2 document,
    // 3 image".
    counts.toVector.sortBy(_._1).map { case (kind, n) => s"$n $kind" }.mkString(CountedPrefix, ", ", "")

  private def prompt(maxTokens: Int): String =
    // About three words per four tokens: maxTokens 32 asks for 24 words. The floor of one covers
    // maxTokens 0 or 1.
    s"""You keep a running summary of a conversation between a user and an AI agent that uses tools. You are given the
       |summary so far and the messages that followed it. Reply with the updated summary only: the summary so far
       |extended with what the new messages add. Keep every fact the agent may need to continue: the user's goals and
       |constraints, decisions made, identifiers, file paths, URLs, error messages and the results of tool calls.
       |Drop pleasantries and repetition. Stay within about ${math.max(1L, maxTokens * 3L / 4L)} words.""".stripMargin
      .replace('\n', ' ')

  /**
   * One transcript line for a message, labelled with its role; an assistant's tool calls are shown with their
   * arguments and ids.
   */
  private def rendered(message: Message): String = message match {
    // Option guards against a null content, and empty content is dropped, so a pure tool-call turn
    // shows only its calls.
    case a: AssistantMessage =>
      val calls = a.toolCalls.map(c => s"[called ${c.name}(${c.arguments.render()}) as ${c.id}]")
      (Option(a.content).filter(_.nonEmpty).toVector ++ calls).mkString("assistant: ", " ", "")
    case t: ToolMessage => s"tool result for ${t.toolCallId}: ${withMedia(t.parts)}"
    case u: UserMessage => s"user: ${withMedia(u.parts)}"
    case other          => s"${other.role.toString.toLowerCase}: ${other.content}"
  }

  /** Text parts as they are and media parts as `[kind]`, joined by spaces. */
  private def withMedia(parts: Vector[ContentPart]): String =
    parts
      .map {
        case ContentPart.Text(text) => text
        case media                  => s"[${media.kind}]"
      }
      .mkString(" ")

  /**
   * The copy handed to the reducer: user and tool messages with media are rewritten as text through [[withMedia]],
   * others pass unchanged.
   */
  private def textOnly(message: Message): Message = message match {
    // Only messages with media are rebuilt; text-only ones reach the reducer as the same
    // instances.
    case u: UserMessage if u.parts.exists(ContentPart.isMedia) =>
      UserMessage(withMedia(u.parts))
    case t: ToolMessage if t.parts.exists(ContentPart.isMedia) =>
      ToolMessage(withMedia(t.parts), t.toolCallId)
    case m => m
  }

  private final class Digest(counter: ConversationTokenCounter) extends SummaryCompressor {

    def compress(
      previous: Option[String],
      messages: Vector[Message],
      maxTokens: Int,
      context: ModelContext
    ): Result[String] = {
      // Long arithmetic, so a large maxTokens cannot overflow Int.
      val budget = maxTokens * 4L // tokens to characters, four each

      // Media lines of the previous summary are carried apart from its text and merged with this fold's media,
      // which may take up to half the budget
      val (oldMedia, oldDigest) =
        // A previous summary line counts as media only if it parses as a Named or Counted line;
        // every other line is kept as digest text.
        previous.fold(Vector.empty[String])(_.linesIterator.toVector).partition(mediaCounts(_).isDefined)
      // Old and new media lines share half the budget. With maxTokens 32 the budget is 128
      // characters, so over 64 characters they collapse into one counted line.
      val media = mediaText(oldMedia ++ mediaLine(messages), budget / 2)

      if (maxTokens < MinSummaryTokens)
        Left(
          ValidationError(
            "maxTokens",
            s"a digest summary needs at least $MinSummaryTokens tokens, was $maxTokens"
          )
        )
      else {
        // One extra character for the newline that joins the media line to the body. Clamped at
        // zero because a counted line is not bounded by the media share.
        val room = math.max(0L, budget - media.fold(0L)(_.length + 1L))
        val old  = oldDigest.mkString("\n").trim

        digestOf(messages, maxTokens).flatMap { added =>
          // Dropping empty parts keeps a missing old summary from leaving a leading newline.
          val extended = Vector(old, added).filter(_.nonEmpty).mkString("\n")

          // With no old summary the new digest is returned even when it is too long; the final cut
          // below still bounds it to the room.
          if (old.isEmpty || extended.length <= room) Right(extended)
          else
            // The old summary and the new digest together overrun the room, so both are digested anew within it
            digestOf(UserMessage(old) +: messages, math.max(1L, room / 4).toInt)
        }.map { body =>
          // The media line first, then the body cut to the room left
          (media.toVector :+ SummarizationMiddleware.cut(body, room)).filter(_.nonEmpty).mkString("\n")
        }
      }
    }

    private def digestOf(messages: Vector[Message], maxTokens: Int): Result[String] =
      HistoryCompressor
        .compressToDigest(messages.map(textOnly), counter, maxTokens, 0)
        .map(_.map {
          // An earlier digest is taken over as its text, without the header
          case SystemMessage(c, _) if c.startsWith(HistoryCompressor.DigestHeader) => c.stripPrefix(HistoryCompressor.DigestHeader).trim
          case m                                                 => rendered(m)
        })
        .map(_.filter(_.nonEmpty).mkString("\n"))
  }

  private final class Model(client: LLMClient, options: CompletionOptions, maxInputTokens: Int) extends SummaryCompressor {

    private def maxChars: Long = maxInputTokens * 4L // tokens to characters, four each

    def compress(
      previous: Option[String],
      messages: Vector[Message],
      maxTokens: Int,
      context: ModelContext
    ): Result[String] = {
      val accounted = context.accounted(client)
      // Each chunk is folded into the summary so far by one model call
      val summary   = chunks(messages.map(rendered)).foldLeft[Result[Option[String]]](Right(previous)) { (acc, chunk) =>
        acc.flatMap { summary =>
          accounted.complete(
            Conversation(Seq(SystemMessage(prompt(maxTokens)), UserMessage(input(summary, chunk)))),
            options.withMaxTokens(maxTokens)
          ).map(c => Some(SummarizationMiddleware.clamp(c.message.content.trim, maxTokens)))
        }
      }

      // No previous summary and no messages give an empty string.
      summary.map(_.getOrElse(""))
    }

    /**
     * Groups the lines into chunks whose joined length stays within [[maxChars]].
     */
    private def chunks(lines: Vector[String]): Vector[Vector[String]] = {
      // A line longer than a whole chunk is cut and marked as cut
      val cut = lines.map { line =>
        if (line.length <= maxChars) line
        else {
          // The 48 reserved characters hold the longest marker, since a ten-digit count makes it
          // 38 characters.
          val kept = SummarizationMiddleware.cut(line, maxChars - CutMarkerChars)
          s"$kept ... [cut: ${line.length - kept.length} more characters]"
        }
      }

      // A line that does not fit the last chunk starts a new one. Every line fits alone, because
      // it was cut above.
      cut.foldLeft(Vector.empty[Vector[String]]) { (acc, line) =>
        // Joined the way `input` joins them, so what is budgeted here is what is sent there
        acc.lastOption match {
          // Each existing line is charged one newline, matching mkString in input. The summary so
          // far and the prompt are not counted against the chunk.
          case Some(last) if last.iterator.map(_.length + 1L).sum + line.length <= maxChars =>
            acc.init :+ (last :+ line)
          case _ => acc :+ Vector(line)
        }
      }
    }

    private def input(summary: Option[String], chunk: Vector[String]): String = {
      // An empty summary is shown as "(none yet)" rather than as a blank section.
      val old = summary.filter(_.nonEmpty).getOrElse("(none yet)")
      s"Summary so far:\n$old\n\nNew messages:\n${chunk.mkString("\n")}"
    }
  }
}
