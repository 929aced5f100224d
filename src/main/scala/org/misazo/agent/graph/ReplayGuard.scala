package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.CancelledError
import org.misazo.types.{ Result, TryOps }
import upickle.default.*

import scala.util.Try

/** Exactly-once effects over replay: each effect is journalled as begun
  * before it runs and as completed after, so a resume replays the recorded
  * outcome instead of running the effect again.
  */
@Experimental
object ReplayGuard {

  /** The default budget for a completion's outcome, in encoded bytes. */
  val DefaultMaxOutcomeBytes: Int = 1024 * 1024

  /** A [[ReplaySupport.Verifiable]] effect, planned for this run: the checks
    * before and after it, its presumed outcome, and the effect itself.
    */
  final class Plan[A] private (
    val before: StateCheck,
    val after: StateCheck,
    val presumed: A,
    val effect: () => Result[A]
  )
  object Plan {

    /** `effect` is by-name: it runs only when the plan's effect is invoked. */
    def apply[A](before: StateCheck, after: StateCheck, presumed: A)(effect: => Result[A]): Plan[A] =
      // The effect is held as a thunk and evaluated anew on every `effect()` call.
      new Plan(before, after, presumed, () => effect)
  }

  /** Run a [[ReplaySupport.Transactional]] effect exactly once.
    *
    * The effect receives the fencing token of the current position.
    */
  def transactional[A: ReadWriter](
    context: RunContext,
    key: EffectKey,
    applied: AppliedKeys,
    maxOutcomeBytes: Int = DefaultMaxOutcomeBytes
  )(effect: FencingToken => Result[A]): Result[A] = {
    val journal = context.journal
    // No store means nobody can fence this run, so nobody can be superseded.
    val token = context.position.fencingToken.getOrElse(FencingToken(0L))

    // Cancellation is checked after the begun record exists, so a cancelled run leaves that record
    // for a later resume.
    def apply(owner: EffectOwner): Result[A] =
      notCancelled(context, key).flatMap { _ =>
        // If the effect fails or throws, no completion is written and the record stays begun. A
        // later call then runs the effect again.
        caught(effect(token)).flatMap { outcome =>
          complete(journal, key, owner, EffectIntent.Transactional, outcome, maxOutcomeBytes).flatMap { _ =>
            // Forget only after the outcome is recorded.
            caught(applied.forget(key, token)).map(_ => outcome)
          }
        }
      }

    journal.lookup(key).flatMap {
      case None =>
        val owner = EffectOwner.of(context)
        // On a new key the mark is discarded first; if that fails, nothing has been journalled
        // yet.
        caught(applied.forget(key, token)).flatMap { _ =>
          journal.write(EffectRecord(key, owner.task, owner.lineage, EffectBody.Begun(EffectIntent.Transactional))).flatMap { _ =>
            apply(owner)
          }
        }
      case Some(record) =>
        record.body match {
          // A begun Transactional record is run again under its recorded owner, not refused.
          case EffectBody.Begun(EffectIntent.Transactional) => apply(EffectOwner.of(record))
          case EffectBody.Begun(other) =>
            Left(mismatch(key, other.support, ReplaySupport.Transactional))
          case done =>
            // The mark is forgotten before `stored` checks the support, so this also happens when
            // replay is then refused.
            caught(applied.forget(key, token)).flatMap(_ => stored(key, done, ReplaySupport.Transactional))
        }
    }
  }

