package org.misazo.agent.graph.toolloop

import org.misazo.agent.graph.NodeId
import org.misazo.annotation.Experimental
import org.misazo.llmconnect.model.ToolCall
import upickle.default.ReadWriter

/** A tool call waiting for a person's approval; `reason` says what needs approval. */
@Experimental
final case class ApprovalRequest(toolCallId: String, toolName: String, arguments: ujson.Value, reason: String)
    derives ReadWriter

/** A tool call waiting for the answer to the question its tool asked. */
@Experimental
final case class ToolQuestionRequest(toolCallId: String, toolName: String, question: ujson.Value) derives ReadWriter

/** A middleware waiting for the answer to its question; `middleware` is its id. */
@Experimental
final case class MiddlewareQuestionRequest(middleware: String, question: ujson.Value) derives ReadWriter

/** When a breakpoint stops a run: before its node runs, or after. */
@Experimental
enum BreakpointPhase derives ReadWriter {
  case Before, After
}

/** A run stopped at a breakpoint on `node`, with the tool call it was at, if any. */
@Experimental
final case class BreakpointRequest(node: NodeId, phase: BreakpointPhase, call: Option[ToolCall])

/** The answer to an [[ApprovalRequest]]. */
@Experimental
enum ApprovalDecision derives ReadWriter {

  /** The call may run. */
  case Approve

  /** The call must not run; `reason` goes back to the model. */
  case Reject(reason: String)
}

/** Breakpoint answers. */
@Experimental
object Breakpoint {

  /** The one answer a breakpoint accepts: go on. */
  val proceed: ujson.Value = ujson.Null
}
