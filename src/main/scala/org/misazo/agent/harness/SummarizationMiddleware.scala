package org.misazo.agent.harness

import org.misazo.agent.ContextPruning
import org.misazo.agent.graph.{ StateKey, StateUpdate }
import org.misazo.agent.graph.middleware.{ AgentMiddleware, MiddlewareId, ModelContext, ModelRequest, ModelResponse, Placement }
import org.misazo.agent.graph.toolloop.{ Messages, StoredMessage, ToolResultRule }
import org.misazo.annotation.Experimental
import org.misazo.llmconnect.model.{ Message, MessageRole, UserMessage }
import org.misazo.types.Result
import upickle.default.ReadWriter

/**
 * Folds older request messages into a summary once a threshold is crossed,
 * keeping the most recent ones word for word.
 *
 * === Where the summary lives ===
 *
 * Nowhere but state. Every turn this middleware takes the request it was
 * handed — which [[org.misazo.agent.graph.toolloop.Messages]] derived from
 * the conversation store — splices the summary in after the request's leading
 * system messages, and sends that. It never mutates a message, never writes a
 * turn, never touches the store: the durable conversation stays whole.
 *
 * The store holds every message and the recorded state holds how far the
 * summary reaches, so the effective request can always be rebuilt; the cut
 * moves only when a fold covers the stored messages right after that point.
 *
 * === Where it has to sit ===
 *
 * Outside [[ToolOutputOffload]]: it matches the request against the stored
 * history, which that middleware's cut tool results no longer match. The
 * [[placement]] declaration below says so.
 *
 * @param trigger      what makes a request overgrown.
 * @param keepRecent   how many recent messages at least stay word for word;
 *                     the cut never goes shallower.
 * @param compressor   how the folded text is produced.
 * @param maxSummaryTokens a budget that is always enforced — produced, carried,
 *                     and rendered summaries are all clamped to it.
 * @param tokenCounter how a message is costed for a [[SummaryTrigger.Tokens]]
 *                     trigger.
 * @param id           distinguishes two instances in one store; see
 *                     [[MiddlewareId]].
 */
