package org.misazo.agent.delegation

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result

/**
 * Construction-time bounds for a delegation run: how much fan-out, depth, report volume, and retained-report count a run
 * may use.
 *
 *   - `maxReportBytes` must be at least [[DelegationConfig.MinReportBytes]].
 *   - `childRetention` is a whole number of retained reports.
 *
 * The constructor is `private`, so a config can only be made through [[DelegationConfig.apply]] (defaults) or the
 * `with*` methods. Bounds are checked by [[validated]].
 */
@Experimental
final case class DelegationConfig private (
  maxConcurrentChildren: Int,
  maxTasksPerTurn: Int,
  maxDepth: Int,
  maxReportBytes: Int,
  childRetention: Int
) {

  /** Returns a copy with `maxConcurrentChildren`. */
  def withMaxConcurrentChildren(n: Int): DelegationConfig = copy(maxConcurrentChildren = n)

  /** Returns a copy with `maxTasksPerTurn`. */
  def withMaxTasksPerTurn(n: Int): DelegationConfig = copy(maxTasksPerTurn = n)

  /** Returns a copy with `maxDepth`. */
  def withMaxDepth(n: Int): DelegationConfig = copy(maxDepth = n)

  /** Returns a copy with `maxReportBytes`. */
  def withMaxReportBytes(n: Int): DelegationConfig = copy(maxReportBytes = n)

  /** Returns a copy with `childRetention`. */
  def withChildRetention(n: Int): DelegationConfig = copy(childRetention = n)

  /** Every bound positive, and `maxReportBytes` at least [[DelegationConfig.MinReportBytes]]. */
  private[agent] def validated: Result[DelegationConfig] = {
    // Every field is checked and all problems are collected, so one error lists every bad bound
    // rather than stopping at the first.
    val problems = Vector(
      "maxConcurrentChildren" -> maxConcurrentChildren,
      "maxTasksPerTurn"       -> maxTasksPerTurn,
      "maxDepth"              -> maxDepth,
      "maxReportBytes"        -> maxReportBytes,
      "childRetention"        -> childRetention
    ).collect {
      // Case order matters: a non-positive `maxReportBytes` matches this case first, so it gets
      // only the "must be positive" message, never both. Each field yields at most one problem.
      case (name, n) if n < 1 => s"$name must be positive, was $n"
      // Only reached for values of at least 1. For example, 32 fails here but 64 passes.
      case ("maxReportBytes", n) if n < DelegationConfig.MinReportBytes =>
        s"maxReportBytes must be at least ${DelegationConfig.MinReportBytes}, was $n"
    }.toList
    if (problems.isEmpty) Right(this) else Left(ValidationError("delegation", problems))
  }
}

object DelegationConfig {

  /** The smallest allowed `maxReportBytes`. */
  val MinReportBytes: Int = 64

  /**
   * A config with the given bounds. Prefer [[default]]; the bounds here are unvalidated until [[DelegationConfig.validated]]
   * is called.
   */
  def apply(
    maxConcurrentChildren: Int = 4,
    maxTasksPerTurn: Int = 16,
    maxDepth: Int = 1,
    maxReportBytes: Int = 65536,
    childRetention: Int = 64
  ): DelegationConfig =
    // Uses `new` because calling `DelegationConfig(...)` here would resolve to this `apply` and
    // recurse forever.
    new DelegationConfig(
      maxConcurrentChildren = maxConcurrentChildren,
      maxTasksPerTurn = maxTasksPerTurn,
      maxDepth = maxDepth,
      maxReportBytes = maxReportBytes,
      childRetention = childRetention
    )

  /** Defaults: four in flight, sixteen per batch, one level deep. */
  val default: DelegationConfig = apply()

}
