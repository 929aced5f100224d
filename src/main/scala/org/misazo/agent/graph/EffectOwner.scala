package org.misazo.agent.graph

/** Provenance a record carries from the position that wrote it. */
private[graph] final case class EffectOwner(task: TaskId, lineage: String)

private[graph] object EffectOwner {
  def of(context: RunContext): EffectOwner =
    EffectOwner(context.effectOwner, context.effectLineage)
  /**
   * A resumed effect keeps the owner from the record that began it, not the current run's owner.
   */
  def of(record: EffectRecord): EffectOwner =
    EffectOwner(record.taskId, record.lineage)
}