@Experimental
final class SummarizationMiddleware(
  val trigger: SummaryTrigger,
  val keepRecent: Int = SummarizationMiddleware.DefaultKeepRecent,
  compressor: SummaryCompressor,
  val maxSummaryTokens: Int = SummarizationMiddleware.DefaultMaxSummaryTokens,
  tokenCounter: Message => Int = ContextPruning.defaultTokenCounter,
  val id: MiddlewareId = MiddlewareId("summarization")
) extends AgentMiddleware {
  // At least one message must always stay word for word behind the summary.
  require(keepRecent >= 1, s"SummarizationMiddleware: keepRecent must be at least 1, was $keepRecent")
  require(
    maxSummaryTokens >= SummaryCompressor.MinSummaryTokens,
    s"SummarizationMiddleware: maxSummaryTokens must be at least ${SummaryCompressor.MinSummaryTokens}, was $maxSummaryTokens"
  )

  override def writes: Set[StateKey[?, ?]] = Set(SummarizationMiddleware.key)

  // Aligning the request with the stored history needs the tool results as
  // they were stored, so this has to see the request before the offload cuts it.
  override def placement(other: AgentMiddleware): Option[Placement] = other match {
    case _: ToolOutputOffload =>
      Some(
        Placement.Outside(
          "it matches the request with the stored history, which tool-output-offload's cut tool results no longer match"
        )
      )
    case _ => None
  }

  override def wrapModelCall(
    request: ModelRequest,
    context: ModelContext
  )(next: ModelRequest => Result[ModelResponse]): Result[ModelResponse] =
    for {
      history  <- context.state.get(Messages.key)
      stored   <- context.state.get(SummarizationMiddleware.key)
      plan      = planned(request, history, stored)
      sent     <- plan match {
                    case SummarizationMiddleware.Plan.AsIs(effective) =>
                      // No state update is made here, so a recorded summary that was not applied
                      // is left in state rather than cleared.
                      Right((effective, StateUpdate.empty))
                    case fold: SummarizationMiddleware.Plan.Fold      =>
                      // The compressor's output is clamped again, so a summary over budget is
                      // never stored or sent.
                      compressor.compress(fold.previous, fold.folded, maxSummaryTokens, context).map { text =>
                        val summary = ConversationSummary(
                          SummarizationMiddleware.clamp(text, maxSummaryTokens),
                          fold.throughMessageId
                        )
                        val effective =
                          request.withMessages(
                            fold.system ++ Vector(SummarizationMiddleware.summaryMessage(summary.text)) ++ fold.kept
                          )
                        (effective, StateUpdate.update(SummarizationMiddleware.key, Some(summary)))
                      }
                  }
      // The response carries the new summary only after the model call succeeds. A failed call
      // leaves state untouched.
      response <- next(sent._1)
    } yield response.addUpdate(sent._2)

  private def planned(
    request: ModelRequest,
    history: Vector[StoredMessage],
    stored: Option[ConversationSummary]
  ): SummarizationMiddleware.Plan = {
    // The leading system messages ride above the summary and outside the cut:
    // the summary is a digest of the conversation, not of the instructions.
    val (system, rest) = request.messages.span(_.role == MessageRole.System)
    val matched        = rest.zip(SummarizationMiddleware.align(rest, history))

    def summarised(text: String): Vector[Message] =
      Vector(SummarizationMiddleware.summaryMessage(SummarizationMiddleware.clamp(text, maxSummaryTokens)))

    def valid(messages: Vector[Message]): Boolean =
      ToolResultRule.violations(messages).isEmpty

    // The recorded summary is used only while the message it runs through is
    // still in the history, and only if dropping the request messages it
    // covers removes something and leaves a valid conversation; otherwise it
    // is dropped and the next fold covers the surviving past afresh.
    val applied      = for {
      s    <- stored
      // If the through message has left the history, the recorded summary no longer applies.
      t    <- Some(history.indexWhere(_.id == s.throughMessageId)).filter(_ >= 0)
      // Only messages matched at or before the summary's stored index are dropped. Unmatched
      // request messages always survive.
      kept  = matched.filterNot(_._2.exists(_ <= t))
      if kept.size < matched.size && valid(kept.map(_._1))
    } yield s -> kept
    val summary      = applied.map(_._1)
    val coveredThrough =
      summary.fold(-1)(s => history.indexWhere(_.id == s.throughMessageId))
    val after        = applied.fold(matched)(_._2)

    val effective = system ++ summary.fold(Vector.empty[Message])(s =>
      summarised(s.text)
    ) ++ after.map(_._1)
    lazy val asIs = SummarizationMiddleware.Plan.AsIs(request.withMessages(effective))
    // The trigger is measured on the request as it would be sent with the recorded summary
    // applied, not on the raw request.
    if (!fires(effective)) asIs
    else {
      // The cut is searched rather than computed, from the deepest point that
      // still keeps `keepRecent` messages. A cut is taken when its last folded
      // message is stored, the stored messages it folds are exactly those
      // right after what the summary already covers, and the conversation
      // left behind the summary still satisfies the tool-result rule.
      val cut = Iterator
        .iterate(after.size - keepRecent)(_ - 1)
        .takeWhile(_ > 0)
        .find { c =>
          val (folded, kept) = after.splitAt(c)
          val covered        = folded.flatMap(_._2)
          // A cut is accepted only if the stored indices it folds run without a gap from just
          // after the current summary to its last folded message. For example, with coveredThrough
          // 4, folded indices 5, 6, 7 pass, but 5, 7 fail. Without a summary, coveredThrough is
          // -1, so the first fold must start at stored index 0.
          folded.last._2.isDefined &&
          covered == (coveredThrough + 1 to folded.last._2.get).toVector &&
          valid(
            Vector(SummarizationMiddleware.summaryMessage("")) ++
              folded.filter(_._2.isEmpty).map(_._1) ++ kept.map(_._1)
          )
        }
      cut match {
        case None    => asIs
        case Some(c) =>
          val (folded, kept) = after.splitAt(c)
          SummarizationMiddleware.Plan.Fold(
            system = system,
            previous = summary.map(s => SummarizationMiddleware.clamp(s.text, maxSummaryTokens)),
            folded = folded.collect { case (m, Some(_)) => m },
            kept = folded.collect { case (m, None) => m } ++ kept.map(_._1),
            throughMessageId = history(folded.last._2.get).id
          )
      }
    }
  }

  private def fires(messages: Vector[Message]): Boolean =
    trigger match {
      case SummaryTrigger.Tokens(max)   =>
        // Summed as Long so that many large counts cannot overflow Int.
        messages.iterator.map(m => tokenCounter(m).toLong).sum > max.toLong
      case SummaryTrigger.Messages(max) =>
        messages.size > max
    }
}

@Experimental
object SummarizationMiddleware {

  /** State slot holding the current summary, if any. */
  val key: StateKey[Option[ConversationSummary], Option[ConversationSummary]] =
    StateKey.replace("summary", None)

  val DefaultKeepRecent: Int = 10

  val DefaultMaxSummaryTokens: Int = 2000

  /**
   * Prefixed to the summary wherever it is carried into a request. It tells
   * the model that the words below are a digest of earlier messages and not
   * something it said.
   */
  val SummaryHeader: String = "[Summary of the earlier conversation, whose messages are not shown]"

