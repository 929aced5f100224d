/*
 * Reads the worker block from a ConfigSource as a Typesafe Config, then reads each required and
 * optional key into a Result. It builds the retention policy, the sweep policy and the worker
 * settings in that order, because each one is an input to the next. The for-comprehension stops at
 * the first failure, which is reported as a ConfigurationError naming the path at fault.
 */
package org.misazo.config

import com.typesafe.config.Config
import org.misazo.agent.graph.{ RetentionPolicy, SweepPolicy }
import org.misazo.agent.service.WorkerSettings
import org.misazo.annotation.Experimental
import org.misazo.error.{ ConfigurationError, LLMError }
import org.misazo.types.Result
import pureconfig.ConfigSource

import scala.concurrent.duration.FiniteDuration
import scala.jdk.DurationConverters._
import scala.util.Try

/**
 * Loads the [[WorkerSettings]] for the runtime worker from the `llm4s.agent.worker` block.
 */
@Experimental
object WorkerConfigLoader {

  val Path = "llm4s.agent.worker"

  /** Load, reading from the JVM's default configuration sources. */
  def load(): Result[WorkerSettings] = load(ConfigSource.default)

  /**
   * If the block is missing or unreadable, this fails before any key is read, and pureconfig's
   * pretty-printed failures go into the message. Later key names are relative to the block.
   */
  private[misazo] def load(source: ConfigSource): Result[WorkerSettings] = source
    .at(Path)
    .load[Config]
    .left
    .map(failures => ConfigurationError(s"Failed to read $Path: ${failures.prettyPrint()}", List(Path)))
    .flatMap { c =>
      for {
        concurrency     <- field("concurrency")(c.getInt("concurrency"))
        pollInterval    <- duration(c, "pollInterval")
        unrunnableAfter <- duration(c, "unrunnableAfter")
        grace           <- duration(c, "drain.grace")
        exitTimeout     <- duration(c, "drain.exitTimeout")
        // sweep.every is still required and parsed when the sweep is disabled; when enabled is
        // false, the Option.when below drops it to None.
        enabled         <- field("sweep.enabled")(c.getBoolean("sweep.enabled"))
        every           <- duration(c, "sweep.every")
        batchSize       <- field("sweep.batchSize")(c.getInt("sweep.batchSize"))
        // An absent optional key gives None, but a key that is present and malformed fails the
        // whole load.
        tombstoneAge    <- optional(c, "sweep.tombstoneAge")(duration(c, _))
        maxAge          <- optional(c, "sweep.retention.maxAge")(duration(c, _))
        maxCheckpoints  <- optional(c, "sweep.retention.maxCheckpoints")(name => field(name)(c.getInt(name)))
        maxEvents       <- optional(c, "sweep.retention.maxEvents")(name => field(name)(c.getInt(name)))
        label           <- optional(c, "label")(name => field(name)(c.getString(name)))
        depthEvery      <- duration(c, "metrics.queueDepthEvery")
        // The policy factories' own errors are wrapped again so that the message carries the
        // config path.
        retention <- RetentionPolicy
                       .of(maxAge, maxCheckpoints, maxEvents)
                       .left
                       .map(invalid(s"$Path.sweep.retention")(_))
        sweep <- SweepPolicy.of(retention, tombstoneAge, batchSize).left.map(invalid(s"$Path.sweep")(_))
        settings <- WorkerSettings
                      .of(
                        concurrency = concurrency,
                        pollInterval = pollInterval,
                        unrunnableAfter = unrunnableAfter,
                        drainGrace = grace,
                        exitTimeout = exitTimeout,
                        sweepEvery = Option.when(enabled)(every),
                        sweep = sweep,
                        label = label,
                        queueDepthEvery = depthEvery
                      )
                      .left
                      .map(invalid(Path)(_))
      } yield settings
    }

  private def invalid(path: String)(error: LLMError): LLMError =
    ConfigurationError(s"Invalid $path: ${error.message}", List(path))

  /**
   * Accepts HOCON durations such as "30s", converted from java.time.Duration to FiniteDuration.
   */
  private def duration(c: Config, name: String): Result[FiniteDuration] = field(name)(c.getDuration(name).toScala)

  private def optional[A](c: Config, name: String)(read: String => Result[A]): Result[Option[A]] =
    if (c.hasPath(name)) read(name).map(Some(_)) else Right(None)

  /**
   * Because read is by-name, exceptions from the getters are caught by Try. For example, a missing
   * concurrency key yields "Invalid llm4s.agent.worker.concurrency: …".
   */
  private def field[A](name: String)(read: => A): Result[A] =
    Try(read).toEither.left.map(e =>
      ConfigurationError(s"Invalid $Path.$name: ${e.getMessage}", List(s"$Path.$name"))
    )
}
