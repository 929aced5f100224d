package org.misazo.agent.delegation

import java.time.{ Duration => JDuration, Instant }
import java.util.concurrent.TimeUnit.NANOSECONDS
import java.util.concurrent.atomic.AtomicBoolean

import scala.concurrent.duration.{ DurationInt, DurationLong, FiniteDuration }

import org.misazo.agent._
import org.misazo.agent.events.{ SubagentEvents, TaskStarted }
import org.misazo.agent.graph._
import org.misazo.agent.graph.tool.ToolContext
import org.misazo.agent.graph.toolloop.{ AgentInput, LoopKeys, TurnOutput }
import org.misazo.error.{ CancelledError, LLMError, ValidationError }
import org.misazo.llmconnect.model.UsageSummary
import org.misazo.trace.TraceContext
import org.misazo.types.Result

import org.slf4j.LoggerFactory

/** How a delegated child ended, with the usage it spent. */
private[agent] enum ChildEnd {

  /** The usage the child spent, its settled losses included. */
  def usage: UsageSummary

  /**
   * The child ran to a result: completed, suspended, or settled with an outcome that the
   * result's status carries.
   */
  case Ended(result: AgentResult, usage: UsageSummary)

  /**
   * The child failed, and the failure is reported beside the usage it spent rather than
   * as the call's error.
   */
  case Failed(error: LLMError, usage: UsageSummary)
}

/**
 * Runs a delegated agent as a child thread of the calling thread, and sorts how it ended.
 *
 * The child's thread id is derived from the parent thread, the agent and the call, so a call
 * run again finds the same child: a running child is recovered, a suspended one is answered or
 * read as it stands, and a settled one is read back. A child found with other input is refused,
 * and a live one is settled as abandoned first.
 *
 * Failures are settled onto the child's thread when `settleOnFailure` is set; otherwise they
 * are reported as `ChildEnd.Failed` and the thread is left as it is. Cancellation and a parent
 * deadline that cut the child short come back as `Left`.
 *
 * When another runner holds the child's thread, the attempt backs off and retries until the
 * busy cutoff, which is bounded by the parent's and the child's deadlines.
 */
