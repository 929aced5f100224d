package org.misazo.agent.service

import org.misazo.agent.AgentId
import org.misazo.agent.graph.{ RunConfig, RunId, TenantId, ThreadId }
import org.misazo.annotation.Experimental
import org.misazo.trace.TraceContext

import java.time.Instant

/**
 * The caller-facing view of one queue entry, as a backend read it.
 *
 * `position` is the entry's place in its thread's queue (0 = the active entry) while it is open;
 * `stopRequest` is the stop its in-flight attempt has been asked to observe.
 */
@Experimental
final case class QueueEntry private (
  id: EntryId,
  threadId: ThreadId,
  agentId: AgentId,
  tenantId: Option[TenantId],
  input: QueuedInput,
  policy: BusyThreadPolicy,
  submissionKey: Option[SubmissionKey],
  maxAttempts: Int,
  traceContext: Option[TraceContext],
  submittedAt: Instant,
  attempts: Vector[Attempt],
  admitted: Boolean,
  leaseHolder: Option[String],
  leaseExpiresAt: Option[Instant],
  outcome: Option[EntryOutcome],
  closedAt: Option[Instant],
  closedAtSeq: Option[Long],
  position: Option[Int],
  stopRequest: Option[StopRequest]
) {

  /** True until the entry has a terminal outcome. */
  def isOpen: Boolean = outcome.isEmpty

  /** The run ids of every attempt made at this entry. */
  def runIds: Set[RunId] = attempts.iterator.map(_.runId).toSet

  /** The configuration an attempt of this entry runs under as `runId`: the entry's tenant and trace. */
  def attemptConfig(runId: RunId): RunConfig =
    RunConfig(tenantId = tenantId, runId = runId, traceContext = traceContext)
}

@Experimental
object QueueEntry {

  /** Backend-internal factory: the view of a stored entry, fields in declaration order. */
  private[misazo] val stored = new QueueEntry(_, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _, _)
}

/** One attempt at an entry: the run it started as, when, and under which lease holder. */
@Experimental
final case class Attempt(runId: RunId, startedAt: Instant, holder: String)

/** What [[RunQueue.recordAttempt]] did with a claimed entry. */
@Experimental
enum AttemptStart {

  /** The attempt was recorded; `entry` lists it last. */
  case Recorded(entry: QueueEntry)

  /** The entry has used its attempt budget; nothing was recorded. */
  case Exhausted(entry: QueueEntry)

  /** The entry's thread was deleted: the entry is closed as cancelled and must not run. */
  case ThreadDeleted(entry: QueueEntry)
}
