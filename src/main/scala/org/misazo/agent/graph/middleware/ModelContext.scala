package org.misazo.agent.graph.middleware

import org.misazo.agent.AgentId
import org.misazo.agent.events.{ AgentEvents, CallUsage, ModelCallCompleted }
import org.misazo.agent.graph.toolloop.ToolLoop
import org.misazo.agent.graph.{ RunContext, ThreadState }
import org.misazo.annotation.Experimental
import org.misazo.context.ConversationTokenCounter
import org.misazo.error.{ LLMError, NonRecoverableError }
import org.misazo.llmconnect.LLMClient
import org.misazo.llmconnect.model._
import org.misazo.toolapi.ToolFunction
import org.misazo.types.ProviderModelTypes.ProviderId
import org.misazo.types.Result
import org.slf4j.LoggerFactory

import scala.util.Try

/**
 * The per-call view a model call shares with the loop around it: the budget, the events, the usage ledger.
 *
 * Field by field: `run` carries the usage ledger and the event emitter, `state` is read for the tokens the run has
 * used, `agent` stamps the emitted events.
 *
 * A model written against [[LLMClient]] is adapted by [[accounted]]: wrapped in a client that records the usage of
 * each call and refuses the call made once the budget is spent.
 */
@Experimental
final class ModelContext private[agent] (
  val run: RunContext,
  val state: ThreadState,
  agent: AgentId
) {

  def accounted(client: LLMClient): LLMClient = new ModelContext.Accounted(client, this)

  /**
   * Record one model call's usage against the run's ledger and emit a `ModelCallCompleted`.
   *
   * Recorded as attempt 0, so it does not advance the run's step count.
   */
  def recordUsage(model: String, usage: TokenUsage, estimatedCost: Option[Double] = None): Unit =
    record(model, Some(usage), estimatedCost, 0, 0, usage, None, Nil)

  /** A model call the loop made; an attempt above zero also counts as a step. Missing usage is charged as an estimate. */
  private[agent] def recordCall(
    completion: Completion,
    attempt: Int,
    request: Seq[Message],
    definitions: => Seq[String],
    provider: Option[ProviderId]
  ): Unit =
    record(
      completion.model,
      completion.usage,
      completion.estimatedCost,
      attempt,
      Option(completion.message).flatMap(m => Option(m.toolCalls)).fold(0)(_.size),
      completion.usage.getOrElse(ModelContext.estimated(completion, request, definitions)),
      provider,
      ModelContext.nonNull(completion.adjustments).toList
    )

  /**
   * Run an attempt only while the run has budget left for it. The token budget is read and the attempt made under
   * [[org.misazo.agent.graph.RunUsage.serialized]], so two slots sharing a run cannot both read the budget before either
   * records the spend and exceed it.
   *
   * Reads the run's budgets from `run.config`.
   */
  private[agent] def admitted[A](call: => Result[A]): Result[A] =
    run.config.budgets.maxTokens match {
      // With no token budget there is no lock and no token count; the call runs directly.
      case None => call
      case Some(budget) =>
        run.usage.serialized {
          ToolLoop.runTokens(state, run).flatMap { used =>
            // The check runs before the spend is known, so one admitted call can overshoot. With a
            // budget of 1000, a run at 999 is admitted and a run at 1000 is refused.
            if (used < budget) call
            else {
              run.usage.refuse()
              Left(ModelContext.TokenLimitRefused(used, budget))
            }
          }
        }
    }

  private def record(
    model: String,
    usage: Option[TokenUsage],
    cost: Option[Double],
    attempt: Int,
    toolCalls: Int,
    charged: TokenUsage,
    provider: Option[ProviderId],
    adjustments: List[RequestAdjustment]
  ): Unit = {
    // The ledger is charged the estimate when usage is missing, while the event below carries only
    // the reported usage (None in that case).
    run.usage.add(model, charged, cost)
    if (attempt > 0) run.usage.step()
    AgentEvents.ModelCallCompleted.emit(
      run,
      ModelCallCompleted(
        agent = AgentId.value(agent),
        model = model,
        attempt = attempt,
        toolCalls = toolCalls,
        usage = usage.map(CallUsage.fromTokenUsage),
        estimatedCost = cost,
        provider = provider,
        adjustments = adjustments
      )
    )
  }
}

@Experimental
object ModelContext {

  private val logger = LoggerFactory.getLogger(getClass)
  /**
   * Opened once, on first use. If it cannot be opened, every message falls back to the opaque
   * estimate of its text.
   */
  private lazy val counter: Option[ConversationTokenCounter] =
    ConversationTokenCounter.openAI().toOption

