package org.misazo.agent.graph.toolloop

import org.misazo.agent.graph.middleware.{ MiddlewareId, PromptSection }
import org.misazo.agent.graph.tool.ToolArgumentValidator
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.llmconnect.LLMClient
import org.misazo.llmconnect.model.ResponseFormat
import org.misazo.toolapi.SchemaDefinition
import org.misazo.types.Result
import org.misazo.util.BoundedJson
import upickle.default.ReadWriter

import scala.util.Try

/**
 * The output format of a typed tool-loop agent: the JSON Schema its final answer must
 * match, and a check that the answer reads as the output type.
 */
@Experimental
final class OutputFormat private (
  val schema: ujson.Value,
  reads: ujson.Value => Option[String]
) {

  /** The response format asking the model for JSON matching the schema. */
  def responseFormat: ResponseFormat.JsonSchema =
    ResponseFormat.JsonSchema(schema)

  /** The pinned prompt section carrying the instruction and the schema. */
  private[agent] def section: PromptSection =
    PromptSection(OutputFormat.SectionId, s"${OutputFormat.Instruction}\n${ujson.write(schema)}", pinned = true)

  /**
   * Every reason the middleware could not honour this format, or nothing when it can.
   *
   * `budget` is the agent's configured `maxPromptSectionTokens`.
   */
  private[toolloop] def problems(validator: ToolArgumentValidator, budget: Int): Vector[String] = {
    // A schema that is not a JSON object, or that has no "type" key, also fails here.
    val notObject = schema.objOpt.flatMap(_.get("type")) match {
      case Some(ujson.Str("object")) => Vector.empty[String]
      case _                         => Vector("its schema's root type must be \"object\"")
    }
    // Ceiling division, so the estimate never rounds down.
    val tokens = (section.text.length.toLong + 3L) / 4L
    // Four characters count as one token, so a 10-character section is estimated at (10 + 3) / 4 =
    // 3 tokens and a 12-character one at exactly 3.
    val tooLong =
      if (tokens <= budget) Vector.empty[String]
      else
        Vector(
          s"its prompt section is $tokens estimated tokens, over the agent's " +
            s"maxPromptSectionTokens of $budget"
        )
    val unsupported = validator.unsupported(schema).map(path => s"its schema keyword $path cannot be checked")
    notObject ++ tooLong ++ unsupported
  }

  /**
   * Checks a model's final answer against the schema and the output type.
   *
   * On success the parsed JSON is returned.
   */
  private[toolloop] def check(
    answer: String,
    validator: ToolArgumentValidator
  ): Either[Vector[String], ujson.Value] =
    // A parse failure becomes a single problem, and every problem list, whatever its source, is
    // capped by `bounded`.
    OutputFormat.parse(answer).left.map(Vector(_)).flatMap { json =>
      // The output type is read only once the schema passes, so a type error is never listed
      // alongside schema errors.
      val problems = validator.validate(schema, json) match {
        case errors if errors.nonEmpty => errors
        case _                         => reads(json).toVector
      }
      Either.cond(problems.isEmpty, json, problems)
    }.left.map(OutputFormat.bounded)
}

object OutputFormat {

  /** Upper bound on the number of problems listed at once. */
  val MaxErrors: Int = 20

  /** Upper bound on a single problem's length, in characters. */
  val MaxErrorChars: Int = 300

  /** Upper bound on the answer echoed into an error, in characters. */
  val MaxEchoedAnswerChars: Int = 16000

  private[toolloop] val SectionId: String = "response-format"

  /**
   * The owner id reuses the section id.
   */
  private[toolloop] val Owner: MiddlewareId = MiddlewareId(SectionId)

  private val Instruction: String =
    "When you give your final answer, reply with only a JSON value matching this JSON Schema, with no other text:"

  /** Builds an `OutputFormat` for `O` from its `SchemaDefinition`. */
  def of[O: ReadWriter](definition: SchemaDefinition[O]): OutputFormat =
    new OutputFormat(
      definition.toJsonSchema(true),
      json =>
        // Rejects exactly what `decode` would fail on.
        Try(upickle.default.read[O](json)) match {
          case scala.util.Success(_) => None
          case scala.util.Failure(e) =>
            // `$$` puts a literal `$` at the root path. When `getMessage` is null, `toString` is
            // used so the reason is never blank.
            Some(s"$$: does not read as the output type: ${Option(e.getMessage).getOrElse(e.toString)}")
        }
    )

  /** Parses an answer into JSON, refusing JSON null. */
  private[agent] def parse(answer: String): Either[String, ujson.Value] =
    BoundedJson.read(LLMClient.extractJson(answer)) match {
      case Left(e)                        => Left(s"$$: the answer is not JSON: ${e.message}")
      // A null answer is refused here, so `reads` and `decode` never see JSON null.
      case Right(ujson.Null)              => Left("$: the answer is JSON null")
      case Right(json)                    => Right(json)
    }

  /**
   * Decodes an answer into `O`.
   *
   * A failure is a `ValidationError`.
   */
  private[agent] def decode[O: ReadWriter](answer: String): Result[O] =
    // Only the one problem is truncated here; `bounded` is not applied.
    parse(answer)
      .flatMap(json => Try(upickle.default.read[O](json)).toEither.left.map(e => s"$$: ${e.getMessage}"))
      .left
      .map(problem => ValidationError("output", truncate(problem)))

  /** The correction turn's instruction, listing what will not be accepted and why. */
  private[toolloop] def correction(problems: Vector[String]): String =
    "Your answer did not match the required JSON Schema:\n" +
      problems.map(problem => s"- $problem").mkString("\n") +
      "\nReply again with only a JSON value that matches the schema."

  /** The answer as it is echoed into an error, capped by `MaxEchoedAnswerChars`. */
  private[toolloop] def echoed(answer: String): String =
    answer.take(MaxEchoedAnswerChars)

  /** Keeps at most `MaxErrors` problems, each shortened to at most `MaxErrorChars` characters. */
  private def bounded(problems: Vector[String]): Vector[String] =
    // The list is cut to the first `MaxErrors` before each entry is truncated, so later problems
    // are dropped whole.
    problems.take(MaxErrors).map(truncate)

  private def truncate(problem: String): String =
    if (problem.length <= MaxErrorChars) problem
    else s"${problem.take(MaxErrorChars - 3)}..."
}
