package org.misazo.agent.delegation

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant

import org.misazo.agent.graph.StateKey
import org.misazo.agent.graph.toolloop.AgentInput
import org.misazo.llmconnect.model.UsageSummary
import org.misazo.util.Hex

import upickle.default.{ ReadWriter, write }

/**
 * Usage already spent, accumulated fold by fold. [[foldedThrough]] is the last sequence number
 * folded in, so folding the same sequence again changes nothing.
 */
private[agent] final case class PriorUsage(
  total: UsageSummary,
  foldedThrough: Long,
  failedSteps: Long = 0L
) derives ReadWriter {

  /** Merge `lost` in for `seq`; a seq already folded returns this unchanged. */
  def fold(seq: Long, lost: UsageSummary, steps: Long = 0L): PriorUsage =
    // A seq at or below foldedThrough is skipped, so seqs must arrive in increasing order. From
    // foldedThrough 3, fold(5) merges and moves to 5; a later fold(4) is then dropped. Since empty
    // starts at 0, seq 0 never folds.
    if (seq <= foldedThrough) this
    else PriorUsage(total.merge(lost), seq, failedSteps + steps)
}

private[agent] object PriorUsage {
  val empty: PriorUsage = PriorUsage(UsageSummary(), 0L)
}

/** State keys used by delegation. */
private[agent] object DelegationKeys {
  val priorUsage: StateKey[PriorUsage, PriorUsage] = StateKey.replace("delegation-prior-usage", PriorUsage.empty)

  val input: StateKey[Option[String], Option[String]] = StateKey.replace("delegation-input", None)

  val grant: StateKey[Option[ChildGrant], Option[ChildGrant]] = StateKey.replace("delegation-grant", None)

  /** Hex SHA-256 of the input's JSON encoding. */
  def digest(input: AgentInput): String =
    // The digest follows upickle's JSON encoding, so renaming a field of AgentInput changes the
    // digest of equal inputs.
    Hex.of(MessageDigest.getInstance("SHA-256").digest(write(input).getBytes(StandardCharsets.UTF_8)))

  val timedOut: StateKey[Map[String, TimedOutChild], TimedOutUpdate] =
    StateKey[Map[String, TimedOutChild], TimedOutUpdate]("delegation-timed-out", Map.empty) {
      // A second Pending for the same call replaces its entry. Clearing an absent call leaves the
      // map as it was.
      case (pending, TimedOutUpdate.Pending(call, child)) => Right(pending.updated(call, child))
      case (pending, TimedOutUpdate.Cleared(call))        => Right(pending - call)
    }
  val counted: StateKey[Set[String], CountedUpdate] =
    StateKey[Set[String], CountedUpdate]("delegation-counted", Set.empty) {
      case (ids, CountedUpdate.Add(more)) => Right(ids ++ more)
      case (_, CountedUpdate.Reset)       => Right(Set.empty)
    }
}

/**
 * A child's grant, split by resource kind. Each kind is an optional cap; `None` means no cap of
 * that kind.
 *
 * @param lostSteps steps already lost, subtracted from [[steps]] in [[stepCap]].
 */
private[agent] final case class ChildGrant(
  steps: Option[Int],
  tokens: Option[Long],
  deadline: Option[Instant],
  concurrency: Option[Int] = None,
  lostSteps: Long = 0L
) {

  /** The step counter minus the lost steps, never below zero. */
  def stepCap: Option[Int] = steps.map(s => (s - lostSteps).max(0L).toInt)

  /** The min of two grants, kind by kind; [[lostSteps]] takes the larger of both sides. */
  def narrowed(other: ChildGrant): ChildGrant = {
    // Whichever side stakes the tighter claim, or whichever exists.
    def lower[A](a: Option[A], b: Option[A])(using ord: Ordering[A]): Option[A] =
      (a ++ b).reduceOption(ord.min)

    // Every cap takes the tighter side, or the one side present. Steps Some(10) with None gives
    // Some(10). lostSteps keeps the larger value, so losses are not forgotten: 2 against 5 gives
    // 5, and stepCap is then 5.
    ChildGrant(
      lower(steps, other.steps),
      lower(tokens, other.tokens),
      lower(deadline, other.deadline),
      lower(concurrency, other.concurrency),
      lostSteps.max(other.lostSteps)
    )
  }
}

private[agent] object ChildGrant {
  // Instant is written as its ISO-8601 text.
  private given ReadWriter[Instant] =
    // Instant.parse throws on text that is not ISO-8601.
    upickle.default.readwriter[String].bimap[Instant](_.toString, Instant.parse)

  given ReadWriter[ChildGrant] = upickle.default.macroRW
}

/** A child run that timed out: its thread, its agent and its depth. */
private[agent] final case class TimedOutChild(thread: String, agent: String, depth: Int) derives ReadWriter

/** Timed-out-child ledger updates: entries are keyed by call, and cleared by the same key. */
private[agent] enum TimedOutUpdate derives ReadWriter {
  case Pending(call: String, child: TimedOutChild)
  case Cleared(call: String)
}

/** Updates to the set of counted ids: add some, or reset to empty. */
private[agent] enum CountedUpdate derives ReadWriter {
  case Add(ids: Set[String])
  case Reset
}
