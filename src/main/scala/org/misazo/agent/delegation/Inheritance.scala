package org.misazo.agent.delegation

import org.misazo.agent.graph.middleware.MiddlewareId
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result

import scala.concurrent.duration.FiniteDuration

/**
 * Which of its parent's capabilities a sub-agent inherits, made explicit — a
 * sub-agent never silently inherits a live tool, a middleware, or authority to
 * spawn further agents. Construct with [[Inheritance.none]] and the `with*`
 * combinators.
 */
@Experimental
final case class Inheritance private (
  tools: ToolGrant,
  middleware: Set[MiddlewareId],
  budget: TaskBudget,
  delegate: Boolean
) {
  /**
   * Each combinator replaces its field whole and never merges with the earlier value.
   */
  def withTools(grant: ToolGrant): Inheritance          = copy(tools = grant)
  def withMiddleware(ids: Set[MiddlewareId]): Inheritance = copy(middleware = ids)
  /**
   * Repeated ids collapse into one.
   */
  def withMiddleware(ids: MiddlewareId*): Inheritance   = copy(middleware = ids.toSet)
  def withBudget(b: TaskBudget): Inheritance            = copy(budget = b)
  def withDelegate(may: Boolean): Inheritance           = copy(delegate = may)
}

object Inheritance {

  def apply(
    tools: ToolGrant = ToolGrant.None,
    middleware: Set[MiddlewareId] = Set.empty,
    budget: TaskBudget = TaskBudget(),
    delegate: Boolean = false
  ): Inheritance = new Inheritance(tools, middleware, budget, delegate)

  /** Inherit nothing — the least-privilege default. */
  val none: Inheritance = Inheritance()
}

/** Which of the parent's tools a sub-agent may use. */
@Experimental
enum ToolGrant {

  /** No tools — the safe default for a delegate-as-reasoner. */
  case None

  /** Only the named tools. */
  case Only(names: Set[String])

  /** All the parent's tools except the named ones. */
  case AllExcept(names: Set[String])
}

/**
 * A narrowing of the parent's budget. Every limit is an upper bound on what the
 * sub-agent may consume. A `None` field inherits the parent's limit unchanged.
 */
@Experimental
final case class TaskBudget private (
  maxSteps: Option[Int],
  timeout: Option[FiniteDuration],
  maxTokens: Option[Long],
  maxConcurrency: Option[Int]
) {
  def withMaxSteps(n: Int): TaskBudget              = copy(maxSteps = Some(n))
  /**
   * Passing None clears the limit, so the parent's limit applies again.
   */
  def withMaxSteps(n: Option[Int]): TaskBudget      = copy(maxSteps = n)
  def withTimeout(t: FiniteDuration): TaskBudget    = copy(timeout = Some(t))
  def withTimeout(t: Option[FiniteDuration]): TaskBudget = copy(timeout = t)
  def withMaxTokens(n: Long): TaskBudget            = copy(maxTokens = Some(n))
  def withMaxTokens(n: Option[Long]): TaskBudget    = copy(maxTokens = n)
  def withMaxConcurrency(n: Int): TaskBudget        = copy(maxConcurrency = Some(n))
  def withMaxConcurrency(n: Option[Int]): TaskBudget = copy(maxConcurrency = n)

  /**
   * Validate the declared limits: each must be positive. `Left` lists every
   * offending field.
   */
  private[agent] def validated(id: String): Result[TaskBudget] = {
    // Every limit is checked so one Left reports all bad fields rather than the first. An unset
    // limit is never checked, and a timeout fails when its length is zero or negative in its own
    // unit, as with 0.seconds.
    val problems = Seq(
      maxSteps.collect { case n if n < 1 => s"maxSteps must be positive, was $n" },
      timeout.collect { case t if t.length <= 0 => s"timeout must be positive, was $t" },
      maxTokens.collect { case n if n < 1 => s"maxTokens must be positive, was $n" },
      maxConcurrency.collect { case n if n < 1 => s"maxConcurrency must be positive, was $n" }
    ).flatten
    if (problems.isEmpty) Right(this)
    else
      // Each message is prefixed with the sub-agent id, as in "subagent 'a': maxSteps must be
      // positive, was 0".
      Left(
        ValidationError(
          "budget",
          problems.map(p => s"subagent '$id': $p")
        )
      )
  }

  override def toString: String = {
    val parts = Vector(
      maxSteps.map(n => s"maxSteps=$n"),
      timeout.map(t => s"timeout=$t"),
      maxTokens.map(n => s"maxTokens=$n"),
      maxConcurrency.map(n => s"maxConcurrency=$n")
    ).flatten
    // With every field unset, the sub-agent runs under the parent's limits. With only maxSteps set
    // to 5, this gives "TaskBudget(maxSteps=5)".
    if (parts.isEmpty) "TaskBudget(the parent's)" else parts.mkString("TaskBudget(", ", ", ")")
  }
}

object TaskBudget {

  /**
   * No limits are checked here, so a zero or negative value is kept until validated runs.
   */
  def apply(
    maxSteps: Option[Int] = None,
    timeout: Option[FiniteDuration] = None,
    maxTokens: Option[Long] = None,
    maxConcurrency: Option[Int] = None
  ): TaskBudget =
    new TaskBudget(maxSteps, timeout, maxTokens, maxConcurrency)
}
