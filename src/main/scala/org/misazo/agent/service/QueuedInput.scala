package org.misazo.agent.service

import org.misazo.agent.graph.InterruptId
import org.misazo.agent.graph.toolloop.AgentInput
import org.misazo.annotation.Experimental
import org.misazo.llmconnect.model.Message

/**
 * Exactly what one queued execution should do: start a run, resume an interrupted
 * one, or recover an orphaned one.
 */
@Experimental
enum QueuedInput {

  /**
   * Start a run from this input.
   *
   * Carries the JSON form of the agent's `I` so the queue layer stays non-generic.
   * Authors build it with [[QueuedInput.query]] or [[QueuedInput.typed]]; runners
   * decode it against their own `I`.
   */
  case Start(input: ujson.Value)

  /** Resume an interrupted run, answering each outstanding interrupt by id. */
  case Resume(answers: Map[InterruptId, ujson.Value])

  /** Recover a run orphaned by a crash, from its durable checkpoint. */
  case Recover

  /** A short label for logs and error messages. Not a format contract. */
  def kind: String = this match {
    case Start(_)  => "start"
    case Resume(_) => "resume"
    case Recover   => "recover"
  }
}

@Experimental
object QueuedInput {

  /**
   * Start a query agent's run, encoding the query as an [[AgentInput]].
   */
  def query(query: String, history: Seq[Message] = Nil): QueuedInput =
    Start(upickle.default.writeJs(AgentInput(query, history.toVector)))

  /** Start an agent whose input type is `I`. */
  def typed[I: upickle.default.Writer](input: I): QueuedInput =
    Start(upickle.default.writeJs(input))

  private[misazo] def toJson(input: QueuedInput): ujson.Value = input match {
    case Start(value) =>
      // ujson values are mutable, so the encoded form takes its own copy rather than sharing
      // structure with the caller's value.
      ujson.Obj("kind" -> ujson.Str("start"), "input" -> ujson.copy(value))
    case Resume(answers) =>
      // Answers are written in interrupt-id order, so the same answers always encode to the same
      // JSON whatever the map's iteration order.
      ujson.Obj(
        "kind"    -> ujson.Str("resume"),
        "answers" -> ujson.Obj.from(
          answers.toSeq.sortBy(p => InterruptId.value(p._1)).map(p => InterruptId.value(p._1) -> ujson.copy(p._2))
        )
      )
    case Recover =>
      ujson.Obj("kind" -> ujson.Str("recover"))
  }

  private[misazo] def fromJson(json: ujson.Value): Either[String, QueuedInput] =
    json.objOpt.flatMap(_.get("kind")).flatMap(_.strOpt) match {
      case Some("start") =>
        // Safe to call `obj` here: reaching a named kind means `objOpt` already matched.
        json.obj.get("input").map(i => Start(ujson.copy(i))).toRight("a start input has no `input`")
      case Some("resume") =>
        json.obj
          .get("answers")
          .flatMap(_.objOpt)
          .map(answers => Resume(answers.iterator.map { case (k, v) => InterruptId(k) -> ujson.copy(v) }.toMap))
          .toRight("a resume input has no `answers` object")
      case Some("recover") => Right(Recover)
      case other           => Left(s"unknown input kind ${other.getOrElse("<none>")}")
    }
}
