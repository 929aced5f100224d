/*
 * Reads the run-queue configuration section into a validated RunQueueSettings, returned as a
 * Result. The section is first loaded as a raw Typesafe Config. Four leaves are then read one by
 * one, each wrapped so that a missing or ill-typed value becomes a ConfigurationError naming its
 * full path. The lease values go through LeasePolicy.of before RunQueueSettings.of. The
 * for-comprehension stops at the first failure, so at most one error is reported.
 */
package org.misazo.config

import org.misazo.agent.service.{ LeasePolicy, RunQueueSettings }
import org.misazo.annotation.Experimental
import org.misazo.error.{ ConfigurationError, LLMError }
import org.misazo.types.Result
import pureconfig.ConfigSource

import scala.jdk.DurationConverters._
import scala.util.Try

/**
 * Loads the run-queue settings from `llm4s.agent.queue`, validating through:
 *
 *   - [[LeasePolicy]] (`llm4s.agent.queue.lease`)
 *   - [[RunQueueSettings]] (`llm4s.agent.queue`)
 */
@Experimental
object RunQueueConfigLoader {

  val Path: String = "llm4s.agent.queue"

  /** Run-queue settings resolved from the default `ConfigSource` at [[Path]]. */
  def load(): Result[RunQueueSettings] = load(ConfigSource.default)

  private[misazo] def load(source: ConfigSource): Result[RunQueueSettings] =
    for {
      c <- source.at(Path).load[com.typesafe.config.Config].left.map { failures =>
             ConfigurationError(s"Failed to read $Path: ${failures.prettyPrint()}", Seq(Path))
           }
      maxAttempts    <- field("maxAttempts")(c.getInt("maxAttempts"))
      ticketLifetime <- field("ticketLifetime")(c.getDuration("ticketLifetime").toScala)
      ttl            <- field("lease.ttl")(c.getDuration("lease.ttl").toScala)
      renewEvery     <- field("lease.renewEvery")(c.getDuration("lease.renewEvery").toScala)
      // A rejection keeps the constructor's message but is filed under the lease sub-path, as in
      // "Invalid llm4s.agent.queue.lease: …".
      lease          <- LeasePolicy.of(ttl, renewEvery).left.map(invalid(s"$Path.lease"))
      settings       <- RunQueueSettings.of(maxAttempts, ticketLifetime, lease).left.map(invalid(Path))
    } yield settings

  private def invalid(path: String)(error: LLMError): LLMError =
    ConfigurationError(s"Invalid $path: ${error.message}", Seq(path))

  /**
   * The by-name read runs inside Try, so getInt or getDuration exceptions become errors; for
   * example, an absent maxAttempts yields the path llm4s.agent.queue.maxAttempts.
   */
  private def field[A](name: String)(read: => A): Result[A] =
    Try(read).toEither.left.map(e => ConfigurationError(s"Invalid $Path.$name: ${e.getMessage}", Seq(s"$Path.$name")))
}