  private[agent] def estimated(
    completion: Completion,
    request: Seq[Message],
    definitions: => Seq[String]
  ): TokenUsage = {
    val usage = Try {
      val answer =
        Try {
          // Tool calls present only on the completion are copied onto the answer so the estimate
          // counts them.
          if (nonNull(completion.message.toolCalls).isEmpty && nonNull(completion.toolCalls).nonEmpty)
            completion.message.withToolCalls(nonNull(completion.toolCalls))
          else completion.message
        }.getOrElse(completion.message)
      // Both sides are at least 1, so an estimate never charges zero. An empty request with no
      // definitions charges 1 in.
      val in  = math.max(1, nonNull(request).map(tokens).sum + nonNull(definitions).map(d => tokens(UserMessage(d))).sum)
      val out = math.max(1, tokens(answer))
      TokenUsage(in, out, in + out)
    }.getOrElse(TokenUsage(1, 1, 2))
    logger.debug(
      s"model '${completion.model}' reported no usage: charged an estimated ${usage.promptTokens} in, ${usage.completionTokens} out"
    )
    usage
  }

  /**
   * Fallback order per message: the counter, then an estimate from the text, then 1.
   */
  private def tokens(message: Message): Int =
    counter
      .flatMap(c => Try(c.countMessage(message)).toOption)
      .orElse(Try(ConversationTokenCounter.estimateOpaqueTokens(text(message))).toOption)
      .getOrElse(1)

  /**
   * A null sequence becomes empty, and null elements are dropped.
   */
  private def nonNull[A](items: Seq[A]): Seq[A] = Option(items).getOrElse(Nil).filter(_ != null)

  private def text(message: Message): String = {
    def str(s: String): String = Option(s).getOrElse("")

    message match {
      case assistant: AssistantMessage =>
        val calls = nonNull(assistant.toolCalls).flatMap(c => List(str(c.name), Option(c.arguments).fold("")(_.render())))
        val thoughts = nonNull(assistant.thinking).map {
          case ThinkingBlock.Text(thought, _) => str(thought)
          case ThinkingBlock.Redacted(data)   => str(data)
          case ThinkingBlock.Opaque(_, data)  => str(data)
        }
        (str(assistant.content) +: (calls ++ thoughts)).mkString
      case other => str(other.content)
    }
  }

  /**
   * The definitions this request sends: the declared tools and the declared output schema. A tool whose definition
   * cannot be produced or serialised contributes nothing.
   */
  private[agent] def definitions(tools: Seq[ToolFunction[_, _]], format: Option[ResponseFormat]): Seq[String] = {
    // A tool whose definition fails to render is dropped rather than failing the estimate.
    val defined = nonNull(tools).flatMap(t => Try(t.toOpenAITool(strict = false).render()).toOption)
    val schema = Try(
      Option(format).flatten.collect {
        // Only a JSON schema format contributes, as its name followed by the rendered schema.
        case ResponseFormat.JsonSchema(schema, name, _) => Option(name).getOrElse("") + Option(schema).fold("")(_.render())
      }
    ).toOption.flatten
    defined ++ schema
  }

  /** A model call refused because the run had already used its token budget. */
  private[agent] final case class TokenLimitRefused(used: Long, budget: Long) extends LLMError with NonRecoverableError {
    def message = s"model call refused: the run has used $used tokens of its budget of $budget"
  }

  /**
   * A client that records the usage of each call against the run and refuses the call made once the run's token
   * budget is spent. Each call is checked and made under the run's usage lock.
   */
  private final class Accounted(client: LLMClient, context: ModelContext) extends LLMClient {

    def complete(conversation: Conversation, options: CompletionOptions): Result[Completion] =
      // The whole `recorded(...)` expression is passed by name, so the underlying client is called
      // only inside `admitted`: after the budget check and under the usage lock. A refused call
      // never reaches the provider.
      context.admitted(recorded(conversation, options, client.complete(conversation, options)))

    def streamComplete(
      conversation: Conversation,
      options: CompletionOptions,
      onChunk: StreamedChunk => Unit
    ): Result[Completion] =
      context.admitted(recorded(conversation, options, client.streamComplete(conversation, options, onChunk)))

    /**
     * Metadata calls are delegated without a budget check or recording.
     */
    def getContextWindow(): Int    = client.getContextWindow()
    def getReserveCompletion(): Int = client.getReserveCompletion()
    override def validate(): Result[Unit]    = client.validate()
    override def providerId: Option[ProviderId] = client.providerId

    private def recorded(
      conversation: Conversation,
      options: CompletionOptions,
      result: Result[Completion]
    ): Result[Completion] = {
      // Only a successful completion is recorded, as attempt 0, so it never advances the step
      // count. A failed call charges nothing.
      result.foreach { completion =>
        context.recordCall(
          completion,
          attempt = 0,
          request = conversation.messages,
          definitions = ModelContext.definitions(options.tools, options.responseFormat),
          provider = client.providerId
        )
      }
      result
    }
  }
}
