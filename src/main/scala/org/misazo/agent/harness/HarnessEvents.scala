package org.misazo.agent.harness

import org.misazo.agent.graph.EventType
import org.misazo.annotation.Experimental

import upickle.default.ReadWriter

/** The [[EventType]]s the harness middlewares emit. */
@Experimental
object HarnessEvents {

  val TodosUpdated: EventType[TodosUpdated] = EventType[TodosUpdated]("harness.todos_updated", 1)

  /** The complete todo list, emitted as a full snapshot rather than a delta. */
  val TodosProgress: EventType[TodosProgress] = EventType[TodosProgress]("harness.todos_progress", 1)

  /** A [[DocumentHealth]] report. */
  val DocumentsReported: EventType[DocumentsReported] =
    EventType[DocumentsReported]("harness.documents_reported", 1)

}

/** One todo's id paired with its status. */
@Experimental
final case class TodoMark(id: String, status: TodoStatus) derives ReadWriter

/** Status changes to todos, each named by id and new status. */
@Experimental
final case class TodosUpdated(todos: Vector[TodoMark]) derives ReadWriter

/** The whole todo list as a snapshot. [[todos]] replaces the displayed list wholesale. */
@Experimental
final case class TodosProgress(todos: Vector[Todo]) derives ReadWriter

/** A problem with one document: where it is, what kind it is, an optional line and a detail text. */
@Experimental
final case class DocumentIssue(path: VPath, kind: DocumentIssue.Kind, line: Option[Int], detail: String)
    derives ReadWriter

/**
 * Kind derives its own ReadWriter because DocumentIssue's derived one needs a ReadWriter for every
 * field. upickle writes enum cases by name, so renaming a case changes the serialized form.
 */
@Experimental
object DocumentIssue {

  /** What was wrong. */
  enum Kind derives ReadWriter {

    /** On disk, not in the prompt. */
    case NotListed

    /** Prose cut off mid-sentence. */
    case Cut

    /** A skill missing its name or description, front matter that does not parse, a duplicate skill name. */
    case Malformed

    /** The file could not be read. */
    case Unreadable

    /** A file path a later root overrode. */
    case Shadowed

    /** Outside the file scan. */
    case NotScanned

  }

}

/** [[DocumentHealth]]'s report.
  *
  * `middleware` is the reporting middleware's id.
  */
@Experimental
final case class DocumentsReported(
  middleware: String,
  issues: Vector[DocumentIssue],
  omitted: Int
) derives ReadWriter
