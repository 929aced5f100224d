package org.misazo.agent.harness

import org.misazo.agent.graph.GraphError
import org.misazo.agent.graph.tool.ToolOutcome
import org.misazo.annotation.Experimental
import org.misazo.error.LLMError

/**
 * A backend's refusal of one operation on one target: the reason reads after the target ("is a
 * directory"), `kind` says what sort of refusal it is, and `path` is set when the target is a path.
 */
@Experimental
final case class BackendRefused(
  operation: String,
  target: String,
  reason: String,
  kind: BackendRefused.Kind = BackendRefused.Kind.Refused,
  path: Option[VPath] = None
) extends LLMError {

  /** The refusal in one sentence, for the model and for logs. */
  def message: String = s"cannot $operation $target: $reason"
}

@Experimental
object BackendRefused {

  /** What sort of refusal it is. */
  enum Kind {

    /** The operation is not allowed on the target as it is. */
    case Refused

    /** Nothing exists at the path. */
    case NotFound

    /** The path is a file where a directory was asked for. */
    case NotADirectory

    /** The stored files are broken and must be repaired. */
    case Corrupt
  }

  /** A refusal of `operation` at `path`. */
  def at(operation: String, path: VPath, reason: String, kind: Kind = Kind.Refused): BackendRefused =
    BackendRefused(operation, VPath.value(path), reason, kind, Some(path))

  /** Nothing exists at `path`. */
  def notFound(operation: String, path: VPath): BackendRefused = at(operation, path, "does not exist", Kind.NotFound)

  /** `path` is a file, not a directory. */
  def notADirectory(operation: String, path: VPath): BackendRefused =
    at(operation, path, "is not a directory", Kind.NotADirectory)

  /**
   * A backend failure as a tool outcome: a refusal, or an effect refused because its target
   * changed, is an `Error` the model can correct; anything else (a cancellation, a superseded run,
   * a failing store) is `Fatal`.
   */
  def toolOutcome(error: LLMError): ToolOutcome = error match {
    case _: BackendRefused | _: GraphError.EffectReplayRefused => ToolOutcome.Error(error.message)
    case other                                                 => ToolOutcome.Fatal(other)
  }
}
