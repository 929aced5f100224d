package org.misazo.agent.delegation

import org.misazo.agent.AgentId
import org.misazo.agent.graph.middleware.{ MiddlewareId, PermissionRule }
import org.misazo.annotation.Experimental

/**
 * The effective configuration that a delegation tree runs with: every subagent's resolved tools, middleware, ancestor
 * permission rules, model, budget, and recursion depth.
 *
 * @param subagents
 *   the plan of the top-level toolkit's subagents; each nests its own below it
 */
@Experimental
final case class DelegationPlan private[agent] (subagents: Vector[SubagentPlan]) {

  /**
   * The planned configuration of the subagent `parent` knows as `id`, if the plan holds one.
   */
  def find(parent: AgentId, id: AgentId): Option[SubagentPlan] =
    // Each subagent's own subagents are searched too. Both keys must match, so the same id under
    // different parents stays distinct.
    subagents.find(s => s.parent == parent && s.id == id).orElse(subagents.iterator.flatMap(s => DelegationPlan(s.subagents).find(parent, id)).nextOption())

  override def toString: String =
    // An empty plan prints one line rather than a bare header.
    if (subagents.isEmpty) "DelegationPlan(no subagents)"
    else ("DelegationPlan:" +: subagents.flatMap(_.lines("  "))).mkString("\n")
}

object DelegationPlan {
  val empty: DelegationPlan = DelegationPlan(Vector.empty)
}

/**
 * The planned configuration of one subagent: its tools, its middleware, the permission rules its ancestors
 * contribute, the model it runs on, its budget, its position in the delegation tree, and its own subagents beneath.
 *
 * `parent` and `id` are the [[AgentId]]s that [[DelegationPlan.find]] is keyed on.
 */
@Experimental
final case class SubagentPlan private[agent] (
  parent: AgentId,
  id: AgentId,
  toolName: String,
  tools: Vector[PlannedTool],
  middleware: Vector[MiddlewareId],
  ancestorRules: Vector[AncestorRules],
  model: String,
  modelInherited: Boolean,
  budget: TaskBudget,
  delegates: Boolean,
  depth: Int,
  maxDepth: Int,
  subagents: Vector[SubagentPlan]
) {

  /** One line describing this subagent, followed by its own subagents' lines indented one level deeper. */
  private[delegation] def lines(indent: String): Vector[String] = {
    val toolList   = tools.map(t => if (t.granted) s"${t.name} (granted)" else t.name).mkString(", ")
    val rules      = ancestorRules.map(a => s"${AgentId.value(a.agent)}: ${a.rules.size} rules").mkString(", ")
    val parentId   = AgentId.value(parent)
    val id         = AgentId.value(this.id)
    val middleware = this.middleware.mkString(", ")
    // The ancestor-rules segment is left out entirely when there are none, while tools and
    // middleware always print, as "[]" when empty.
    val rulesPart  = if (ancestorRules.isEmpty) "" else s"; ancestor rules [$rules]"
    val model      = s"; model ${this.model}${if (modelInherited) " (inherited)" else ""}; $budget"
    val reach      = s"; ${if (delegates) "delegates" else "does not delegate"}; depth $depth of $maxDepth"
    val head = s"$indent$parentId -> $id via $toolName: tools [$toolList]; middleware [$middleware]$rulesPart$model$reach"
    // Each subagent's line comes before its own subagents, which are indented two more spaces. The
    // top level starts at two spaces, so a grandchild starts at six.
    head +: subagents.flatMap(_.lines(indent + "  "))
  }
}

/** A tool the subagent is configured with; `granted` marks it as granted. */
@Experimental
final case class PlannedTool private[agent] (name: String, granted: Boolean)

/** Permission rules, attributed to the ancestor agent that contributed them. */
@Experimental
final case class AncestorRules private[agent] (agent: AgentId, rules: Vector[PermissionRule])
