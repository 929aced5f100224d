package org.misazo.agent.harness

import org.misazo.agent.graph.ReplayGuard
import org.misazo.agent.graph.ReplaySupport
import org.misazo.agent.graph.tool.LockKey
import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result
import upickle.default.*

import scala.concurrent.duration.FiniteDuration

/**
 * The outcome of one sandboxed command. [[truncated]] is true when [[stdout]] or [[stderr]] was cut to the
 * configured ceiling, so the consumer knows the process produced more than it was shown.
 */
@Experimental
final case class ExecResult private (
  exitCode: Int,
  stdout: String,
  stderr: String,
  truncated: Boolean
)

object ExecResult {
  def apply(exitCode: Int, stdout: String, stderr: String, truncated: Boolean = false): ExecResult =
    new ExecResult(exitCode, stdout, stderr, truncated)

  /**
   * Decoding needs all four fields; a missing one throws instead of falling back to the `truncated
   * = false` default.
   */
  given ReadWriter[ExecResult] = readwriter[ujson.Value].bimap[ExecResult](
    r => ujson.Obj("exitCode" -> r.exitCode, "stdout" -> r.stdout, "stderr" -> r.stderr, "truncated" -> r.truncated),
    json => ExecResult(json("exitCode").num.toInt, json("stdout").str, json("stderr").str, json("truncated").bool)
  )
}

/**
 * Runs commands through a [[SandboxRunner]], bounding the captured output to [[maxOutputBytes]] and reporting
 * when it was cut.
 *
 * The mount contract belongs to the caller: [[locks]] is what this backend claims disjointness over, so what the
 * runner can reach when it spawns must mean the same thing by it. [[resolve]] turns the per-call [[FileContext]]
 * into a runner — pass a function that picks one when the workdir decides what has to be mounted, or
 * `_ => Right(runner)` when there is one runner wide enough.
 */
@Experimental
final class SandboxBackend private (
  val maxOutputBytes: Int,
  lockOf: VPath => Set[LockKey],
  resolve: FileContext => Result[SandboxRunner]
) {

  /**
   * Same runner, same command, same workdir returns the recorded result in a replayed run. The recording carries
   * the output, so the full [[ExecResult]] [[ReplayGuard.unverifiable]] requires comes back with it.
   */
  val replaySupport: ReplaySupport = ReplaySupport.Unverifiable

  def locks(workdir: VPath): Set[LockKey] = lockOf(workdir)

  /**
   * A command over the limit in UTF-16 chars is over it in UTF-8 bytes too, since UTF-8 is never
   * shorter, so the char check refuses it without encoding it.
   */
  def execute(command: String, workdir: VPath, timeout: FiniteDuration, ctx: FileContext): Result[ExecResult] =
    // The bound is on what crosses the trust boundary, and that is bytes: 64 KB of CJK is 192 KB of UTF-8.
    if (command.length > SandboxBackend.MaxCommandBytes || Text.utf8Bytes(command) > SandboxBackend.MaxCommandBytes)
      Left(BackendRefused("execute", Text.quoted(command), s"the command is longer than ${SandboxBackend.MaxCommandBytes} bytes"))
    else
      // The runner is checked for coverage before the replay guard is entered, so a refused runner
      // never runs and never reaches the guard.
      resolve(ctx).flatMap(covered(workdir)).flatMap { runner =>
        // The key is built from the command and the workdir string, so the same command in two
        // workdirs gets two keys.
        val key = ctx.effectKey("sandbox.execute", command, VPath.value(workdir))
        ReplayGuard.unverifiable(ctx.run, key, idempotent = false) {
          runner.run(command, workdir, timeout, maxOutputBytes, ctx).map(bounded)
        }
      }

  /**
   * Refuses a resolved runner whose lock surface sticks out of the declared one. This is the check that makes
   * "declared locks are disjoint ⇒ these calls commute" true rather than aspirational: a factory that answers a
   * `main/` workdir with a runner whose mounts cover `main/` and `test-resources/` is telling the graph it may run
   * both tests at once while they share a file. The failure is deterministic and reproducible, which is better than
   * the race it stands in for.
   */
  private def covered(workdir: VPath)(runner: SandboxRunner): Result[SandboxRunner] = {
    val declared = lockOf(workdir)
    // A needed key counts as covered when some declared key's segments are a prefix of it:
    // declaring `main` covers `main/src`, and a key always covers itself.
    val missing  = runner
      .locks(workdir)
      .filterNot(needed => declared.exists(d => LockKey.segments(needed).startsWith(LockKey.segments(d))))
    if (missing.isEmpty) Right(runner)
    else
      Left(
        ValidationError(
          "locks",
          s"the sandbox runner for ${VPath.value(workdir)} needs ${missing.map(LockKey.segments(_).mkString("/")).mkString(", ")}, which the backend's declared locks do not cover"
        )
      )
  }

  /**
   * Output is cut again here even though the runner was given the same limit, so the bound holds
   * whatever the runner returns.
   */
  private def bounded(result: ExecResult): ExecResult = {
    // Encoded bytes, not chars: `maxOutputBytes` is a memory bound and these strings are what gets held.
    val (out, cutOut) = Text.cutEncoded(result.stdout, maxOutputBytes)
    val (err, cutErr) = Text.cutEncoded(result.stderr, maxOutputBytes)
    // A truncation the runner already reported is kept by the OR, not overwritten by this cut.
    ExecResult(result.exitCode, out, err, result.truncated || cutOut || cutErr)
  }
}

