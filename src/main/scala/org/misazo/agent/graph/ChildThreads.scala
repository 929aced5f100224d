package org.misazo.agent.graph

import org.misazo.agent.AgentId
import org.misazo.agent.graph.middleware.GuardrailBlocked
import org.misazo.annotation.Experimental
import org.misazo.error.LLMError
import org.misazo.trace.TraceContext

import upickle.default._

import java.time.Instant

/**
 * The "fork certificate" of a child run — why a thread that isn't an
 * entry point exists, and how deep in the delegation tree it sits.
 *
 * Read the type as it's spelled: a `RunOrigin` *for* a thread: who spawned
 * it (`parent`), which delegation call created it (`call`), which sub-graph
 * it runs (`agent`), when it started, how deep it nests (`depth`).
 *
 * `depth` counts the nesting: a root spawn is depth 1, delegating again is 2.
 * It must be at least 1.
 */
@Experimental
final case class RunOrigin private (
  parent: ThreadId,
  call: IdempotencyKey,
  agent: AgentId,
  startedAt: Instant,
  depth: Int,
  trace: Option[TraceContext] = None
) {
  def withParent(p: ThreadId): RunOrigin             = copy(parent = p)
  def withCall(c: IdempotencyKey): RunOrigin         = copy(call = c)
  def withAgent(a: AgentId): RunOrigin               = copy(agent = a)
  def withStartedAt(at: Instant): RunOrigin          = copy(startedAt = at)
  /**
   * Goes through apply rather than copy so the depth >= 1 check runs again; an invalid depth
   * throws here instead of being stored.
   */
  def withDepth(d: Int): RunOrigin                   = RunOrigin(parent, call, agent, startedAt, d, trace)
  def withTrace(t: TraceContext): RunOrigin          = copy(trace = Some(t))
  def withTrace(t: Option[TraceContext]): RunOrigin  = copy(trace = t)
}

object RunOrigin {
  def apply(
    parent: ThreadId,
    call: IdempotencyKey,
    agent: AgentId,
    startedAt: Instant,
    depth: Int = 1,
    trace: Option[TraceContext] = None
  ): RunOrigin = {
    // A depth of 0 or below throws IllegalArgumentException, so every RunOrigin built through
    // apply has depth of at least 1.
    require(depth >= 1, s"depth must be at least 1, was $depth")
    new RunOrigin(parent, call, agent, startedAt, depth, trace)
  }

  def apply(
    parent: ThreadId,
    call: IdempotencyKey,
    agent: AgentId,
    startedAt: Instant,
    depth: Int
  ): RunOrigin =
    // Forwards with no trace context; depth still goes through the check above.
    apply(parent, call, agent, startedAt, depth, None)

  // `Instant` codec scoped to this object so the macro-derived `ReadWriter` sees it.
  private given ReadWriter[Instant] =
    // Stored as ISO-8601 text from Instant.toString. Instant.parse throws on text it cannot read,
    // so a malformed timestamp fails the whole read.
    readwriter[String].bimap[Instant](_.toString, Instant.parse)

  given ReadWriter[RunOrigin] = macroRW
}

/**
 * A live, navigable child of a parent run — one spawned child subgraph,
 * with its fork certificate (`origin`) and the id of the checkpoint it
 * was read from (`latest`).
 *
 * Built `.of`-from a `Checkpoint` whose `origin` is set; a checkpoint
 * without an origin yields no child.
 */
@Experimental
final case class ChildThread(
  threadId: ThreadId,
  origin: RunOrigin,
  status: CheckpointStatus,
  latest: String,
  updatedAt: Instant
)

object ChildThread {
  /**
   * This is repeated because the RunOrigin codec is private to that object and not visible here.
   */
  private given ReadWriter[Instant] =
    readwriter[String].bimap[Instant](_.toString, Instant.parse)

  given ReadWriter[ChildThread] = macroRW

  def of(checkpoint: Checkpoint): Option[ChildThread] =
    // None when the checkpoint has no origin. latest takes the checkpoint id, and updatedAt takes
    // that checkpoint's createdAt.
    checkpoint.origin.map { origin =>
      ChildThread(
        threadId = ThreadId(checkpoint.threadId),
        origin = origin,
        status = checkpoint.status,
        latest = checkpoint.id,
        updatedAt = checkpoint.createdAt
      )
    }
}

/**
 * How a run ended: answered, bounded out by a limit, blocked by a
 * guardrail, rejected by an output validator, or failed.
 */
@Experimental
enum RunOutcome derives ReadWriter {

  /** The run produced an answer. */
  case Answered

  /** The run was bounded out by the step limit before it finished. */
  case StepLimitReached

  /** The run was bounded out by the token budget before it finished. */
  case TokenLimitReached

  /** The run was blocked by input/output guardrail `guardrail`, citing `reason`. */
  case Blocked(guardrail: String, reason: String)

  /** An output validator rejected the output — `errors` is the cited evidence. */
  case OutputInvalid(errors: Vector[String])

  /** Any other failure — `kind` is the error's simple class name, `message` its message. */
  case Failed(kind: String, message: String)
}

object RunOutcome {

  /**
   * Map a terminal failure reason to the verdict it implies: a guardrail
   * block, a validator rejection, or a plain failure. Total across every
   * `LLMError`.
   */
  private[agent] def blocked(error: LLMError): RunOutcome = error match {
    // The final catch-all makes this total: anything that is neither a guardrail block nor a
    // validator rejection becomes Failed.
    case g: GuardrailBlocked               => RunOutcome.Blocked(g.guardrail, g.reason)
    case GraphError.OutputInvalid(errors)  => RunOutcome.OutputInvalid(errors)
    case other                             => failed(other)
  }

  private[agent] def failed(error: LLMError): RunOutcome =
    // kind is the runtime subclass's simple name, not LLMError.
    RunOutcome.Failed(error.getClass.getSimpleName, error.message)
}
