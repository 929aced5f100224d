package org.misazo.metrics

import scala.concurrent.duration.FiniteDuration

/** The definitions of metrics: a name, a help text and the names of its labels. */
object Metric {

  /** A count that only grows. */
  final case class Counter(name: String, help: String, labelNames: Seq[String])

  /** A distribution of durations, counted into buckets. */
  final case class Timer(name: String, help: String, buckets: Seq[FiniteDuration], labelNames: Seq[String])

  /** A value that is set, and may go up or down. */
  final case class Gauge(name: String, help: String, labelNames: Seq[String])

  /** A counter. */
  def counter(name: String, help: String, labelNames: String*): Counter = Counter(name, help, labelNames)

  /** A timer with the given bucket bounds. */
  def timer(name: String, help: String, buckets: Seq[FiniteDuration], labelNames: String*): Timer =
    Timer(name, help, buckets, labelNames)

  /** A gauge. */
  def gauge(name: String, help: String, labelNames: String*): Gauge = Gauge(name, help, labelNames)
}

/** Takes metric values; the caller hands in an implementation for its metrics backend. */
trait MetricsCollector {

  /** Adds `amount` to the counter at these label values. */
  def increment(c: Metric.Counter, labels: Seq[String], amount: Double): Unit

  /** Adds one to the counter at these label values. */
  def increment(c: Metric.Counter, labels: Seq[String]): Unit = increment(c, labels, 1.0)

  /** Records one duration of the timer at these label values. */
  def observe(t: Metric.Timer, labels: Seq[String], d: FiniteDuration): Unit

  /** Sets the gauge at these label values. */
  def set(g: Metric.Gauge, labels: Seq[String], value: Double): Unit
}

object MetricsCollector {

  /** The collector that drops everything; callers compare against it with `eq` to skip work. */
  val noop: MetricsCollector = new MetricsCollector {
    def increment(c: Metric.Counter, labels: Seq[String], amount: Double): Unit = ()
    def observe(t: Metric.Timer, labels: Seq[String], d: FiniteDuration): Unit  = ()
    def set(g: Metric.Gauge, labels: Seq[String], value: Double): Unit          = ()
  }
}
