package org.misazo.agent.graph.tool

import org.misazo.agent.graph.StateUpdate
import org.misazo.annotation.Experimental
import org.misazo.error.LLMError
import org.misazo.llmconnect.model.ContentPart
import upickle.default.{ writeJs, ReadWriter }

/** How a tool call ended. */
@Experimental
sealed trait ToolOutcome

@Experimental
object ToolOutcome {

  /** The call succeeded with `content`; `update` is applied to the thread's state with the result. */
  final case class Success(content: ToolContent, update: StateUpdate = StateUpdate.empty) extends ToolOutcome

  /** A refusal or failure the model can act on; `message` goes back to it as the result. */
  final case class Error(message: String) extends ToolOutcome

  /** The call waits for a person to approve it; `message` says what needs approval. */
  final case class NeedsApproval(message: String) extends ToolOutcome

  /** A failure that ends the run. */
  final case class Fatal(error: LLMError) extends ToolOutcome

  /** The call waits for the answer to `question`, and is resumed with it. */
  final case class Ask[Q](question: Q)(implicit val codec: ReadWriter[Q]) extends ToolOutcome {

    /** The question as it crosses the suspension. */
    def encoded: ujson.Value = writeJs(question)
  }
}

/** What a successful tool call hands back. */
@Experimental
enum ToolContent {

  /** A JSON value; a non-blank string is stored as its own text. */
  case Json(value: ujson.Value)

  /** Content parts, text and media. */
  case Parts(parts: Vector[ContentPart])
}
