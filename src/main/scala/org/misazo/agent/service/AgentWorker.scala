package org.misazo.agent.service

import org.misazo.agent.{AgentId, AgentRun}
import org.misazo.agent.graph.{Checkpoint, CheckpointStatus, ClaimRequest, Checkpointer, GraphError, RunClaim, RunId, RunOutcome, SweepGuard, TenantId, ThreadId, withLock}
import org.misazo.agent.metrics.QueueMetrics
import org.misazo.annotation.Experimental
import org.misazo.error.{CancelledError, LLMError, ValidationError}
import org.misazo.metrics.MetricsCollector
import org.misazo.types.Result
import org.slf4j.LoggerFactory

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.{ConcurrentHashMap, CountDownLatch, Semaphore, TimeUnit}
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*
import scala.util.Try

/**
 * Turns the run queue into running work.
 *
 * The worker takes an entry, confirms the thread is free, starts the run, holds
 * the lease while the run works, and closes, releases or leaves the entry when
 * the run ends.
 *
 * Its host owns the lifecycle: call [[start]] when the process is ready to take
 * work and [[shutdown]] when it is disposed.
 */
@Experimental
final class AgentWorker private (
  val queue: RunQueue,
  val checkpointer: Checkpointer,
  agents: Map[AgentId, QueuedAgent],
  val settings: WorkerSettings,
  val queueSettings: RunQueueSettings,
  meter: QueueMetrics
) {
  import AgentWorker.*

  /** Who this worker says it is: what claims and leases are recorded under. */
  val holder: String = s"${settings.label.getOrElse("worker")}-${UUID.randomUUID().toString.take(8)}"

  private val lease = queueSettings.lease

  private val state   = new AtomicReference[WorkerState](WorkerState.NotStarted)
  private val stopping = new CountDownLatch(1)

  /** One permit per entry the worker may have in flight at once. */
  private val permits = new Semaphore(settings.concurrency)

  /** Entries being worked on, so [[shutdown]] can wait for and cancel their runs. */
  private val slots = new ConcurrentHashMap[EntryId, Slot]()

  /**
   * Entries passed over, and until when (in `System.nanoTime`). The take is
   * told the unexpired ones so the backend skips them.
   */
  private val skipped = new ConcurrentHashMap[EntryId, Long]()

  /** The take loop, and the sweep and depth loops when enabled, set by [[start]]. */
  private val threads = new AtomicReference[Vector[Thread]](Vector.empty)

  /**
   * Launch and shutdown must not interleave: a launch that slipped past the
   * drain flag would start a run nobody is left to cancel.
   */
  private val launching = new ReentrantLock()

  /** When the take loop last began an iteration — health's stall signal. */
  @volatile private var loopBeat: Long = System.nanoTime()

  /** Why the last take failed, if it did; reset by the next take that succeeds. */
  @volatile private var takeProblem: Option[String] = None

  /** Called with the entry before each attempt is recorded. */
  @volatile private[service] var beforeAttempt: QueueEntry => Unit = _ => ()

  /** Start the take loop and, when configured, the sweep and depth loops. Idempotent. */
  def start(): Unit = {
    // The compare-and-set lets `start` run at most once, and never after a shutdown.
    if (state.compareAndSet(WorkerState.NotStarted, WorkerState.Running)) {
      // Reset here so the stall check does not count the time since construction.
      loopBeat = System.nanoTime()
      val loop = Thread
        .ofVirtual()
        .name(s"llm4s-worker-$holder")
        .start(() => takeLoop())
      val sweep = settings.sweepEvery.map { every =>
        Thread
          .ofVirtual()
          .name(s"llm4s-worker-sweep-$holder")
          .start(() => sweepLoop(every))
      }
      // Queue depths are only read when the metrics are recorded.
      val depth = Option.when(meter.enabled) {
        Thread
          .ofVirtual()
          .name(s"llm4s-worker-depth-$holder")
          .start(() => depthLoop())
      }
      // The take loop goes first, because health reads the head as the take loop.
      threads.set(Vector(loop) ++ sweep ++ depth)
      logger.info(
        s"Worker $holder started: agents ${agents.keys.map(AgentId.value).toVector.sorted.mkString(", ")}"
      )
    }
    ()
  }

  /**
   * Stop taking work, let running runs end, and hand the rest back.
   *
   * Whatever has not ended inside the drain grace is cancelled; a run that
   * does not exit within the exit timeout after that is abandoned, and its
   * claim and lease are left to expire.
   */
  def shutdown(): DrainReport =
    // Going straight from NotStarted to Stopped also keeps a later `start` from doing anything.
    if (state.compareAndSet(WorkerState.NotStarted, WorkerState.Stopped)) {
      // Nothing was ever taken: there is nothing to drain.
      DrainReport(Vector.empty, Vector.empty, Vector.empty)
    } else if (!state.compareAndSet(WorkerState.Running, WorkerState.Draining)) {
      // Another shutdown won the race; report nothing rather than draining twice.
      DrainReport(Vector.empty, Vector.empty, Vector.empty)
    } else {
      // From here no take can launch: a take re-checks the stop latch under the
      // same lock before it launches.
      withLock(launching)(stopping.countDown())

      // Wait, bounded, for the loops to exit.
      val running = slots.values.asScala.toVector
      // Each loop gets up to a poll interval plus a lease lifetime to exit, one after another, and
      // interrupts are swallowed. A loop still running after that is not waited for.
      threads.get().foreach(t => Try(t.join(java.time.Duration.ofNanos((settings.pollInterval + lease.ttl).toNanos))))

      // One shared deadline for the grace: waiting each slot out in turn would
      // let the last run of the drain bound the total, not the grace.
      val graceEnd  = System.nanoTime() + settings.drainGrace.toNanos
      // `running` was read before the join, so runs that ended during it still appear as finished.
      // Slots still present after the join are added, and duplicates are dropped.
      val draining  = (running ++ slots.values.asScala).distinctBy(_.entryId)
      val (finished, late) =
        // Every slot is measured against the one deadline. Once it has passed, each remaining slot
        // is only checked, not waited on.
        draining.partition(slot => awaitLatch(slot.ended, graceEnd))
      // A cancelled run still ends through its own `act`, where the `drained` flag steers the
      // entry toward being handed back.
      late.foreach(_.cancelForDrain())

      // Past the exit timeout the worker walks away and lets the lease expire.
      val exitEnd   = System.nanoTime() + settings.exitTimeout.toNanos
      val (exited, abandoned) =
        late.partition(slot => awaitLatch(slot.ended, exitEnd))
      abandoned.foreach { slot =>
        // Stops the renewal loop so the lease can expire; the run thread is left to end on its
        // own.
        slot.renewing.set(false)
        logger.warn(
          s"Worker $holder: the run of entry ${EntryId.value(slot.entryId)} did not exit within " +
            s"${settings.exitTimeout} of being cancelled; its claim and lease are left to expire"
        )
      }

      // Stopped is set even while abandoned runs are still going.
      state.set(WorkerState.Stopped)
      val report = DrainReport(
        finished = finished.map(_.entryId),
        cancelled = exited.map(_.entryId),
        abandoned = abandoned.map(_.entryId)
      )
      meter.drained(report)
      report
    }

  /** Where the worker is in its lifecycle. */
  def currentState: WorkerState = state.get()

  /**
   * Whether the worker is able to do what its job description says.
   *
   * Besides its lifecycle and take loop, both stores are probed with a cheap
   * read under [[AgentWorker.HealthProbe]]: the checkpoint store's latest
   * checkpoint and the queue's open entries.
   */
  def health(): WorkerHealth = {
    val now = state.get()
    val life = now match {
      case WorkerState.Running    => Vector.empty[String]
      case WorkerState.NotStarted => Vector("the worker has not started")
      case WorkerState.Draining   => Vector("the worker is draining")
      case WorkerState.Stopped    => Vector("the worker has stopped")
    }
    // A stall is a beat older than two poll intervals plus a lease lifetime; with a 1s poll
    // interval and a 30s ttl, that is 32s.
    val loopBound = (settings.pollInterval * 2 + lease.ttl).toNanos
    val stalled =
      if (now != WorkerState.Running) Vector.empty[String]
      else if (!threads.get().headOption.exists(_.isAlive)) Vector("the worker's loop is not running")
      else if (System.nanoTime() - loopBeat > loopBound) Vector("the worker's loop has stalled")
      else takeProblem.map(p => s"the worker's last take failed: $p").toVector
    val store = checkpointer
      .latest(HealthProbe)
      .left
      .map(e => s"the checkpoint store failed: ${e.message}")
      .left
      .toOption
    val held = queue
      .openEntries(None, HealthProbe)
      .left
      .map(e => s"the run queue failed: ${e.message}")
      .left
      .toOption
    val problems = life ++ stalled ++ store ++ held
    WorkerHealth(ready = problems.isEmpty, state = now, running = slots.size, problems = problems)
  }

  private def stopRequested: Boolean =
    stopping.getCount == 0L

  private def takeLoop(): Unit =
    while (!stopRequested) {
      loopBeat = System.nanoTime()
      // A timed-out permit wait just starts the next iteration, keeping the beat fresh while every
      // permit is in use. An interrupt counts as a timeout.
      if (Try(permits.tryAcquire(settings.pollInterval.toNanos, TimeUnit.NANOSECONDS)).getOrElse(false)) {
        // The stop arrived while the permit was being acquired, so give the permit back and let
        // the loop end.
        if (stopRequested) permits.release()
        else {
          // The drain may begin while this blocks in the backend; the launch
          // itself re-checks the flag under the lock shutdown takes to set it.
          queue.take(TakeRequest(holder, agents.keySet, lease.ttl, passedOver())) match {
            case Right(Some(leased)) =>
              takeProblem = None
              meter.taken(leased)
              // The stop check and the launch share the lock that shutdown counts the latch down
              // under. Either the slot is in `slots` before shutdown reads them, or the launch is
              // refused.
              val launched = withLock(launching) {
                !stopRequested && launch(leased)
              }
              // `launch` always returns true, so this branch runs only when the stop was seen
              // under the lock.
              if (!launched) {
                // Taken but never started: hand the entry back rather than
                // holding it until its lease lapses.
                queue
                  .release(leased.lease)
                  .left
                  .foreach { e =>
                    logger.debug(
                      s"Worker $holder: releasing entry ${EntryId.value(leased.entry.id)} taken during drain: ${e.message}"
                    )
                  }
                // Every path that does not launch returns its permit. A launched entry's permit is
                // returned when its run thread ends.
                permits.release()
              }
            case Right(None) =>
              takeProblem = None
              permits.release()
              // An empty queue is polled again after a poll interval; the pause ends early on
              // shutdown.
              pause(settings.pollInterval)
            case Left(error) =>
              takeProblem = Some(error.message)
              logger.warn(s"Worker $holder could not take an entry: ${error.message}")
              permits.release()
              pause(settings.pollInterval)
          }
        }
      }
    }

  private def depthLoop(): Unit =
    while (!stopRequested) {
      queue.depth(agents.keySet) match {
        case Right(depths) => meter.depths(agents.keySet, depths)
        case Left(error)   =>
          logger.debug(s"Worker $holder could not read the queue's depth: ${error.message}")
      }
      pause(settings.queueDepthEvery)
    }

  /** Sleep up to `d`, waking early if the worker is shutting down. */
  private def pause(d: FiniteDuration): Unit =
    Try(stopping.await(d.toNanos, TimeUnit.NANOSECONDS))

  /** The unexpired pass-overs, pruning the ones that have lapsed. */
  private def passedOver(): Set[EntryId] = {
    val now = System.nanoTime()
    // Lapsed pass-overs are removed so the map does not keep every entry ever skipped.
    skipped.entrySet().asScala.toVector.foreach { e =>
      if (e.getValue <= now) skipped.remove(e.getKey)
    }
    // At most MaxSkip ids are sent, in no set order; the rest may be taken again.
    skipped.keySet().asScala.take(TakeRequest.MaxSkip).toSet
  }

  private def passOver(id: EntryId, d: FiniteDuration): Unit = {
    // Passing over an entry again replaces its deadline rather than extending it.
    skipped.put(id, System.nanoTime() + d.toNanos)
    ()
  }

  /**
   * Hand a leased entry to a virtual thread to work, and come straight back —
   * the take loop must stay free to lease the next entry.
   */
  private def launch(leased: LeasedEntry): Boolean = {
    val slot = new Slot(leased, takenAt = System.nanoTime())
    // The slot is registered before either thread starts, so shutdown can see it as soon as the
    // launch returns.
    slots.put(slot.entryId, slot)
    Thread
      .ofVirtual()
      .name(s"llm4s-worker-lease-${EntryId.value(leased.entry.id)}")
      .start(() => renewLoop(slot))
    Thread
      .ofVirtual()
      .name(s"llm4s-worker-run-${EntryId.value(leased.entry.id)}")
      .start { () =>
        val done = Try(act(slot, decide(slot)))
        done.failed.foreach { thrown =>
          logger.error(
            s"Worker $holder: entry ${EntryId.value(slot.entryId)} failed in the worker: $thrown",
            thrown
          )
        }
        // After any non-fatal throw, cleanup still runs in order: renewal stops, the slot leaves
        // `slots`, `ended` signals shutdown, and only then is the permit freed.
        slot.renewing.set(false)
        slots.remove(slot.entryId)
        slot.ended.countDown()
        permits.release()
      }
    true
  }

  /** What becomes of a leased entry once its run is done with it. */
  private enum Next {

    /** Close the entry with this outcome. */
    case Close(outcome: EntryOutcome)

    /** Not this worker's to finish (busy, unrunnable, drained): hand it back. */
    case Release

    /** A soft failure: let the lease lapse so the entry is taken again later. */
    case Expire

    /** The lease is gone and with it the right to write: touch nothing. */
    case Leave
  }

  /** Carry out what [[decide]] chose, after retiring the renewal loop. */
  private def act(slot: Slot, next: Next): Unit = {
    // Renewal is retired before any write so no renewal overlaps the close or release. The
    // lost-lease check comes after it, so a loss during the run is seen.
    slot.renewing.set(false)
    // A lost lease leaves nothing this worker may write.
    if (!slot.leaseLost.get())
      next match {
        case Next.Close(outcome) =>
          queue.close(slot.lease.get(), outcome) match {
            case Right(_) => meter.closed(slot.entry.agentId, outcome)
            case Left(e)  =>
              logger.warn(s"Worker $holder: closing entry ${EntryId.value(slot.entryId)} failed: ${e.message}")
          }
        case Next.Release =>
          queue.release(slot.lease.get()).left.foreach { e =>
            logger.debug(s"Worker $holder: releasing entry ${EntryId.value(slot.entryId)}: ${e.message}")
          }
        // Expiring writes nothing: the lease is simply not renewed.
        case Next.Expire => meter.lapsed(slot.entry.agentId)
        case Next.Leave  => ()
      }
  }

  /**
   * Decide what becomes of a leased entry, running it here when it is
   * runnable. Everything that writes after this returns goes through [[act]],
   * which begins by retiring the renewal loop.
   */
  private def decide(slot: Slot): Next = {
    val entry = slot.entry
    val agent = agents(entry.agentId) // every leased agent id is one of this worker's

    // Checked before any read: a lease lost before the run thread got here leaves nothing to do.
    if (slot.leaseLost.get()) Next.Leave
    // A drain already in progress hands this entry back.
    else if (slot.drained.get()) Next.Release
    else
      // The first read checks the tenant before the probe claims the thread under the entry's
      // tenant.
      read(entry).flatMap(_ => liveClaim(entry)) match {
        case Left(mismatch: GraphError.TenantMismatch) => unread(entry, mismatch)
        case Left(error)                               =>
          logger.warn(s"Worker $holder: reading the claim of entry ${EntryId.value(entry.id)}'s thread failed: ${error.message}")
          Next.Expire
        case Right(true) =>
          // Another run holds the thread: pass the entry over for a poll interval.
          meter.deferred(entry.agentId, "busy")
          passOver(entry.id, settings.pollInterval)
          Next.Release
        case Right(false) =>
          // Read again for the plan, now that the probe found no live claim.
          read(entry) match {
            case Left(error)               => unread(entry, error)
            case Right((admitted, latest)) =>
              // An entry that will only be closed needs no runner; anything
              // else asks the agent whether it can continue from the latest
              // checkpoint.
              val plan     = AttemptPlan.of(entry, admitted, latest)
              val continues = plan match {
                case AttemptPlan.Close(_) => Right(())
                case _                    => latest.fold[Result[Unit]](Right(()))(agent.agent.canContinue)
              }
              continues match {
                case Left(rejected: GraphError.RestoreRejected) =>
                  // An agent that cannot read this thread will not read it on
                  // the next lease either.
                  unrunnable(slot, rejected)
                case Left(error) =>
                  logger.warn(
                    s"Worker $holder: entry ${EntryId.value(entry.id)}'s thread cannot be read: ${error.message}"
                  )
                  Next.Expire
                // With a stop recorded, no attempt is recorded and nothing runs; the stop is
                // settled directly.
                case Right(_) => slot.stop.get() match {
                  case Some(request) => stopped(entry, agent, request, admitted, latest)
                  case None          => attempt(slot, agent)
                }
              }
          }
      }
  }

  /**
   * Whether a live run holds the thread's claim, probed by claiming it briefly
   * and releasing it at once.
   */
  private def liveClaim(entry: QueueEntry): Result[Boolean] =
    // The probe claims under a fresh run id with a short ttl, so a claim whose release fails
    // lapses within five seconds. A failed release makes the whole probe a failure.
    checkpointer.claim(entry.threadId, ClaimRequest(RunId.random(), entry.tenantId, ProbeTtl)) match {
      case Left(_: GraphError.ThreadBusy) => Right(true)
      case Left(error)                    => Left(error)
      case Right(probe)                   =>
        checkpointer.release(entry.threadId, probe.token).map(_ => false)
    }

  /**
   * The latest checkpoint of the entry's own runs and the thread's latest
   * checkpoint, refusing a thread whose tenant differs from the entry's.
   */
  private def read(entry: QueueEntry): Result[(Option[Checkpoint], Option[Checkpoint])] =
    for {
      latest <- checkpointer.latest(entry.threadId).map(_.map(_.checkpoint))
      _      <- latest match {
                  // Tenants compare as options, so a tenanted thread and an untenanted entry
                  // differ, and so does the reverse. A thread with no checkpoint passes.
                  case Some(c) if c.tenantId != entry.tenantId.map(TenantId.value) =>
                    Left(GraphError.TenantMismatch(ThreadId.value(entry.threadId), entry.tenantId.map(TenantId.value)))
                  case _ => Right(())
                }
      admitted <- checkpointer.latestOfRuns(entry.threadId, entry.runIds)
    } yield (admitted, latest)

  private def unread(entry: QueueEntry, error: LLMError): Next =
    error match {
      case mismatch: GraphError.TenantMismatch =>
        // A tenant mismatch will not change, so the entry is closed rather than retried. Other
        // read failures lapse and retry.
        Next.Close(EntryOutcome.Failed(FailureReason.RunFailed(mismatch.message)))
      case _ =>
        logger.warn(s"Worker $holder: reading entry ${EntryId.value(entry.id)}'s thread failed: ${error.message}")
        Next.Expire
    }

  /**
   * Release a thread whose agent rejected its checkpoint, until
   * [[WorkerSettings.unrunnableAfter]] has passed since its last attempt (or
   * its submission); then close it as unrunnable. The time is the store's,
   * read off the lease's expiry.
   */
  private def unrunnable(slot: Slot, rejected: GraphError.RestoreRejected): Next = {
    val entry     = slot.entry
    // This is the store's clock, not this host's: the lease's expiry minus its lifetime is when it
    // was granted or last renewed. A lease expiring at T+30s with a 30s ttl gives T.
    val storeNow  = slot.lease.get().expiresAt.minusNanos(lease.ttl.toNanos)
    val since     = entry.attempts.lastOption.fold(entry.submittedAt)(a => latestOf(a.startedAt, entry.submittedAt))
    // The entry closes once store time reaches `since` plus the window. With a 10-minute window
    // and a last attempt started at T, a pass at T+10min closes it. Rejections record no attempt,
    // so `since` does not move between them.
    val exhausted = !storeNow.isBefore(since.plusNanos(settings.unrunnableAfter.toNanos))
    if (exhausted) {
      logger.warn(s"Worker $holder: entry ${EntryId.value(entry.id)} has no worker that can run it; closing it")
      Next.Close(EntryOutcome.Failed(FailureReason.Unrunnable(
        s"no worker's agent '${AgentId.value(entry.agentId)}' could take the thread on within " +
          s"${settings.unrunnableAfter}: ${rejected.problems.mkString("; ")}"
      )))
    } else {
      meter.deferred(entry.agentId, "unrunnable")
      passOver(entry.id, lease.ttl)
      Next.Release
    }
  }

  /** Record the attempt in the queue under a fresh run id, and run the entry under that id. */
  private def attempt(slot: Slot, agent: QueuedAgent): Next = {
    // A throw from the hook escapes `decide`, so `act` never runs. The launch's cleanup stops
    // renewal, and the lease lapses.
    beforeAttempt(slot.entry)
    val runId = RunId.random()
    val recorded = queue.recordAttempt(slot.lease.get(), runId)
    recorded.foreach(start => meter.attempted(agent.id, start))
    recorded match {
      // This case must stay before the general `Left`. A refusal from the queue leaves the entry
      // alone, while any other failure lets the lease lapse.
      case Left(_: QueueError) =>
        // The queue refused the lease: whoever holds the entry now holds the retry.
        Next.Leave
      case Left(error) =>
        logger.warn(s"Worker $holder: recording an attempt at entry ${EntryId.value(slot.entryId)} failed: ${error.message}")
        Next.Expire
      case Right(AttemptStart.ThreadDeleted(_)) =>
        Next.Leave
      case Right(AttemptStart.Exhausted(current)) => exhausted(current, agent)
      case Right(AttemptStart.Recorded(current))  => run(slot, current, agent, runId)
    }
  }

  /**
   * The attempt budget ran out: settle the thread as failed when a recovery
   * of an admitted run would be next, and close the entry as exhausted.
   */
  private def exhausted(entry: QueueEntry, agent: QueuedAgent): Next = {
    val dead = EntryOutcome.Failed(FailureReason.AttemptsExhausted(entry.attempts.size))
    read(entry) match {
      case Left(error)               => unread(entry, error)
      case Right((admitted, latest)) =>
        AttemptPlan.of(entry, admitted, latest) match {
          case AttemptPlan.Close(outcome) => Next.Close(outcome)
          case AttemptPlan.Recover if admitted.isDefined =>
            val message = s"attempts exhausted: queue entry ${EntryId.value(entry.id)} made ${entry.attempts.size} attempts"
            val config = entry.attemptConfig(RunId.random())
            agent.agent.settleQueued(
              entry.threadId,
              entry.runIds,
              RunOutcome.Failed("AttemptsExhausted", message),
              message,
              ExhaustedResult,
              config
            ) match {
              case Right(_)                      => Next.Close(dead)
              case Left(_: GraphError.ThreadBusy) =>
                passOver(entry.id, settings.pollInterval)
                Next.Release
              case Left(error) =>
                logger.warn(
                  s"Worker $holder: settling entry ${EntryId.value(entry.id)}'s thread failed: ${error.message}"
                )
                Next.Expire
            }
          // This covers a start plan and a recovery with no admitted run. The entry is closed as
          // exhausted without settling the thread.
          case _ => Next.Close(dead)
        }
    }
  }

  /**
   * After a stop: close the entry with what the thread already settled, if it
   * did. Otherwise, when a recovery of an admitted run would be next, settle
   * the thread to the request and close the entry with the request's outcome.
   *
   * `drained` marks the drain's own pass, which hands a recoverable entry back
   * unsettled.
   */
  private def stopped(
    entry: QueueEntry,
    agent: QueuedAgent,
    request: StopRequest,
    admitted: Option[Checkpoint],
    latest: Option[Checkpoint],
    drained: Boolean = false
  ): Next =
    // A thread a stop already settled is closed with that outcome instead of being settled twice.
    AgentWorker.settledByStop(entry, admitted, latest, request) match {
      case Some(outcome) => Next.Close(outcome)
      case None => AttemptPlan.of(entry, admitted, latest) match {
        case AttemptPlan.Close(outcome) => Next.Close(outcome)
        case AttemptPlan.Recover        =>
          // The drain hands a recoverable entry back unsettled, so another pass settles it.
          if (drained) Next.Release
          else {
            if (admitted.isDefined) {
              val (result, outcome) = AgentWorker.settlementOf(request)
              val runId             = admitted.fold(RunId.random())(c => RunId(c.runId))
              agent.agent.settleQueued(
                entry.threadId,
                entry.runIds,
                outcome,
                outcome.message,
                result,
                entry.attemptConfig(runId)
              ) match {
                case Right(_) => Next.Close(request.outcome)
                case Left(_: GraphError.ThreadBusy) =>
                  // The stop stays recorded on the entry until a later pass settles it.
                  passOver(entry.id, settings.pollInterval)
                  Next.Release
                case Left(error) =>
                  logger.warn(
                    s"Worker $holder: settling stopped entry ${EntryId.value(entry.id)}'s thread failed: ${error.message}"
                  )
                  Next.Expire
              }
            } else Next.Close(request.outcome)
          }
        // A start plan closes with the stop's outcome without anything being run.
        case _ =>
          Next.Close(request.outcome)
      }
    }

  /**
   * Start the run the plan calls for, wait for it to end, and let [[ended]]
   * decide what its end becomes.
   */
  private def run(slot: Slot, entry: QueueEntry, agent: QueuedAgent, runId: RunId): Next = {
    read(entry) match {
      case Left(error)               => unread(entry, error)
      case Right((admitted, latest)) =>
        val config = entry.attemptConfig(runId)
        val plan   = AttemptPlan.of(entry, admitted, latest)
        meter.planned(entry.agentId, plan)
        // A stop wins over every plan, a closing one included, so a stopped entry never starts a
        // run.
        val begun = (plan, slot.stop.get()) match {
          case (_, Some(request))            => Left(stopped(entry, agent, request, admitted, latest))
          case (AttemptPlan.Close(outcome), _) => Left(Next.Close(outcome))
          case (AttemptPlan.Recover, _)      => Right(agent.agent.startRecover(entry.threadId, config))
          case (AttemptPlan.Start, _)        =>
            Right {
              entry.input match {
                case QueuedInput.Start(input) =>
                  agent.query(input).flatMap { case (query, history) =>
                    agent.agent.start(entry.threadId, query, config, history)
                  }
                case QueuedInput.Resume(answers) => agent.agent.startResume(entry.threadId, answers, config)
                case QueuedInput.Recover         => agent.agent.startRecover(entry.threadId, config)
              }
            }
        }
        begun match {
          case Left(next)                           => next
          case Right(Left(_: GraphError.ThreadBusy)) =>
            // Another claimant won the start race: yield, and keep the busy
            // thread from showing up on every poll.
            passOver(entry.id, settings.pollInterval)
            Next.Release
          case Right(Left(_: CancelledError)) =>
            // Cancelled before the run began: hand the entry back.
            Next.Release
          case Right(Left(error)) if LLMError.isRecoverable(error) =>
            // A recoverable failure before the run began: let the lease lapse
            // and try again later.
            logger.warn(s"Worker $holder: entry ${EntryId.value(entry.id)} could not be admitted: ${error.message}")
            Next.Expire
          case Right(Left(error)) =>
            Next.Close(EntryOutcome.Failed(FailureReason.RunFailed(error.message)))
          case Right(Right(running)) =>
            slot.running(running)
            // The run thread blocks here until the run ends, while the renewal thread keeps the
            // lease alive.
            val result = running.await
            ended(slot, entry, agent, result)
        }
    }
  }

  /**
   * Decide what a finished run becomes.
   *
   * A lost lease writes nothing. A stop — this worker's own cancel first, else
   * the one the entry now records, else this worker's own — is settled through
   * [[stopped]], whatever the run itself said. Otherwise a closing plan closes
   * the entry, a drain hands it back, and anything else lets the lease lapse so
   * the entry is retried.
   */
  private def ended(slot: Slot, entry: QueueEntry, agent: QueuedAgent, result: Result[?]): Next =
    if (slot.leaseLost.get()) Next.Leave
    else {
      // Re-read so a stop recorded after the last renewal still counts. A failed read falls back
      // to the entry held since the attempt.
      val now  = queue.entry(entry.tenantId, entry.id).toOption.getOrElse(entry)
      val stop = (slot.stop.get(), now.stopRequest) match {
        // Precedence is this worker's own cancel, then whatever the entry records now, then this
        // worker's own interrupt, if any.
        case (own @ Some(StopRequest.Cancel(_)), _) => own
        case (_, seen @ Some(_))                    => seen
        case (own, _)                               => own
      }
      read(now) match {
        case Left(error)                => unread(now, error)
        case Right((admitted, latest))  =>
        stop match {
          case Some(request) => stopped(now, agent, request, admitted, latest, drained = slot.drained.get())
          case None      => AttemptPlan.of(now, admitted, latest) match {
            case AttemptPlan.Close(outcome) => Next.Close(outcome)
            case _ if slot.drained.get()    => Next.Release
            // The run's result is only logged. Anything the plan does not close, a run that
            // returned Right included, lets the lease lapse so the entry is retried.
            case _                          =>
              result.left.foreach { e =>
                logger.info(s"Worker $holder: the run of entry ${EntryId.value(entry.id)} failed; it will be retried: ${e.message}")
              }
              Next.Expire
          }
        }
      }
    }

  /** Run a sweep every `every` until the worker stops. */
  private def sweepLoop(every: FiniteDuration): Unit =
    // The pause comes first, so the first sweep runs one interval after start, and a stop during
    // the pause ends the loop without sweeping.
    while ({ pause(every); !stopRequested }) {
      sweepOnce().left.foreach { e =>
        logger.warn(s"Worker $holder: the retention sweep failed: ${e.message}")
      }
    }

  /**
   * Run one sweep now: page threads through the checkpoint sweep, then reclaim
   * the queue.
   *
   * Only one worker sweeps at a time: the lock is a claim under a thread id
   * nothing else uses, and a worker that finds it held skips the pass
   * ([[SweepReport.skipped]]).
   */
  private[service] def sweepOnce(): Result[SweepReport] = {
    val pass = sweepPass()
    meter.swept(pass)
    pass
  }

  private def sweepPass(): Result[SweepReport] = {

    /** Whether this worker still holds the sweep's lock — renewing is checking. */
    def held(claim: RunClaim): Boolean =
      // Renewing the claim both checks it and extends it for the next page or round.
      checkpointer.renew(SweepLock, claim.token, lease.ttl).isRight

    /** Run the checkpoint sweep page by page, summing what each page did. */
    def pages(
      guard: SweepGuard,
      claim: RunClaim,
      after: Option[ThreadId],
      examined: Int,
      tombstones: Int
    ): Result[(Int, Int)] =
      checkpointer.sweep(settings.sweep, after, guard) match {
        case Left(error) => Left(error)
        case Right(page) =>
          val e = examined + page.examined
          val t = tombstones + page.reclaimed
          page.next match {
            case None => Right((e, t))
            // Paging stops here on shutdown or a lost lock, and what was done so far is still
            // reported.
            case Some(_) if stopRequested || !held(claim) =>
              // Shutdown or a lost lock: stop paging here.
              Right((e, t))
            case Some(cursor) => pages(guard, claim, Some(cursor), e, t)
          }
      }

    /**
     * Reclaim queue rows in rounds of `settings.sweep.batchSize` until a round
     * comes back short.
     */
    def reclaimed(claim: RunClaim, total: Int): Result[Int] =
      queue.reclaim(queueSettings.ticketLifetime, settings.sweep.batchSize) match {
        case Left(error) => Left(error)
        // A full batch means more may remain. With batches of 100, rounds of 100, 100 and 37
        // reclaim 237.
        case Right(n) if n == settings.sweep.batchSize && !stopRequested && held(claim) =>
          reclaimed(claim, total + n)
        case Right(n) => Right(total + n)
      }

    checkpointer.claim(SweepLock, ClaimRequest(RunId.random(), None, lease.ttl)) match {
      // Another worker holds the lock: this is a skipped pass, not an error.
      case Left(_: GraphError.ThreadBusy) => Right(SweepReport(0, 0, 0, skipped = true))
      case Left(error)                    => Left(error)
      case Right(claim)                   =>
        val guard: SweepGuard = threads => queue.openRuns(threads)
        val pass = for {
          swept <- pages(guard, claim, None, 0, 0)
          entries <- reclaimed(claim, 0)
        } yield SweepReport(swept._1, swept._2, entries, skipped = false)
        // The lock is released whether or not the pass failed.
        checkpointer
          .release(SweepLock, claim.token)
          .left
          .foreach(e => logger.debug(s"Worker $holder: releasing the sweep's claim: ${e.message}"))
        pass
    }
  }

  /**
   * Keep a running entry's lease alive until its run ends.
   *
   * A refused renewal, or no renewal landing within the lease's lifetime,
   * loses the lease and cancels the run; a renewal that reports a stop request
   * passes it on to the run.
   */
  private def renewLoop(slot: Slot): Unit = {
    def beat(slot: Slot, lastSent: Long): Unit = {
      // An interrupt while waiting counts as the run having ended and stops renewal.
      val ended = Try(slot.ended.await(lease.renewEvery.toNanos, TimeUnit.NANOSECONDS)).getOrElse(true)
      if (ended || !slot.renewing.get()) ()
      else {
        val sent = System.nanoTime()
        queue.renew(slot.lease.get(), lease.ttl) match {
          case Right(renewed) =>
            slot.lease.set(renewed)
            // A stop the queue reports with the renewal is recorded on the slot and applied to the
            // run if it has begun.
            renewed.stop.foreach(slot.requestStop)
            beat(slot, lastSent = sent)
          // The run's end retired renewal while this one was in flight: its own close or release refused it.
          case Left(_) if !slot.renewing.get() => ()
          // A refusal is final: no retry, and the run is cancelled.
          case Left(error @ (_: QueueError.LeaseLost | _: QueueError.EntryClosed)) =>
            meter.leaseLost(slot.entry.agentId, "refused")
            slot.lost(s"its lease renewal was refused: ${error.message}")
          case Left(error) =>
            // The window counts from when the last successful renewal was sent, or from the take
            // at first. With a 30s ttl and renewals every 10s, failures are retried until one
            // returns 30s or more after that send; then the lease is treated as lost.
            if (System.nanoTime() - lastSent >= lease.ttl.toNanos) {
              meter.leaseLost(slot.entry.agentId, "unrenewed")
              slot.lost(s"no lease renewal landed within ${lease.ttl}: ${error.message}")
            } else {
              logger.warn(
                s"Worker $holder: renewing the lease of entry ${EntryId.value(slot.entryId)} failed: ${error.message}"
              )
              beat(slot, lastSent)
            }
        }
      }
    }
    beat(slot, lastSent = slot.takenAt)
  }

  /** One in-flight entry: its current lease, and the run once it has begun. */
  private final class Slot(leased: LeasedEntry, val takenAt: Long) {
    val entry   = leased.entry
    val entryId = leased.entry.id

    /** The current lease, replaced by each renewal. */
    val lease: AtomicReference[Lease] = new AtomicReference(leased.lease)

    /** Cleared by whoever has retired renewal, freeing the loop to finish. */
    val renewing  = new AtomicBoolean(true)
    val leaseLost = new AtomicBoolean(false)

    /** Set when shutdown cancels the run, so the entry is handed back. */
    val drained = new AtomicBoolean(false)
    val ended   = new CountDownLatch(1)

    /** The run, once started. */
    private val run      = new AtomicReference(Option.empty[AgentRun])

    /** The stop request the entry carries, starting with the one it was leased with. */
    val stop             = new AtomicReference[Option[StopRequest]](leased.entry.stopRequest)

    /** The stop request last applied to the run. */
    private val applied  = new AtomicReference(Option.empty[StopRequest])

    /** Serialises applying stops, so racing requests cannot both touch the run. */
    private val applying = new ReentrantLock()

    def running(r: AgentRun): Unit = {
      // Setting `run` before reading the flags pairs with `lost` and `cancelForDrain`, which set
      // their flag before reading `run`. Whichever side goes second sees the other, so a cancel
      // cannot fall between them unseen.
      run.set(Some(r))
      // A stop that arrived before the run began is applied right away.
      if (leaseLost.get() || drained.get()) r.cancel() else applyStop(r)
    }

    /** Record a stop request, a cancel taking precedence, and apply it to the run. */
    def requestStop(request: StopRequest): Unit = {
      // A cancel, once recorded, is never replaced.
      stop.updateAndGet {
        case existing @ Some(_: StopRequest.Cancel) => existing
        case _                                      => Some(request)
      }
      run.get().foreach(applyStop)
    }

    /**
     * Apply the current stop request to the run once; after an interrupt, a
     * different request is applied again.
     */
    private def applyStop(r: AgentRun): Unit =
      withLock(applying) {
        stop.get().foreach { request =>
          val before = applied.getAndSet(Some(request))
          // This reads as `isEmpty || (exists(Interrupt) && !contains(request))`. The first
          // request is always applied, and an applied interrupt can be followed by a different
          // request. Once a cancel is applied, nothing more is applied. `applied` is overwritten
          // even when nothing is applied, so a repeat of the same interrupt is skipped.
          if (before.isEmpty || before.exists(_.isInstanceOf[StopRequest.Interrupt]) && !before.contains(request)) {
            logger.info(
              s"Worker $holder: stopping the run of entry ${EntryId.value(entryId)} (${request.outcome.state})"
            )
            val (result, outcome) = AgentWorker.settlementOf(request)
            r.stopSettling(result, outcome, request.isInstanceOf[StopRequest.Interrupt])
          }
        }
      }

    /** Stop renewing and cancel the run: the lease is gone. */
    def lost(why: String): Unit = {
      leaseLost.set(true)
      renewing.set(false)
      logger.warn(s"Worker $holder: lost the lease of entry ${EntryId.value(entryId)} ($why); cancelling its run")
      run.get().foreach(_.cancel())
    }

    /** Mark the slot drained and cancel its run. */
    def cancelForDrain(): Unit = {
      drained.set(true)
      run.get().foreach(_.cancel())
    }
  }
}

