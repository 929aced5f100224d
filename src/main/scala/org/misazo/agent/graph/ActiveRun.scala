package org.misazo.agent.graph

import org.misazo.error.{ CancelledError, LLMError, ProcessingError }
import org.misazo.types.Result
import org.slf4j.LoggerFactory

import java.time.Instant
import java.util.concurrent.{ ConcurrentLinkedQueue, CountDownLatch, TimeUnit }
import java.util.concurrent.atomic.{ AtomicBoolean, AtomicReference }
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal

/** Where a run stands between steps: the checkpoint it continues from, that checkpoint's state, and the node to run. */
private[graph] final case class Position(checkpointId: String, state: ThreadState, node: NodeId, parked: Vector[Interrupt])

/** A stop asked of a run: settle it with `outcome`, its state closed by `fold`. */
private[graph] final case class StopRequest(outcome: RunOutcome, fold: ThreadState => Result[StateUpdate], atBoundary: Boolean)

/**
 * One run of a graph on a claimed thread: it executes step after step on a virtual thread, committing a checkpoint
 * and the step's events after each, while a watcher keeps the claim alive and enforces the deadline.
 */
private[graph] final class ActiveRun[O](
  runtime: GraphRuntime,
  graph: CompiledGraph[?, O],
  val thread: ThreadId,
  val runId: RunId,
  token: FencingToken,
  fence: Option[(ThreadId, FencingToken)],
  config: RunConfig,
  origin: Option[RunOrigin],
  observer: Option[Observer],
  deadline: Option[Instant]
) {
  private val checkpointer = runtime.checkpointer
  private val usage        = new RunUsage()
  private val incarnation  = new Object
  private val journal      = RunContext.journal(Some(checkpointer), thread, Some(token), fence)
  private val cancelled    = new AtomicBoolean(false)
  private val timedOut     = new AtomicBoolean(false)
  private val stopping     = new AtomicReference[Option[StopRequest]](None)
  private val done         = new CountDownLatch(1)
  @volatile private var result: Result[RunResult[O]] = Left(ProcessingError("run", "the run stopped without an end"))
  @volatile private var runner: Option[Thread]      = None

  /** Starts the run at `first` and the watcher beside it. */
  def launch(first: Position): Unit = {
    val name = s"${runtime.claimLabel}-${RunId.value(runId)}"
    runner = Some(Thread.ofVirtual().name(name).start(() => body(first)))
    Thread.ofVirtual().name(s"$name-watch").start(() => watch()): Unit
  }

  def isDone: Boolean = done.getCount == 0

  def await(): Result[RunResult[O]] = {
    val interrupted = CancelledError.catchInterrupt(done.await()).isLeft
    if (interrupted) {
      cancel()
      // The run is cancelled; its end follows shortly and is awaited without further interruption.
      var waited = false
      while (!waited) waited = CancelledError.catchInterrupt(done.await()).isRight
      Thread.currentThread().interrupt()
    }
    result
  }

  def cancel(): Unit = if (!isDone) { cancelled.set(true); runner.foreach(_.interrupt()) }

  def stop(outcome: RunOutcome, fold: ThreadState => Result[StateUpdate], atBoundary: Boolean): Unit = {
    // A stop that already cancelled the step is final; a boundary stop may still be replaced.
    val set = stopping.getAndUpdate {
      case kept @ Some(s) if !s.atBoundary => kept
      case _                              => Some(StopRequest(outcome, fold, atBoundary))
    }
    if (!atBoundary && set.forall(_.atBoundary)) cancel()
  }

  private def body(first: Position): Unit =
    try {
      val ended =
        try drive(first)
        catch { case NonFatal(e) => Left(ProcessingError("run", s"the run failed unexpectedly: $e")) }
      // The end's own writes must not see a cancellation's interrupt.
      Thread.interrupted()
      runtime.released(thread, token)
      runtime.pruned(thread, graph, config, origin)
      observer.foreach(_.close())
      graph.ended(thread, runId, token, config)
      result = ended
    } finally done.countDown()

  private def drive(first: Position): Result[RunResult[O]] = {
    var pos                                   = first
    var ended: Option[Result[RunResult[O]]] = None
    while (ended.isEmpty) {
      if (stopping.get().isDefined) ended = Some(settled(pos))
      else if (timedOut.get() || deadline.exists(d => !runtime.now().isBefore(d))) ended = Some(lost(pos, None, timeout = true))
      else if (cancelled.get()) ended = Some(lost(pos, None, timeout = false))
      else
        step(pos) match {
          case Left(end) => ended = Some(end)
          case Right(p)  => pos = p
        }
    }
    ended.get
  }

  /** Runs one step; the next position, or how the run ended. A step cut short repeats its position for `drive`. */
  private def step(pos: Position): Either[Result[RunResult[O]], Position] = {
    val customs = new ConcurrentLinkedQueue[RunEvent]()
    val context = runContext(pos, customs)
    val ran =
      try graph.nodes(pos.node).run(new NodeContext(context, pos.state, pos.parked))
      catch {
        case e: InterruptedException => Left(CancelledError(s"node '${NodeId.value(pos.node)}'", Some(e)))
        case NonFatal(e)             => Left(ProcessingError("node", s"node '${NodeId.value(pos.node)}' threw $e"))
      }
    if (cancelled.get() || timedOut.get()) Right(pos)
    else
      ran match {
        case Left(_) if stopping.get().isDefined => Right(pos)
        case Left(error)                         => Left(lost(pos, Some(error), timeout = false))
        case Right(next)                         => committed(pos, next, customs.asScala.toVector)
      }
  }

  private def committed(pos: Position, next: NodeResult, customs: Vector[RunEvent]): Either[Result[RunResult[O]], Position] = {
    val node = graph.nodes(pos.node)
    val made = next match {
      case NodeResult.Next(update, to) =>
        if (!node.next.contains(to))
          Left(ProcessingError("graph", s"node '${NodeId.value(pos.node)}' may not continue to '${NodeId.value(to)}'"))
        else
          pos.state.applied(update).flatMap { state =>
            write(pos, state, CheckpointStatus.Running, Vector(to), Vector.empty, None, customs)
              .map(id => Right(Position(id, state, to, Vector.empty)))
          }
      case NodeResult.Park(update, interrupts) =>
        pos.state.applied(update).flatMap { state =>
          val event = RunEvent.RunSuspended(interrupts.map(i => InterruptId.value(i.id)))
          write(pos, state, CheckpointStatus.Suspended, Vector.empty, interrupts, None, customs :+ event)
            .map(_ => Left(Right(RunResult.Suspended(interrupts, state))))
        }
      case NodeResult.Finish(update, outcome) =>
        pos.state.applied(update).flatMap { state =>
          // The output is read before the commit, so a completed checkpoint always has one.
          val output = if (outcome == RunOutcome.Answered) graph.output(state).map(Some(_)) else Right(None)
          output.flatMap { out =>
            write(pos, state, ActiveRun.statusOf(outcome), Vector.empty, Vector.empty, Some(outcome), customs :+ ActiveRun.ending(outcome))
              .map(_ => Left(Right(out.fold(RunResult.Settled(outcome, state))(RunResult.Completed(_, state)))))
          }
        }
    }
    made.left.map(error => lost(pos, Some(error), timeout = false)).flatten
  }

  /** Commits the checkpoint following `pos`; its id. */
  private def write(
    pos: Position,
    state: ThreadState,
    status: CheckpointStatus,
    frontier: Vector[NodeId],
    parked: Vector[Interrupt],
    outcome: Option[RunOutcome],
    events: Vector[RunEvent]
  ): Result[String] = {
    val checkpoint = runtime.checkpointOf(thread, runId, config, graph.snapshot(state, frontier, parked), status, origin, outcome, Some(pos.checkpointId))
    checkpointer.commit(thread, Commit(token, Some(checkpoint), events, Vector.empty, fence)).map { records =>
      usage.committed()
      records.foreach(r => observer.foreach(_.offer(StreamEvent.Committed(r))))
      checkpoint.id
    }
  }

  /** Ends a run that did not come to rest: records what it lost and leaves its checkpoint to be recovered. */
  private def lost(pos: Position, error: Option[LLMError], timeout: Boolean): Result[RunResult[O]] = {
    Thread.interrupted()
    val pending = usage.pending
    val (event, end) = error match {
      case Some(e) => (RunEvent.RunFailed(e.message, Some(pending.usage), pending.steps), e)
      case None if timeout =>
        (RunEvent.RunTimedOut(Some(pending.usage), pending.steps), GraphError.DeadlineExceeded(ThreadId.value(thread), Some(pos.checkpointId)))
      case None =>
        (RunEvent.RunCancelled(Some(pending.usage), pending.steps), CancelledError(s"run ${RunId.value(runId)} of thread ${ThreadId.value(thread)}"))
    }
    checkpointer.commit(thread, Commit(token, None, Vector(event), Vector.empty, fence)) match {
      case Right(records) => records.foreach(r => observer.foreach(_.offer(StreamEvent.Committed(r))))
      case Left(e)        => ActiveRun.logger.warn(s"The end of run ${RunId.value(runId)} was not recorded: ${e.message}")
    }
    Left(end)
  }

  /** Settles a stopped run: its state closed, its outcome recorded on a terminal checkpoint. */
  private def settled(pos: Position): Result[RunResult[O]] = {
    Thread.interrupted()
    val stop    = stopping.get().get
    val pending = usage.pending
    for {
      folded <- stop.fold(pos.state).flatMap(pos.state.applied)
      closed <- graph.settling(folded, ActiveRun.describe(stop.outcome)).flatMap(folded.applied)
      event   = RunEvent.RunCancelled(Some(pending.usage), pending.steps)
      _      <- write(pos, closed, ActiveRun.statusOf(stop.outcome), Vector.empty, Vector.empty, Some(stop.outcome), Vector(event))
    } yield RunResult.Settled(stop.outcome, closed)
  }

  /** The services one step sees; the events it emits durably are gathered in `customs` and committed with it. */
  private def runContext(pos: Position, customs: ConcurrentLinkedQueue[RunEvent]): RunContext = {
    val position = RunPosition(thread, runId, Some(token), TaskId(s"${pos.checkpointId}/${NodeId.value(pos.node)}"), pos.checkpointId)
    new RunContext(
      config,
      position,
      journal,
      usage,
      deadline,
      () => graph.remaining(pos.state, usage),
      incarnation,
      RunId.value(runId),
      () => cancelled.get() || timedOut.get(),
      new RunContext.Sink {
        def durable(name: String, version: Int, payload: ujson.Value): Unit =
          customs.add(RunEvent.Custom(name, version, payload)): Unit
        def stream(event: StreamEvent): Unit = observer.foreach(_.offer(event))
      }
    )
  }

  /** Renews the claim, polls the thread when watching, and enforces the deadline, until the run ends. */
  private def watch(): Unit = {
    val renewEvery  = runtime.claims.renewEvery.toNanos
    val pollEvery   = Option.when(runtime.watch.enabled)(runtime.watch.pollInterval.toNanos)
    var nextRenew   = System.nanoTime() + renewEvery
    var nextPoll    = pollEvery.map(System.nanoTime() + _)
    var lastRenewed = System.nanoTime()
    var watching    = true
    while (watching && !isDone) {
      val now   = System.nanoTime()
      val late  = if (timedOut.get()) None else deadline.map(d => java.time.Duration.between(runtime.now(), d).toNanos)
      val wait  = (Vector(nextRenew - now) ++ nextPoll.map(_ - now) ++ late).min.max(0L)
      CancelledError.catchInterrupt(done.await(wait, TimeUnit.NANOSECONDS)) match {
        case Left(_) | Right(true) => watching = false
        case Right(false) =>
          if (deadline.exists(d => !runtime.now().isBefore(d)) && !timedOut.getAndSet(true)) runner.foreach(_.interrupt())
          if (System.nanoTime() >= nextRenew) {
            checkpointer.renew(thread, token, runtime.claims.ttl) match {
              case Right(_) => lastRenewed = System.nanoTime()
              case Left(stale: GraphError.StaleClaim) => lose(s"its claim is no longer held: ${stale.message}")
              case Left(e) =>
                if (System.nanoTime() - lastRenewed >= runtime.claims.ttl.toNanos) lose(s"its claim could not be renewed: ${e.message}")
            }
            nextRenew = System.nanoTime() + renewEvery
          }
          nextPoll.filter(System.nanoTime() >= _).foreach { _ =>
            checkpointer.latest(thread) match {
              case Right(None)                                                        => lose("its thread was deleted")
              case Right(Some(s)) if s.checkpoint.runId != RunId.value(runId) && !isDone => lose("another run wrote its thread")
              case _                                                                  => ()
            }
            nextPoll = pollEvery.map(System.nanoTime() + _)
          }
      }
    }
  }

  private def lose(why: String): Unit = if (!isDone) {
    ActiveRun.logger.warn(s"Run ${RunId.value(runId)} of thread ${ThreadId.value(thread)} is cancelled: $why")
    cancel()
  }
}

private[graph] object ActiveRun {
  private val logger = LoggerFactory.getLogger(classOf[ActiveRun[?]])

  /** Only an answered run completes; every other outcome leaves a failed checkpoint. */
  def statusOf(outcome: RunOutcome): CheckpointStatus =
    if (outcome == RunOutcome.Answered) CheckpointStatus.Completed else CheckpointStatus.Failed

  /** The event ending a run that came to rest with `outcome`. */
  def ending(outcome: RunOutcome): RunEvent =
    if (outcome == RunOutcome.Answered) RunEvent.RunCompleted else RunEvent.RunFailed(describe(outcome), None, 0L)

  /** An outcome in words, as a settling message. */
  def describe(outcome: RunOutcome): String = outcome match {
    case RunOutcome.Failed(_, message)         => message
    case RunOutcome.Blocked(guardrail, reason) => s"blocked by guardrail '$guardrail': $reason"
    case RunOutcome.OutputInvalid(errors)      => s"the answer did not match the output schema: ${errors.mkString("; ")}"
    case RunOutcome.StepLimitReached           => "the step limit was reached"
    case RunOutcome.TokenLimitReached          => "the token budget was spent"
    case RunOutcome.Answered                   => "answered"
  }
}
