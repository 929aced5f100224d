/*
 * Tests the rules that decide whether a stored run may resume under the current graph, and how
 * effects are replayed after a failure. GraphEvolution and LegacyFingerprint compare a stored
 * shape or fingerprint with the current one and list the problems. ReplayGuard runs an effect
 * against a RunContext whose local effect journal remembers, across calls that share that context,
 * which keys were begun and which completed.
 */
package org.misazo.agent.graph

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.graph.GraphEvolution.Judged
import org.misazo.error.{ CancelledError, ProcessingError }

import java.util.concurrent.atomic.AtomicInteger

class RestoreRulesTest {

  /**
   * Each edge's source becomes a node, in order. That node list is passed twice, and the static
   * and dynamic joins are given separately.
   */
  private def shape(edges: (String, Vector[String])*)(statics: GraphShape.StaticJoin*)(dynamics: (String, String)*): GraphShape =
    GraphShape("a", edges.map(_._1).toVector, edges.toMap, statics.toVector, dynamics.toMap, edges.map(_._1).toVector, Vector.empty)

  private def snapshot(frontier: Vector[String], version: String = "1", fingerprint: String = "", state: Map[String, ujson.Value] = Map.empty) =
    GraphSnapshot("g", version, fingerprint, state, frontier, Vector.empty, Vector.empty, Map.empty, None)

  private val sink = new RunContext.Sink {
    def durable(name: String, version: Int, payload: ujson.Value): Unit = ()
    def stream(event: StreamEvent): Unit                                = ()
  }

  /**
   * Builds a context on a fresh local journal. Cancellation is read through a function, so passing
   * true lets a guarded call see it.
   */
  private def context(cancelled: Boolean = false): RunContext =
    new RunContext(RunConfig(), RunPosition(ThreadId("t"), RunId("r"), None, TaskId("task"), "c"), EffectJournal.local(), new RunUsage(), None,
      () => None, new Object, "lineage", () => cancelled, sink)

  @Test def evolutionJudgesEdgesJoinsAndVersionOnlyForARunInFlight(): Unit = {
    val join    = GraphShape.StaticJoin("j", Vector("b"), "c")
    val stored  = shape("a" -> Vector("b"), "b" -> Vector.empty, "c" -> Vector.empty)()("d" -> "b")
    val current = shape("a" -> Vector("b", "e"), "b" -> Vector.empty, "e" -> Vector.empty)(join, GraphShape.StaticJoin("n", Vector("e"), "b"))()
    // With an empty frontier, only the removed node c is reported; the version and edge changes
    // are ignored.
    assertEquals(Vector("node 'c' was removed from this graph"), GraphEvolution.problems(stored, current, snapshot(Vector.empty, "0"), "1", Judged.ByContent))
    // With b on the frontier, all five differences count, in this order.
    val problems = GraphEvolution.problems(stored, current, snapshot(Vector("b"), "0"), "1", Judged.ByContent)
    assertEquals(5, problems.size, problems.toString)
    assertTrue(problems(0).contains("version '0'"))
    assertEquals("node 'c' was removed from this graph", problems(1))
    assertEquals("the out-edges of node 'a' changed: b, then b, e", problems(2))
    assertEquals("static join 'j', over stored nodes, was added", problems(3)) // 'n' waits only on a new node
    assertEquals("dynamic join 'd' was removed from this graph", problems(4))
    // An unchanged shape with a matching version under Judged.InFlight finds nothing, and
    // Judged.AtRest cuts the five-problem case down to one.
    assertEquals(Vector.empty, GraphEvolution.problems(stored, stored, snapshot(Vector("b")), "1", Judged.InFlight))
    assertEquals(1, GraphEvolution.problems(stored, current, snapshot(Vector("b"), "0"), "1", Judged.AtRest).size)
  }

