package org.misazo.context

import org.misazo.llmconnect.model.{AssistantMessage, Message, SystemMessage}
import org.misazo.types.Result

/**
 * Reduces a conversation extractively, with no model call: each older message is cut to its leading
 * sentence, and the lines that fit the token budget, newest first, become one digest message.
 */
object HistoryCompressor {

  /** Leads the digest's system message; an earlier digest found in the input is taken over as its text. */
  val DigestHeader: String = "[HISTORY_SUMMARY]"

  /** The most characters kept of one message. */
  private val MaxLineChars = 240

  /**
   * The digest of every message but the last `keepRecent`, followed by those kept as they are. The
   * digest holds a line a message, in order; when they overrun `maxTokens`, the oldest lines go first.
   */
  def compressToDigest(
    messages: Seq[Message],
    counter: ConversationTokenCounter,
    maxTokens: Int,
    keepRecent: Int
  ): Result[Seq[Message]] = {
    val (older, recent) = messages.splitAt(math.max(0, messages.size - keepRecent))
    val lines           = older.map(line).filter(_.nonEmpty)
    // Newest lines first, while the budget lasts; then back in conversation order.
    val kept = lines.reverseIterator
      .scanLeft(("", 0)) { case ((_, used), l) => (l, used + counter.countMessage(SystemMessage(l))) }
      .drop(1)
      .takeWhile(_._2 <= maxTokens)
      .map(_._1)
      .toVector
      .reverse
    val digest = Option.when(kept.nonEmpty)(SystemMessage((DigestHeader +: kept).mkString("\n")))
    Right(digest.toSeq ++ recent)
  }

  private def line(m: Message): String = m match {
    case SystemMessage(c, _) if c.startsWith(DigestHeader) => c.stripPrefix(DigestHeader).trim
    case a: AssistantMessage if a.toolCalls.nonEmpty =>
      val calls = a.toolCalls.map(c => s"${c.name}(${cut(c.arguments.render())})").mkString(", ")
      cut((s"assistant: ${lead(a.content)}".trim +: Seq(s"[called $calls]")).mkString(" "))
    case m => Option(lead(m.content)).filter(_.nonEmpty).fold("")(t => cut(s"${m.role.toString.toLowerCase}: $t"))
  }

  // The first sentence of the first non-blank line.
  private def lead(text: String): String = {
    val first = text.linesIterator.map(_.trim).find(_.nonEmpty).getOrElse("")
    "(?<=[.!?])\\s".r.findFirstMatchIn(first).fold(first)(m => first.take(m.start))
  }

  private def cut(s: String): String = if (s.length <= MaxLineChars) s else s.take(MaxLineChars - 1) + "…"
}
