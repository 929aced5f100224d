package org.misazo.agent.delegation

import org.misazo.annotation.Experimental

/** Why a subagent's task produced no report. */
@Experimental
enum TaskRefusal {

  /** The child used every step it was granted. */
  case StepLimitReached

  /** The child used every token it was granted. */
  case TokenLimitReached

  /** The child's answer did not meet its output contract, for each of `errors`. */
  case OutputInvalid(errors: Vector[String])

  /** The child's run failed with `message`. */
  case Failed(message: String)

  /** `guardrail` refused the child's turn, citing `reason`. */
  case Blocked(guardrail: String, reason: String)

  /** The refusal as a clause the model reads after the subagent's name. */
  def describe: String = this match {
    case StepLimitReached           => "its step limit was reached"
    case TokenLimitReached          => "its token limit was reached"
    case OutputInvalid(errors)      => s"its answer did not match its output schema: ${errors.mkString("; ")}"
    case Failed(message)            => s"its run failed: $message"
    case Blocked(guardrail, reason) => s"its turn was blocked by guardrail '$guardrail': $reason"
  }
}

object TaskRefusal {

  /** The short status word of `refusal`, recorded as a task's end status (a metric label, so free of free text). */
  def label(refusal: TaskRefusal): String = refusal match {
    case StepLimitReached  => "step_limit_reached"
    case TokenLimitReached => "token_limit_reached"
    case OutputInvalid(_)  => "output_invalid"
    case Failed(_)         => "failed"
    case Blocked(_, _)     => "blocked"
  }
}
