package org.misazo.agent.graph.tool

import org.misazo.agent.graph.StateKey
import org.misazo.annotation.Experimental
import upickle.default.{ read, ReadWriter }

import scala.annotation.targetName
import scala.concurrent.duration.FiniteDuration
import scala.util.Try

/** A tool an agent can call: its spec, the state keys its results write, and what a call does. */
@Experimental
abstract class AgentTool[A] {

  /** What the tool declares about itself. */
  def spec: AgentToolSpec[A]

  /** The state keys the updates of this tool's results write. */
  def writes: Set[StateKey[?, ?]] = Set.empty

  /** Runs one call with decoded, validated arguments. */
  def execute(args: A, context: ToolContext): ToolOutcome
}

@Experimental
object AgentTool {

  /** A tool running `execute`. */
  def apply[A](spec: AgentToolSpec[A])(execute: (A, ToolContext) => ToolOutcome): AgentTool[A] =
    new Simple(spec, Set.empty, execute)

  /** A tool running `execute`, whose results write `writes`. */
  def apply[A](spec: AgentToolSpec[A], writes: Set[StateKey[?, ?]])(
    execute: (A, ToolContext) => ToolOutcome
  ): AgentTool[A] =
    new Simple(spec, writes, execute)

  /** A tool running `execute`, whose results write `writes`, with every part in one argument list. */
  @targetName("of")
  def apply[A](
    spec: AgentToolSpec[A],
    writes: Set[StateKey[?, ?]] = Set.empty,
    execute: (A, ToolContext) => ToolOutcome
  ): AgentTool[A] =
    new Simple(spec, writes, execute)

  /**
   * `tool` with `timeout` as its bound when it is a tool built by `apply` whose spec sets none; a tool with its own
   * timeout, or of another kind, is returned as it is.
   */
  def withDefaultTimeout[A](tool: AgentTool[A], timeout: FiniteDuration): AgentTool[A] = tool match {
    case simple: Simple[A] if simple.spec.timeout.isEmpty =>
      new Simple(simple.spec.withTimeout(timeout), simple.writes, simple.run)
    case other => other
  }

  private final class Simple[A](
    val spec: AgentToolSpec[A],
    override val writes: Set[StateKey[?, ?]],
    val run: (A, ToolContext) => ToolOutcome
  ) extends AgentTool[A] {
    def execute(args: A, context: ToolContext): ToolOutcome = run(args, context)
  }

  /**
   * A tool that may ask a question (`ToolOutcome.Ask`) instead of answering, and is resumed with the answers.
   *
   * The spec declares the question through the very codecs given here, so a reader of the spec can tell which
   * codec its questions are written with.
   */
  abstract class Asking[A, Q, R](declared: AgentToolSpec[A])(implicit
    questionCodec: ReadWriter[Q],
    answerCodec: ReadWriter[R]
  ) extends AgentTool[A] {

    final val spec: AgentToolSpec[A] = declared.withQuestion(new ToolQuestion(questionCodec, answerCodec))

    /** Continues a call that asked `question` with its `answers`. */
    def resume(args: A, question: Q, answers: R, context: ToolContext): ToolOutcome

    /** Continues a call from the question and answers as they crossed the suspension; an undecodable one fails the call. */
    private[agent] def resumeEncoded(
      args: A,
      question: ujson.Value,
      answers: ujson.Value,
      context: ToolContext
    ): ToolOutcome =
      (for {
        q <- Try(read[Q](question)).toEither.left.map(e => s"its question does not decode: ${e.getMessage}")
        a <- Try(read[R](answers)).toEither.left.map(e => s"the answers do not decode: ${e.getMessage}")
      } yield resume(args, q, a, context)).fold(problem => ToolOutcome.Error(s"Tool '${spec.name}': $problem"), identity)
  }
}
