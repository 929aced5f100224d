package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result

import java.util.concurrent.locks.Lock
import scala.concurrent.duration.FiniteDuration

/** Runs `body` holding `lock`, and releases it however `body` ends; exceptions, interrupts included, propagate. */
def withLock[A](lock: Lock)(body: => A): A = {
  lock.lock()
  try body
  finally lock.unlock()
}

/** How replay may treat an effect: run once in a transaction, checked by observation, or neither. */
@Experimental
enum ReplaySupport {
  case Transactional, Verifiable, Unverifiable
}

/**
 * What a thread keeps of its history. Every bound is optional; `None` keeps everything on that count.
 *
 * @param maxAge         checkpoints older than this are dropped, except a thread's latest
 * @param maxCheckpoints the newest this many checkpoints are kept
 * @param maxEvents      the newest this many events are kept
 */
@Experimental
final case class RetentionPolicy private (
  maxAge: Option[FiniteDuration],
  maxCheckpoints: Option[Int],
  maxEvents: Option[Int]
)

@Experimental
object RetentionPolicy {

  /** The policy with these bounds; an invalid bound throws `IllegalArgumentException`. */
  def apply(
    maxAge: Option[FiniteDuration] = None,
    maxCheckpoints: Option[Int] = None,
    maxEvents: Option[Int] = None
  ): RetentionPolicy = of(maxAge, maxCheckpoints, maxEvents).fold(e => throw new IllegalArgumentException(e.message), identity)

  /** The policy with these bounds, or every bound that is not positive. */
  def of(maxAge: Option[FiniteDuration], maxCheckpoints: Option[Int], maxEvents: Option[Int]): Result[RetentionPolicy] = {
    val problems = List(
      maxAge.filter(_.length <= 0).map(a => s"maxAge must be positive, was $a"),
      maxCheckpoints.filter(_ < 1).map(n => s"maxCheckpoints must be at least 1, was $n"),
      maxEvents.filter(_ < 1).map(n => s"maxEvents must be at least 1, was $n")
    ).flatten
    if (problems.isEmpty) Right(new RetentionPolicy(maxAge, maxCheckpoints, maxEvents))
    else Left(ValidationError("retention", problems))
  }

  /** Keeps every checkpoint and every event. */
  val keepAll: RetentionPolicy = new RetentionPolicy(None, None, None)
}

/**
 * How a runtime claims threads: for `ttl`, renewed every `renewEvery`, under an optional holder `label`.
 */
@Experimental
final case class ClaimPolicy private (ttl: FiniteDuration, renewEvery: FiniteDuration, label: Option[String])

@Experimental
object ClaimPolicy {

  /** The policy, or why it is invalid: both durations positive, renewal before the claim lapses, a non-blank label. */
  def of(ttl: FiniteDuration, renewEvery: FiniteDuration, label: Option[String]): Result[ClaimPolicy] = {
    val problems = List(
      Option.when(ttl.length <= 0)(s"ttl must be positive, was $ttl"),
      Option.when(renewEvery.length <= 0)(s"renewEvery must be positive, was $renewEvery"),
      Option.when(ttl.length > 0 && renewEvery >= ttl)(s"renewEvery must be shorter than ttl, was $renewEvery for $ttl"),
      label.filter(_.isBlank).map(_ => "label must not be blank")
    ).flatten
    if (problems.isEmpty) Right(new ClaimPolicy(ttl, renewEvery, label)) else Left(ValidationError("claims", problems))
  }
}

/** Whether a runtime watches a thread's store for events, and how often it polls. */
@Experimental
final case class WatchPolicy private (enabled: Boolean, pollInterval: FiniteDuration)

@Experimental
object WatchPolicy {

  /** The policy, or why it is invalid: the poll interval must be positive. */
  def of(enabled: Boolean, pollInterval: FiniteDuration): Result[WatchPolicy] =
    Either.cond(
      pollInterval.length > 0,
      new WatchPolicy(enabled, pollInterval),
      ValidationError("watch", s"pollInterval must be positive, was $pollInterval")
    )
}
