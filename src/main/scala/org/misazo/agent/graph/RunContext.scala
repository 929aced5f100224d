package org.misazo.agent.graph

import org.misazo.agent.delegation.ChildRef
import org.misazo.annotation.Experimental
import org.misazo.llmconnect.model.{ TokenUsage, UsageSummary }
import org.misazo.trace.TraceContext
import org.misazo.types.Result

import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import scala.concurrent.duration.FiniteDuration

/**
 * The bounds of a run.
 *
 * @param maxTokens      the tokens the run may use; `None` for no bound
 * @param timeout        how long the run may take; `None` for no bound
 * @param maxConcurrency how many of its calls may run at once
 */
@Experimental
final case class RunBudgets(
  maxTokens: Option[Long] = None,
  timeout: Option[FiniteDuration] = None,
  maxConcurrency: Int = RunBudgets.DefaultMaxConcurrency
) {
  def withMaxTokens(n: Option[Long]): RunBudgets          = copy(maxTokens = n)
  def withTimeout(t: Option[FiniteDuration]): RunBudgets  = copy(timeout = t)
  def withMaxConcurrency(n: Int): RunBudgets              = copy(maxConcurrency = n)
}

@Experimental
object RunBudgets {

  /** The calls a run makes at once unless told otherwise. */
  val DefaultMaxConcurrency: Int = 4
}

/**
 * How one run is made.
 *
 * @param runId          the run's id; every `RunConfig()` gets a new one
 * @param tenantId       the tenant the run's thread belongs to
 * @param principal      whom the run acts for, passed on to its children
 * @param childRetention how many settled children's reports the run keeps
 */
@Experimental
final case class RunConfig(
  runId: RunId = RunId.random(),
  tenantId: Option[TenantId] = None,
  principal: Option[String] = None,
  budgets: RunBudgets = RunBudgets(),
  traceContext: Option[TraceContext] = None,
  childRetention: Int = RunConfig.DefaultChildRetention
) {
  def withRunId(id: RunId): RunConfig                         = copy(runId = id)
  def withTenantId(t: Option[TenantId]): RunConfig            = copy(tenantId = t)
  def withPrincipal(p: Option[String]): RunConfig             = copy(principal = p)
  def withBudgets(b: RunBudgets): RunConfig                   = copy(budgets = b)
  def withTraceContext(t: Option[TraceContext]): RunConfig    = copy(traceContext = t)
}

@Experimental
object RunConfig {

  /** The settled children's reports a run keeps unless told otherwise. */
  val DefaultChildRetention: Int = 64
}

/**
 * Where a task of a run stands: its thread, run, claim token (`None` when no store fences the run), task, and the
 * checkpoint it started from.
 */
@Experimental
final case class RunPosition(
  threadId: ThreadId,
  runId: RunId,
  fencingToken: Option[FencingToken],
  taskId: TaskId,
  checkpointId: String
)

/**
 * The usage ledger of one run: the tokens and cost of its model calls, its steps, and its children's usage. What was
 * added since the engine last committed is kept apart as [[pending]], so that the next commit records it.
 */
@Experimental
final class RunUsage private[graph] () {
  private val lock                      = new ReentrantLock()
  private var added: UsageSummary       = UsageSummary()
  private var steps: Long               = 0L
  private var children: Set[ThreadId]   = Set.empty
  private var counted: Set[ThreadId]    = Set.empty
  private var wasRefused: Boolean       = false

  /**
   * Runs `body` under the ledger's lock, so a budget read and the spend it admits are not interleaved with another
   * call's. The lock is re-entrant: `add`, `step` and `refuse` may be called inside.
   */
  def serialized[A](body: => A): A = withLock(lock)(body)

  /** Records that a call was refused because the budget was spent. */
  def refuse(): Unit = withLock(lock) { wasRefused = true }

  /** Records one call of `model`. */
  def add(model: String, usage: TokenUsage, cost: Option[Double]): Unit = withLock(lock) {
    val call = UsageSummary(usage.promptTokens.toLong, usage.completionTokens.toLong, cost.getOrElse(0.0))
    added = added.merge(call)
  }

  /** Records one step. */
  def step(): Unit = withLock(lock)(steps += 1)

