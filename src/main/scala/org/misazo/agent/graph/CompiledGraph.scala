package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.{ Result, TryOps }
import upickle.default.{ ReadWriter, macroRW }

import scala.util.Try

/**
 * A pending question a parked node asks: `kind` says what it asks, `payload` carries the request, and `answer` the
 * answer a resume delivered (None while it is pending).
 */
@Experimental
final case class Interrupt(
  id: InterruptId,
  node: NodeId,
  kind: String,
  payload: ujson.Value,
  answer: Option[ujson.Value] = None
)

object Interrupt {
  /** Stored in [[GraphSnapshot.parked]]; renaming a field changes what stored snapshots must carry. */
  given ReadWriter[Interrupt] = macroRW
}

/** One node of a graph: its id, the nodes it may continue to, and the step it runs. */
@Experimental
final case class GraphNode(id: NodeId, next: Vector[NodeId], run: NodeContext => Result[NodeResult])

/**
 * What one step of a node sees: the run, the state as of the checkpoint the step starts from, and, on a resume, the
 * interrupts parked at this node (the answered ones with their `answer` set).
 */
@Experimental
final class NodeContext private[graph] (val run: RunContext, val state: ThreadState, val parked: Vector[Interrupt])

/** How a step ended. Each is committed with the step's state update as one checkpoint. */
@Experimental
enum NodeResult {

  /** Continue at `to`, which must be one of this node's `next`. */
  case Next(update: StateUpdate, to: NodeId)

  /** Suspend the run until `interrupts` are answered; a resume re-enters this node. */
  case Park(update: StateUpdate, interrupts: Vector[Interrupt])

  /** End the run with `outcome`; only [[RunOutcome.Answered]] is a completed run. */
  case Finish(update: StateUpdate, outcome: RunOutcome)
}

/** A thread's state as a graph restored it: the state, the nodes to run next, and the parked interrupts. */
@Experimental
final class Execution private[graph] (val state: ThreadState, val frontier: Vector[NodeId], val parked: Vector[Interrupt])

/** How a run came to rest. */
@Experimental
enum RunResult[+O] {

  /** The run finished with an answer; `output` is the graph's output read from `state`. */
  case Completed(output: O, state: ThreadState)

  /** The run waits for `interrupts` to be answered. */
  case Suspended(interrupts: Vector[Interrupt], state: ThreadState)

  /** The run finished with any other outcome: a limit, a block, an invalid answer, or a stop. */
  case Settled(outcome: RunOutcome, state: ThreadState)
}

/**
 * A graph of nodes over a thread's state, as runs execute it. `I` is what starts a run and `O` what a completed run
 * answers. Every step runs one node; there are no joins.
 */
@Experimental
final class CompiledGraph[I, O] private (
  val id: String,
  val version: String,
  val shape: GraphShape,
  private[graph] val entry: NodeId,
  private[graph] val nodes: Map[NodeId, GraphNode],
  private[graph] val begin: (I, ThreadState) => Result[StateUpdate],
  private[graph] val encode: I => ujson.Value,
  private[graph] val output: ThreadState => Result[O],
  private[graph] val resumable: (Vector[Interrupt], Map[InterruptId, ujson.Value]) => Vector[String],
  private[graph] val settling: (ThreadState, String) => Result[StateUpdate],
  private[graph] val remaining: (ThreadState, RunUsage) => Option[Int],
  private[graph] val retention: RetentionPolicy,
  private[graph] val ended: (ThreadId, RunId, FencingToken, RunConfig) => Unit
) {

  private val legacy = new LegacyFingerprint(
    s"graph:$id" +: s"entry:${shape.entry}" +: shape.nodes.map(n => s"node:$n->${shape.edges.getOrElse(n, Vector.empty).mkString(",")}"),
    shape.keys
  )

  /**
   * The execution `snapshot` holds, or [[GraphError.RestoreRejected]] with every reason this graph cannot take it:
   * another graph's snapshot, a node to run that this graph lacks, or the changes [[GraphEvolution]] judges.
   */
  def restore(snapshot: GraphSnapshot): Result[Execution] = {
    val problems =
      if (snapshot.graphId != id) Vector(s"the snapshot is of graph '${snapshot.graphId}'")
      else {
        val evolved = snapshot.shape.fold(GraphEvolution.legacyProblems(snapshot, version, legacy))(
          GraphEvolution.problems(_, shape, snapshot, version, GraphEvolution.Judged.ByContent)
        )
        evolved ++ snapshot.frontier.filterNot(n => nodes.contains(NodeId(n))).map(n => s"node '$n' to run next is not in this graph")
      }
    if (problems.nonEmpty) Left(GraphError.RestoreRejected(id, problems.toList))
    else
      for {
        parked <- Try(snapshot.parked.map(upickle.default.read[Interrupt](_))).toResult
                    .left.map(e => GraphError.RestoreRejected(id, List(s"its parked interrupts do not decode: ${e.message}")))
      } yield new Execution(ThreadState.of(snapshot.state), snapshot.frontier.map(NodeId(_)), parked)
  }

  /** The snapshot of `state` with `frontier` to run next and `parked` waiting. */
  private[graph] def snapshot(state: ThreadState, frontier: Vector[NodeId], parked: Vector[Interrupt]): GraphSnapshot =
    GraphSnapshot(
      graphId = id,
      graphVersion = version,
      fingerprint = legacy.value,
      state = state.values,
      frontier = frontier.map(NodeId.value),
      parked = parked.map(upickle.default.writeJs(_)),
      staticJoins = Vector.empty,
      dynamicJoins = Map.empty,
      shape = Some(shape)
    )
}

