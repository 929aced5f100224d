/*
 * Builds an agent tool that runs a program with its arguments through a sandbox backend and
 * reports the exit code and both output streams as one text block. `apply` checks the timeout
 * settings, then assembles a spec with a JSON schema, validation, resource and lock declarations
 * and an outer timeout, and wires execution to `run`. The spec's validation and `run` both go
 * through `checked`, so arguments are checked again at execution time. `run` picks the timeout,
 * calls the backend and formats its result with `render`.
 */
package org.misazo.agent.harness

import org.misazo.agent.graph.tool.{ AgentTool, AgentToolSpec, LockKey, Operation, ToolContent, ToolContext, ToolOutcome, ToolResource }
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.toolapi.{ Schema, ToolHints }
import org.misazo.types.Result
import upickle.default.ReadWriter
import upickle.implicits.key

import scala.concurrent.duration.{ DurationInt, DurationLong, FiniteDuration }

/**
 * Runs a command in the sandbox.
 *
 * The command is a program and its arguments, not shell text.
 */
@Experimental
object ExecuteTool {

  /**
   * The JSON field `timeout_seconds` maps to `timeoutSeconds`. When it is absent, `run` uses the
   * tool's default timeout, and when `workdir` is absent, "/" is used.
   */
  final case class Args(
    command: String,
    workdir: Option[String] = None,
    @key("timeout_seconds") timeoutSeconds: Option[Int] = None
  ) derives ReadWriter

  val Name: String = "execute"

  /** Returns the tool.
   *
   * `maxTimeout` caps not only what the model may ask for but the whole invocation: the
   * spec's timeout is set to it plus a minute of margin.
   */
  def apply(
    backend: SandboxBackend,
    defaultTimeout: FiniteDuration = 60.seconds,
    maxTimeout: FiniteDuration = 10.minutes
  ): AgentTool[Args] = {
    // Whole seconds are required because the schema and `Args` carry timeouts as integer seconds.
    // For example, 1500 milliseconds fails because 1_500_000_000 is not divisible by
    // 1_000_000_000.
    require(
      defaultTimeout >= 1.second && defaultTimeout.toNanos % 1_000_000_000L == 0,
      s"defaultTimeout must be a whole number of seconds, was $defaultTimeout"
    )
    require(
      maxTimeout >= 1.second && maxTimeout.toNanos % 1_000_000_000L == 0,
      s"maxTimeout must be a whole number of seconds, was $maxTimeout"
    )
    require(
      defaultTimeout <= maxTimeout,
      s"defaultTimeout ($defaultTimeout) must be at most maxTimeout ($maxTimeout)"
    )

    // The schema's upper bound, clamped to fit an Int.
    val maxSeconds = maxTimeout.toSeconds.min(Int.MaxValue).toInt

    val spec: AgentToolSpec[Args] = AgentToolSpec[Args](
      name = Name,
      description =
        "Run a command in the sandbox and return its exit code, stdout and stderr. " +
          "The command is a program and its arguments, not shell text.",
      inputSchema = Schema
        .`object`[Args]("The command to run")
        .withRequiredField(
          "command",
          Schema.string("The program and its arguments").withLengthConstraints(Some(1), None)
        )
        .withOptionalField("workdir", Schema.string("The directory to run it in, such as /src; default /"))
        .withOptionalField(
          "timeout_seconds",
          Schema
            .integer(s"How long it may run, in seconds; default ${defaultTimeout.toSeconds}")
            .withRange(Some(1), Some(maxSeconds))
        )
    ).withValidation(args => checked(args, maxTimeout).map(_ => ()))
      .withHints(ToolHints.default.withDestructive(true).withOpenWorld(true))
      // The command is the resource.
      .withResources(args => Vector(ToolResource(Operation.Execute, args.command)))
      // An invalid working directory falls back to a single root lock.
      .withLocks(args =>
        VPath(args.workdir.getOrElse("/")).fold(_ => Set(LockKey("")), workdir => backend.locks(workdir))
      )
      // Above the longest time the tool may legitimately run.
      .withTimeout(maxTimeout + 1.minute)

    AgentTool[Args](
      spec = spec,
      execute = (args, context) => run(backend, defaultTimeout, maxTimeout, args, context)
    )
  }

  /**
   * A whitespace-only command counts as blank. With `maxTimeout` of 10 minutes, 600 passes and 601
   * fails. The working directory's parse failure, if any, becomes the result.
   */
  private def checked(args: Args, maxTimeout: FiniteDuration): Result[VPath] =
    if (args.command.isBlank) Left(ValidationError("command", "must not be empty"))
    else if (args.timeoutSeconds.exists(s => s < 1 || s.toLong.seconds > maxTimeout))
      Left(ValidationError("timeout_seconds", s"must be in 1..${maxTimeout.toSeconds}"))
    else VPath(args.workdir.getOrElse("/"))

  private def run(
    backend: SandboxBackend,
    defaultTimeout: FiniteDuration,
    maxTimeout: FiniteDuration,
    args: Args,
    context: ToolContext
  ): ToolOutcome =
    checked(args, maxTimeout) match {
      // Validation errors are reported to the model as an error outcome, not raised.
      case Left(error) => ToolOutcome.Error(error.message)
      case Right(workdir) =>
        // For example, None gives `defaultTimeout` (60 seconds by default), and Some(30) gives 30
        // seconds.
        val timeout = args.timeoutSeconds.fold(defaultTimeout)(_.toLong.seconds)
        backend.execute(args.command, workdir, timeout, FileContext(context)) match {
          case Left(error) => BackendRefused.toolOutcome(error)
          case Right(result) =>
            // The rendered text is wrapped as a JSON string value.
            ToolOutcome.Success(ToolContent.Json(ujson.Str(render(result, backend.maxOutputBytes))))
        }
    }

  /**
   * For exit code 0, stdout "hi" and empty stderr, this gives "exit code:
   * 0\nstdout:\nhi\nstderr:\n(empty)". The cut note is appended only when `truncated` is set.
   */
  private[harness] def render(result: ExecResult, maxOutputBytes: Int): String = {
    def section(name: String, text: String): String =
      s"$name:\n${if (text.isEmpty) "(empty)" else text}"
    val note =
      if (result.truncated) s"\n(output cut: each stream is kept to $maxOutputBytes bytes)"
      else ""
    s"exit code: ${result.exitCode}\n${section("stdout", result.stdout)}\n${section("stderr", result.stderr)}$note"
  }
}