  /** Adds the usage of the child thread `child`, once however often it is merged. */
  def merge(usage: UsageSummary, child: ThreadId): Unit = withLock(lock) {
    if (!counted(child)) {
      counted = counted + child
      children = children + child
      added = added.merge(usage)
    }
  }

  /** What was added, stepped and merged since the last [[committed]]. */
  def pending: RunUsage.Pending = withLock(lock)(RunUsage.Pending(added, steps, children))

  /** Marks everything pending as committed. */
  def committed(): Unit = withLock(lock) {
    added = UsageSummary()
    steps = 0L
    children = Set.empty
  }

  /** True once a call of the run was refused for its budget. */
  def refused: Boolean = withLock(lock)(wasRefused)
}

@Experimental
object RunUsage {

  /** Usage not yet committed: its tokens and cost, its steps, and the children whose usage it holds. */
  final case class Pending(usage: UsageSummary, steps: Long, children: Set[ThreadId])
}

/**
 * What a task of a run works with: its position and config, its usage ledger, its deadline, and the run's event sink
 * and effect journal. The engine builds one per task.
 *
 * @param incarnation the identity of this run's incarnation: a run restarted gets a fresh one
 * @param lineage     the lineage the task's effect records carry
 */
@Experimental
final class RunContext private[graph] (
  val config: RunConfig,
  val position: RunPosition,
  private[graph] val journal: EffectJournal,
  val usage: RunUsage,
  val deadline: Option[Instant],
  remaining: () => Option[Int],
  val incarnation: AnyRef,
  lineage: String,
  cancelled: () => Boolean,
  sink: RunContext.Sink
) {

  /** The steps the run may still take, when it is bounded. */
  def remainingSteps: Option[Int] = remaining()

  /** True once the run is cancelled; effects do not start after that. */
  def isCancelled: Boolean = cancelled()

  /** The task that owns the effects recorded here. */
  def effectOwner: TaskId = position.taskId

  /** The lineage of the effects recorded here. */
  def effectLineage: String = lineage

  /** The key of the effect `operation` of this thread, under the idempotency `base` and discriminated by `parts`. */
  def effectKey(base: IdempotencyKey, operation: String, parts: Seq[String]): EffectKey =
    EffectKey.derive(position.threadId, base, operation, parts)

  /** Forwards an event of a child run to this run's stream. */
  def nested(event: StreamEvent): Unit = sink.stream(event)

  /** Streams the start of the child run `ref` as the custom event `name`. */
  def childStarted(ref: ChildRef, name: String, version: Int, payload: ujson.Value): Unit =
    sink.stream(StreamEvent.Progress(name, version, payload))

  /** A custom event to store with the run's next commit. */
  private[graph] def emit(name: String, version: Int, payload: ujson.Value): Unit = sink.durable(name, version, payload)

  /** A custom event to stream only. */
  private[graph] def progress(name: String, version: Int, payload: ujson.Value): Unit =
    sink.stream(StreamEvent.Progress(name, version, payload))
}

@Experimental
object RunContext {

  /** Where a run's events go: durable ones into its next commit, streamed ones to its observer. */
  trait Sink {

    /** A custom event to commit with the run's next step. */
    def durable(name: String, version: Int, payload: ujson.Value): Unit

    /** An event for the run's observer only. */
    def stream(event: StreamEvent): Unit
  }

  /**
   * The effect journal of a run: in `store` under the claim `token`, fenced like every commit, or held in memory when
   * the run has no store to fence it.
   */
  private[graph] def journal(
    store: Option[Checkpointer],
    threadId: ThreadId,
    token: Option[FencingToken],
    fence: Option[(ThreadId, FencingToken)]
  ): EffectJournal =
    store.zip(token).fold[EffectJournal](EffectJournal.local()) { case (s, t) => new StoredJournal(s, threadId, t, fence) }

  /** Records read and written through a checkpointer; each write is a commit of that record alone. */
  private final class StoredJournal(store: Checkpointer, threadId: ThreadId, token: FencingToken, fence: Option[(ThreadId, FencingToken)])
      extends EffectJournal {
    def lookup(key: EffectKey): Result[Option[EffectRecord]] = store.effect(threadId, key)
    def write(record: EffectRecord): Result[Unit] =
      store.commit(threadId, Commit(token, None, Vector.empty, Vector(record), fence)).map(_ => ())
  }
}
