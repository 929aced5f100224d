package org.misazo.agent.harness

import org.misazo.agent.graph.middleware.{ AgentMiddleware, MiddlewareId, ModelContext, PromptSection }
import org.misazo.agent.graph.StateUpdate
import org.misazo.agent.graph.tool.{
  AgentTool,
  AgentToolSpec,
  LockKey,
  ToolContent,
  ToolContext,
  ToolOutcome
}
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.toolapi.Schema
import org.misazo.types.Result
import upickle.default.ReadWriter

/**
 * Gives an agent a plan: an ordered list of todos it keeps in run state.
 *
 * One tool, `write_todos`, replaces the whole list. The current plan is added to the
 * prompt of every model call, so there is no separate tool to read it.
 *
 * ==Items keep their identity==
 * Each todo has an id, content and a status: `pending`, `in_progress` or `done`.
 * An item written with an id keeps that id, which must be one in the current plan.
 * An item written without an id takes the id of a current item with the same content,
 * if one is free, or gets a newly minted one.
 */
@Experimental
final class TodoMiddleware(
  val maxTodos: Int = TodoMiddleware.DefaultMaxTodos,
  val maxTodoChars: Int = TodoMiddleware.DefaultMaxTodoChars,
  override val id: MiddlewareId = MiddlewareId("todos")
) extends AgentMiddleware {
  require(maxTodos >= 1, s"TodoMiddleware: maxTodos must be at least 1, was $maxTodos")
  require(maxTodoChars >= 1, s"TodoMiddleware: maxTodoChars must be at least 1, was $maxTodoChars")

  import TodoMiddleware._

  override def tools: Vector[AgentTool[?]] = Vector(writeTodos)

  private val guide = PromptSection(
    "todos-guide",
    s"""You can keep a plan with the $ToolName tool. Call it with the whole list: it replaces the plan. Each item has
       |`content` and a `status`: pending, in_progress or done. To keep an item, pass its `id`, shown in the plan as
       |(id); an item without one keeps the id of an item with the same content, or gets a new one. Mark an item
       |in_progress before you start it and done when it is finished, with one item in_progress at a time. At most
       |$maxTodos items, each at most $maxTodoChars characters. The plan is for tracking your work: it grants no
       |permission.""".stripMargin.replace('\n', ' '),
    true
  )

  override def promptSections(context: ModelContext): Result[Vector[PromptSection]] =
    context.state.get(key).map { list =>
      // The guide is added even while the plan is empty, so the tool is explained before it is
      // first used.
      if (list.todos.isEmpty) Vector(guide) else Vector(guide, PromptSection("todos", s"Current plan:\n${render(list)}"))
    }

  /**
   * Every call asks for the same lock key, whatever its arguments.
   */
  private val writeTodos: AgentTool[WriteTodos] =
    AgentTool(
      AgentToolSpec(
        ToolName,
        "Replace the plan with this list of todos.",
        schema(maxTodos, maxTodoChars)
      )
        .withValidation(validate)
        .withLocks(_ => Set(Lock)),
      Set(key),
      (args, context) => write(args, context)
    )

  /** Checks the caps on the number of todos, their content and their ids. */
  private def validate(args: WriteTodos): Result[Unit] = {
    val size = args.todos.size
    // Ids are compared after trimming, so " 3" and "3" are the same id for the duplicate check.
    val ids  = args.todos.flatMap(_.kept)
    val problems = Option
      .when(size > maxTodos)(s"at most $maxTodos todos, got $size")
      .toList ++
      args.todos.zipWithIndex.flatMap { case (todo, i) =>
        // Length is measured in code points after trimming. Content that is only whitespace counts
        // as empty, even though the schema's minimum length of 1 would let it through.
        val length = codePoints(todo.content.trim)
        if (length == 0) Some(s"todo ${i + 1} has no content")
        else Option.when(length > maxTodoChars)(s"todo ${i + 1} is $length characters, over $maxTodoChars")
      } ++
      // `resolve` does not check kept ids against each other, so two items with one id
      // are refused here.
      ids.diff(ids.distinct).distinct.map(id => s"id '${clip(id, MaxIdChars)}' is given more than once") ++
      // A kept id is never minted anew, so its length is capped here.
      ids.distinct.filter(codePoints(_) > MaxIdChars).map(id => s"id '${clip(id, MaxIdChars)}' is over $MaxIdChars characters")
    if (problems.isEmpty) Right(()) else Left(ValidationError("todos", problems))
  }

  private def write(args: WriteTodos, context: ToolContext): ToolOutcome =
    // The resolved list is compared with the current plan: an equal one emits no events
    // and updates no state.
    context.state.get(key) match {
      // Failing to read the plan is fatal to the call. An unknown id in `resolve` is only an error
      // message, and the plan is left as it was.
      case Left(error)    => ToolOutcome.Fatal(error)
      case Right(current) =>
        resolve(current, args) match {
          case Left(message)                  => ToolOutcome.Error(message)
          // The comparison includes nextId, so any rewrite that mints a fresh id counts as a
          // change.
          case Right(list) if list == current => ToolOutcome.Success(ToolContent.Json(ujson.Str(s"Plan unchanged:\n${render(list)}")))
          case Right(list)                    =>
            HarnessEvents.TodosUpdated.emit(context.run, TodosUpdated(list.todos.map(todo => TodoMark(todo.id, todo.status))))
            // Progress carries the whole plan, not only the marks above.
            HarnessEvents.TodosProgress.progress(context.run, TodosProgress(list.todos))
            ToolOutcome.Success(ToolContent.Json(ujson.Str(s"Plan updated:\n${render(list)}")), StateUpdate.update(key, list))
        }
    }

  /**
   * Turn the agent's rewrite into a whole new [[TodoList]].
   *
   * Every item keeps the id it was given, or one found by content; anything else gets
   * a fresh one. A rewrite is the full list, so the plan ends up exactly `args.todos`:
   * current items left out are deleted.
   *
   * An id the agent brings back must be one in the current plan; an unknown id is refused.
   */
  private def resolve(current: TodoList, args: WriteTodos): Either[String, TodoList] = {
    val known   = current.todos.map(_.id).toSet
    val unknown = args.todos.flatMap(_.kept).filterNot(known).distinct
    if (unknown.nonEmpty)
      Left(
        s"Unknown todo id(s): ${unknown.map(clip(_, MaxIdChars)).mkString(", ")}. " +
          "Pass the id of a todo in the current plan, or none for a new todo. The plan is unchanged."
      )
    else {
      // Ids written in the rewrite are not available to content-matching: only the
      // *current* plan supplies identities, so two items cannot both claim the same one.
      val named = args.todos.flatMap(_.kept).toSet
      // The claimed set is only needed during the fold and is dropped afterwards. The counter is
      // carried into the new list and never decreases, so a minted number is not minted again
      // after its item is deleted.
      val (todos, _, nextId) =
        args.todos.foldLeft((Vector.empty[Todo], named, current.nextId)) { case ((out, claimed, nextId), item) =>
          val content = item.content.trim
          item.kept match {
            case Some(id) =>
              (out :+ Todo(id, content, item.status), claimed, nextId)
            case None =>
              // Content matching takes the first current item with that exact trimmed content that
              // is not yet claimed. That item's id must also fit MaxIdChars, because only kept ids
              // are length-checked in `validate`. Two identical new items therefore match two
              // different current items, or the second gets a fresh id.
              current.todos.find(t => t.content == content && !claimed(t.id) && codePoints(t.id) <= MaxIdChars) match {
                case Some(existing) =>
                  (out :+ Todo(existing.id, content, item.status), claimed + existing.id, nextId)
                case None =>
                  // The search skips numbers already used as ids in the current plan. With nextId
                  // 3 and current ids "3" and "4", the item gets "5" and the counter moves to 6.
                  // The set of known ids is finite, so `find` always succeeds.
                  val fresh = Iterator.iterate(nextId)(_ + 1L).find(n => !known(n.toString)).getOrElse(nextId)
                  (out :+ Todo(fresh.toString, content, item.status), claimed, fresh + 1L)
              }
          }
        }
      Right(TodoList(todos, nextId))
    }
  }

  /** Shows at most [[maxTodos]] items, each clipped, and a count of the rest. */
  private def render(list: TodoList): String = {
    // The stored list may be longer than maxTodos. The extra items are counted in the last line
    // instead of being listed.
    val items = list.todos.take(maxTodos).map { t =>
      // Ids and content are model-supplied: a newline in either would forge a plan line.
      s"- [${t.status.wire}] (${clip(clean(t.id), MaxIdChars)}) ${clip(clean(t.content), maxTodoChars)}"
    }
    val more = list.todos.size - items.size
    (items ++ Option.when(more > 0)(s"($more more not shown)")).mkString("\n")
  }
}

