package org.misazo.agent.graph.tool

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.toolapi.{ SchemaDefinition, ToolHints }
import org.misazo.types.Result
import upickle.default.{ read, ReadWriter }

import scala.concurrent.duration.FiniteDuration
import scala.util.Try

/**
 * What a tool declares about itself: its name, description and argument schema, and what a call with given
 * arguments touches (resources, locks), how it is checked, how long it may run, and what it may ask.
 *
 * Immutable: every `with` method returns a changed copy.
 */
@Experimental
final class AgentToolSpec[A] private (
  val name: String,
  val description: String,
  val inputSchema: SchemaDefinition[A],
  val hints: ToolHints,
  validation: A => Result[Unit],
  resources: A => Vector[ToolResource],
  locks: A => Set[LockKey],
  val timeout: Option[FiniteDuration],
  val question: Option[ToolQuestion[?, ?]]
)(implicit val codec: ReadWriter[A]) {

  private def copy(
    hints: ToolHints = hints,
    validation: A => Result[Unit] = validation,
    resources: A => Vector[ToolResource] = resources,
    locks: A => Set[LockKey] = locks,
    timeout: Option[FiniteDuration] = timeout,
    question: Option[ToolQuestion[?, ?]] = question
  ): AgentToolSpec[A] =
    new AgentToolSpec[A](name, description, inputSchema, hints, validation, resources, locks, timeout, question)

  /** This spec with `hints`. */
  def withHints(hints: ToolHints): AgentToolSpec[A] = copy(hints = hints)

  /** This spec with a check of decoded arguments, run before the tool; a `Left` refuses the call. */
  def withValidation(check: A => Result[Unit]): AgentToolSpec[A] = copy(validation = check)

  /** This spec declaring, per call, the resources the call touches, which permission rules decide. */
  def withResources(of: A => Vector[ToolResource]): AgentToolSpec[A] = copy(resources = of)

  /** This spec declaring, per call, the locks the call holds while it runs. */
  def withLocks(of: A => Set[LockKey]): AgentToolSpec[A] = copy(locks = of)

  /** This spec with a bound on how long one call may run. */
  def withTimeout(timeout: FiniteDuration): AgentToolSpec[A] = copy(timeout = Some(timeout))

  /** This spec declaring the question its tool may ask. */
  private[tool] def withQuestion(question: ToolQuestion[?, ?]): AgentToolSpec[A] = copy(question = Some(question))

  /** The arguments read from their JSON and validated; a failure is a `ValidationError` naming the tool. */
  private[agent] def decode(arguments: ujson.Value): Result[A] =
    Try(read[A](arguments)).toEither.left
      .map(e => ValidationError(name, s"the arguments do not decode: ${Option(e.getMessage).getOrElse(e.toString)}"))
      .flatMap(args => validation(args).map(_ => args))

  /** The resources a call with `args` touches. */
  def resourcesOf(args: A): Vector[ToolResource] = resources(args)

  /** The locks a call with `args` holds. */
  def locksOf(args: A): Set[LockKey] = locks(args)

  override def toString: String = s"AgentToolSpec($name)"
}

@Experimental
object AgentToolSpec {

  /** A spec with default hints and no validation, resources, locks, timeout or question. */
  def apply[A](name: String, description: String, inputSchema: SchemaDefinition[A])(implicit
    codec: ReadWriter[A]
  ): AgentToolSpec[A] =
    new AgentToolSpec[A](
      name,
      description,
      inputSchema,
      ToolHints.default,
      _ => Right(()),
      _ => Vector.empty,
      _ => Set.empty,
      None,
      None
    )
}

/**
 * The question a tool may ask instead of answering, and the answer it expects back; both cross a suspension as
 * JSON, through these codecs.
 */
@Experimental
final class ToolQuestion[Q, R] private[tool] (val questionCodec: ReadWriter[Q], val answerCodec: ReadWriter[R])
