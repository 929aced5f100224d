package org.misazo.agent.graph.middleware

import org.misazo.agent.graph.tool.{ Glob, Operation, ToolResource }
import org.misazo.annotation.Experimental

/**
 * One ordered rule in a [[PermissionMiddleware]] ruleset: a pattern over resources
 * paired with the [[PermissionDecision]] to apply when (part of) a resource matches
 * it. Rules are combined by `PermissionMiddleware.decide`.
 */
@Experimental
final case class PermissionRule(operation: Operation, target: Glob, decision: PermissionDecision) {

  /** Whether this rule's pattern matches the resource's operation and target. */
  def matches(resource: ToolResource): Boolean =
    // A plain match compares the glob with the literal target string. Both decide and wrapToolCall
    // use covers and overlaps rather than this method.
    resource.operation == operation && target.matches(resource.target)

  /**
   * Whether this rule's pattern fully covers the resource's operation and target,
   * so the rule can decide the resource on its own.
   */
  def covers(resource: ToolResource): Boolean =
    // The resource target is itself wrapped as a Glob. A rule must fully cover it, not just
    // intersect it, before it can decide Ask or Allow on its own.
    resource.operation == operation && target.covers(Glob(resource.target))

  /** Whether this rule's pattern intersects the resource's operation and target. */
  def overlaps(resource: ToolResource): Boolean =
    resource.operation == operation && target.overlaps(Glob(resource.target))
}

/**
 * These factories differ only in the decision they attach to the pattern.
 */
object PermissionRule {
  def allow(operation: Operation, pattern: String): PermissionRule =
    PermissionRule(operation, Glob(pattern), PermissionDecision.Allow)

  def deny(operation: Operation, pattern: String): PermissionRule =
    PermissionRule(operation, Glob(pattern), PermissionDecision.Deny)

  def ask(operation: Operation, pattern: String): PermissionRule =
    PermissionRule(operation, Glob(pattern), PermissionDecision.Ask)
}
