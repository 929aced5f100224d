package org.misazo.agent.harness

import org.misazo.annotation.Experimental
import upickle.core.Abort
import upickle.default.{ReadWriter, readwriter}

/**
 * The three-state lifecycle of a [[Todo]].
 *
 * This file carries no cross-item validation (such as "exactly one item `InProgress`").
 */
@Experimental
enum TodoStatus {
  /**
   * The codec below uses only `wire`, never the ordinal, so reordering these cases leaves
   * serialised data readable.
   */
  case Pending, InProgress, Done

  /** The string the model sees on the wire and in tool results. */
  def wire: String = this match {
    case Pending    => "pending"
    case InProgress => "in_progress"
    case Done       => "done"
  }
}

@Experimental
object TodoStatus {

  /** Parse a wire string. Total — an unknown value is `None`, not an exception. */
  def fromWire(name: String): Option[TodoStatus] =
    // Exact, case-sensitive match, so "In_Progress" or " done" gives None. The wire strings are
    // distinct, so at most one case matches.
    values.find(_.wire == name)

  // Explicit codec: the wire form ("in_progress") differs from the case name, so the derived enum
  // writer — which emits the case name token — would break the documented schema. Route through
  // `wire` / `fromWire` instead; an unknown name aborts the read.
  given ReadWriter[TodoStatus] =
    readwriter[String].bimap[TodoStatus](
      _.wire,
      name => fromWire(name).getOrElse(throw Abort(s"unknown todo status '$name'"))
    )
}

/**
 * One entry in the agent's task list.
 *
 * There is no public constructor or `copy`; values are built through the companion's `apply`, and
 * the `with` methods return updated copies.
 */
@Experimental
final case class Todo private (id: String, content: String, status: TodoStatus) {

  /** Replace the content, keeping id and status. */
  def withContent(c: String): Todo = Todo(id, c, status)

  /** Replace the status, keeping id and content. */
  def withStatus(s: TodoStatus): Todo = Todo(id, content, s)
}

@Experimental
object Todo {

  /**
   * No validation happens here: empty ids or content and duplicate ids are accepted as given.
   */
  def apply(id: String, content: String, status: TodoStatus): Todo = new Todo(id, content, status)

  // Field-for-field wire shape: the derived codec of this private mirror is mapped onto `Todo`,
  // whose own constructor is not public.
  private final case class Wire(id: String, content: String, status: TodoStatus) derives ReadWriter

  given ReadWriter[Todo] =
    summon[ReadWriter[Wire]].bimap[Todo](t => Wire(t.id, t.content, t.status), w => Todo(w.id, w.content, w.status))
}

/**
 * The agent's task list for the current session, in insertion order.
 *
 * `nextId` is carried rather than derived from `todos.size`, so ids stay distinct even when the
 * list shrinks.
 */
@Experimental
final case class TodoList private (todos: Vector[Todo], nextId: Long) {

  /** Replace the items, keeping the id counter. */
  def withTodos(t: Vector[Todo]): TodoList = TodoList(t, nextId)

  /** Set the id counter without changing `todos`. */
  def withNextId(n: Long): TodoList = TodoList(todos, n)
}

@Experimental
object TodoList {

  def apply(todos: Vector[Todo], nextId: Long): TodoList = new TodoList(todos, nextId)

  val empty: TodoList = TodoList(Vector.empty, 1L)

  // Field-for-field: the writer emits exactly the fields the reader consumes, so a value
  // round-trips unchanged.
  private final case class Wire(todos: Vector[Todo], nextId: Long) derives ReadWriter

  given ReadWriter[TodoList] =
    // Reads go through `apply`, so a decoded `nextId` is kept exactly as stored, even if it is
    // zero or negative.
    summon[ReadWriter[Wire]].bimap[TodoList](l => Wire(l.todos, l.nextId), w => TodoList(w.todos, w.nextId))
}
