package org.misazo.config

import org.misazo.agent.graph.{ Checkpointer, ClaimPolicy, GraphRuntime, WatchPolicy }
import org.misazo.annotation.Experimental
import org.misazo.error.{ ConfigurationError, LLMError }
import org.misazo.types.Result
import pureconfig.ConfigSource

import java.time.Clock
import scala.jdk.DurationConverters._
import scala.util.Try

/**
 * Loads graph-runtime configuration from `llm4s.agent.runtime.*`:
 *
 *   - [[ClaimPolicy]] ⟵ `llm4s.agent.runtime.claims`
 *   - [[WatchPolicy]] ⟵ `llm4s.agent.runtime.watch`
 *
 * A missing leaf fails the load with a [[ConfigurationError]] naming the path; each policy is
 * validated through its smart constructor, and a rejected value fails with the constructor's
 * message under the section's path.
 *
 * [[runtime]] wires the policies into a configured [[GraphRuntime]] over a caller-supplied `Checkpointer`.
 */
@Experimental
object RuntimeConfigLoader {

  val Path: String = "llm4s.agent.runtime"

  /** Claim policy resolved from the default `ConfigSource` at `claims`. */
  def claimPolicy(): Result[ClaimPolicy] = claimPolicy(ConfigSource.default)

  /** Watch policy resolved from the default `ConfigSource` at `watch`. */
  def watchPolicy(): Result[WatchPolicy] = watchPolicy(ConfigSource.default)

  /**
   * A [[GraphRuntime]] over `checkpointer`, configured from the default `ConfigSource`: its claim
   * and watch policies come from config and its clock from the system clock.
   */
  def runtime(checkpointer: Checkpointer): Result[GraphRuntime] = runtime(ConfigSource.default, checkpointer)

  private[misazo] def runtime(source: ConfigSource, checkpointer: Checkpointer): Result[GraphRuntime] =
    for {
      // Either short-circuits here: if the claims section is bad, only its error is returned and
      // watch is never read.
      claims <- claimPolicy(source)
      watch  <- watchPolicy(source)
    } yield new GraphRuntime(checkpointer, Clock.systemUTC(), claims, watch)

  private[misazo] def claimPolicy(source: ConfigSource): Result[ClaimPolicy] =
    for {
      c          <- section(source, "claims")
      // Getters use paths relative to the section, while the name given to `field` is relative to
      // `llm4s.agent.runtime`, so errors name e.g. `llm4s.agent.runtime.claims.ttl`.
      ttl        <- field("claims.ttl")(c.getDuration("ttl").toScala)
      renewEvery <- field("claims.renewEvery")(c.getDuration("renewEvery").toScala)
      // The label is optional: an absent key yields None instead of failing the load.
      label      <- field("claims.label")(Option.when(c.hasPath("label"))(c.getString("label")))
      policy     <- ClaimPolicy.of(ttl, renewEvery, label).left.map(invalid("claims"))
    } yield policy

  private[misazo] def watchPolicy(source: ConfigSource): Result[WatchPolicy] =
    for {
      c            <- section(source, "watch")
      enabled      <- field("watch.enabled")(c.getBoolean("enabled"))
      pollInterval <- field("watch.pollInterval")(c.getDuration("pollInterval").toScala)
      policy       <- WatchPolicy.of(enabled, pollInterval).left.map(invalid("watch"))
    } yield policy

  /**
   * Fails when the section is absent, so a missing `claims` or `watch` block is reported at the
   * section path rather than at its first leaf.
   */
  private def section(source: ConfigSource, name: String): Result[com.typesafe.config.Config] =
    source.at(s"$Path.$name").load[com.typesafe.config.Config].left.map { failures =>
      ConfigurationError(s"Failed to read $Path.$name: ${failures.prettyPrint()}", Seq(s"$Path.$name"))
    }

  private def invalid(name: String)(error: LLMError): LLMError =
    ConfigurationError(s"Invalid $Path.$name: ${error.message}", Seq(s"$Path.$name"))

  /** Reads one leaf, folding a missing or wrong-typed value into a named, path-bearing error. */
  private def field[A](name: String)(read: => A): Result[A] =
    // `read` is by-name, so the getter runs inside `Try` and its exception becomes the error.
    Try(read).toEither.left.map(e =>
      ConfigurationError(s"Invalid $Path.$name: ${e.getMessage}", Seq(s"$Path.$name"))
    )
}
