package org.misazo.agent.delegation

import org.misazo.agent.AgentStatus
import org.misazo.agent.graph._
import org.misazo.agent.graph.tool.AgentToolSpec
import org.misazo.agent.graph.toolloop._
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.llmconnect.model.ToolCall
import org.misazo.types.Result
import ujson.Value
import upickle.default._

import scala.util.Try

/** A pending interrupt observed on a child agent — one leaf, exactly as the child raised it.
  *
  * `ChildInterrupt` has one case per field of the child's [[org.misazo.agent.AgentStatus.Suspended]]. Reuses the
  * toolloop payloads ([[ApprovalRequest]], [[ToolQuestionRequest]], …) rather than redefining them.
  */
@Experimental
enum ChildInterrupt derives ReadWriter {
  case Approval(id: InterruptId, request: ApprovalRequest)
  case Question(id: InterruptId, request: ToolQuestionRequest)
  case MiddlewareQuestion(id: InterruptId, request: MiddlewareQuestionRequest)
  case Breakpoint(id: InterruptId, request: BreakpointRequest)
  case Delegated(id: InterruptId, request: DelegatedRequest)

  def id: InterruptId
}

object ChildInterrupt {
  private given ReadWriter[InterruptId] = Codecs.interruptId

  // A BreakpointRequest is encoded through HeldTask, with its node id as a plain string.
  private given ReadWriter[BreakpointRequest] =
    readwriter[Codecs.HeldTask].bimap[BreakpointRequest](
      r => Codecs.HeldTask(NodeId.value(r.node), r.phase, r.call),
      h => BreakpointRequest(NodeId(h.node), h.phase, h.call)
    )

  def of(status: AgentStatus.Suspended): Vector[ChildInterrupt] =
    // The order is fixed: approvals, questions, middleware questions, breakpoints, then delegated.
    status.approvals.map((id, request) => Approval(id, request)) ++
      status.questions.map((id, request) => Question(id, request)) ++
      status.middlewareQuestions.map((id, request) => MiddlewareQuestion(id, request)) ++
      status.breakpoints.map((id, request) => Breakpoint(id, request)) ++
      status.delegated.map((id, request) => Delegated(id, request))
}

// Codecs shared across the delegation types.
private[delegation] object Codecs {
  val interruptId: ReadWriter[InterruptId] = readwriter[String].bimap(InterruptId.value, InterruptId(_))

  final case class HeldTask(node: String, phase: BreakpointPhase, call: Option[ToolCall]) derives ReadWriter
}

/** The serializable record that stands in for a child agent's wait: which child it is, and the child's
  * *whole* pending set.
  */
@Experimental
final case class DelegatedQuestion(
  child: ChildRef,
  pending: Vector[ChildInterrupt]
) derives ReadWriter

object DelegatedQuestion {

  /** Does this tool's declared interrupt describe a child agent?
    *
    * True when the tool's question codec is this very codec, compared by reference.
    */
  private[agent] def asks(spec: AgentToolSpec[?]): Boolean =
    // This compares by reference, so a separately built codec for the same type, even an equal
    // one, does not count.
    spec.question.exists(_.questionCodec eq summon[ReadWriter[DelegatedQuestion]])

  /** Every leaf that must be answered before the agent can resume, each paired with the wire id the parent
    * raises it under.
    */
  private[agent] def flatten(
    parent: InterruptId,
    question: DelegatedQuestion
  ): Vector[(InterruptId, DelegatedRequest)] =
    question.pending.map {
      // A nested child already carries its own request; only its id gains the parent's prefix.
      case ChildInterrupt.Delegated(innerId, request) =>
        // The inner request already names the child that raised it, so it is not wrapped again
        // under this question's child.
        DelegatedAnswers.composite(parent, innerId) -> request

      case leaf =>
        DelegatedAnswers.composite(parent, leaf.id) -> DelegatedRequest(question.child, leaf)
    }
}

/** An interrupt raised by a child surfaced so a resume caller can route on the child's identity.
  *
  * Carries the originating child's [[ChildRef]] alongside a [[ChildInterrupt]] mirroring
  * [[org.misazo.agent.AgentStatus.Suspended]].
  */
@Experimental
final case class DelegatedRequest(child: ChildRef, request: ChildInterrupt) derives ReadWriter

