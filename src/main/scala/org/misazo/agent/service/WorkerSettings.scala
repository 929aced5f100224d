package org.misazo.agent.service

import org.misazo.agent.graph.SweepPolicy
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result
import scala.concurrent.duration._

/**
 * How a worker behaves: degree of parallelism ([[concurrency]]), poll cadence
 * ([[pollInterval]]), the age after which unpicked work counts as unrunnable
 * ([[unrunnableAfter]]), [[drainGrace]], [[exitTimeout]], the optional periodic sweep
 * cadence ([[sweepEvery]]) and its [[sweep]] policy, an optional cataloguing [[label]],
 * and the queue-depth sampling cadence ([[queueDepthEvery]]). Build it with the named
 * setters (`.withConcurrency(8)`, `.withLabel("checkout-worker")`); [[of]] returns a
 * `Left(ValidationError)` on a rejected value, while [[apply]] throws.
 * A concurrency below 1, zero/negative [[pollInterval]]/[[unrunnableAfter]]/[[drainGrace]]/
 * [[exitTimeout]]/[[sweepEvery]]/[[queueDepthEvery]] and a blank [[label]] are rejected.
 */
@Experimental
final case class WorkerSettings private (
  concurrency: Int,
  pollInterval: FiniteDuration,
  unrunnableAfter: FiniteDuration,
  drainGrace: FiniteDuration,
  exitTimeout: FiniteDuration,
  sweepEvery: Option[FiniteDuration],
  sweep: SweepPolicy,
  label: Option[String],
  queueDepthEvery: FiniteDuration
) {

  /**
   * Goes through the companion apply, so every with* setter below revalidates and throws
   * IllegalArgumentException on a rejected value instead of returning a Left.
   */
  private def changed(
    concurrency: Int = concurrency,
    pollInterval: FiniteDuration = pollInterval,
    unrunnableAfter: FiniteDuration = unrunnableAfter,
    drainGrace: FiniteDuration = drainGrace,
    exitTimeout: FiniteDuration = exitTimeout,
    sweepEvery: Option[FiniteDuration] = sweepEvery,
    sweep: SweepPolicy = sweep,
    label: Option[String] = label,
    queueDepthEvery: FiniteDuration = queueDepthEvery
  ): WorkerSettings = WorkerSettings(
    concurrency,
    pollInterval,
    unrunnableAfter,
    drainGrace,
    exitTimeout,
    sweepEvery,
    sweep,
    label,
    queueDepthEvery
  )

  /** Copy with a different degree of work parallelism. */
  def withConcurrency(n: Int): WorkerSettings = changed(concurrency = n)

  /** Copy with a different poll cadence. */
  def withPollInterval(d: FiniteDuration): WorkerSettings = changed(pollInterval = d)

  /** Copy with a different unrunnable age-out. */
  def withUnrunnableAfter(d: FiniteDuration): WorkerSettings = changed(unrunnableAfter = d)

  /** Copy with a different drain grace. */
  def withDrainGrace(d: FiniteDuration): WorkerSettings = changed(drainGrace = d)

  /** Copy with a different exit timeout. */
  def withExitTimeout(d: FiniteDuration): WorkerSettings = changed(exitTimeout = d)

  /** Copy with periodic sweep cadence `d`. */
  def withSweepEvery(d: FiniteDuration): WorkerSettings = changed(sweepEvery = Some(d))

  /** Copy with an optional periodic sweep cadence. */
  def withSweepEvery(d: Option[FiniteDuration]): WorkerSettings = changed(sweepEvery = d)

  /** Copy with a different sweep policy. */
  def withSweep(policy: SweepPolicy): WorkerSettings = changed(sweep = policy)

  /** Copy with an explicit cataloguing [[label]]. */
  def withLabel(l: String): WorkerSettings = changed(label = Some(l))

  /** Copy with `l` as its cataloguing label ([[None]] clears it). */
  def withLabel(l: Option[String]): WorkerSettings = changed(label = l)

  /** Copy with a different queue-depth sampling cadence ([[queueDepthEvery]]). */
  def withQueueDepthEvery(d: FiniteDuration): WorkerSettings = changed(queueDepthEvery = d)
}

@Experimental
object WorkerSettings {