@Experimental
object AgentWorker {

  private val logger = LoggerFactory.getLogger(classOf[AgentWorker])

  /** How long the claim that probes whether a thread is busy is held. */
  private val ProbeTtl = 5.seconds

  /** The thread the worker's retention sweep holds its claim under. */
  val SweepLock: ThreadId = ThreadId("llm4s-worker-retention-sweep")

  /** The thread [[AgentWorker.health]] reads to probe both stores. */
  val HealthProbe: ThreadId = ThreadId("llm4s-worker-health")

  /** The tool-call result written when a thread is settled after its attempts ran out. */
  val ExhaustedResult =
    "cancelled: the run's attempts ran out before this tool call returned a result"

  /** The tool-call result written when a thread is settled after a cancel. */
  val CancelledResult =
    "cancelled: the run was cancelled before this tool call returned a result"

  /** The tool-call result written when a thread is settled after an interrupt. */
  val InterruptedResult =
    "interrupted: the run was interrupted by a new input before this tool call ran"

  /**
   * The failure kinds the worker writes when a stop settles a thread. The
   * queue entry carries the same fact as structure ([[EntryOutcome.Cancelled]],
   * [[EntryOutcome.Interrupted]]).
   */
  val CancelledKind   = "Cancelled"
  val InterruptedKind = "Interrupted"

