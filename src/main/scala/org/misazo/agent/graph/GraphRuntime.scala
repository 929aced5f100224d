package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result
import org.slf4j.LoggerFactory

import java.time.{ Clock, Instant }
import scala.concurrent.duration.FiniteDuration

/**
 * Runs graphs over checkpointed threads. A run claims its thread, commits a checkpoint and its events after every
 * step, renews its claim while it works, and releases it when it comes to rest; a thread another run holds answers
 * [[GraphError.ThreadBusy]].
 *
 * @param claims how long a claim lasts and how often a run renews it
 * @param watch  whether a run also polls its thread, to stop when the thread is deleted or written by another run
 */
@Experimental
final class GraphRuntime(
  private[graph] val checkpointer: Checkpointer,
  clock: Clock,
  private[graph] val claims: ClaimPolicy,
  private[graph] val watch: WatchPolicy
) {
  import GraphRuntime.*

  /** The runtime's clock reading. */
  def now(): Instant = clock.instant()

  /** How long a claim lasts unrenewed. */
  def claimTtl: FiniteDuration = claims.ttl

  /** The thread's latest checkpoint, whatever its status, with the execution this graph restores from it. */
  def childAtRest[I, O](thread: ThreadId, graph: CompiledGraph[I, O], config: RunConfig): Result[Option[(Checkpoint, Execution)]] =
    latest(thread, config).flatMap {
      case None    => Right(None)
      case Some(c) => graph.restore(c.snapshot).map(e => Some(c -> e))
    }

  /** The id of the graph that wrote the thread's latest checkpoint. */
  def storedGraphId(thread: ThreadId, config: RunConfig): Result[Option[String]] =
    latest(thread, config).map(_.map(_.snapshot.graphId))

  /** A page of the thread's checkpoints, newest first, older than checkpoint `before` when it is given. */
  def history(thread: ThreadId, before: Option[String], limit: Int, config: RunConfig): Result[Vector[Checkpoint]] =
    latest(thread, config).flatMap(_ => checkpointer.history(thread, before, limit))

  /** Up to `limit` of the thread's stored events after sequence number `after`. */
  def storedEvents(thread: ThreadId, after: Long, limit: Int): Result[Vector[EventRecord]] =
    checkpointer.eventsAfter(thread, after, limit)

  /** Starts a child run on a new thread; `claim` is the parent's fencing token, which every commit is fenced by. */
  def startChild[I, O](
    thread: ThreadId,
    graph: CompiledGraph[I, O],
    input: I,
    origin: RunOrigin,
    config: RunConfig,
    observer: Option[Observer],
    deadline: Option[Instant],
    seed: ThreadState => Result[StateUpdate],
    claim: Option[FencingToken]
  ): Result[RunHandle[O]] =
    begun(thread, graph, input, config, observer, fresh = true, seed, Some(origin), deadline, claim)

  /** Answers a suspended child and continues it. */
  def resumeChild[I, O](
    thread: ThreadId,
    graph: CompiledGraph[I, O],
    answers: Map[InterruptId, ujson.Value],
    config: RunConfig,
    observer: Option[Observer],
    deadline: Option[Instant],
    claim: Option[FencingToken],
    seed: ThreadState => Result[StateUpdate]
  ): Result[RunHandle[O]] =
    launch(thread, graph, config, observer, deadline, claim, None) { (latest, exec) =>
      latest match {
        case Some(c) if c.status == CheckpointStatus.Suspended =>
          val pending  = exec.parked.filter(_.answer.isEmpty)
          val ids      = pending.map(_.id).toSet
          val problems = Option.when(answers.isEmpty)("no answers were given").toVector ++
            answers.keys.filterNot(ids).map(id => s"interrupt '${InterruptId.value(id)}' is not pending").toVector.sorted ++
            graph.resumable(pending, answers)
          if (problems.nonEmpty) Left(GraphError.InvalidResume(problems))
          else
            seed(exec.state).map { update =>
              val answered = pending.map(i => i.copy(answer = answers.get(i.id)))
              Admission(update, pending.head.node, answered, RunEvent.RunResumed(graph.id, c.id, answers.map((k, v) => InterruptId.value(k) -> v)))
            }
        case Some(c) => Left(GraphError.NotSuspended(ThreadId.value(thread), c.status))
        case None    => Left(ValidationError("threadId", s"thread '${ThreadId.value(thread)}' does not exist, so it has nothing to resume"))
      }
    }

  /** Takes over a child's run whose claim lapsed, from its latest checkpoint. */
  def recoverChild[I, O](
    thread: ThreadId,
    graph: CompiledGraph[I, O],
    config: RunConfig,
    observer: Option[Observer],
    seed: ThreadState => Result[StateUpdate],
    deadline: Option[Instant],
    claim: Option[FencingToken]
  ): Result[RunHandle[O]] =
    launch(thread, graph, config, observer, deadline, claim, None) { (latest, exec) =>
      latest match {
        case Some(c) if c.status == CheckpointStatus.Running && exec.frontier.nonEmpty =>
          seed(exec.state).map(update =>
            Admission(update, exec.frontier.head, exec.parked, RunEvent.RunRecovered(graph.id, c.id, c.runId, None))
          )
        case _ => Left(GraphError.NothingToRecover(ThreadId.value(thread)))
      }
    }

  /**
   * Settles a live thread (running or suspended) that `ours` recognises: its state closed by `fold` and the graph's
   * settling, `outcome` recorded on a terminal checkpoint. A thread absent, at rest or not ours is left as it is.
   */
  def settleChild[I, O](
    thread: ThreadId,
    graph: CompiledGraph[I, O],
    outcome: RunOutcome,
    message: String,
    config: RunConfig,
    fold: ThreadState => Result[StateUpdate],
    ours: Checkpoint => Boolean,
    claim: Option[FencingToken]
  ): Result[Unit] =
    checkpointer.claim(thread, ClaimRequest(config.runId, config.tenantId, claims.ttl)).flatMap { held =>
      val settled = latest(thread, config).flatMap {
        case Some(c) if (c.status == CheckpointStatus.Running || c.status == CheckpointStatus.Suspended) && ours(c) =>
          for {
            exec   <- graph.restore(c.snapshot)
            folded <- fold(exec.state).flatMap(exec.state.applied)
            closed <- graph.settling(folded, message).flatMap(folded.applied)
            fence   = claim.flatMap(t => c.origin.map(o => o.parent -> t))
            ending  = if (outcome == RunOutcome.Answered) RunEvent.RunCompleted else RunEvent.RunFailed(message, None, 0L)
            point   = checkpointOf(thread, config.runId, config, graph.snapshot(closed, Vector.empty, Vector.empty), ActiveRun.statusOf(outcome), c.origin, Some(outcome), Some(c.id))
            _      <- checkpointer.commit(thread, Commit(held.token, Some(point), Vector(ending), Vector.empty, fence))
          } yield pruned(thread, graph, config, c.origin)
        case _ => Right(())
      }
      released(thread, held.token)
      settled
    }

  /** The result a suspended execution stands at: its unanswered interrupts. */
  def suspendedResult[I, O](graph: CompiledGraph[I, O], exec: Execution): RunResult[O] =
    RunResult.Suspended(exec.parked.filter(_.answer.isEmpty), exec.state)

  /** Deletes the thread with its checkpoints and events, once no run holds it. */
  def deleteThread(thread: ThreadId, config: RunConfig): Result[Unit] =
    checkpointer.claim(thread, ClaimRequest(config.runId, config.tenantId, claims.ttl)).flatMap { held =>
      val deleted = latest(thread, config).flatMap(_ => checkpointer.deleteThread(thread, held.token, None))
      if (deleted.isLeft) released(thread, held.token)
      deleted
    }

  /**
   * Starts a run of `input`: on a new thread when `fresh` (a thread that exists answers [[GraphError.ThreadExists]]),
   * else as a new turn of a thread at rest.
   */
  private[agent] def start[I, O](
    thread: ThreadId,
    graph: CompiledGraph[I, O],
    input: I,
    config: RunConfig,
    observer: Option[Observer],
    fresh: Boolean,
    seed: ThreadState => Result[StateUpdate] = NoSeed
  ): Result[RunHandle[O]] =
    begun(thread, graph, input, config, observer, fresh, seed, None, None, None)

  /** Answers a suspended thread and continues it. */
  private[agent] def resume[I, O](
    thread: ThreadId,
    graph: CompiledGraph[I, O],
    answers: Map[InterruptId, ujson.Value],
    config: RunConfig,
    observer: Option[Observer]
  ): Result[RunHandle[O]] =
    resumeChild(thread, graph, answers, config, observer, None, None, NoSeed)

  /** Takes over a run whose claim lapsed, from the thread's latest checkpoint. */
  private[agent] def recover[I, O](
    thread: ThreadId,
    graph: CompiledGraph[I, O],
    config: RunConfig,
    observer: Option[Observer]
  ): Result[RunHandle[O]] =
    recoverChild(thread, graph, config, observer, NoSeed, None, None)

  /** Settles a live thread; see [[settleChild]]. */
  private[agent] def settle[I, O](
    thread: ThreadId,
    graph: CompiledGraph[I, O],
    outcome: RunOutcome,
    message: String,
    config: RunConfig,
    fold: ThreadState => Result[StateUpdate],
    ours: Checkpoint => Boolean
  ): Result[Unit] =
    settleChild(thread, graph, outcome, message, config, fold, ours, None)

  private def begun[I, O](
    thread: ThreadId,
    graph: CompiledGraph[I, O],
    input: I,
    config: RunConfig,
    observer: Option[Observer],
    fresh: Boolean,
    seed: ThreadState => Result[StateUpdate],
    origin: Option[RunOrigin],
    deadline: Option[Instant],
    claim: Option[FencingToken]
  ): Result[RunHandle[O]] =
    launch(thread, graph, config, observer, deadline, claim, origin) { (latest, exec) =>
      val id = ThreadId.value(thread)
      latest match {
        case Some(_) if fresh                                     => Left(GraphError.ThreadExists(id))
        case Some(c) if c.status == CheckpointStatus.Running      => Left(GraphError.IncompleteRun(id, c.id))
        case Some(c) if c.status == CheckpointStatus.Suspended    =>
          Left(GraphError.PendingInterrupts(id, exec.parked.filter(_.answer.isEmpty).map(i => InterruptId.value(i.id))))
        case _ =>
          for {
            started <- graph.begin(input, exec.state)
            seeded  <- seed(exec.state)
          } yield Admission(started.combine(seeded), graph.entry, Vector.empty, RunEvent.RunStarted(graph.id, graph.encode(input)))
      }
    }

  /**
   * Claims the thread, reads and restores it, lets `admit` judge it, and commits the run's first checkpoint before
   * the run starts. Anything refused releases the claim again.
   */
  private def launch[I, O](
    thread: ThreadId,
    graph: CompiledGraph[I, O],
    config: RunConfig,
    observer: Option[Observer],
    deadline: Option[Instant],
    claim: Option[FencingToken],
    origin: Option[RunOrigin]
  )(admit: (Option[Checkpoint], Execution) => Result[Admission]): Result[RunHandle[O]] =
    checkpointer.claim(thread, ClaimRequest(config.runId, config.tenantId, claims.ttl)).flatMap { held =>
      val admitted = for {
        latest <- latest(thread, config)
        exec   <- latest.fold[Result[Execution]](Right(new Execution(ThreadState.empty, Vector.empty, Vector.empty)))(c => graph.restore(c.snapshot))
        entry  <- admit(latest, exec)
        state  <- exec.state.applied(entry.update)
        from    = origin.orElse(latest.flatMap(_.origin))
        fence   = claim.flatMap(t => from.map(o => o.parent -> t))
        first   = checkpointOf(thread, config.runId, config, graph.snapshot(state, Vector(entry.node), entry.parked), CheckpointStatus.Running, from, None, latest.map(_.id))
        records <- checkpointer.commit(thread, Commit(held.token, Some(first), Vector(entry.event), Vector.empty, fence))
      } yield (first, state, entry, from, fence, records)
      admitted match {
        case Left(error) =>
          released(thread, held.token)
          Left(error)
        case Right((first, state, entry, from, fence, records)) =>
          val ends = (config.budgets.timeout.map(t => now().plusNanos(t.toNanos)) ++ deadline).minOption
          val run  = new ActiveRun[O](this, graph, thread, config.runId, held.token, fence, config, from, observer, ends)
          records.foreach(r => observer.foreach(_.offer(StreamEvent.Committed(r))))
          run.launch(Position(first.id, state, entry.node, entry.parked))
          Right(new RunHandle(config.runId, thread, run))
      }
    }

  /** The thread's latest checkpoint, refused when it belongs to another tenant than `config`'s. */
  private def latest(thread: ThreadId, config: RunConfig): Result[Option[Checkpoint]] =
    checkpointer.latest(thread).map(_.map(_.checkpoint)).flatMap {
      case Some(c) if c.tenantId != config.tenantId.map(TenantId.value) =>
        Left(GraphError.TenantMismatch(ThreadId.value(thread), config.tenantId.map(TenantId.value)))
      case other => Right(other)
    }

  private[graph] def checkpointOf(
    thread: ThreadId,
    runId: RunId,
    config: RunConfig,
    snapshot: GraphSnapshot,
    status: CheckpointStatus,
    origin: Option[RunOrigin],
    outcome: Option[RunOutcome],
    parent: Option[String]
  ): Checkpoint =
    Checkpoint(
      id = java.util.UUID.randomUUID().toString,
      threadId = ThreadId.value(thread),
      runId = RunId.value(runId),
      status = status,
      origin = origin,
      outcome = outcome,
      createdAt = now(),
      snapshot = snapshot,
      tenantId = config.tenantId.map(TenantId.value),
      parent = parent
    )

  /** The name runs are labelled with: the claim policy's label, or "run". */
  private[graph] def claimLabel: String = claims.label.getOrElse("run")

  private[graph] def released(thread: ThreadId, token: FencingToken): Unit =
    checkpointer.release(thread, token).left.foreach(e => logger.warn(s"Releasing thread ${ThreadId.value(thread)} failed: ${e.message}"))

  /** Prunes the thread to the graph's retention; a child thread keeps at most `config.childRetention` checkpoints. */
  private[graph] def pruned(thread: ThreadId, graph: CompiledGraph[?, ?], config: RunConfig, origin: Option[RunOrigin]): Unit = {
    val kept   = graph.retention
    val policy =
      if (origin.isEmpty) Right(kept)
      else RetentionPolicy.of(kept.maxAge, Some(kept.maxCheckpoints.fold(config.childRetention)(_.min(config.childRetention))), kept.maxEvents)
    policy.flatMap(checkpointer.prune(thread, _)).left.foreach(e => logger.warn(s"Pruning thread ${ThreadId.value(thread)} failed: ${e.message}"))
  }
}

@Experimental
object GraphRuntime {

  /** A seed that writes nothing. */
  val NoSeed: ThreadState => Result[StateUpdate] = _ => Right(StateUpdate.empty)

  private val logger = LoggerFactory.getLogger(classOf[GraphRuntime])

  /** What a run's first checkpoint writes: the update, the node to run, its parked interrupts, the starting event. */
  private[graph] final case class Admission(update: StateUpdate, node: NodeId, parked: Vector[Interrupt], event: RunEvent)
}
