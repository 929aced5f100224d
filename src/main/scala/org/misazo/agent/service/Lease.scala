package org.misazo.agent.service

import org.misazo.agent.AgentId
import org.misazo.annotation.Experimental

import java.time.Instant
import scala.concurrent.duration.FiniteDuration

/**
 * A claim on one queue entry, valid while `token` is the entry's current lease; `stop` is the stop
 * the entry's attempt has been asked to observe, reported with every lease.
 */
@Experimental
final case class Lease(entryId: EntryId, token: LeaseToken, holder: String, expiresAt: Instant, stop: Option[StopRequest])

/** An entry [[RunQueue.take]] leased; `expiredLease` is true when an earlier holder's lease had lapsed on it. */
@Experimental
final case class LeasedEntry(entry: QueueEntry, lease: Lease, expiredLease: Boolean)

/** What a consumer asks [[RunQueue.take]] for: an entry of one of `agents`, not in `skip`, leased for `ttl`. */
@Experimental
final case class TakeRequest(holder: String, agents: Set[AgentId], ttl: FiniteDuration, skip: Set[EntryId])

@Experimental
object TakeRequest {

  /** The most entry ids a consumer sends in `skip`. */
  val MaxSkip: Int = 256
}