  /**
   * The prefix of an [[InterruptedKind]] failure's message: the id of the
   * queue entry the run was stopped for follows it.
   */
  private[service] val InterruptedBy = "the run was interrupted by queue entry "

  /** The tool-result text and recorded outcome a stop settles open calls with. */
  private def settlementOf(request: StopRequest): (String, RunOutcome.Failed) =
    request match {
      case StopRequest.Cancel(reason) =>
        val why = reason match {
          case CancelReason.Requested(None)    => "the run was cancelled"
          case CancelReason.Requested(Some(n)) => s"the run was cancelled: $n"
          case CancelReason.ThreadDeleted      => "the run was cancelled: its thread is being deleted"
        }
        (CancelledResult, RunOutcome.Failed(CancelledKind, why))
      case StopRequest.Interrupt(by) =>
        (InterruptedResult, RunOutcome.Failed(InterruptedKind, s"$InterruptedBy${EntryId.value(by)}"))
    }

  /**
   * The outcome a stop already settled this thread with, if any: a failed
   * checkpoint whose outcome carries [[CancelledKind]] or [[InterruptedKind]].
   */
  private def settledByStop(
    entry: QueueEntry,
    admitted: Option[Checkpoint],
    latest: Option[Checkpoint],
    request: StopRequest
  ): Option[EntryOutcome] = {
    // Only a checkpoint of one of the entry's runs, or a child of the admitted
    // one, speaks for the entry; otherwise the admitted checkpoint is read.
    val ownLatest = latest.filter { c =>
      val id = RunId(c.runId)
      // A thread checkpoint speaks for the entry only if it belongs to one of the entry's runs or
      // is a direct child of the admitted checkpoint. Otherwise the admitted one is read.
      entry.runIds.contains(id) || (admitted.isDefined && c.parent == admitted.map(_.id))
    }
    (ownLatest orElse admitted).flatMap { c =>
      if (c.status != CheckpointStatus.Failed) None
      else
        c.outcome match {
          case Some(RunOutcome.Failed(CancelledKind, _)) =>
            // The kind says cancelled; the reason is the request's when it is a cancel.
            Some(request match {
              // The checkpoint records only the kind, so the reason comes from the current
              // request.
              case StopRequest.Cancel(reason) => EntryOutcome.Cancelled(reason)
              case _                          => EntryOutcome.Cancelled(CancelReason.Requested(None))
            })
          case Some(RunOutcome.Failed(InterruptedKind, message)) =>
            // The interrupter is read back from the message `settlementOf` writes, so "...queue
            // entry 42" gives entry 42. A message that does not parse falls back to the request's
            // interrupter, or to None when the request is a cancel.
            val by = message
              .stripPrefix(InterruptedBy)
              .toLongOption
              .map(EntryId.unsafe)
              .orElse(request match {
                case StopRequest.Interrupt(b) => Some(b)
                case _                        => None
              })
            Some(EntryOutcome.Interrupted(by))
          case _ => None
        }
    }
  }