/** A resume-time answer bundle for the leaf interrupts of one or more (possibly nested) delegated child agents.
  *
  * Each entry maps an [[InterruptId]] to its serialized answer. A leaf under a nested child is keyed by the
  * composite id built by [[DelegatedAnswers.composite]].
  */
@Experimental
final case class DelegatedAnswers(answers: Map[InterruptId, Value])

object DelegatedAnswers {
  import InterruptId.{value => idValue}

  /**
   * This is written as a JSON object keyed by each id's string value.
   */
  given ReadWriter[DelegatedAnswers] = readwriter[Map[String, Value]].bimap(
    _.answers.map((id, v) => idValue(id) -> v),
    m => DelegatedAnswers(m.map((s, v) => InterruptId(s) -> v))
  )

  /** Joins a parent interrupt id and a child's interrupt id into the single id presented to the parent,
    * separated by [[Separator]].
    */
  def composite(parent: InterruptId, child: InterruptId): InterruptId =
    // group splits a composite at its first separator, so the parent part is taken to contain
    // none; the child part may. For example, parent "p" and child "c~q" give "p~c~q".
    InterruptId(idValue(parent) + Separator + idValue(child))

  val Separator: Char = '~'

  /** Forms a client's flat answer map into per-child groups for resumption.
    *
    * Each composite `<delegatedId>~<rest>` entry is folded under its `<delegatedId>` and re-expressed as a
    * [[DelegatedAnswers]]-encoded value. An id answered both directly and through composite keys is rejected.
    */
  private[agent] def group(answers: Map[InterruptId, Value]): Result[Map[InterruptId, Value]] = {
    val (delegated, direct) = answers.partition((id, _) => idValue(id).contains(Separator))

    val nested = delegated.toVector
      .map((id, value) =>
        idValue(id).splitAt(idValue(id).indexOf(Separator)) match {
          // The head before the first separator becomes the group key; drop(1) removes that
          // separator, and any later separators stay in the leaf. For example, "a~b~c" goes under
          // "a" as leaf "b~c", to be split again one level down.
          case (delegatedId, leaf) => InterruptId(delegatedId) -> (InterruptId(leaf.drop(1)) -> value)
        }
      )
      .groupMap(_._1)(_._2)

    // If an id is answered both as a whole and leaf by leaf, neither answer can take precedence,
    // so the bundle is rejected.
    val conflict = nested.keySet.intersect(direct.keySet)
    if (conflict.nonEmpty)
      Left(
        ValidationError(
          "answers",
          s"interrupt(s) ${conflict.map(idValue).toVector.sorted.mkString(", ")} answered both directly and " +
            s"through their delegated ids"
        )
      )
    else {
      // Each group is re-encoded as a DelegatedAnswers JSON object, so a child receives its own
      // leaves under the ids it raised.
      val regrouped = nested.map((delegatedId, children) => delegatedId -> writeJs(DelegatedAnswers(children.toMap)))
      Right(direct ++ regrouped)
    }
  }

  /** Why the composite-keyed entries of `answers` cannot resume `pending`, one line per problem, sorted by id.
    * Empty means they resume cleanly.
    *
    * Decode-only inspection: it checks that an answer is the *type* its interrupt expects, never that it is the
    * *value* the child wanted.
    */
  private[agent] def problems(
    answers: Map[InterruptId, Value],
    pending: Vector[(InterruptId, DelegatedRequest)]
  ): Vector[String] = {
    val byId = pending.toMap
    // Only composite keys are checked here; answers without a separator pass through unexamined.
    // Sorting by id keeps the problem list stable.
    answers.toVector.filter((id, _) => idValue(id).contains(Separator)).sortBy((id, _) => idValue(id)).flatMap {
      case (id, value) =>
        byId.get(id) match {
          case None => Some(s"interrupt '${idValue(id)}' is not pending")
          case Some(delegated) =>
            delegated.request match {
              case ChildInterrupt.Approval(_, _) if Try(read[ApprovalDecision](value)).isFailure =>
                Some(s"the answer to approval '${idValue(id)}' is not an approval decision")

              // A breakpoint only accepts `Breakpoint.proceed` as its answer.
              case ChildInterrupt.Breakpoint(_, _) if value != Breakpoint.proceed =>
                Some(s"the answer to breakpoint '${idValue(id)}' must be null (Breakpoint.proceed)")

              // Question, middleware-question and delegated answers get no type check here.
              case _ => None
            }
        }
    }
  }
}
