package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.llmconnect.model.UsageSummary
import upickle.default.{ ReadWriter, writeJs }

import java.time.Instant

/**
 * The lifecycle events of a run, as a thread's history stores them. `lost` is the usage of a run that ended without
 * committing it, and `steps` the steps it took.
 */
@Experimental
enum RunEvent {

  /** The run started graph `graphId` on `input`. */
  case RunStarted(graphId: String, input: ujson.Value)

  /** The run resumed the suspended checkpoint `checkpointId` with `answers`, by interrupt id. */
  case RunResumed(graphId: String, checkpointId: String, answers: Map[String, ujson.Value])

  /** The run took over the in-flight checkpoint `checkpointId` of the run `fromRun`, which held `fromToken`. */
  case RunRecovered(graphId: String, checkpointId: String, fromRun: String, fromToken: Option[FencingToken])

  /** The run finished. */
  case RunCompleted

  /** The run suspended, waiting for answers to `interrupts`. */
  case RunSuspended(interrupts: Vector[String])

  /** The run failed with `reason`. */
  case RunFailed(reason: String, lost: Option[UsageSummary], steps: Long)

  /** The run was cancelled. */
  case RunCancelled(lost: Option[UsageSummary], steps: Long)

  /** The run passed its deadline. */
  case RunTimedOut(lost: Option[UsageSummary], steps: Long)

  /** An event of an [[EventType]] named `name` at `version`. */
  case Custom(name: String, version: Int, payload: ujson.Value)
}

/** One committed event: its place `seq` in the thread's history, the run and claim that wrote it, and when. */
@Experimental
final case class EventRecord(
  seq: Long,
  threadId: String,
  runId: String,
  token: FencingToken,
  timestamp: Instant,
  event: RunEvent
)

/** A named, versioned kind of custom event whose payload is an `A`. */
@Experimental
final class EventType[A] private (val name: String, val version: Int)(using codec: ReadWriter[A]) {

  /** The payload of `value`. */
  def encode(value: A): ujson.Value = writeJs(value)(using codec)

  /** Emits `value` on `run`, to be stored with the run's next commit. */
  def emit(run: RunContext, value: A): Unit = run.emit(name, version, encode(value))

  /** Streams `value` on `run` without storing it. */
  def progress(run: RunContext, value: A): Unit = run.progress(name, version, encode(value))

  override def toString: String = s"EventType($name, $version)"
}

@Experimental
object EventType {

  /** The event type `name` at `version`. */
  def apply[A: ReadWriter](name: String, version: Int): EventType[A] = new EventType[A](name, version)
}
