package org.misazo.agent.delegation

import org.misazo.agent.AgentId
import org.misazo.agent.graph.{RunId, ThreadId, ToolCallId}
import upickle.default.ReadWriter

/**
 * Which run of which sub-agent a delegation started: its thread and run, the agent, the parent's tool
 * call that asked for it (none for a standalone child) and how deep it sits under the root agent.
 */
final case class ChildRef(threadId: ThreadId, runId: RunId, agent: AgentId, toolCallId: Option[ToolCallId], depth: Int)
    derives ReadWriter
