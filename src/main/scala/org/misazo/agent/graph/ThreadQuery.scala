package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result

import java.time.Instant

/**
 * How a [[ThreadListStore]] selects threads
 *
 * @param tenantId
 *   which tenant to list over. `None` lists the unscoped threads; never cross-tenant
 * @param status
 *   only threads at `status`, or every status when `None`
 * @param agent
 *   only threads of `agent`, or every agent when `None`
 * @param metadata
 *   only threads whose metadata holds every one of these entries exactly
 * @param updatedSince
 *   only threads whose `updatedAt` is at or after this instant
 * @param after
 *   only threads ordered strictly after this position; `None` starts from the most recently updated
 * @param limit
 *   how many summaries one page may hold: 1 to `MaxLimit`, never clamped
 */
@Experimental
final case class ThreadQuery private (
  tenantId: Option[TenantId],
  status: Option[ThreadStatus],
  agent: Option[String],
  metadata: ThreadMetadata,
  updatedSince: Option[Instant],
  after: Option[ThreadCursor],
  limit: Int
) {

  def withTenantId(t: TenantId): ThreadQuery   = copy(tenantId = Some(t))
  def withTenantId(t: Option[TenantId]): ThreadQuery = copy(tenantId = t)
  def withStatus(s: ThreadStatus): ThreadQuery = copy(status = Some(s))
  def withStatus(s: Option[ThreadStatus]): ThreadQuery = copy(status = s)
  def withAgent(a: String): ThreadQuery        = copy(agent = Some(a))
  def withAgent(a: Option[String]): ThreadQuery  = copy(agent = a)
  def withMetadata(m: ThreadMetadata): ThreadQuery = copy(metadata = m)
  def withUpdatedSince(at: Instant): ThreadQuery        = copy(updatedSince = Some(at))
  def withUpdatedSince(at: Option[Instant]): ThreadQuery  = copy(updatedSince = at)
  def withAfter(cursor: ThreadCursor): ThreadQuery         = copy(after = Some(cursor))
  def withAfter(cursor: Option[ThreadCursor]): ThreadQuery   = copy(after = cursor)
  /**
   * The only wither that revalidates, since limit is the only field with a range; an out-of-range
   * n throws IllegalArgumentException.
   */
  def withLimit(n: Int): ThreadQuery               = ThreadQuery.checked(copy(limit = n))

  /**
   * `updatedSince` includes the instant it names, and a tag the stored row lacks matches nothing
   */
  def matches(thread: ThreadSummary): Boolean =
    // Plain equality on tenantId: a None query sees only unscoped rows, and a Some query never
    // sees them. after and limit play no part here.
    thread.tenantId == tenantId &&
      status.forall(_ == thread.status) &&
      agent.forall(_ == thread.agent) &&
      thread.metadata.matches(metadata) &&
      updatedSince.forall(at => !thread.updatedAt.isBefore(at))
}

object ThreadQuery {

  /** The most summaries one page may hold */
  val MaxLimit = 500

  /**
   * Must stay within 1 to MaxLimit, or every apply relying on the default throws.
   */
  val DefaultLimit = 50

  def apply(
    tenantId: Option[TenantId],
    status: Option[ThreadStatus] = None,
    agent: Option[String] = None,
    metadata: ThreadMetadata = ThreadMetadata.empty,
    updatedSince: Option[Instant] = None,
    after: Option[ThreadCursor] = None,
    limit: Int = DefaultLimit
  ): ThreadQuery = checked(new ThreadQuery(tenantId, status, agent, metadata, updatedSince, after, limit))

  /** The limit the stores accept, as a value */
  def checkLimit(limit: Int): Result[Int] =
    // Both ends are inclusive: 1 and 500 pass, 0 and 501 fail.
    Either.cond(
      limit >= 1 && limit <= MaxLimit,
      limit,
      ValidationError("limit", s"must be 1 to $MaxLimit, was $limit")
    )

  private def checked(query: ThreadQuery): ThreadQuery = {
    // Turns the Left into an exception so apply and withLimit fail at once; checkLimit is the
    // non-throwing form.
    checkLimit(query.limit).left.foreach(e => throw new IllegalArgumentException(e.message))
    query
  }
}
