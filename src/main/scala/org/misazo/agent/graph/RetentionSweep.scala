package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.Result

import java.time.Instant
import scala.concurrent.duration.FiniteDuration

/** How a retention sweep runs: the what ([[RetentionPolicy]]), the how long ([[SweepPolicy.tombstoneAge]]), and the
  * how many ([[SweepPolicy.batchSize]]).
  *
  * `tombstoneAge` is `None` by default.
  */
@Experimental
final case class SweepPolicy private (retention: RetentionPolicy, tombstoneAge: Option[FiniteDuration], batchSize: Int) {

  /**
   * These helpers go through `apply`, so an invalid value throws `IllegalArgumentException`.
   */
  def withRetention(r: RetentionPolicy): SweepPolicy                = SweepPolicy(r, tombstoneAge, batchSize)
  def withTombstoneAge(age: FiniteDuration): SweepPolicy            = SweepPolicy(retention, Some(age), batchSize)
  def withTombstoneAge(age: Option[FiniteDuration]): SweepPolicy    = SweepPolicy(retention, age, batchSize)
  def withBatchSize(n: Int): SweepPolicy                            = SweepPolicy(retention, tombstoneAge, n)
}

/** Builders: [[apply]] is guarded by `require`; [[of]] reports the same constraints as [[org.misazo.types.Result]]. */
object SweepPolicy {

  val DefaultBatchSize = 100
  val MaxBatchSize     = 1000

  /**
   * Every violation is collected, so one error can report both fields. A zero age is rejected as
   * well as a negative one.
   */
  private def problems(tombstoneAge: Option[FiniteDuration], batchSize: Int): List[String] =
    List(
      tombstoneAge.filter(_.length <= 0).map(a => s"tombstoneAge must be positive, was $a"),
      Option.when(batchSize < 1 || batchSize > MaxBatchSize)(
        s"batchSize must be between 1 and $MaxBatchSize, was $batchSize"
      )
    ).flatten

  /** @throws IllegalArgumentException when a constraint is violated; use [[of]] for a `Result`. */
  def apply(
    retention: RetentionPolicy = RetentionPolicy.keepAll,
    tombstoneAge: Option[FiniteDuration] = None,
    batchSize: Int = DefaultBatchSize
  ): SweepPolicy = {
    val found = problems(tombstoneAge, batchSize)
    require(found.isEmpty, found.mkString("; "))
    new SweepPolicy(retention, tombstoneAge, batchSize)
  }

  def of(
    retention: RetentionPolicy = RetentionPolicy.keepAll,
    tombstoneAge: Option[FiniteDuration] = None,
    batchSize: Int = DefaultBatchSize
  ): Result[SweepPolicy] = {
    val found = problems(tombstoneAge, batchSize)
    if (found.isEmpty) Right(new SweepPolicy(retention, tombstoneAge, batchSize))
    else Left(ValidationError("sweep", found))
  }

  /** The default policy: [[RetentionPolicy.keepAll]], no tombstone age and the default batch size. */
  val keepAll: SweepPolicy = apply()
}

/** Answers "what must this reclaim spare?" for each thread in a page. */
@Experimental
trait SweepGuard {

  /** The runs to treat as retained, grouped by thread, for the given threads. */
  def retained(threads: Vector[ThreadId]): Result[Map[ThreadId, Set[RunId]]]
}

object SweepGuard {

  /** Retain nothing beyond what the policy keeps. */
  val none: SweepGuard = _ => Right(Map.empty)

  /** A static table, restricted to the requested threads. */
  def of(runs: Map[ThreadId, Set[RunId]]): SweepGuard = threads => Right(runs.view.filterKeys(threads.toSet).toMap)
}

/** One page of a sweep traversal.
  *
  * @param examined
  *   threads visited on this page.
  * @param reclaimed
  *   checkpoints reclaimed on this page.
  * @param next
  *   the cursor for the page after this one, or `None` when the walk is exhausted.
  */
@Experimental
final case class SweepPage private (examined: Int, reclaimed: Int, next: Option[ThreadId]) {
  def withExamined(n: Int): SweepPage         = SweepPage(n, reclaimed, next)
  def withReclaimed(n: Int): SweepPage        = SweepPage(examined, n, next)
  def withNext(t: ThreadId): SweepPage        = SweepPage(examined, reclaimed, Some(t))
  def withNext(t: Option[ThreadId]): SweepPage = SweepPage(examined, reclaimed, t)
}

object SweepPage {
  /**
   * Unlike `SweepPolicy`, no counts are checked here.
   */
  def apply(examined: Int, reclaimed: Int, next: Option[ThreadId]): SweepPage = new SweepPage(examined, reclaimed, next)
}

private[graph] object RetentionSweep {

  /** Splits `history` into the checkpoints `retention` keeps and the latest checkpoint of each protected run that
    * `retention` does not keep.
    *
    * `history` is oldest-first; both results keep that order.
    */
  def kept[C](
    history: Vector[C],
    retention: RetentionPolicy,
    cutoff: Option[Instant],
    committedAt: C => Instant,
    runId: C => String,
    protectedRuns: Set[RunId]
  ): (Vector[C], Vector[C]) = {
    // Positions, not values, identify checkpoints below, so equal checkpoints stay distinct.
    val indexed         = history.zipWithIndex
    // On empty history `splitAt(-1)` gives two empty vectors, so both results are empty; otherwise
    // `latest` holds just the newest checkpoint, which the age cutoff never drops.
    val (older, latest) = indexed.splitAt(indexed.size - 1)
    // the age cutoff applies to everything but `latest`
    val young = older.filter { case (c, _) => cutoff.forall(cut => !committedAt(c).isBefore(cut)) }
    // The newest n survivors are kept, so the latest checkpoint survives whenever n is at least 1.
    // For example, 3 young plus the latest with n = 2 keeps the youngest one and the latest.
    val byPolicy = retention.maxCheckpoints.fold(young ++ latest)(n => (young ++ latest).takeRight(n))
    val keptIndexes = byPolicy.map(_._2).toSet
    // index of the latest checkpoint of each protected run
    val runs = protectedRuns.map(RunId.value)
    // Only the highest index per protected run counts; a run already covered by `byPolicy` adds
    // nothing to the second result.
    val evidence =
      indexed
        .filter { case (c, _) => runs(runId(c)) }
        .groupMapReduce { case (c, _) => runId(c) } { case (_, i) => i }(math.max)
        .values
        .toSet
    (
      byPolicy.map(_._1),
      indexed.collect { case (c, i) if evidence(i) && !keptIndexes(i) => c }
    )
  }

  /** The cursor for the next page: the last thread of this page, when more than `batchSize` threads were visited. */
  def next(visited: Vector[ThreadId], batchSize: Int): Option[ThreadId] =
    // Visiting more than `batchSize` threads signals another page. With batchSize 100 and 101
    // visited, the cursor is `visited(99)`. A batchSize below 1 would index out of range;
    // `SweepPolicy` only allows 1 to 1000.
    Option.when(visited.size > batchSize)(visited(batchSize - 1))
}
