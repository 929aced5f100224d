package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import upickle.default.ReadWriter

import java.time.Instant
import scala.concurrent.duration.FiniteDuration

/** Where a thread's run stands at a checkpoint. */
@Experimental
enum CheckpointStatus derives ReadWriter {

  /** A run is in flight; a crash here leaves a run to recover. */
  case Running

  /** The run waits for answers to its interrupts. */
  case Suspended

  /** The run finished. */
  case Completed

  /** The run ended in failure. */
  case Failed
}

/** Where a thread stands, as a listing reports it: the status of its latest checkpoint. */
@Experimental
enum ThreadStatus derives ReadWriter {
  case Running, Suspended, Completed, Failed
}

@Experimental
object ThreadStatus {

  /** The status of a thread whose latest checkpoint is at `status`. */
  def of(status: CheckpointStatus): ThreadStatus = status match {
    case CheckpointStatus.Running   => Running
    case CheckpointStatus.Suspended => Suspended
    case CheckpointStatus.Completed => Completed
    case CheckpointStatus.Failed    => Failed
  }
}

/**
 * A graph's run as a checkpoint records it.
 *
 * @param state        each state key's stored value, by key name
 * @param frontier     the nodes to run next
 * @param parked       seeds held back until the run resumes, such as its open interrupts
 * @param staticJoins  the static joins still waiting for a source
 * @param dynamicJoins the dynamic joins still pending, by name, with their target
 * @param shape        the graph's topology; `None` in snapshots written before shapes were recorded
 */
@Experimental
final case class GraphSnapshot(
  graphId: String,
  graphVersion: String,
  fingerprint: String,
  state: Map[String, ujson.Value],
  frontier: Vector[String],
  parked: Vector[ujson.Value],
  staticJoins: Vector[String],
  dynamicJoins: Map[String, String],
  shape: Option[GraphShape]
)

/**
 * One stored checkpoint of a thread.
 *
 * @param threadId the thread's raw id
 * @param runId    the raw id of the run that wrote it
 * @param origin   why the thread exists, when a parent's tool call started it
 * @param outcome  how the run ended, once it has
 * @param tenantId the raw id of the tenant the thread belongs to
 * @param parent   the id of the checkpoint this one follows; `None` for a thread's first
 * @param metadata the thread's tags, as listings filter on them
 */
@Experimental
final case class Checkpoint(
  id: String,
  threadId: String,
  runId: String,
  status: CheckpointStatus,
  origin: Option[RunOrigin],
  outcome: Option[RunOutcome],
  createdAt: Instant,
  snapshot: GraphSnapshot,
  tenantId: Option[String],
  parent: Option[String],
  metadata: ThreadMetadata = ThreadMetadata.empty
)

/** A thread's latest checkpoint, with the sequence number of the thread's newest event when it was read. */
@Experimental
final case class StoredCheckpoint(checkpoint: Checkpoint, lastSeq: Long)

/**
 * What one [[Checkpointer.commit]] writes, under the claim `token`: a checkpoint, the run's events, and effect records,
 * each optional.
 *
 * @param effects replace any record stored under the same key
 * @param fence   a parent's claim that must still be held for the commit to land
 */
@Experimental
final case class Commit(
  token: FencingToken,
  checkpoint: Option[Checkpoint],
  events: Vector[RunEvent],
  effects: Vector[EffectRecord] = Vector.empty,
  fence: Option[(ThreadId, FencingToken)] = None
)

/** A claim asked for on a thread by the run `runId` of `tenantId`, to last `ttl` unless renewed. */
@Experimental
final case class ClaimRequest(runId: RunId, tenantId: Option[TenantId], ttl: FiniteDuration)

/**
 * A claim held on a thread.
 *
 * @param takenOverFrom the run whose lapsed claim this one replaced
 */
@Experimental
final case class RunClaim(
  threadId: ThreadId,
  runId: RunId,
  token: FencingToken,
  expiresAt: Instant,
  takenOverFrom: Option[RunId]
)
