package org.misazo.stubs

import org.misazo.agent.graph.tool.LockKey
import org.misazo.agent.harness.{ BackendRefused, ExecResult, FileBackend, FileContext, SandboxRunner, VPath }
import org.misazo.error.CancelledError
import org.misazo.types.Result

import java.io.{ ByteArrayOutputStream, InputStream }
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{ Files, Path }
import java.util.concurrent.{ CompletableFuture, TimeUnit }
import scala.concurrent.duration.FiniteDuration
import scala.util.Try

/**
 * Stands in for a sandbox host: runs each command as a program and its arguments, with no shell, in `root`, a
 * directory of this machine that stands for the sandbox's root, the workdir resolved beneath it. The command's words
 * are separated by whitespace; single or double quotes group what they enclose and are dropped (`echo "a  b"` prints
 * `a  b`); there are no escapes, variables, globs, pipes or redirections. A program that cannot be started reports
 * exit code 127. Each stream keeps its first `maxOutputBytes` bytes (the rest is read and dropped, and the result
 * marked truncated); a command past its timeout is killed with everything it started and reports exit code 124, as
 * `timeout(1)` does. It isolates nothing: it is for tests and the example.
 */
final class StandInSandbox(root: Path) extends SandboxRunner {

  /** A command can reach every file under the root, so it locks the whole file tree. */
  def locks(workdir: VPath): Set[LockKey] = Set(FileBackend.LockRoot)

  def run(command: String, workdir: VPath, timeout: FiniteDuration, maxOutputBytes: Int, ctx: FileContext): Result[ExecResult] = {
    val dir = VPath.segments(workdir).foldLeft(root)(_.resolve(_))
    if (!Files.isDirectory(dir)) Left(BackendRefused.at("execute in", workdir, "is not a directory of the sandbox", BackendRefused.Kind.NotFound))
    else {
      val words = StandInSandbox.words(command)
      Try(new ProcessBuilder(words*).directory(dir.toFile).start()).fold(
        e => Right(ExecResult(127, "", s"cannot run ${words.headOption.getOrElse("")}: ${Option(e.getCause).getOrElse(e).getMessage}")),
        { process =>
          process.getOutputStream.close()
          val out = StandInSandbox.drained(process.getInputStream, maxOutputBytes)
          val err = StandInSandbox.drained(process.getErrorStream, maxOutputBytes)
          def kill(): Unit = { process.descendants().forEach(p => { p.destroyForcibly(); () }); process.destroyForcibly(); () }
          try {
            val finished = process.waitFor(timeout.toNanos, TimeUnit.NANOSECONDS)
            if (!finished) kill()
            val (stdout, cutOut) = out.get()
            val (stderr, cutErr) = err.get()
            if (finished) Right(ExecResult(process.exitValue(), stdout, stderr, cutOut || cutErr))
            else Right(ExecResult(124, stdout, s"$stderr\n(stopped: the command ran past its timeout of $timeout)", cutOut || cutErr))
          } catch {
            case e: InterruptedException =>
              kill()
              Thread.currentThread().interrupt()
              Left(CancelledError("the sandboxed command was cancelled", Some(e)))
          }
        }
      )
    }
  }
}

object StandInSandbox {

  /** The command's words: whitespace separates them; single or double quotes group what they enclose, and are dropped. */
  private def words(command: String): Seq[String] = {
    val words = Vector.newBuilder[String]
    val word  = new StringBuilder
    var quote = Option.empty[Char] // the open quote; an unclosed one runs to the end
    var inWord = false
    command.foreach { c =>
      if (quote.contains(c)) quote = None
      else if (quote.nonEmpty) word += c
      else if (c == '\'' || c == '"') { quote = Some(c); inWord = true }
      else if (!c.isWhitespace) { word += c; inWord = true }
      else if (inWord) { words += word.result(); word.clear(); inWord = false }
    }
    if (inWord) words += word.result()
    words.result()
  }

  /** Reads `in` to its end on a virtual thread, keeping its first `max` bytes and whether any were dropped. */
  private def drained(in: InputStream, max: Int): CompletableFuture[(String, Boolean)] = {
    val done = new CompletableFuture[(String, Boolean)]
    Thread.ofVirtual().start { () =>
      val kept   = new ByteArrayOutputStream
      val buffer = new Array[Byte](8192)
      var cut    = false
      Try {
        var n = in.read(buffer)
        while (n >= 0) {
          val room = max - kept.size
          if (n > room) cut = true
          kept.write(buffer, 0, math.min(n, room).max(0))
          n = in.read(buffer)
        }
      }
      done.complete((new String(kept.toByteArray, UTF_8), cut))
      ()
    }
    done
  }
}
