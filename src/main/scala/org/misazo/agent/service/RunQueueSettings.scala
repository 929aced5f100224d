package org.misazo.agent.service

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result

import scala.concurrent.duration._

/**
 * The lease a worker holds on its ticket: how long the lease lasts before it can be reclaimed (`ttl`), and how often
 * the holder renews it (`renewEvery`, which must be shorter than `ttl`). Construct via [[LeasePolicy.apply]]
 * (throws) or [[LeasePolicy.of]] (returns `Either`); the case class constructor is not callable outside this file.
 */
@Experimental
final case class LeasePolicy private (ttl: FiniteDuration, renewEvery: FiniteDuration) {
  /**
   * Goes through apply, so it throws when the result breaks the rules: default.withTtl(5.seconds)
   * keeps renewEvery at 10s and fails.
   */
  def withTtl(t: FiniteDuration): LeasePolicy          = LeasePolicy(t, renewEvery)
  def withRenewEvery(r: FiniteDuration): LeasePolicy   = LeasePolicy(ttl, r)
}

@Experimental
object LeasePolicy {
  private def problems(ttl: FiniteDuration, renewEvery: FiniteDuration): List[String] = List(
    Option.when(ttl.length <= 0)(s"ttl must be positive, was $ttl"),
    Option.when(renewEvery.length <= 0)(s"renewEvery must be positive, was $renewEvery"),
    Option.when(ttl.length > 0 && renewEvery.length > 0 && renewEvery >= ttl)(
      s"renewEvery ($renewEvery) must be shorter than ttl ($ttl)"
    )
  ).flatten

  def apply(ttl: FiniteDuration = 30.seconds, renewEvery: FiniteDuration = 10.seconds): LeasePolicy = {
    val found = problems(ttl, renewEvery)
    // All violations are reported together, joined by "; ", in an IllegalArgumentException.
    require(found.isEmpty, found.mkString("; "))
    new LeasePolicy(ttl, renewEvery)
  }

  /** As [[apply]] but returning the violations as `ValidationError("queue.lease", ...)` instead of throwing. */
  def of(ttl: FiniteDuration = 30.seconds, renewEvery: FiniteDuration = 10.seconds): Result[LeasePolicy] =
    problems(ttl, renewEvery) match {
      case Nil      => Right(new LeasePolicy(ttl, renewEvery))
      case problems => Left(ValidationError("queue.lease", problems))
    }

  /**
   * The defaults 30s/10s pass the checks, so this never throws at object initialisation.
   */
  val default: LeasePolicy = apply()
}

/**
 * The settings for a run queue: how many attempts a ticket gets, how long a ticket lives, and the lease parameters
 * reclamation uses. See [[org.misazo.agent.service.LeasePolicy]] for the lease rules (`renewEvery` shorter than
 * `ttl`).
 */
@Experimental
final case class RunQueueSettings private (
  maxAttempts: Int,
  ticketLifetime: FiniteDuration,
  lease: LeasePolicy
) {
  /**
   * These copies re-run apply's checks and throw on invalid input.
   */
  def withMaxAttempts(n: Int): RunQueueSettings               = RunQueueSettings(n, ticketLifetime, lease)
  def withTicketLifetime(t: FiniteDuration): RunQueueSettings = RunQueueSettings(maxAttempts, t, lease)
  def withLease(l: LeasePolicy): RunQueueSettings             = RunQueueSettings(maxAttempts, ticketLifetime, l)
}

@Experimental
object RunQueueSettings {
  val DefaultMaxAttempts: Int                = 5
  val DefaultTicketLifetime: FiniteDuration  = 24.hours

  /**
   * The lease is not checked here, and no rule ties ticketLifetime to the lease ttl.
   */
  private def problems(maxAttempts: Int, ticketLifetime: FiniteDuration): List[String] = List(
    Option.when(maxAttempts < 1)(s"maxAttempts must be at least 1, was $maxAttempts"),
    Option.when(ticketLifetime.length <= 0)(s"ticketLifetime must be positive, was $ticketLifetime")
  ).flatten

  def apply(
    maxAttempts: Int = DefaultMaxAttempts,
    ticketLifetime: FiniteDuration = DefaultTicketLifetime,
    lease: LeasePolicy = LeasePolicy.default
  ): RunQueueSettings = {
    val found = problems(maxAttempts, ticketLifetime)
    require(found.isEmpty, found.mkString("; "))
    new RunQueueSettings(maxAttempts, ticketLifetime, lease)
  }

  def of(
    maxAttempts: Int = DefaultMaxAttempts,
    ticketLifetime: FiniteDuration = DefaultTicketLifetime,
    lease: LeasePolicy = LeasePolicy.default
  ): Result[RunQueueSettings] =
    problems(maxAttempts, ticketLifetime) match {
      case Nil      => Right(new RunQueueSettings(maxAttempts, ticketLifetime, lease))
      // Every violation is returned, not just the first.
      case problems => Left(ValidationError("queue", problems))
    }

  val default: RunQueueSettings = apply()
}