  /** Run a [[ReplaySupport.Verifiable]] effect exactly once.
    *
    * Recovery observes the target and compares with what the plan recorded
    * beforehand.
    */
  def verifiable[A: ReadWriter](
    context: RunContext,
    key: EffectKey,
    maxOutcomeBytes: Int = DefaultMaxOutcomeBytes
  )(probe: => Result[StateCheck])(plan: => Result[Plan[A]]): Result[A] = {
    val journal = context.journal

    // With `prior` set, this resumes a begun record whose target still reads `before`.
    def fresh(prior: Option[EffectIntent.Verifiable], owner: EffectOwner): Result[A] =
      caught(plan).flatMap { planned =>
        // `presumed` is serialized before anything is written, so a throwing writer fails with no
        // record.
        caught(Right(ujson.copy(upickle.default.writeJs(planned.presumed)))).flatMap { presumed =>
          // On resume the recorded intent, including its presumed outcome, is kept over the new
          // plan's.
          val intent = prior.getOrElse(EffectIntent.Verifiable(planned.before, planned.after, presumed))
          // A resumed plan must bracket the same checks as the recorded one.
          val planDrift: Option[String] = prior.collect {
            case EffectIntent.Verifiable(before, _, _) if before != planned.before =>
              s"its target changed after the effect began: it is now ${planned.before.value}, not ${before.value} (not applied)"
            case EffectIntent.Verifiable(_, after, _) if after != planned.after =>
              s"the effect would now end at ${planned.after.value}, not the recorded ${after.value}"
          }
          val noDrift: Result[Unit] = planDrift match {
            case Some(reason) => Left(GraphError.EffectReplayRefused(key.operation, reason))
            case None         => Right(())
          }
          // Unlike an outcome, an oversized presumed value is refused. It is stored in the begun
          // record before the effect runs.
          noDrift
            .flatMap(_ => withinCap(key, "its presumed outcome", presumed, maxOutcomeBytes))
            .flatMap { _ =>
              // A resume reuses the existing begun record rather than rewriting it.
              val seed = if (prior.isDefined) Right(()) else journal.write(EffectRecord(key, owner.task, owner.lineage, EffectBody.Begun(intent)))
              seed.flatMap { _ =>
                notCancelled(context, key).flatMap { _ =>
                  caught(planned.effect()).flatMap { outcome =>
                    complete(journal, key, owner, intent, outcome, maxOutcomeBytes).map(_ => outcome)
                  }
                }
              }
            }
        }
      }

    journal.lookup(key).flatMap {
      case None => fresh(None, EffectOwner.of(context))
      case Some(record) =>
        record.body match {
          case EffectBody.Begun(intent @ EffectIntent.Verifiable(before, after, presumed)) =>
            // `probe` is evaluated only for a begun record, never for a new key or a completed
            // one.
            caught(probe)
              .flatMap {
                case current if current == before => fresh(Some(intent), EffectOwner.of(record))
                // The target shows the effect landed, so the presumed value becomes the outcome
                // without running anything. It is decoded before being recorded, so an undecodable
                // value is never marked Completed.
                case current if current == after =>
                  decode[A](key, presumed).flatMap { outcome =>
                    journal.write(EffectRecord(key, record.taskId, record.lineage, EffectBody.Completed(intent, presumed))).map(_ => outcome)
                  }
                case current =>
                  Left(
                    GraphError.EffectReplayRefused(
                      key.operation,
                      s"its target changed after the effect began: it is now ${current.value}, neither ${before.value} (not applied) nor ${after.value} (applied)"
                    )
                  )
              }
          case EffectBody.Begun(other) =>
            Left(mismatch(key, other.support, ReplaySupport.Verifiable))
          case done =>
            // `probe` and `plan` are never evaluated here.
            stored(key, done, ReplaySupport.Verifiable)
        }
    }
  }

  /** Run a [[ReplaySupport.Unverifiable]] effect, recording the attempt
    * before the effect runs.
    *
    * `idempotent` decides what a begun record means: `true` runs the effect
    * again, `false` refuses.
    */
  def unverifiable[A: ReadWriter](
    context: RunContext,
    key: EffectKey,
    idempotent: Boolean,
    maxOutcomeBytes: Int = DefaultMaxOutcomeBytes
  )(effect: => Result[A]): Result[A] = {
    val journal = context.journal
    def fresh(owner: EffectOwner): Result[A] =
      journal.write(EffectRecord(key, owner.task, owner.lineage, EffectBody.Begun(EffectIntent.Unverifiable))).flatMap { _ =>
        notCancelled(context, key).flatMap { _ =>
          caught(effect).flatMap { outcome =>
            complete(journal, key, owner, EffectIntent.Unverifiable, outcome, maxOutcomeBytes).map(_ => outcome)
          }
        }
      }

    journal.lookup(key).flatMap {
      case None => fresh(EffectOwner.of(context))
      case Some(record) =>
        record.body match {
          case EffectBody.Begun(EffectIntent.Unverifiable) =>
            // The begun record is rewritten under the recorded owner before the effect runs again.
            if (idempotent) fresh(EffectOwner.of(record))
            else Left(GraphError.EffectReplayRefused(key.operation, "it may already have run; it is not run again"))
          case EffectBody.Begun(other) =>
            Left(mismatch(key, other.support, ReplaySupport.Unverifiable))
          case done =>
            stored(key, done, ReplaySupport.Unverifiable)
        }
    }
  }