private[agent] object ChildRunner {

  /** The first retry delay when the child's thread is briefly held by another live runner. */
  val InitialBackoff: FiniteDuration = 10.millis

  /** The ceiling the retry delay doubles up to. */
  val MaxBackoff: FiniteDuration = 500.millis

  private val logger = LoggerFactory.getLogger(getClass)

  /** How many stored events one read of the child's history fetches. */
  private val EventPage = 256

  /** Run the child, starting it fresh or continuing the one already on its thread, and sort its end. */
  def run(
    agent: Agent,
    origin: RunOrigin,
    input: AgentInput,
    config: RunConfig,
    ctx: ToolContext,
    settleOnFailure: Boolean = true,
    stepLimit: Option[Int] = None,
    parentTokens: Option[Long] = None
  ): Result[ChildEnd] =
    new Attempt(agent, origin, input, config, ctx, settleOnFailure, answers = None, stepLimit, parentTokens).drive()

  /** Resume the child at a suspension, applying the parent's answers to its parked interrupts. */
  def resume(
    agent: Agent,
    origin: RunOrigin,
    input: AgentInput,
    answers: DelegatedAnswers,
    config: RunConfig,
    ctx: ToolContext,
    settleOnFailure: Boolean,
    stepLimit: Option[Int] = None,
    parentTokens: Option[Long] = None
  ): Result[ChildEnd] =
    new Attempt(
      agent,
      origin,
      input,
      config,
      ctx,
      settleOnFailure,
      answers = Some(answers.answers),
      stepLimit,
      parentTokens
    ).drive()

  /**
   * How long the child may run now: the `granted` time, capped at what remains of the parent's
   * deadline. The flag is true when the parent's deadline is the bound in force.
   */
  def cappedTimeout(
    granted: Option[FiniteDuration],
    deadline: Option[Instant],
    now: Instant
  ): (Option[FiniteDuration], Boolean) = {
    // Floored at one millisecond, so a parent deadline that has already passed still yields a
    // positive timeout rather than zero or a negative one.
    val left        = deadline.map(d => math.max(JDuration.between(now, d).toNanos, 1.millis.toNanos).nanos)
    // Ties go to the parent. With granted 30s and 10s left before the parent's deadline, the
    // result is (Some(10s), true). With nothing granted, any parent deadline bites. With no parent
    // deadline, `granted` is returned unchanged and the flag is false.
    val parentBites = left.exists(l => granted.forall(l.lt) || granted.contains(l))
    if (parentBites) (left, true) else (granted, false)
  }

  /**
   * Wait out one backoff step, doubling with each wait up to `MaxBackoff`, or return the
   * `ThreadBusy` once the cutoff `until` (a `System.nanoTime` value) has passed.
   */
  private[delegation] def pause(until: Long, waits: Int, busy: GraphError.ThreadBusy): Result[Unit] = {
    val left = until - System.nanoTime()
    if (left <= 0L) Left(busy)
    else {
      // The shift is capped at 16 so the Long cannot overflow however many waits there are. The
      // delay runs 10, 20, 40, 80, 160, 320 ms and is held at 500 ms from the seventh wait on.
      val backoff = math.min(InitialBackoff.toNanos << math.min(waits, 16), MaxBackoff.toNanos)
      // The sleep never runs past the cutoff. If only 3 ms remain, a 40 ms backoff sleeps 3 ms,
      // and the next call returns the ThreadBusy.
      CancelledError.catchInterrupt(NANOSECONDS.sleep(math.min(backoff, left))) match {
        // Catching the interrupt clears the thread's interrupt status, so it is set again here for
        // the callers above to see.
        case Left(_)   => Thread.currentThread().interrupt(); Left(CancelledError("child run"))
        case Right(()) => Right(())
      }
    }
  }

  /** What one pass over the child's thread decided. */
  private enum Step {

    /** A sorted end, or a refusal. */
    case Done(result: Result[ChildEnd])

    /** Read the child's thread again. */
    case Again

    /** Another runner holds the thread: back off and retry, or give up at the cutoff. */
    case Busy(error: GraphError.ThreadBusy)
  }

  /**
   * One delegation's drive of the child's thread: start a new child, recover a running one,
   * answer a suspended one, or read a settled one, pass by pass until an end is sorted.
   */
  private final class Attempt(
    agent: Agent,
    origin: RunOrigin,
    input: AgentInput,
    config: RunConfig,
    ctx: ToolContext,
    settleOnFailure: Boolean,
    answers: Option[Map[InterruptId, ujson.Value]],
    stepLimit: Option[Int],
    parentTokens: Option[Long]
  ) {

    private val runtime = agent.runtime

    private val graph: CompiledGraph[AgentInput, TurnOutput] = agent.loop.graph

    private val childId: ThreadId = ThreadId.child(origin.parent, origin.agent, origin.call)

    private val parent                             = ctx.run.config
    private val parentClaim: Option[FencingToken] = ctx.run.position.fencingToken

    /** The child's run config, carrying the parent's tenant and principal. */
    private val base = agent.configured(config.withTenantId(parent.tenantId).withPrincipal(parent.principal))

    private var applied: Boolean               = false
    private var childDeadline: Option[Instant] = None

    /** True when the parent's deadline capped the timeout of this attempt's latest run. */
    @volatile private var parentsDeadline: Boolean = false

    /**
     * The trace context the child's runs carry: the one the child's own origin recorded when
     * its thread is ours, else the delegation's.
     */
    @volatile private var trace: Option[TraceContext] = origin.trace

    /** The child runs whose events this attempt forwards or has already marked with a live gap. */
    private var streamed: Set[RunId] = Set.empty

    /** Announce a child run not yet streamed here, and mark the gap in its forwarded events. */
    private def gap(runId: RunId): Unit =
      if (!streamed.contains(runId)) {
        // This skips a second announcement when the run was already announced as a started task.
        if (!announced.contains(runId)) announce(runId)
        // `LiveGap(0)` tells the parent that the child's forwarded events are incomplete from this
        // point.
        ctx.run.nested(StreamEvent.Nested(ref(runId), StreamEvent.LiveGap(0)))
        streamed = streamed + runId
      }

    /** The `gap` naming the run a `ThreadBusy` found, for the calls that have no handle of their own. */
    private def held(busy: GraphError.ThreadBusy): Unit =
      gap(
        busy.holder match {
          case GraphError.BusyHolder.Run(runId) => runId
          // A holder that is not a run falls back to this delegation's own run id.
          case _                                => config.runId
        }
      )

    /**
     * The observer for a child run and the scope it forwards through: every event of the child
     * reaches the parent as a nested event, the run is announced at its first event, and a
     * disconnection is forwarded as a live gap.
     */
    private def forwarder(runId: RunId): (Observer, RunScope) = {
      val child = ref(runId)
      val first = new AtomicBoolean(true)
      val scope = new RunScope(
        runId,
        event => {
          // `getAndSet` lets only the first event announce the run, even when events arrive on
          // more than one thread.
          if (first.getAndSet(false)) announce(runId)
          event match {
            case _: StreamEvent.Disconnected => ctx.run.nested(StreamEvent.Nested(child, StreamEvent.LiveGap(0)))
            case other                       => ctx.run.nested(StreamEvent.Nested(child, other))
          }
        }
      )
      (Observer(Agent.StreamCapacity, scope, true), scope)
    }

    private def ref(runId: RunId): ChildRef =
      ChildRef(childId, runId, origin.agent, Some(ctx.toolCallId), origin.depth)

    /** The child run the task start was last announced for. */
    @volatile private var announced: Option[RunId] = None

    /** Announce the child run to the parent as a started task. */
    private def announce(runId: RunId): Unit = {
      val started = SubagentEvents.TaskStarted
      ctx.run.childStarted(ref(runId), started.name, started.version, started.encode(TaskStarted(ref(runId))))
      announced = Some(runId)
    }

    private def granted(startedAt: Instant, first: Boolean): ChildGrant = {
      // The parent's remaining tokens only bound a first grant.
      val tokens =
        // A later grant ignores the parent's remaining tokens. `fresh` still caps every run's
        // tokens by them.
        if (first) lower(config.budgets.maxTokens, parentTokens)
        else config.budgets.maxTokens
      // The child's own time is measured from `startedAt`; a first grant is also bounded by the
      // parent's deadline.
      val own      = config.budgets.timeout.map(t => startedAt.plusNanos(t.toNanos))
      val deadline = if (first) lower(own, ctx.run.deadline) else own
      ChildGrant(stepLimit, tokens, deadline, Some(config.budgets.maxConcurrency))
    }

    /** The grant in force: the recorded one narrowed by ours, or a first grant when none is recorded. */
    private def effective(state: ThreadState, startedAt: Instant): Result[ChildGrant] =
      state
        .get(DelegationKeys.grant)
        .map(recorded => recorded.fold(granted(startedAt, first = true))(_.narrowed(granted(startedAt, first = false))))

    /**
     * The config for one child run under `grant`: the time left before its deadline, capped by
     * the parent's, the tokens left after `consumed`, a new run id and the child's trace.
     */
    private def fresh(grant: ChildGrant, consumed: Long): RunConfig = {
      val now = runtime.now()
      // At least a millisecond, so the timeout stays positive.
      val ownTime = grant.deadline.map(d => math.max(JDuration.between(now, d).toNanos, 1.millis.toNanos).nanos)
      val (timeout, capped) = cappedTimeout(ownTime, ctx.run.deadline, now)
      parentsDeadline = capped
      // Tokens left are the grant minus what was consumed, lowered to the parent's remaining
      // tokens and floored at 1. For example, a grant of 1000 with 400 consumed and 500 left to
      // the parent gives 500.
      val tokens      = lower(grant.tokens.map(_ - consumed), parentTokens).map(math.max(_, 1L))
      val concurrency = grant.concurrency.getOrElse(config.budgets.maxConcurrency)
      base
        .withBudgets(
          config.budgets.withTimeout(timeout).withMaxTokens(tokens).withMaxConcurrency(concurrency)
        )
        .withRunId(RunId.random())
        .withTraceContext(trace)
    }

    /** The smaller of two optional bounds, or whichever one is set. */
    private def lower[A](a: Option[A], b: Option[A])(using ord: Ordering[A]): Option[A] =
      (a ++ b).reduceOption(ord.min)

    /** The grant as a state update on the child's thread. */
    private def recorded(grant: ChildGrant): StateUpdate = StateUpdate.update(DelegationKeys.grant, Some(grant))

    /** True once the grant's deadline has arrived. */
    private def grantExpired(grant: ChildGrant): Boolean =
      // A deadline equal to now counts as expired.
      grant.deadline.exists(d => !runtime.now().isBefore(d))

    /**
     * The `System.nanoTime` cutoff for busy retries: twice a claim's lifetime, shortened to
     * whatever remains before the parent's or the child's deadline.
     */
    private def busyCutoff(): Long = {
      val now = runtime.now()
      val window = (ctx.run.deadline ++ childDeadline)
        .foldLeft(runtime.claimTtl * 2)((bound, d) => bound.min(math.max(JDuration.between(now, d).toNanos, 0L).nanos))
      System.nanoTime() + window.toNanos
    }

    def drive(): Result[ChildEnd] = {
      // The timed-out record is cleared to None at the start and set again below only when this
      // drive is cancelled by the call's timeout.
      ctx.timeout.left(None)
      // Passes until one sorts an end; the busy cutoff is fixed at the first wait.
      @annotation.tailrec
      def loop(cutoff: Option[Long], waits: Int): Result[ChildEnd] =
        // The interrupt status is checked before every pass, so a cancelled caller stops between
        // retries.
        if (Thread.currentThread().isInterrupted) Left(CancelledError("child run"))
        else
          step() match {
            case Step.Done(result) => result
            case Step.Again        => loop(cutoff, waits)
            case Step.Busy(busy)   =>
              // The cutoff is computed only at the first wait and reused after that, so retries
              // cannot push it further out.
              val until = cutoff.getOrElse(busyCutoff())
              pause(until, waits, busy) match {
                case Left(stop) => Left(stop)
                case Right(_)   => loop(Some(until), waits + 1)
              }
          }

      val result = loop(cutoff = None, waits = 0)
      // A cancellation caused by the call's timeout records the child as timed out.
      result match {
        case Left(_: CancelledError) if ctx.timeout.timedOut =>
          ctx.timeout.left(Some(TimedOutChild(ThreadId.value(childId), AgentId.value(origin.agent), origin.depth)))
        case _ => ()
      }
      result
    }

    /** One pass over the child's thread — see [[Step]]. */
    private def step(): Step = {
      val read = runtime.childAtRest(childId, graph, base)
      // The child's runs keep the trace its own origin recorded.
      read.foreach(_.foreach { case (checkpoint, _) =>
        // The recorded trace is adopted only from a thread this call delegated, and falls back to
        // the delegation's own trace.
        if (ours(checkpoint)) trace = checkpoint.origin.flatMap(_.trace).orElse(origin.trace)
      })
      read match {
        case Left(error) => Step.Done(Left(error))

        case Right(None) =>
          // Answers cannot be delivered to a thread that is absent, so the call is refused rather
          // than started afresh.
          if (answers.isDefined) {
            Step.Done(
              Left(
                ValidationError(
                  "threadId",
                  s"the child thread '${ThreadId.value(childId)}' no longer exists, so its interrupts cannot be answered"
                )
              )
            )
          } else {
            // Start the child fresh, recording its input digest and grant in its state.
            val run           = fresh(granted(origin.startedAt, first = true), 0L)
            val (obs, events) = forwarder(run.runId)
            // The child's input digest and first grant are written with its start. A later run of
            // the same call compares against this digest and narrows this grant.
            admitted(
              runtime.startChild(
                childId,
                graph,
                input,
                origin,
                run,
                Some(obs),
                ctx.run.deadline,
                _ =>
                  Right(
                    StateUpdate
                      .update(DelegationKeys.input, Some(inputDigest))
                      .combine(recorded(granted(origin.startedAt, true)))
                  ),
                parentClaim
              ),
              events
            )
          }

        case Right(Some((checkpoint, exec))) if !ours(checkpoint) =>
          Step.Done(
            Left(
              ValidationError(
                "threadId",
                s"'${ThreadId.value(childId)}' exists and is not the child thread of call " +
                  s"${IdempotencyKey.value(origin.call)} on '${ThreadId.value(origin.parent)}'"
              )
            )
          )

        // The same call with different arguments: a running or suspended child is settled as
        // abandoned and read again; any other child refuses the call.
        case Right(Some((checkpoint, exec))) if !sameInput(exec.state) =>
          val refusal = ValidationError(
            "input",
            s"the child thread '${ThreadId.value(childId)}' was started with other input; " +
              "a delegated call's arguments cannot change once its child has started"
          )
          gap(RunId(checkpoint.runId))
          // Only a live child is settled as abandoned. A completed or failed one refuses the call
          // as it stands.
          if (checkpoint.status != CheckpointStatus.Running && checkpoint.status != CheckpointStatus.Suspended)
            Step.Done(Left(refusal))
          else {
            val message = s"abandoned: its call on '${ThreadId.value(origin.parent)}' was run again with other input"
            runtime.settleChild(
              childId,
              graph,
              RunOutcome.Failed("abandoned", message),
              message,
              base.withRunId(RunId.random()),
              foldLostUsage,
              ours,
              parentClaim
            ) match {
              // On the next pass the settled child still has other input and no longer runs, so
              // the call is refused then.
              case Right(_)                          => Step.Again // read the settled child again
              // Here a busy holder ends the call with the ThreadBusy instead of backing off as
              // `settleWith` does.
              case Left(busy: GraphError.ThreadBusy) => held(busy); Step.Done(Left(busy))
              case Left(error)                       => Step.Done(Left(error))
            }
          }

        case Right(Some((checkpoint, exec))) =>
          checkpoint.status match {
            // A run left the child running: recover it.
            case CheckpointStatus.Running =>
              gap(RunId(checkpoint.runId))
              recovered(checkpoint, exec)

            case CheckpointStatus.Suspended =>
              answering(exec) match {
                case Some(pending) =>
                  gap(RunId(checkpoint.runId))
                  resumed(checkpoint, exec, pending)
                case None =>
                  // Nothing for us to answer: report the suspension as it stands.
                  gap(RunId(checkpoint.runId))
                  Step.Done {
                    for {
                      // The status is rebuilt from the parked interrupts with no answers applied.
                      status <- AgentRun.status(runtime.suspendedResult(graph, exec), false, agent.loop)
                      result <- rebuilt(checkpoint, exec, status)
                      total  <- usage()
                    } yield ChildEnd.Ended(result, total)
                  }
              }

            case CheckpointStatus.Completed | CheckpointStatus.Failed =>
              gap(RunId(checkpoint.runId))
              Step.Done(settled(checkpoint, exec))
          }
      }
    }

    /**
     * The answers to forward right now, if any: only those for interrupts the child has parked,
     * and none once a resumption with them has been admitted.
     */
    private def answering(exec: Execution): Option[Map[InterruptId, ujson.Value]] =
      // This flag stops the same answers from being forwarded twice across passes. It is set once
      // a resume is admitted or its answers are refused.
      if (applied) None
      else
        answers.flatMap { all =>
          val parked = runtime.suspendedResult(graph, exec) match {
            case RunResult.Suspended(interrupts, _) => interrupts.map(_.id).toSet
            case _                                  => Set.empty[InterruptId]
          }
          // Answers that do not group are dropped. If none of them matches a parked interrupt, the
          // result is None, and the suspension is read as it stands.
          DelegatedAnswers.group(all).toOption.map(_.filter { case (id, _) => parked.contains(id) }).filter(_.nonEmpty)
        }

    /** Apply the parent's answers to the child's parked interrupts, then continue it. */
    private def resumed(checkpoint: Checkpoint, exec: Execution, pending: Map[InterruptId, ujson.Value]): Step =
      continued(checkpoint, exec) { (grant, consumed) =>
        val run           = fresh(grant, consumed)
        val (obs, events) = forwarder(run.runId)
        resumeWith(
          runtime.resumeChild(childId, graph, pending, run, Some(obs), ctx.run.deadline, parentClaim, _ => Right(recorded(grant))),
          events
        )
      }

    /**
     * Admit a resume. Answers the child refuses are not forwarded again: the refusal is logged
     * and the child is read again, so its interrupts are asked anew.
     */
    private def resumeWith(handle: Result[RunHandle[TurnOutput]], events: RunScope): Step =
      handle match {
        case Right(_) =>
          applied = true
          admitted(handle, events)
        // Marking the answers applied makes the next pass find nothing to answer, so the
        // suspension is reported as it stands.
        case Left(invalid: GraphError.InvalidResume) =>
          applied = true
          logger.warn(
            s"The child thread ${ThreadId.value(childId)} refused the answers given through its parent: " +
              s"${invalid.problems.mkString("; ")}; its interrupts are asked again"
          )
          Step.Again
        case refused => admitted(refused, events)
      }

    /** Take over the child's running turn. */
    private def recovered(checkpoint: Checkpoint, exec: Execution): Step =
      continued(checkpoint, exec) { (grant, consumed) =>
        val run           = fresh(grant, consumed)
        val (obs, events) = forwarder(run.runId)
        admitted(
          runtime.recoverChild(childId, graph, run, Some(obs), s => foldLostUsage(s).map(_ combine recorded(grant)), ctx.run.deadline, parentClaim),
          events
        )
      }

    /**
     * The shared prologue of the two continuations: judge the child's grant against what it has
     * consumed, then run it under whatever remains.
     *
     * The grant is measured from the child's own start, as its origin records it. A grant
     * already spent settles the child instead of running it.
     */
    private def continued(checkpoint: Checkpoint, exec: Execution)(admit: (ChildGrant, Long) => Step): Step = {
      // The child's recorded start is used when present, so a call run again is measured from the
      // child's first start, not from the repeat.
      val startedAt = checkpoint.origin.fold(origin.startedAt)(_.startedAt)
      (for {
        grant  <- effective(exec.state, startedAt)
        rollUp <- usage()
        lost   <- lostSteps()
        turn   <- exec.state.get(LoopKeys.turn)
      } yield {
        // Steps lost to abandoned runs count against the step grant too.
        val consumed = rollUp.inputTokens + rollUp.outputTokens
        // Narrowing with a copy of itself keeps every bound and brings in only the lost-step
        // count.
        val counted  = grant.narrowed(grant.copy(lostSteps = lost))
        val outcome =
          // For example, a 1000-token grant with 600 input and 400 output tokens consumed is
          // spent, since 1000 >= 1000. A 10-step grant with 7 turn steps and 3 lost steps is also
          // spent, since 10 <= 7 + 3.
          if (counted.tokens.exists(consumed >= _)) Some(RunOutcome.TokenLimitReached)
          else if (counted.steps.exists(_ <= turn.steps + counted.lostSteps)) Some(RunOutcome.StepLimitReached)
          else None
        (counted, consumed, outcome)
      }) match {
        case Left(error) => Step.Done(Left(error))
        case Right((grant, consumed, outcome)) =>
          // Each pass sets this field, and `busyCutoff` narrows its window with it.
          childDeadline = grant.deadline // bounds the busy cutoff
          outcome match {
            case Some(limit) =>
              val which = if (limit == RunOutcome.TokenLimitReached) "token" else "step"
              settleWith(limit, s"the child's $which grant is spent")
            case None =>
              if (grantExpired(grant)) {
                val late = GraphError.DeadlineExceeded(ThreadId.value(childId), Some(checkpoint.id))
                settleWith(RunOutcome.failed(late), s"the child's granted time is spent: ${late.message}")
              } else
                admit(grant, consumed)
          }
      }
    }

    /**
     * Settle the child with `outcome` and read it again, or back off when another runner holds
     * its thread.
     */
    private def settleWith(outcome: RunOutcome, message: String): Step = {
      val settle = runtime.settleChild(
        childId,
        graph,
        outcome,
        message,
        base.withRunId(RunId.random()),
        foldLostUsage,
        ours,
        parentClaim
      )
      settle match {
        case Right(_)                          => Step.Again
        case Left(busy: GraphError.ThreadBusy) => held(busy); Step.Busy(busy)
        case Left(other)                       => Step.Done(Left(other))
      }
    }

    private lazy val inputDigest: String = DelegationKeys.digest(input)

    /** True once the child's thread was started with this call's arguments (or records none). */
    private def sameInput(state: ThreadState): Boolean =
      state.get(DelegationKeys.input).toOption.flatten.forall(_ == inputDigest)

    /** Add the child's usage to the parent's ledger, unless the parent's state already counts this child. */
    private def add(rollUp: UsageSummary): Unit = {
      // The parent's state keeps the child thread ids it already counts, so a child's usage
      // reaches the ledger once.
      val already = ctx.state.get(DelegationKeys.counted).toOption.exists(_.contains(ThreadId.value(childId)))
      if (!already) ctx.run.usage.merge(rollUp, childId)
    }

    /** True once the parent's deadline has arrived. */
    private def parentDeadlinePassed: Boolean =
      // As with the grant, a deadline equal to now counts as passed.
      ctx.run.deadline.exists(d => !runtime.now().isBefore(d))

    /** True when this child thread was delegated by this exact call. */
    private def ours(checkpoint: Checkpoint): Boolean = checkpoint.origin.exists { o =>
      o.parent == origin.parent && o.call == origin.call && o.agent == origin.agent
    }

    /** Drive an admitted run to its end, or decide the next pass from why it was not admitted. */
    private def admitted(handle: Result[RunHandle[TurnOutput]], events: RunScope): Step =
      handle match {
        case Right(h) =>
          // Marking the run streamed keeps a later `gap` from flagging a run whose events this
          // attempt forwards itself.
          streamed = streamed + h.runId
          val parent = Some(origin.parent -> ctx.run.position.runId)
          ended(Agent.awaitBlocking(agent.agentRun(h, Some(events), true, parent)))
        // The thread moved on under us: read it again.
        case Left(_: GraphError.ThreadExists | _: GraphError.NothingToRecover | _: GraphError.IncompleteRun |
            _: GraphError.PendingInterrupts | _: GraphError.NotSuspended) =>
          Step.Again
        case Left(busy: GraphError.ThreadBusy) => held(busy); Step.Busy(busy)
        case Left(error)                       => Step.Done(Left(error))
      }

    /** Classify how the admitted run ended. */
    private def ended(outcome: Result[AgentResult]): Step =
      outcome match {
        case Right(result) =>
          Step.Done(usage().map(total => counted(ChildEnd.Ended(result, total))))

        // A cancelled child's usage is still counted.
        case Left(cancelled: CancelledError) =>
          // A cancelled child's usage goes to the parent's ledger regardless of `settleOnFailure`.
          usage().foreach(add)
          Step.Done(Left(cancelled))

        // A deadline that the parent's own bounded is reported as it is, not settled.
        case Left(late: GraphError.DeadlineExceeded) if parentsDeadline || parentDeadlinePassed =>
          Step.Done(Left(late))

        case Left(invalid: GraphError.OutputInvalid) =>
          // The thread is read again. If an outcome is already recorded, it is returned as it is
          // instead of being settled a second time.
          runtime.childAtRest(childId, graph, base) match {
            // The child's outcome is already recorded: read it as recorded.
            case Right(Some((checkpoint, exec))) if checkpoint.outcome.isDefined =>
              Step.Done(settled(checkpoint, exec))
            case _ =>
              if (!settleOnFailure) Step.Done(usage().map(total => counted(ChildEnd.Failed(invalid, total))))
              else settleWith(RunOutcome.OutputInvalid(invalid.errors), invalid.message)
          }

        case Left(failure) =>
          if (settleOnFailure) settle(failure)
          else Step.Done(usage().map(total => counted(ChildEnd.Failed(failure, total))))
      }

    /** Settle a failure as the child's recorded outcome. */
    private def settle(failure: LLMError): Step =
      settleWith(RunOutcome.failed(failure), failure.message)

    /** Read the outcome a settled child recorded. */
    private def settled(checkpoint: Checkpoint, exec: Execution): Result[ChildEnd] =
      checkpoint.outcome match {
        case None =>
          Left(
            GraphError.RestoreRejected(
              graph.id,
              List(
                s"child thread '${ThreadId.value(childId)}' is ${checkpoint.status} with no recorded outcome"
              )
            )
          )
        case Some(outcome) =>
          AgentRun.settledStatus(outcome, exec.state) match {
            case Right(status) =>
              for {
                result <- rebuilt(checkpoint, exec, status)
                total  <- usage()
              } yield counted(ChildEnd.Ended(result, total))
            // An outcome with no status to read is reported as the child's failure.
            case Left(error) => usage().map(total => counted(ChildEnd.Failed(error, total)))
          }
      }

    /**
     * Add the child's usage to the parent's ledger when its end is final here: always for a
     * completed child, never for a suspended one, and otherwise only when failures settle.
     */
    private def counted(childEnd: ChildEnd): ChildEnd = {
      val commits = childEnd match {
        case ChildEnd.Ended(result, _) =>
          result.status match {
            case _: AgentStatus.Suspended => false
            case _: AgentStatus.Completed => true
            case _                        => settleOnFailure
          }
        case ChildEnd.Failed(_, _) => settleOnFailure
      }
      if (commits) add(childEnd.usage)
      childEnd
    }

    /** Rebuild the child's `AgentResult` from its settled or suspended execution. */
    private def rebuilt(checkpoint: Checkpoint, exec: Execution, status: AgentStatus): Result[AgentResult] =
      AgentRun.result(childId, RunId(checkpoint.runId), agent.id, exec.state, None, status)

    /**
     * The steps the child lost to failed, cancelled and timed-out runs: those already folded
     * into its prior usage plus those its stored history records after the fold.
     */
    private def lostSteps(): Result[Long] =
      runtime.childAtRest(childId, graph, base).flatMap {
        case None => Right(0L)
        case Some((_, exec)) =>
          for {
            prior <- exec.state.get(DelegationKeys.priorUsage)
            lost  <- terminalsAfter(prior.foldedThrough)
          } yield prior.failedSteps + lost.map(_._3).sum
      }

    /** The child's total usage: its committed turns, its folded prior usage, and the losses recorded since. */
    private def usage(): Result[UsageSummary] =
      runtime.childAtRest(childId, graph, base).flatMap {
        case None => Right(UsageSummary())
        case Some((_, exec)) =>
          for {
            committed <- exec.state.get(LoopKeys.usage)
            prior     <- exec.state.get(DelegationKeys.priorUsage)
            lost      <- terminalsAfter(prior.foldedThrough)
          } yield committed.merge(prior.total).merge {
            lost.foldLeft(UsageSummary())((total, terminal) => total.merge(terminal._2))
          }
      }

    /**
     * The failed, cancelled and timed-out run events after `afterSeq`, as `(seq, usage, steps)`.
     *
     * Read page by page; when the history no longer holds the events right after `afterSeq`,
     * reading continues from the earliest one it still has.
     */
    private def terminalsAfter(afterSeq: Long): Result[Vector[(Long, UsageSummary, Long)]] = {
      @annotation.tailrec
      def pages(after: Long, found: Vector[(Long, UsageSummary, Long)]): Result[Vector[(Long, UsageSummary, Long)]] =
        runtime.storedEvents(childId, after, EventPage) match {
          // The reader jumps ahead only when this moves strictly forward. Otherwise the
          // unavailable replay is returned as the error, so the read cannot loop on the same
          // position.
          case Left(GraphError.ReplayUnavailable(_, earliest)) if earliest - 1L > after =>
            pages(earliest - 1L, found)
          case Left(error) => Left(error)
          case Right(page) =>
            val terminals = page.flatMap { record =>
              val lost = record.event match {
                case RunEvent.RunFailed(_, lost, steps) => Some(lost -> steps)
                case RunEvent.RunCancelled(lost, steps) => Some(lost -> steps)
                case RunEvent.RunTimedOut(lost, steps)  => Some(lost -> steps)
                case _                                  => None
              }
              lost.map { case (usage, steps) => (record.seq, usage.getOrElse(UsageSummary()), steps) }
            }
            // A short page ends the read. A full page continues after its last sequence number, so
            // a history that is an exact multiple of the page size costs one more, empty, read.
            if (page.size < EventPage) Right(found ++ terminals)
            else pages(page.last.seq, found ++ terminals)
        }
      pages(afterSeq, Vector.empty)
    }

    /**
     * Fold the losses recorded since the child's prior usage into it, as a state update; empty
     * when there is nothing new to fold.
     */
    private val foldLostUsage: ThreadState => Result[StateUpdate] = state =>
      for {
        prior     <- state.get(DelegationKeys.priorUsage)
        terminals <- terminalsAfter(prior.foldedThrough)
      } yield {
        // Each terminal advances the prior usage by its sequence number, usage and steps, in
        // stored order.
        val folded = terminals.foldLeft(prior)((p, t) => p.fold(t._1, t._2, t._3))
        // The state is written only when a new loss was folded, and `folded == prior` detects that
        // case.
        if (folded == prior) StateUpdate.empty else StateUpdate.update(DelegationKeys.priorUsage, folded)
      }
  }
}