  val DefaultConcurrency: Int                = 4
  val DefaultPollInterval: FiniteDuration    = 1.second
  val DefaultUnrunnableAfter: FiniteDuration = 1.hour
  val DefaultDrainGrace: FiniteDuration      = 30.seconds
  val DefaultExitTimeout: FiniteDuration     = 10.seconds
  val DefaultSweepEvery: FiniteDuration      = 5.minutes
  val DefaultQueueDepthEvery: FiniteDuration = 15.seconds

  // Collects a message for every rejected value; empty when all values are valid.
  private def problems(
    concurrency: Int,
    pollInterval: FiniteDuration,
    unrunnableAfter: FiniteDuration,
    drainGrace: FiniteDuration,
    exitTimeout: FiniteDuration,
    sweepEvery: Option[FiniteDuration],
    label: Option[String],
    queueDepthEvery: FiniteDuration
  ): List[String] = {
    // Tests the length in its own unit, so 0.seconds and -5.millis are both rejected whatever the
    // unit.
    def positive(name: String, d: FiniteDuration): Option[String] =
      Option.when(d.length <= 0)(s"$name must be positive, was $d")

    // Every check runs, so one call reports all rejected values together, in this order.
    List(
      Option.when(concurrency < 1)(s"concurrency must be at least 1, was $concurrency"),
      positive("pollInterval", pollInterval),
      positive("unrunnableAfter", unrunnableAfter),
      positive("drainGrace", drainGrace),
      positive("exitTimeout", exitTimeout),
      sweepEvery.flatMap(positive("sweepEvery", _)),
      positive("queueDepthEvery", queueDepthEvery),
      Option.when(label.exists(_.isBlank))("label must not be blank")
    ).flatten
  }

  /** Builds settings; throws [[IllegalArgumentException]] on rejected values. */
  def apply(
    concurrency: Int = DefaultConcurrency,
    pollInterval: FiniteDuration = DefaultPollInterval,
    unrunnableAfter: FiniteDuration = DefaultUnrunnableAfter,
    drainGrace: FiniteDuration = DefaultDrainGrace,
    exitTimeout: FiniteDuration = DefaultExitTimeout,
    sweepEvery: Option[FiniteDuration] = Some(DefaultSweepEvery),
    sweep: SweepPolicy = SweepPolicy.keepAll,
    label: Option[String] = None,
    queueDepthEvery: FiniteDuration = DefaultQueueDepthEvery
  ): WorkerSettings = {
    val errs =
      problems(concurrency, pollInterval, unrunnableAfter, drainGrace, exitTimeout, sweepEvery, label, queueDepthEvery)
    // Messages are joined with "; " after require's own prefix, for example "requirement failed:
    // concurrency must be at least 1, was 0; label must not be blank".
    require(errs.isEmpty, errs.mkString("; "))
    // Uses new rather than apply, which would recurse into this same method.
    new WorkerSettings(
      concurrency,
      pollInterval,
      unrunnableAfter,
      drainGrace,
      exitTimeout,
      sweepEvery,
      sweep,
      label,
      queueDepthEvery
    )
  }

  /** Smart constructor: [[Left]] names every rejected value instead of throwing. */
  def of(
    concurrency: Int = DefaultConcurrency,
    pollInterval: FiniteDuration = DefaultPollInterval,
    unrunnableAfter: FiniteDuration = DefaultUnrunnableAfter,
    drainGrace: FiniteDuration = DefaultDrainGrace,
    exitTimeout: FiniteDuration = DefaultExitTimeout,
    sweepEvery: Option[FiniteDuration] = Some(DefaultSweepEvery),
    sweep: SweepPolicy = SweepPolicy.keepAll,
    label: Option[String] = None,
    queueDepthEvery: FiniteDuration = DefaultQueueDepthEvery
  ): Result[WorkerSettings] =
    problems(concurrency, pollInterval, unrunnableAfter, drainGrace, exitTimeout, sweepEvery, label, queueDepthEvery) match {
      case Nil =>
        // Uses new because the values have already passed problems, so nothing is rechecked and
        // nothing throws.
        Right(
          new WorkerSettings(
            concurrency,
            pollInterval,
            unrunnableAfter,
            drainGrace,
            exitTimeout,
            sweepEvery,
            sweep,
            label,
            queueDepthEvery
          )
        )
      // errs is non-empty here because Nil matched above.
      case errs => Left(ValidationError("worker", errs))
    }

  /**
   * Built through apply, so the defaults above must pass problems or initializing this object
   * throws; the sweep is on every 5 minutes.
   */
  val default: WorkerSettings = apply()
}
