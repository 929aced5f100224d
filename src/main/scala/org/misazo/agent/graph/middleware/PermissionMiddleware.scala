package org.misazo.agent.graph.middleware

import org.misazo.agent.graph.tool.{ ToolContext, ToolOutcome, ToolResource }
import org.misazo.annotation.Experimental

import scala.annotation.tailrec

/**
 * Enforces a ruleset of resource-scoped [[PermissionRule]]s over a tool call's effects.
 *
 * Each of the call's [[org.misazo.agent.graph.tool.ToolResource]]s is decided on its own
 * over the ordered rules, and the call is allowed only if there is no [[PermissionDecision.Deny]].
 * If any resource resolves to [[PermissionDecision.Ask]], the call returns
 * [[org.misazo.agent.graph.tool.ToolOutcome.NeedsApproval]] unless the context is already
 * approved, in which case it proceeds.
 *
 * A deny surfaces as an [[org.misazo.agent.graph.tool.ToolOutcome.Error]].
 *
 * A call that declares no resources passes through unchanged.
 */
@Experimental
final class PermissionMiddleware(
  rules: Seq[PermissionRule],
  override val id: MiddlewareId = MiddlewareId("permissions")
) extends AgentMiddleware {

  /**
   * Order is significant: the scan stops at the first overlapping Deny or the first covering Ask
   * or Allow.
   */
  private val ordered: Vector[PermissionRule] = rules.toVector

  /** The rules in declaration order, as `decide` scans them. */
  private[agent] def orderedRules: Vector[PermissionRule] = ordered

  /** Scans the rules in order; no deciding rule means the resource is denied. */
  def decide(resource: ToolResource): PermissionDecision = {
    // Keeps the stack flat however long the ruleset is.
    @tailrec
    def scan(rules: List[PermissionRule], asked: Boolean): PermissionDecision =
      rules match {
        // Default-deny: a resource that no rule decides is refused.
        case Nil          => PermissionDecision.Deny // no rule matches -> deny
        case rule :: rest =>
          // Only a rule that covers the resource decides Ask/Allow; an Ask rule that merely
          // overlaps turns a later covering Allow into Ask, and an overlapping Deny denies.
          if (!rule.overlaps(resource)) scan(rest, asked)
          else
            rule.decision match {
              case PermissionDecision.Deny  => PermissionDecision.Deny
              case PermissionDecision.Ask   =>
                // A partial Ask cannot decide alone. It is remembered so that a later covering
                // Allow is downgraded.
                if (rule.covers(resource)) PermissionDecision.Ask else scan(rest, asked = true)
              case PermissionDecision.Allow =>
                if (rule.covers(resource))
                  // A covering Allow after any partial Ask yields Ask, never Allow.
                  if (asked) PermissionDecision.Ask else PermissionDecision.Allow
                else scan(rest, asked)
            }
      }
    scan(ordered.toList, asked = false)
  }

  override def wrapToolCall(request: ToolCallRequest, context: ToolContext)(
    next: () => ToolOutcome
  ): ToolOutcome = {
    // Every resource is decided, so a single Deny anywhere blocks the whole call.
    val decided = request.resources.map(r => r -> decide(r))
    // Only the first denied resource, in request order, is named in the error.
    decided.collectFirst { case (resource, PermissionDecision.Deny) => resource } match {
      case Some(denied) => ToolOutcome.Error(s"Denied: ${PermissionMiddleware.describe(denied)}")
      case None         =>
        val asked = decided.collect { case (resource, PermissionDecision.Ask) => resource }
        // With no resources nothing is asked, so the call proceeds. An approved context lifts Ask
        // only; Deny was already handled above.
        if (asked.isEmpty || context.approved) next()
        else ToolOutcome.NeedsApproval("Permission required: " + asked.map(PermissionMiddleware.describe).mkString(", "))
    }
  }
}

object PermissionMiddleware {

  /** Render one declared resource as `<operation> <target>` for deny/approval messages. */
  private def describe(resource: ToolResource): String = s"${resource.operation.label} ${resource.target}"
}
