package org.misazo.example

import org.misazo.agent.{Agent, AgentRun, AgentStatus}
import org.misazo.agent.delegation.TypedAgent
import org.misazo.agent.graph.{RunConfig, ThreadId}
import org.misazo.agent.harness.{HarnessProfile, HostFileBackend, SandboxBackend, SubagentConfig, TodoConfig}
import org.misazo.agent.service.{AgentWorker, QueuedAgent, QueuedInput, RunSubmitter}
import org.misazo.config.{CheckpointerConfigLoader, RuntimeConfigLoader}
import org.misazo.stubs.{StandInModel, StandInSandbox}
import org.misazo.types.Result

import java.nio.file.{Files, Path}
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/**
 * The caller's part, and nothing more: a harnessed agent with one text sub-agent, run through the
 * run queue by a worker, over the stand-in model and sandbox of stubs/. The query comes from the
 * arguments, or from standard input when there are none.
 */
object Example {

  def main(args: Array[String]): Unit = {
    val query  = if (args.nonEmpty) args.mkString(" ") else scala.io.Source.stdin.mkString
    val folder = Files.createTempDirectory("misazo-example")
    // Any failure along the chain prints its formatted message and exits with status 1; the
    // temporary folder is left in place either way.
    run(query, folder).left.foreach { e =>
      System.err.println(s"failed: ${e.formatted}")
      sys.exit(1)
    }
  }

  private def run(query: String, folder: Path): Result[Unit] =
    for {
      store   <- CheckpointerConfigLoader.open()
      queue   <- store.runQueue
      runtime <- RuntimeConfigLoader.runtime(store.checkpointer)
      // Locks go in a second temporary directory, so whatever lands there stays out of the folder
      // walk printed at the end.
      files   <- HostFileBackend.open(folder, Files.createTempDirectory("misazo-example-locks"))
      profile  = HarnessProfile(
                   backend = files,
                   sandbox = Some(SandboxBackend(new StandInSandbox(folder))),
                   todos = Some(TodoConfig()),
                   subagents = SubagentConfig().withSpecialists(TypedAgent.text("helper", "Answers a question in its own words"))
                 )
      agent   <- Agent.builder("assistant", new StandInModel()).withRuntime(runtime).withHarness(profile).build
      worker  <- AgentWorker(queue, store.checkpointer, Seq(QueuedAgent(agent)))
      // The worker starts before the submission, so a consumer is running when the entry arrives.
      _        = worker.start()
      thread   = ThreadId("example")
      submitter = new RunSubmitter(queue, store.checkpointer)
      ticket  <- submitter.submit(thread, agent.id, QueuedInput.query(query))
      _       <- follow(submitter, ticket.entryId, after = 0L)
      closed  <- submitter.await(None, ticket.entryId, 1.minute)
      // This yields an Option; when it is None, no answer line is printed.
      rest    <- runtime.childAtRest(thread, agent.loop.graph, RunConfig())
    } yield {
      println(s"outcome: ${closed.outcome.map(_.toString).getOrElse("open")}")
      // On a Left, the error's message is printed; on a Right, a Completed status prints its
      // answer and any other status prints its toString.
      rest.flatMap { case (checkpoint, exec) => checkpoint.outcome.map(AgentRun.settledStatus(_, exec.state)) }
        .foreach(status => println(s"answer: ${status.fold(_.message, { case AgentStatus.Completed(a) => a; case other => other.toString })}"))
      println(s"files in $folder:")
      // Paths are sorted so the listing comes out in a fixed order.
      Files.walk(folder).iterator.asScala.filter(Files.isRegularFile(_)).toVector.sorted
        .foreach(f => println(s"  /${folder.relativize(f)}: ${Files.readString(f).trim}"))
      println(s"worker drained: ${worker.shutdown()}")
    }

  // Prints each window of the entry's own events as it comes, until its terminal event.
  @annotation.tailrec
  private def follow(submitter: RunSubmitter, entry: org.misazo.agent.service.EntryId, after: Long): Result[Unit] =
    submitter.follow(None, entry, after, limit = 100, timeout = 5.seconds) match {
      case Left(e) => Left(e)
      case Right(window) =>
        window.events.foreach(e => println(s"event ${e.seq}: ${e.event}"))
        // The tail call resumes from window.next; a Left ends the following at once.
        if (window.finished) Right(()) else follow(submitter, entry, window.next)
    }
}
