package org.misazo.agent.service

import org.misazo.agent.AgentId
import org.misazo.agent.graph.{ TenantId, ThreadId }
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.trace.TraceContext
import org.misazo.types.Result

/**
 * One request submitted to the [[RunQueue]]: run agent `agentId` against
 * `threadId` with `input`, under `tenantId`. How a thread that is already running
 * is handled is decided by `policy` — wait its turn, bring the request to the
 * running agent, or cancel the run and start this one. `submissionKey` makes
 * submitting twice with the same key behave as one submission.
 *
 * Construct with [[Submission.apply]] (panics on a `maxAttempts` below 1) or
 * [[Submission.of]] (returns that as a [[ValidationError]]), and adjust only via
 * the `with*` methods, which validate the same way — `submissionKey` changes
 * only when set explicitly, not as a side effect of adjusting something else.
 */
@Experimental
final case class Submission private (
  threadId: ThreadId,
  agentId: AgentId,
  tenantId: Option[TenantId],
  input: QueuedInput,
  policy: BusyThreadPolicy,
  submissionKey: Option[SubmissionKey],
  maxAttempts: Int,
  traceContext: Option[TraceContext]
) {

  /** This submission, now run under tenant `t` (use the `Option` overload to drop one). */
  def withTenantId(t: TenantId): Submission = withTenantId(Some(t))

  /** This submission under tenant `t`, or under none for `None`. */
  def withTenantId(t: Option[TenantId]): Submission =
    // Arguments are in `apply` order (`input` before `tenantId`). This re-runs `maxAttempts`
    // validation and keeps `submissionKey` unchanged.
    Submission(threadId, agentId, input, t, policy, submissionKey, maxAttempts, traceContext)

  /** This submission with its busy-thread `policy` changed to `p`. */
  def withPolicy(p: BusyThreadPolicy): Submission =
    Submission(threadId, agentId, input, tenantId, p, submissionKey, maxAttempts, traceContext)

  /** This submission keyed by `k`, so re-submitting with the same key is a no-op. */
  def withSubmissionKey(k: SubmissionKey): Submission = withSubmissionKey(Some(k))

  /** This submission with `submissionKey` set to `k` — `None` clears it, which is what an unconditional pass-through wants. */
  def withSubmissionKey(k: Option[SubmissionKey]): Submission =
    Submission(threadId, agentId, input, tenantId, policy, k, maxAttempts, traceContext)

  /** This submission retried up to `n` total attempts on failure. */
  def withMaxAttempts(n: Int): Submission =
    // This goes through `apply`, so `n` below 1 throws `IllegalArgumentException` here rather than
    // returning an error. The same check runs on every other `with*` call too.
    Submission(threadId, agentId, input, tenantId, policy, submissionKey, n, traceContext)

  /** This submission carrying `c` as its trace context. */
  def withTraceContext(c: TraceContext): Submission = withTraceContext(Some(c))

  /** This submission with or without a trace context — the unconditional pass-through `withTraceContext(TraceContext)` cannot be. */
  def withTraceContext(c: Option[TraceContext]): Submission =
    Submission(threadId, agentId, input, tenantId, policy, submissionKey, maxAttempts, c)

  /**
   * Equal to `other` on everything but `maxAttempts` and `traceContext`, with
   * `input` compared by its JSON form rather than `==`.
   */
  def sameAs(other: Submission): Boolean =
    // `maxAttempts` and `traceContext` are ignored, so two submissions that differ only in retry
    // budget or tracing count as the same. `input` is compared by its JSON form, so distinct
    // values with identical JSON also match.
    threadId == other.threadId &&
      agentId == other.agentId &&
      tenantId == other.tenantId &&
      QueuedInput.toJson(input) == QueuedInput.toJson(other.input) &&
      policy == other.policy &&
      submissionKey == other.submissionKey
}

// Companion: the validating constructors and the pure field-problems check both
// route through.
@Experimental
object Submission {

  /**
   * Everything wrong with these values, one finding per clause. Pure (no
   * exceptions, no `Result`) so [[apply]] can panic and [[of]] can return a
   * [[ValidationError]] from the same findings.
   */
  private def problems(maxAttempts: Int): List[String] =
    // The result has at most one entry. For example, `maxAttempts = 0` yields one message and `3`
    // yields an empty list, so an empty list means valid.
    Option.when(maxAttempts < 1)(s"maxAttempts must be at least 1, was $maxAttempts").toList

  /**
   * A submission eligible for retry and termination (defaults to
   * [[RunQueueSettings.DefaultMaxAttempts]]).
   *
   * @throws IllegalArgumentException if `maxAttempts` is below `1`. Use [[of]] for a non-panicking path.
   */
  def apply(
    threadId: ThreadId,
    agentId: AgentId,
    input: QueuedInput,
    tenantId: Option[TenantId] = None,
    policy: BusyThreadPolicy = BusyThreadPolicy.Reject,
    submissionKey: Option[SubmissionKey] = None,
    maxAttempts: Int = RunQueueSettings.DefaultMaxAttempts,
    traceContext: Option[TraceContext] = None
  ): Submission = {
    val found = problems(maxAttempts)
    // `require` throws `IllegalArgumentException`, with all findings joined by "; " as its
    // message.
    require(found.isEmpty, found.mkString("; "))
    // The constructor takes `tenantId` before `input`, while `apply` and `of` take `input` third.
    // Positional arguments here must follow the constructor order, not the factory order.
    new Submission(threadId, agentId, tenantId, input, policy, submissionKey, maxAttempts, traceContext)
  }

  /**
   * A submission eligible for retry and termination (defaults to
   * [[RunQueueSettings.DefaultMaxAttempts]]), returning a [[ValidationError]] on
   * invalid input instead of throwing.
   */
  def of(
    threadId: ThreadId,
    agentId: AgentId,
    input: QueuedInput,
    tenantId: Option[TenantId] = None,
    policy: BusyThreadPolicy = BusyThreadPolicy.Reject,
    submissionKey: Option[SubmissionKey] = None,
    maxAttempts: Int = RunQueueSettings.DefaultMaxAttempts,
    traceContext: Option[TraceContext] = None
  ): Result[Submission] = {
    val found = problems(maxAttempts)
    // All findings go into one `ValidationError` under the field name "submission", and nothing is
    // thrown.
    if (found.nonEmpty) Left(ValidationError("submission", found))
    else Right(new Submission(threadId, agentId, tenantId, input, policy, submissionKey, maxAttempts, traceContext))
  }
}

/**
 * What `submit` told the caller.
 *
 *   - `position` — `Some(n)` when the entry is now waiting `n`th (0 = the front),
 *     so the caller can say where they are in the running; `None` when it is not
 *     (an input was delivered, another entry absorbed it, or the backend does not
 *     track position).
 *   - `existing` — the command was already queued, so this `submit` was absorbed by it.
 *
 * @param interrupted
 *   The `Running` entries the call stepped aside — cancelled to run `entryId`, or
 *   to relay into it. An empty vector is the common case; the caller owes a
 *   terminal outcome to each, so it must not have to watch a thread to find out.
 */
@Experimental
final case class Ticket(
  entryId: EntryId,
  threadId: ThreadId,
  position: Option[Int],
  existing: Boolean,
  interrupted: Vector[QueueEntry] = Vector.empty
)
