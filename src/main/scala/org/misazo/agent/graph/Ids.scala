package org.misazo.agent.graph

import org.misazo.agent.AgentId
import org.misazo.annotation.Experimental
import upickle.default.*

// Every id of the graph engine: an opaque type over its raw value, built with `X(...)` and read back
// with `X.value(x)` (or `x.value`). The codecs write the raw value, so a stored id reads as plain JSON.

/** The id of a thread: one conversation whose checkpoints a store keeps. */
opaque type ThreadId = String

@Experimental
object ThreadId {

  /** The thread named `value`. */
  def apply(value: String): ThreadId = value

  /**
   * The thread of the child that `agent` runs for the tool call `call` of `parent`. A digest of the three, so a call
   * run again finds the same child.
   */
  def child(parent: ThreadId, agent: AgentId, call: IdempotencyKey): ThreadId =
    "child-" + KeyDigest.of(Seq("misazo-thread-child-v1", parent, AgentId.value(agent), IdempotencyKey.value(call)))

  extension (id: ThreadId) {

    /** The id as text. */
    def value: String = id
  }

  given Ordering[ThreadId]   = Ordering.String
  given ReadWriter[ThreadId] = ReadWriter.join(StringReader, StringWriter)
}

/** The id of one run on a thread. */
opaque type RunId = String

@Experimental
object RunId {

  /** The run named `value`. */
  def apply(value: String): RunId = value

  /** A new run id, unique for all purposes (a random UUID). */
  def random(): RunId = java.util.UUID.randomUUID().toString

  extension (id: RunId) {

    /** The id as text. */
    def value: String = id
  }

  given ReadWriter[RunId] = ReadWriter.join(StringReader, StringWriter)
}

/** The tenant a thread belongs to; threads of one tenant are never seen under another. */
opaque type TenantId = String

@Experimental
object TenantId {

  /** The tenant named `value`. */
  def apply(value: String): TenantId = value

  extension (id: TenantId) {

    /** The id as text. */
    def value: String = id
  }

  given ReadWriter[TenantId] = ReadWriter.join(StringReader, StringWriter)
}

/** The token of a claim on a thread. A later claim always gets a greater token, so an older holder can be fenced off. */
opaque type FencingToken = Long

@Experimental
object FencingToken {

  /** The token numbered `value`. */
  def apply(value: Long): FencingToken = value

  extension (token: FencingToken) {

    /** The token's number. */
    def value: Long = token
  }

  given Ordering[FencingToken]   = Ordering.Long
  given ReadWriter[FencingToken] = ReadWriter.join(LongReader, LongWriter)
}

/** The stable base of a call's effects: the same across every retry of the call. */
opaque type IdempotencyKey = String

@Experimental
object IdempotencyKey {

  /** The key `value`. */
  def apply(value: String): IdempotencyKey = value

  extension (key: IdempotencyKey) {

    /** The key as text. */
    def value: String = key
  }

  given ReadWriter[IdempotencyKey] = ReadWriter.join(StringReader, StringWriter)
}

/** The id of one task of a run: a node's execution within a step. */
opaque type TaskId = String

@Experimental
object TaskId {

  /** The task named `value`. */
  def apply(value: String): TaskId = value

  extension (id: TaskId) {

    /** The id as text. */
    def value: String = id
  }

  given ReadWriter[TaskId] = ReadWriter.join(StringReader, StringWriter)
}

/** The id of a question a suspended run waits to have answered. */
opaque type InterruptId = String

@Experimental
object InterruptId {

  /** The interrupt named `value`. */
  def apply(value: String): InterruptId = value

  extension (id: InterruptId) {

    /** The id as text. */
    def value: String = id
  }

  given ReadWriter[InterruptId] = ReadWriter.join(StringReader, StringWriter)
}

/** The id a model gave one of its tool calls. */
opaque type ToolCallId = String

@Experimental
object ToolCallId {

  /** The tool call named `value`. */
  def apply(value: String): ToolCallId = value

  extension (id: ToolCallId) {

    /** The id as text. */
    def value: String = id
  }

  given ReadWriter[ToolCallId] = ReadWriter.join(StringReader, StringWriter)
}

/** The id of a node of a graph. */
opaque type NodeId = String

@Experimental
object NodeId {

  /** The node named `value`. */
  def apply(value: String): NodeId = value

  extension (id: NodeId) {

    /** The id as text. */
    def value: String = id
  }

  given ReadWriter[NodeId] = ReadWriter.join(StringReader, StringWriter)
}
