package org.misazo.toolapi

/**
 * A tool as a model is told of it: its name, what it does and the schema of its arguments `A`. `B` is the type of
 * what the tool answers with; the declaration only carries it.
 */
final case class ToolFunction[A, B](name: String, description: String, schema: SchemaDefinition[A]) {

  /** The tool in the OpenAI `tools` format, its parameters in strict mode when `strict`. */
  def toOpenAITool(strict: Boolean): ujson.Value =
    ujson.Obj(
      "type" -> "function",
      "function" -> ujson.Obj(
        "name"        -> name,
        "description" -> description,
        "parameters"  -> schema.toJsonSchema(strict),
        "strict"      -> strict
      )
    )
}

/** What a tool does to the world, as hints for a client: whether it only reads, destroys, may be repeated, reaches out. */
final case class ToolHints(readOnly: Boolean, destructive: Boolean, idempotent: Boolean, openWorld: Boolean) {

  /** These hints with `idempotent` set. */
  def withIdempotent(b: Boolean): ToolHints = copy(idempotent = b)

  /** These hints with `destructive` set. */
  def withDestructive(b: Boolean): ToolHints = copy(destructive = b)

  /** These hints with `openWorld` set. */
  def withOpenWorld(b: Boolean): ToolHints = copy(openWorld = b)
}

object ToolHints {

  /** No claims: a tool that writes, is not known to destroy or to be repeatable, and stays inside. */
  val default: ToolHints = ToolHints(readOnly = false, destructive = false, idempotent = false, openWorld = false)
}