@Experimental
object CompiledGraph {

  /**
   * A graph starting at `entry`, whose input `I` is recorded with each run's start.
   *
   * @param keys      every state key the nodes write, recorded in the graph's shape
   * @param begin     what a new input writes over the thread's state
   * @param output    the output of a run that finished answered
   * @param resumable why answers cannot resume the parked interrupts; empty when they can
   * @param settling  what closes the state of a run settled from outside, given the settling message
   * @param remaining the steps a run has left, read by [[RunContext.remainingSteps]]
   * @param retention the checkpoints kept after every run
   * @param ended     told of each run that ended, with its thread, id, claim and configuration, after its last commit
   */
  def apply[I: ReadWriter, O](
    id: String,
    version: String,
    entry: NodeId,
    nodes: Vector[GraphNode],
    keys: Vector[StateKey[?, ?]],
    begin: (I, ThreadState) => Result[StateUpdate],
    output: ThreadState => Result[O],
    resumable: (Vector[Interrupt], Map[InterruptId, ujson.Value]) => Vector[String] = (_, _) => Vector.empty,
    settling: (ThreadState, String) => Result[StateUpdate] = (_: ThreadState, _: String) => Right(StateUpdate.empty),
    remaining: (ThreadState, RunUsage) => Option[Int] = (_: ThreadState, _: RunUsage) => None,
    retention: RetentionPolicy = RetentionPolicy.keepAll,
    ended: (ThreadId, RunId, FencingToken, RunConfig) => Unit = (_: ThreadId, _: RunId, _: FencingToken, _: RunConfig) => ()
  ): Result[CompiledGraph[I, O]] = {
    val ids       = nodes.map(_.id)
    val known     = ids.toSet
    val problems  = Vector(
      Option.when(id.trim.isEmpty)("the graph id is blank"),
      Option.when(!known(entry))(s"the entry node '${NodeId.value(entry)}' is not a node"),
      Option.when(ids.size != known.size)("two nodes share an id")
    ).flatten ++ nodes.flatMap(n =>
      n.next.filterNot(known).map(to => s"node '${NodeId.value(n.id)}' continues to '${NodeId.value(to)}', which is not a node")
    )
    if (problems.nonEmpty) Left(ValidationError("graph", problems))
    else {
      val shape = GraphShape(
        entry = NodeId.value(entry),
        nodes = ids.map(NodeId.value),
        edges = nodes.map(n => NodeId.value(n.id) -> n.next.map(NodeId.value)).toMap,
        staticJoins = Vector.empty,
        dynamicJoins = Map.empty,
        resumes = ids.map(NodeId.value),
        keys = keys.map(_.name).distinct.sorted
      )
      Right(
        new CompiledGraph(id, version, shape, entry, nodes.map(n => n.id -> n).toMap, begin, upickle.default.writeJs(_), output, resumable, settling, remaining, retention, ended)
      )
    }
  }
}