object SandboxBackend {

  /** 32 KB per stream: enough to see a failure, not enough to fill a context window with one. */
  val DefaultMaxOutputBytes: Int = 32 * 1024

  /**
   * The ceiling is per stream, so one result can hold up to 512 KB across stdout and stderr.
   */
  val MaxOutputBytes: Int = 256 * 1024

  /** Upper bound on a command's UTF-8 size; a longer command is refused before a runner is resolved. */
  val MaxCommandBytes: Int = 64 * 1024

  /** One runner reaching the same paths everywhere. */
  def apply(runner: SandboxRunner, maxOutputBytes: Int = DefaultMaxOutputBytes): SandboxBackend = {
    checked(maxOutputBytes)
    // The runner's own locks are the declared ones, so the coverage check finds nothing missing as
    // long as `runner.locks` answers the same for the same workdir.
    new SandboxBackend(maxOutputBytes, runner.locks, _ => Right(runner))
  }

  /**
   * A runner chosen per call, from what the workdir needs mounted. `locks` is what this backend claims disjointness
   * over — it must cover every path the runner mounts; a runner whose locks reach past it is refused at call time.
   */
  def resolved(locks: VPath => Set[LockKey], maxOutputBytes: Int = DefaultMaxOutputBytes)(
    resolve: FileContext => Result[SandboxRunner]
  ): SandboxBackend = {
    checked(maxOutputBytes)
    new SandboxBackend(maxOutputBytes, locks, resolve)
  }

  /**
   * A bad limit throws IllegalArgumentException when the backend is built, not a Left at call
   * time.
   */
  private def checked(maxOutputBytes: Int): Unit =
    require(
      maxOutputBytes > 0 && maxOutputBytes <= MaxOutputBytes,
      s"maxOutputBytes must be in 1..$MaxOutputBytes, was $maxOutputBytes"
    )

}

/**
 * Executes a command with a restricted filesystem view.
 */
@Experimental
trait SandboxRunner {

  /**
   * The locks that describe what this runner can touch from `workdir`.
   *
   * For a sandbox that means the mounted paths, not the workdir you handed it — a view of `main/` with
   * `test-resources/` bound in covers both, and declaring only `main/` tells the graph a test run cannot race a
   * compile that is rewriting its inputs.
   *
   * Returning the whole tree is always safe and always slow; returning less than the mounts is a lie.
   */
  def locks(workdir: VPath): Set[LockKey]

  /**
   * Runs `command` in `workdir` within `timeout`, capturing output up to `maxOutputBytes` per stream.
   */
  def run(command: String, workdir: VPath, timeout: FiniteDuration, maxOutputBytes: Int, ctx: FileContext): Result[ExecResult]

}
