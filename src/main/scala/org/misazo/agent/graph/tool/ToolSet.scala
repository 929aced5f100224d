package org.misazo.agent.graph.tool

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result

/** The tools an agent offers, at most one of each name, in the order given. */
@Experimental
final class ToolSet private (val tools: Vector[AgentTool[?]]) {

  /** The names of the tools, in order. */
  def names: Vector[String] = tools.map(_.spec.name)

  override def toString: String = names.mkString("ToolSet(", ", ", ")")
}

@Experimental
object ToolSet {

  /** No tools. */
  val empty: ToolSet = new ToolSet(Vector.empty)

  /** A set of `tools`; a name given twice is refused, every one listed. */
  def apply(tools: AgentTool[?]*): Result[ToolSet] = {
    val names      = tools.map(_.spec.name)
    val duplicated = names.diff(names.distinct).distinct.map(n => s"tool '$n' is given more than once")
    if (duplicated.isEmpty) Right(new ToolSet(tools.toVector))
    else Left(ValidationError("tools", duplicated))
  }
}
