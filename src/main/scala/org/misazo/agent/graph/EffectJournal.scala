package org.misazo.agent.graph

import org.misazo.types.Result

/** The effect journal's internal surface: a ledger of [[EffectRecord]]s
  * keyed by effect key.
  */
private[graph] trait EffectJournal {
  def lookup(key: EffectKey): Result[Option[EffectRecord]]
  def write(record: EffectRecord): Result[Unit]
}

private[graph] object EffectJournal {

  /** The single-process journal: records held in memory, keyed by the
    * effect key's value.
    */
  final class Local private[EffectJournal] () extends EffectJournal {
    /**
     * `write` replaces any earlier record under the same key, so a completion overwrites its begun
     * record.
     */
    private val records = new java.util.concurrent.ConcurrentHashMap[String, EffectRecord]()

    def lookup(key: EffectKey): Result[Option[EffectRecord]] =
      // `ConcurrentHashMap.get` returns null for an absent key, and `Option` maps that null to
      // None.
      Right(Option(records.get(key.value)))

    def write(record: EffectRecord): Result[Unit] = {
      records.put(record.key.value, record)
      Right(())
    }

    /** Drop every record whose (task, lineage) is not in `live`. */
    def keepOnly(live: Set[(String, String)]): Unit =
      // `removeIf` on the values view removes entries from the map itself. An empty lineage
      // matches only a live pair with `""`.
      records.values().removeIf(r => !live.contains((r.taskId.value, r.lineage)))

  }

  def local(): Local = new Local
}
