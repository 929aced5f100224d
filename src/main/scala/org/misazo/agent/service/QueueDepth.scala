package org.misazo.agent.service

import org.misazo.annotation.Experimental

import java.time.{ Duration, Instant }
import scala.concurrent.duration.{ DurationLong, FiniteDuration }

/** One agent's backlog: open entries waiting, open entries under a live lease, and the oldest wait. */
@Experimental
final case class QueueDepth(waiting: Int, leased: Int, oldestWaiting: Option[FiniteDuration])

@Experimental
object QueueDepth {

  /** No open entries. */
  val empty: QueueDepth = QueueDepth(0, 0, None)

  /** The time from `from` to `to`, zero when `to` is not later. */
  def age(from: Instant, to: Instant): FiniteDuration =
    math.max(0L, Duration.between(from, to).toNanos).nanos
}
