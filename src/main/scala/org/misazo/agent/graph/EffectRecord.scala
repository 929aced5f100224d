package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.{ Result, TryOps }

import scala.util.Try

/** An [[EffectJournal]]'s unit of storage: one effect's key, owner and body.
  *
  * A record is either begun (outcome unknown — a crash may have fallen here)
  * or completed, with its outcome kept or omitted.
  *
  * ==Format==
  * Every record carries its format. A record of a NEWER format fails closed
  * on read ([[EffectRecord.fromJson]]).
  */
@Experimental
final class EffectRecord private[graph] (
  val key: EffectKey,
  val taskId: TaskId,
  val lineage: String,
  private[graph] val body: EffectBody
) {
  def completed: Boolean = body match {
    case EffectBody.Begun(_) => false
    case _                   => true
  }

  override def equals(other: Any): Boolean = other match {
    // Equality compares serialized forms. `toJson` always writes `CurrentFormat`, so a record read
    // from an older format equals its rewritten self.
    case that: EffectRecord => EffectRecord.toJson(this) == EffectRecord.toJson(that)
    case _                  => false
  }
  /**
   * Derived from the same JSON as `equals`, which keeps the two consistent.
   */
  override def hashCode: Int    = EffectRecord.toJson(this).hashCode
  override def toString: String = s"EffectRecord(${ujson.write(EffectRecord.toJson(this))})"
}

object EffectRecord {

  /** The format written by this build; records of a newer one are refused. */
  val CurrentFormat: Int = 1

  def toJson(record: EffectRecord): ujson.Value = {
    val json = ujson.Obj(
      "format"    -> ujson.Num(CurrentFormat),
      "key"       -> ujson.Str(record.key.value),
      "operation" -> ujson.Str(record.key.operation),
      "scope"     -> ujson.Str(record.key.scope),
      "taskId"    -> ujson.Str(record.taskId.value),
      "lineage"   -> ujson.Str(record.lineage),
      "intent"    -> ujson.copy(EffectBody.intentJson(record.body.intent))
    )
    record.body match {
      case EffectBody.Begun(_)              => ()
      // The outcome is copied because `ujson.Value` is mutable. `fromJson` tells Completed apart
      // from Omitted by whether `value` is present.
      case EffectBody.Completed(_, outcome) => json("outcome") = ujson.Obj("value" -> ujson.copy(outcome))
      // Stored as a Double, which is exact for any length up to 2^53.
      case EffectBody.Omitted(_, length)    => json("outcome") = ujson.Obj("omittedBytes" -> ujson.Num(length.toDouble))
    }
    json
  }

  def fromJson(json: ujson.Value): Result[EffectRecord] = {
    // A record this build cannot read must fail BEFORE the fields it lacks
    // are read: a newer format's missing field is not corruption.
    Try(json("format").num.toInt).toResult.flatMap { format =>
      // Formats equal to or older than `CurrentFormat` are read. A missing or non-numeric `format`
      // already failed inside the `Try`.
      if (format > CurrentFormat)
        Left(
          ValidationError(
            "effectRecord",
            s"effect record format $format is newer than the $CurrentFormat this build reads"
          )
        )
      else
        // Any missing field or wrong JSON type throws here and becomes an error result. A Left
        // from `intentFrom` passes through the flatten.
        Try {
          val key = EffectKey.stored(
            json("key").str,
            json("operation").str,
            json("scope").str
          )
          EffectBody.intentFrom(json("intent")).map { intent =>
            val body: EffectBody = json.obj.get("outcome") match {
              case None => EffectBody.Begun(intent)
              case Some(outcome) =>
                // A present `value`, even JSON null, means Completed. Otherwise `omittedBytes` is
                // required.
                outcome.obj.get("value") match {
                  case Some(value) => EffectBody.Completed(intent, ujson.copy(value))
                  case None =>
                    EffectBody.Omitted(intent, outcome("omittedBytes").num.toLong)
                }
            }
            new EffectRecord(
              key = key,
              taskId = TaskId(json("taskId").str),
              // A record without the field claims no lineage.
              lineage = json.obj.get("lineage").fold("")(_.str),
              body = body
            )
          }
        }.toResult.flatten
    }
  }
}