  @Test def legacySnapshotRestoresOnlyWhenAddedKeysExplainItsFingerprint(): Unit = {
    val old  = new LegacyFingerprint(Vector("entry:a"), Vector("x"))
    val grew = new LegacyFingerprint(Vector("entry:a"), Vector("x", "y", "z"))
    // The stored fingerprint covered only x, so keys y and z, which the snapshot does not hold,
    // explain the change.
    assertTrue(grew.matches(old.value, Set("x")))
    assertFalse(grew.matches(old.value, Set("x", "y", "z"))) // keys the snapshot holds were there before
    assertFalse(new LegacyFingerprint(Vector("entry:b"), Vector("x", "y")).matches(old.value, Set("x")))
    // Even with only x held, a fingerprint that grew by seventeen keys is not accepted.
    assertFalse(new LegacyFingerprint(Vector("entry:a"), "x" +: (1 to 17).map(i => s"k$i").toVector).matches(old.value, Set("x")))
    val held = Map("x" -> ujson.Num(1))
    assertEquals(Vector.empty, GraphEvolution.legacyProblems(snapshot(Vector("a"), fingerprint = old.value, state = held), "1", grew))
    // A stale version and a fingerprint that does not match give one problem each.
    assertEquals(2, GraphEvolution.legacyProblems(snapshot(Vector("a"), "0", "bogus", held), "1", grew).size)
  }

  @Test def unverifiableEffectBegunButNotCompletedIsRefusedUnlessIdempotent(): Unit = {
    val ctx  = context()
    val key  = ctx.effectKey(IdempotencyKey("call-1"), "send", Nil)
    val runs = new AtomicInteger()
    def send(idempotent: Boolean, crash: Boolean = false) =
      ReplayGuard.unverifiable[String](ctx, key, idempotent) {
        runs.incrementAndGet()
        if (crash) Left(ProcessingError("send", "connection lost")) else Right("sent")
      }
    // The crash leaves call-1 begun but not completed, after the first run.
    assertTrue(send(idempotent = false, crash = true).isLeft)
    assertTrue(send(idempotent = false).left.exists(_.isInstanceOf[GraphError.EffectReplayRefused]))
    assertEquals(Right("sent"), send(idempotent = true))
    // Only the crash and the idempotent retry ran the body, so runs ends at 2.
    assertEquals(Right("sent"), send(idempotent = false)) // completed: replayed from its record
    assertEquals(2, runs.get)
    val asTransaction = ReplayGuard.transactional[String](ctx, key, (_, _) => Right(()))(_ => Right("again"))
    // The same key taken through transactional is refused.
    assertTrue(asTransaction.left.exists(_.isInstanceOf[GraphError.EffectReplayRefused]))
    val other = context(cancelled = true)
    // Under a cancelled context, even an idempotent call fails with CancelledError.
    assertTrue(ReplayGuard.unverifiable[String](other, other.effectKey(IdempotencyKey("call-2"), "send", Nil), true)(Right("x")).left.exists(_.isInstanceOf[CancelledError]))
  }

  @Test def verifiableEffectIsSettledByObservingItsTarget(): Unit = {
    val ctx    = context()
    val before = StateCheck.of("v1")
    val after  = StateCheck.of("v2")
    val runs   = new AtomicInteger()
    def write(id: String, observed: StateCheck, crash: Boolean = false) =
      ReplayGuard.verifiable[String](ctx, ctx.effectKey(IdempotencyKey(id), "write", Nil))(Right(observed))(
        Right(ReplayGuard.Plan(before, after, "written") {
          runs.incrementAndGet()
          if (crash) Left(ProcessingError("io", "lost")) else Right("written")
        })
      )
    // Key a crashes after one run. Observing the after state then yields the planned result
    // without a second run.
    assertTrue(write("a", before, crash = true).isLeft)
    assertEquals(Right("written"), write("a", after)) // it landed: the presumed outcome, not run again
    assertTrue(write("b", before, crash = true).isLeft)
    // Key b crashes, making two runs. An observed v3 matches neither the before nor the after
    // state, so the call is refused.
    assertTrue(write("b", StateCheck.of("v3")).left.exists(_.isInstanceOf[GraphError.EffectReplayRefused]))
    // Observing the before state runs the body again, which brings runs to 3.
    assertEquals(Right("written"), write("b", before)) // still untouched: run again
    assertEquals(3, runs.get)
  }
}