  /** Record the outcome of an effect that has run. */
  private def complete[A: ReadWriter](
    journal: EffectJournal,
    key: EffectKey,
    owner: EffectOwner,
    intent: EffectIntent,
    outcome: A,
    maxOutcomeBytes: Int
  ): Result[Unit] =
    // If serialization throws, nothing is written and the record stays begun.
    caught(Right(ujson.copy(upickle.default.writeJs(outcome)))).flatMap { json =>
      val length = encodedLength(json)
      // The effect has already run, so an oversized outcome is recorded as
      // omitted rather than refused.
      val body =
        // The cap is exclusive, so an outcome exactly at the cap is kept. With the default
        // 1048576, an outcome of 1048577 bytes is omitted.
        if (length > maxOutcomeBytes) EffectBody.Omitted(intent, length) else EffectBody.Completed(intent, json)
      journal.write(EffectRecord(key, owner.task, owner.lineage, body))
    }

  /** Runs `body`, turning a thrown exception into an error result. */
  private def caught[A](body: => Result[A]): Result[A] =
    // Thrown exceptions become error results, and a Left from `body` passes through unchanged.
    Try(body).toResult.flatten

  /** Replay what has already been recorded for this key, refusing when it
    * was begun under a different support than `expected`.
    */
  private def stored[A: ReadWriter](key: EffectKey, body: EffectBody, expected: ReplaySupport): Result[A] =
    // The support is checked first, so a mismatched completed record is refused instead of
    // decoded.
    body.intent.support match {
      case support if support != expected =>
        Left(mismatch(key, support, expected))
      case _ =>
        body match {
          case EffectBody.Completed(_, outcome) => decode[A](key, outcome)
          case EffectBody.Omitted(_, length)    =>
            Left(
              GraphError.EffectReplayRefused(
                key.operation,
                s"it completed, but its outcome of $length bytes was over the cap and was not kept"
              )
            )
          case EffectBody.Begun(_) => Left(GraphError.EffectReplayRefused(key.operation, "it has no recorded outcome"))
        }
    }

  private def decode[A: ReadWriter](key: EffectKey, json: ujson.Value): Result[A] =
    // Decodes from a copy, so the stored JSON is never touched by `read`.
    Try(upickle.default.read[A](ujson.copy(json))).toResult
      .left.map(e => GraphError.EffectReplayRefused(key.operation, s"its stored outcome does not decode: ${e.message}"))

  /** Refuse a value whose encoded length is over `cap`. */
  private def withinCap(key: EffectKey, what: String, json: ujson.Value, cap: Int): Result[Unit] = {
    val length = encodedLength(json)
    // The cap is inclusive: a length equal to `cap` passes.
    Either.cond(length <= cap, (), GraphError.EffectReplayRefused(key.operation, s"$what is $length bytes encoded, over the $cap-byte cap"))
  }

  private def encodedLength(json: ujson.Value): Long =
    // Counts the bytes of the compact UTF-8 rendering, not Unicode-escaped. For example,
    // `{"a":"é"}` is 10 bytes.
    ujson.write(json).getBytes(java.nio.charset.StandardCharsets.UTF_8).length.toLong // scalafix:ok DisableSyntax.noGetBytes — byte accounting, not text I/O

  private def mismatch(key: EffectKey, recorded: ReplaySupport, expected: ReplaySupport): GraphError =
    GraphError.EffectReplayRefused(
      key.operation,
      s"it was begun as $recorded, and is now replayed as $expected"
    )

  /** Refuse to start an effect once the run is cancelled. */
  private def notCancelled(context: RunContext, key: EffectKey): Result[Unit] =
    // This only stops an effect from starting; an effect already running is not interrupted, and
    // its outcome is still recorded.
    Either.cond(!context.isCancelled, (), CancelledError(s"effect '${key.operation}' before it ran"))
}
