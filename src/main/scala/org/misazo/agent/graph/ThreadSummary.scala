package org.misazo.agent.graph

import org.misazo.annotation.Experimental

import java.time.Instant

/**
 * One thread as a listing reports it: enough to present and to filter, never the
 * conversation itself.
 *
 * @param checkpointId
 *   the thread's current head checkpoint; `updatedAt` answers how recently this row changed, not where the thread
 *   stands
 */
@Experimental
final case class ThreadSummary private (
  threadId: ThreadId,
  tenantId: Option[TenantId],
  agent: String,
  status: ThreadStatus,
  checkpointId: String,
  metadata: ThreadMetadata,
  updatedAt: Instant
) {

  def withStatus(s: ThreadStatus): ThreadSummary         = copy(status = s)
  def withMetadata(m: ThreadMetadata): ThreadSummary     = copy(metadata = m)
  /**
   * This also moves the row's cursor, which is built from updatedAt and threadId.
   */
  def withUpdatedAt(at: Instant): ThreadSummary          = copy(updatedAt = at)

  /** The position that resumes paging after this row */
  def cursor: ThreadCursor = ThreadCursor(updatedAt, threadId)
}

object ThreadSummary {

  /**
   * Adds no validation of its own; metadata arrives already checked by ThreadMetadata.
   */
  def apply(
    threadId: ThreadId,
    tenantId: Option[TenantId],
    agent: String,
    status: ThreadStatus,
    checkpointId: String,
    metadata: ThreadMetadata,
    updatedAt: Instant
  ): ThreadSummary =
    new ThreadSummary(threadId, tenantId, agent, status, checkpointId, metadata, updatedAt)
}
