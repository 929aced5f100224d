package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.ValidationError
import org.misazo.types.{ Result, TryOps }
import upickle.default.{ ReadWriter, read, writeJs }

import scala.annotation.targetName
import scala.util.Try

/**
 * A named slot of a thread's state holding an `A`, changed by updates of type `U` through `reduce`. Keys are equal
 * when their names are, since the name is where a snapshot stores the value; the name is also the key's text.
 */
@Experimental
final class StateKey[A, U] private (val name: String, val initial: A, reduce: (A, U) => Result[A])(using
  codec: ReadWriter[A]
) {

  /** The value after `update`; a thrown exception becomes an error. */
  private[graph] def reduced(current: A, update: U): Result[A] = Try(reduce(current, update)).toResult.flatten

  /** The stored form of `value`. */
  private[graph] def encode(value: A): Result[ujson.Value] =
    Try(writeJs(value)(using codec)).toResult.left.map(e => ValidationError(name, s"does not encode: ${e.message}"))

  /** The value stored as `json`. */
  private[graph] def decode(json: ujson.Value): Result[A] =
    Try(read[A](json)(using codec)).toResult.left.map(e => ValidationError(name, s"does not decode: ${e.message}"))

  override def equals(other: Any): Boolean = other match {
    case that: StateKey[?, ?] => that.name == name
    case _                    => false
  }
  override def hashCode: Int    = name.hashCode
  override def toString: String = name
}

@Experimental
object StateKey {

  /** A key whose update is the new value. */
  def replace[A: ReadWriter](name: String, initial: A): StateKey[A, A] = new StateKey[A, A](name, initial, (_, next) => Right(next))

  /** A key whose updates are folded in by `reduce`. */
  def apply[A: ReadWriter, U](name: String, initial: A)(reduce: (A, U) => Result[A]): StateKey[A, U] =
    new StateKey(name, initial, reduce)

  /** The same key as the curried form, with `reduce` in the one argument list. */
  @targetName("applyFlat")
  def apply[A: ReadWriter, U](name: String, initial: A, reduce: (A, U) => Result[A]): StateKey[A, U] =
    new StateKey(name, initial, reduce)
}

/** Changes to a thread's state, applied in the order they were added. */
@Experimental
final class StateUpdate private (private val changes: Vector[StateUpdate.Change]) {

  /** This update followed by `change` to `key`. */
  def update[A, U](key: StateKey[A, U], change: U): StateUpdate = new StateUpdate(changes :+ StateUpdate.Put(key, change))

  /** This update followed by the removal of `key`, which returns it to its initial value. */
  def remove(key: StateKey[?, ?]): StateUpdate = new StateUpdate(changes :+ StateUpdate.Drop(key))

  /** This update followed by `other`. */
  def combine(other: StateUpdate): StateUpdate = new StateUpdate(changes ++ other.changes)

  /** True when the update changes nothing. */
  def isEmpty: Boolean = changes.isEmpty

  private[graph] def appliedTo(values: Map[String, ujson.Value]): Result[Map[String, ujson.Value]] =
    changes.foldLeft[Result[Map[String, ujson.Value]]](Right(values))((acc, change) => acc.flatMap(change.appliedTo))

  override def toString: String = s"StateUpdate(${changes.mkString(", ")})"
}

@Experimental
object StateUpdate {

  /** The update that changes nothing. */
  val empty: StateUpdate = new StateUpdate(Vector.empty)

  /** The single change `change` to `key`. */
  def update[A, U](key: StateKey[A, U], change: U): StateUpdate = empty.update(key, change)

  /** The single removal of `key`. */
  def remove(key: StateKey[?, ?]): StateUpdate = empty.remove(key)

  private sealed trait Change {
    def appliedTo(values: Map[String, ujson.Value]): Result[Map[String, ujson.Value]]
  }

  private final case class Put[A, U](key: StateKey[A, U], change: U) extends Change {
    def appliedTo(values: Map[String, ujson.Value]): Result[Map[String, ujson.Value]] =
      ThreadState.valueOf(values, key).flatMap(key.reduced(_, change)).flatMap(key.encode).map(values.updated(key.name, _))
  }

  private final case class Drop(key: StateKey[?, ?]) extends Change {
    def appliedTo(values: Map[String, ujson.Value]): Result[Map[String, ujson.Value]] = Right(values - key.name)
  }
}

/** A thread's state as a step reads it: each key's stored value, or its initial value when unset. */
@Experimental
final class ThreadState private (private[agent] val values: Map[String, ujson.Value]) {

  /** The value of `key`: its stored value, else its initial one. Fails when the stored value does not decode. */
  def get[A](key: StateKey[A, ?]): Result[A] = ThreadState.valueOf(values, key)

  /** True when the state holds a value for `key`. */
  def isSet(key: StateKey[?, ?]): Boolean = values.contains(key.name)

  /** This state with `update` applied, or the first change that failed. */
  private[agent] def applied(update: StateUpdate): Result[ThreadState] = update.appliedTo(values).map(new ThreadState(_))

  override def toString: String = s"ThreadState(${values.keys.toVector.sorted.mkString(", ")})"
}

@Experimental
object ThreadState {

  /** The state of a thread that holds nothing yet. */
  val empty: ThreadState = new ThreadState(Map.empty)

  /** The state holding the stored `values`, by key name. */
  private[agent] def of(values: Map[String, ujson.Value]): ThreadState = new ThreadState(values)

  private[graph] def valueOf[A](values: Map[String, ujson.Value], key: StateKey[A, ?]): Result[A] =
    values.get(key.name).fold[Result[A]](Right(key.initial))(key.decode)
}
