package org.misazo.agent.delegation

import org.misazo.agent.AgentId
import org.misazo.agent.graph.middleware._
import org.misazo.agent.graph.tool.{ ToolContext, ToolOutcome, ToolResource }

/**
 * A subagent chain's grounding constraint: the permission rules of every ancestor on its
 * escalation chain, enforced around the subagent's own tool calls.
 *
 * [[AncestorPermissions]] consults the configured rules of each ancestor so a subagent cannot
 * act on anything its parent was denied.
 *
 * Declares [[Placement.Outside]]: a capability boundary must wrap the caller's own stack so a
 * caller's middleware runs after (inside) it — positional, it cannot veto the boundary.
 */
private[agent] final class AncestorPermissions(
  val levels: Vector[AncestorRules],
  own: Vector[AncestorRules] = Vector.empty
) extends AgentMiddleware {
  import AncestorPermissions.{ describe, Id }

  val id: MiddlewareId = Id

  // With `own` left empty, only the ancestor levels decide.
  private val deciders: Vector[(AncestorRules, PermissionMiddleware)] =
    levels.map(lvl => lvl -> new PermissionMiddleware(lvl.rules))

  private val ownDeciders: Vector[(AncestorRules, PermissionMiddleware)] =
    own.map(lvl => lvl -> new PermissionMiddleware(lvl.rules))

  /**
   * Returned for every other middleware, whatever `other` is.
   */
  override def placement(other: AgentMiddleware): Option[Placement] =
    Some(
      Placement.Outside(
        "every ancestor's permission rules decide a subagent's call before its own middleware sees it"
      )
    )

  override def wrapToolCall(request: ToolCallRequest, context: ToolContext)(next: () => ToolOutcome): ToolOutcome = {
    val decided: Vector[(ToolResource, AncestorRules, PermissionDecision)] =
      for {
        resource   <- request.resources
        (lvl, pdm) <- deciders
      } yield (resource, lvl, pdm.decide(resource))

    // Only the subagent's own Deny counts here; its own Ask or Approve never adds a prompt or
    // unlocks anything an ancestor refused.
    val ownDenied: Vector[(ToolResource, AncestorRules, PermissionDecision)] =
      for {
        resource   <- request.resources
        (lvl, pdm) <- ownDeciders
        if pdm.decide(resource) == PermissionDecision.Deny
      } yield (resource, lvl, PermissionDecision.Deny)

    // A parent that Denies cannot be overridden by a child, nor satisfied by a child's Approve.
    (decided ++ ownDenied).collectFirst { case (res, lvl, PermissionDecision.Deny) => (res, lvl) } match {
      // Ancestor denials come before own ones in the concatenation, so an ancestor is named when
      // both deny; otherwise the first resource in request order wins.
      case Some((res, lvl)) =>
        ToolOutcome.Error(s"Denied: ${describe(res)} (by agent '${AgentId.value(lvl.agent)}')")
      case None =>
        // distinct lists a resource once even when several ancestors Ask about it.
        val asked = decided.collect { case (res, _, PermissionDecision.Ask) => res }.distinct
        // A call with no resources has nothing decided and goes straight to next().
        if (asked.nonEmpty && !context.approved) {
          ToolOutcome.NeedsApproval(s"Permission required: ${asked.map(describe).mkString(", ")}")
        } else {
          next()
        }
    }
  }
}

private[agent] object AncestorPermissions {

  /** The middleware id. */
  val Id: MiddlewareId = MiddlewareId("ancestor-permissions")

  private def describe(resource: ToolResource): String = s"${resource.operation.label} ${resource.target}"
}
