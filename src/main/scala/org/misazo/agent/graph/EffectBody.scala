package org.misazo.agent.graph

import org.misazo.error.ValidationError
import org.misazo.types.Result

/** A record's body: begun under an intent, then completed with its outcome
  * kept ([[Completed]]) or left out ([[Omitted]]).
  */
private[graph] enum EffectBody {

  /**
   * Every case keeps its intent, so replay can check the support even after completion.
   */
  def intent: EffectIntent

  /** Begun, outcome unknown; a crash here is what recovery resolves. */
  case Begun(intent: EffectIntent)
  case Completed(intent: EffectIntent, outcome: ujson.Value)

  /** The effect ran and completed, but its encoded outcome exceeded
    * `maxOutcomeBytes`, so only its length was kept.
    */
  case Omitted(intent: EffectIntent, length: Long)
}

private[graph] object EffectBody {

  /**
   * The `support` strings must stay in step with the ones `intentFrom` matches.
   */
  def intentJson(intent: EffectIntent): ujson.Value = intent match {
    case EffectIntent.Transactional => ujson.Obj("support" -> ujson.Str("transactional"))
    case EffectIntent.Unverifiable  => ujson.Obj("support" -> ujson.Str("unverifiable"))
    case EffectIntent.Verifiable(before, after, presumed) =>
      ujson.Obj(
        "support"  -> ujson.Str("verifiable"),
        "before"   -> ujson.Str(before.value),
        "after"    -> ujson.Str(after.value),
        "presumed" -> presumed
      )
  }

  def intentFrom(json: ujson.Value): Result[EffectIntent] =
    // A missing or non-string `support` throws instead of returning Left. `fromJson` catches it in
    // its `Try`.
    json("support").str match {
      case "verifiable" =>
        // `presumed` is copied, so the intent never shares mutable nodes with the source JSON.
        Right(
          EffectIntent.Verifiable(
            upickle.default.read[StateCheck](json("before")),
            upickle.default.read[StateCheck](json("after")),
            ujson.copy(json("presumed"))
          )
        )
      case "transactional" => Right(EffectIntent.Transactional)
      case "unverifiable"  => Right(EffectIntent.Unverifiable)
      // An unknown support is refused rather than defaulted.
      case other =>
        Left(ValidationError("effectRecord", s"unknown effect support '$other'"))
    }
}