  private enum Plan {
    case AsIs(request: ModelRequest)
    // A fold is decided without touching state; the compressor runs only once
    // the plan is made.
    case Fold(
      system: Vector[Message],
      previous: Option[String],
      folded: Vector[Message],
      kept: Vector[Message],
      throughMessageId: String
    )
  }

  private def summaryMessage(text: String): Message =
    // Carried as a user message, not a system one, so it sits after the leading system messages.
    UserMessage(s"$SummaryHeader\n$text")

  /**
   * Clamps to the token budget at four characters per token.
   */
  private[harness] def clamp(text: String, maxTokens: Int): String =
    // Long arithmetic keeps a large token budget from overflowing. For example, 2000 tokens allows
    // 8000 chars.
    cut(text, maxChars = maxTokens * 4L)

  /**
   * The longest prefix of `text` that fits in `maxChars`, moved short by one
   * when that would leave a high surrogate dangling at the end.
   */
  private[harness] def cut(text: String, maxChars: Long): String =
    if (text.length <= maxChars) text
    else {
      // text.length exceeds maxChars here, so toInt cannot overflow. A negative budget yields an
      // empty string.
      val end = math.max(0L, maxChars).toInt
      // For example, with maxChars 5 and a high surrogate at index 4, the result is the first 4
      // chars.
      text.substring(0, if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) end - 1 else end)
    }

  /**
   * Pairs each request message with the index of the stored message it is,
   * walking both from the newest end; request messages with no stored
   * counterpart get `None`.
   */
  private[harness] def align(request: Vector[Message], history: Vector[StoredMessage]): Vector[Option[Int]] = {
    var bound                          = history.size
    val matched: Array[Option[Int]]    = Array.fill(request.size)(None)
    var i                              = request.size - 1
    // Matches are searched only below the previous match. Indices therefore strictly increase in
    // request order, and no stored message is matched twice.
    while (i >= 0) {
      var k = bound - 1
      // Matching is by message equality. Among equal stored messages, the newest one still below
      // the bound wins.
      while (k >= 0 && history(k).message != request(i)) k -= 1
      if (k >= 0) {
        matched(i) = Some(k)
        bound = k
      }
      i -= 1
    }
    matched.toVector
  }
}

/**
 * When [[SummarizationMiddleware]] starts folding old messages away.
 *
 * Two triggers rather than one because they measure differently: a token mark
 * tracks the context window itself, a message count tracks the conversation's
 * length.
 */
@Experimental
enum SummaryTrigger {

  /**
   * Fold once the request tops `max` tokens. This is the trigger a deployment
   * couples to its context window — usually just under it, so the reply still
   * fits.
   */
  case Tokens(max: Int)

  /**
   * Fold once the request carries more than `max` messages. Deterministic in
   * the conversation's length, so its behaviour does not move when a message
   * changes size.
   */
  case Messages(max: Int)

  // Runs for each case as it is built, so an invalid max throws IllegalArgumentException at
  // construction.
  this match {
    case SummaryTrigger.Tokens(max)   =>
      require(max >= 1, s"SummaryTrigger.Tokens: max must be at least 1, was $max")
    case SummaryTrigger.Messages(max) =>
      require(max >= 1, s"SummaryTrigger.Messages: max must be at least 1, was $max")
  }
}

/**
 * Where a [[SummarizationMiddleware]] has got to: the summary text it
 * wrote, and the id of the newest stored message the summary stands for.
 *
 * [[text]] is carried into every later request as a user message behind
 * [[SummarizationMiddleware.SummaryHeader]]; stored messages up to and
 * including the one named by [[throughMessageId]] are covered by that text,
 * so only what came after it is folded next time.
 */
@Experimental
final case class ConversationSummary private (
  text: String,
  throughMessageId: String
) {

  def withText(t: String): ConversationSummary = ConversationSummary(t, throughMessageId)

  def withThroughMessageId(id: String): ConversationSummary = ConversationSummary(text, id)
}

@Experimental
object ConversationSummary {

  def apply(text: String, throughMessageId: String): ConversationSummary =
    new ConversationSummary(text, throughMessageId)

  // Serialised through a plain mirror of the fields, since the summary's own
  // constructor is private.
  private final case class Wire(text: String, throughMessageId: String) derives ReadWriter

  given ReadWriter[ConversationSummary] =
    // The JSON shape is Wire's two fields. Renaming either field breaks already recorded state.
    summon[ReadWriter[Wire]].bimap[ConversationSummary](
      s => Wire(s.text, s.throughMessageId),
      w => ConversationSummary(w.text, w.throughMessageId)
    )
}
