package org.misazo.agent.graph

/** How a replay may treat an effect.
  *
  * [[Verifiable]] records the state checks from before and after the effect,
  * so recovery can tell by observation whether a crashed effect landed.
  */
private[graph] enum EffectIntent {
  case Transactional
  case Verifiable(before: StateCheck, after: StateCheck, presumed: ujson.Value)
  case Unverifiable

  /**
   * Only the kind is compared on replay; a Verifiable intent's checks are compared separately.
   */
  def support: ReplaySupport = this match {
    case EffectIntent.Transactional  => ReplaySupport.Transactional
    case EffectIntent.Verifiable(_, _, _) => ReplaySupport.Verifiable
    case EffectIntent.Unverifiable   => ReplaySupport.Unverifiable
  }
}