  /**
   * Create a worker over a queue, its checkpointer, and the agents it may run.
   *
   * Fails on an empty agent set or on agent ids given more than once.
   */
  def apply(
    queue: RunQueue,
    checkpointer: Checkpointer,
    agents: Seq[QueuedAgent],
    settings: WorkerSettings = WorkerSettings.default,
    queueSettings: RunQueueSettings = RunQueueSettings.default,
    metrics: MetricsCollector = MetricsCollector.noop
  ): Result[AgentWorker] = {
    // Sorted so the error lists repeated ids in a stable order.
    val repeated = agents
      .groupBy(_.id)
      .collect { case (id, as) if as.size > 1 => AgentId.value(id) }
      .toVector
      .sorted
    if (agents.isEmpty)
      Left(ValidationError("agents", "a worker needs at least one agent"))
    else if (repeated.nonEmpty)
      Left(ValidationError("agents", s"agent ids given twice: ${repeated.mkString(", ")}"))
    else
      Right(new AgentWorker(queue, checkpointer, agents.map(a => a.id -> a).toMap, settings, queueSettings, new QueueMetrics(metrics)))
  }

  private def awaitLatch(latch: CountDownLatch, deadline: Long): Boolean =
    // A deadline already passed still checks the latch once without waiting. An interrupt counts
    // as not ended.
    Try(latch.await(math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)).getOrElse(false)

  private def latestOf(a: Instant, b: Instant): Instant =
    if (a.isAfter(b)) a else b
}