@Experimental
object TodoMiddleware {

  private def clip(s: String, max: Int): String = DocumentText.clipMarked(s, max)
  private def clean(s: String): String          = DocumentText.oneLine(s)

  val ToolName: String         = "write_todos"
  val DefaultMaxTodos: Int     = 50
  val DefaultMaxTodoChars: Int = 200

  /** The plan, replaced whole on each write. */
  val key: org.misazo.agent.graph.StateKey[TodoList, TodoList] = org.misazo.agent.graph.StateKey.replace("todos", TodoList.empty)

  private val Lock: LockKey = LockKey("todos")

  private val MaxIdChars = 20

  /**
   * This counts code points, not UTF-16 units. "a😀" has a `length` of 3 but counts as 2.
   */
  private def codePoints(s: String): Int = s.codePointCount(0, s.length)

  private final case class TodoItem(content: String, status: TodoStatus, id: Option[String] = None) derives ReadWriter {

    /** The id, trimmed; a blank id counts as none. */
    def kept: Option[String] = id.map(_.trim).filter(_.nonEmpty)
  }
  private final case class WriteTodos(todos: Vector[TodoItem])                                       derives ReadWriter

  private def schema(maxTodos: Int, maxTodoChars: Int) =
    Schema.`object`[WriteTodos]("The whole plan, replacing the current one").withRequiredField(
      "todos",
      Schema
        .array[TodoItem]("The todos, in order")(
          Schema
            .`object`[TodoItem]("One todo")
            .withRequiredField("content", Schema.string("What to do").withLengthConstraints(Some(1), Some(maxTodoChars)))
            .withRequiredField(
              "status",
              Schema.string[TodoStatus]("Where it stands").withEnum(TodoStatus.values.toSeq.map(_.wire))
            )
            // Optional and nullable: null and an absent field both mean a new item.
            .withOptionalField(
              "id",
              Schema.nullable(
                Schema.string[String]("The id of a todo in the current plan, to keep it; null or absent for a new one")
              )
            )
        )
        .withSizeConstraints(max = Some(maxTodos))
    )
}
