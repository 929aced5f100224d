package org.misazo.agent.delegation

import org.misazo.agent.{ AgentId, AgentStatus }
import org.misazo.annotation.Experimental
import org.misazo.llmconnect.model.UsageSummary

/**
 * How a subagent's task came out. Covariant, so an outcome that carries no report (a refusal, a suspension) is one
 * of every report type.
 *
 * @tparam O the report's type
 */
@Experimental
enum TaskOutcome[+O] {

  /** The child completed and reported `report`, spending `usage`. */
  case Reported(report: O, child: ChildRef, usage: UsageSummary)

  /** The child ran but produced no report, for `reason`, spending `usage`. */
  case Refused(child: ChildRef, reason: TaskRefusal, usage: UsageSummary)

  /** The subagent `agent` was never started, for `reason` (an exhausted budget). */
  case NotStarted(agent: AgentId, reason: TaskRefusal)

  /** The child waits for answers to the requests of `status`; resume it to go on. */
  case Suspended(child: ChildRef, status: AgentStatus.Suspended)
}
