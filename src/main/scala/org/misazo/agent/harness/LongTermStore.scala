package org.misazo.agent.harness

import org.misazo.agent.graph._
import org.misazo.annotation.Experimental
import org.misazo.error.ProcessingError
import org.misazo.types.Result
import org.misazo.types.TryOps
import upickle.default.{ ReadWriter, read => upickleRead }
import upickle.default.writeToOutputStream

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.time.Clock
import java.time.Instant
import scala.util.Try
import scala.util.Using
import scala.util.control.NonFatal

/** A path-shaped namespace, optionally scoped to a tenant. */
@Experimental
final case class Namespace(tenant: Option[TenantId], path: Vector[String]) {

  /** The namespace as a JSON array: the tenant (or `null`) followed by the path segments. */
  def render: String =
    // The tenant (or null) always comes first, so Namespace(None, Vector("a")) renders as
    // [null,"a"] and can never match a tenant-scoped path. JSON escaping keeps a segment that
    // contains a comma from merging with its neighbour. Effect keys are built from this string.
    ujson.write(ujson.Arr.from(tenant.fold[ujson.Value](ujson.Null)(t => ujson.Str(TenantId.value(t))) +: path.map(ujson.Str(_))))
}

/** A stored value and the instant it was last written. */
@Experimental
final case class StoreItem(value: ujson.Value, updated: Instant)

/** An item together with its key. */
@Experimental
final case class StoreEntry(key: String, item: StoreItem)

/**
 * The quotas a store enforces: bytes per item, items per namespace and bytes
 * per namespace.
 */
@Experimental
final case class StoreLimits private (maxItemBytes: Int, maxItems: Int, maxBytes: Long) {
  /**
   * Each copy goes through the companion apply, so the range checks run again on every with*
   * change.
   */
  def withMaxItemBytes(n: Int): StoreLimits = StoreLimits(n, maxItems, maxBytes)
  def withMaxItems(n: Int): StoreLimits     = StoreLimits(maxItemBytes, n, maxBytes)
  def withMaxBytes(n: Long): StoreLimits    = StoreLimits(maxItemBytes, maxItems, n)
}

object StoreLimits {
  /**
   * Loading this object evaluates StoreLimits(), so the default 65536-byte item cap must pass the
   * require below, or initialising the object throws.
   */
  val default: StoreLimits = StoreLimits()

  def apply(maxItemBytes: Int = 65536, maxItems: Int = 1000, maxBytes: Long = 4194304L): StoreLimits = {
    // An item cap above the replay outcome cap is refused.
    require(
      maxItemBytes > 0 && maxItemBytes <= ReplayGuard.DefaultMaxOutcomeBytes,
      s"maxItemBytes must be in 1..${ReplayGuard.DefaultMaxOutcomeBytes}, was $maxItemBytes"
    )
    require(maxItems > 0, s"maxItems must be positive, was $maxItems")
    require(maxBytes > 0L, s"maxBytes must be positive, was $maxBytes")
    new StoreLimits(maxItemBytes, maxItems, maxBytes)
  }
}

/** What a [[LongTermStore.modify]] change decides, together with the outcome it returns. */
@Experimental
enum StoreChange[+A] {
  case Put(value: ujson.Value, outcome: A)
  case Remove(outcome: A)
  case Keep(outcome: A)
}

/** What [[LongTermStore.modify]] permits a change to consult: the one key's current state and reads within its namespace — nothing else. */
@Experimental
trait StoreView {

  /** The current item under the modified key, if any. */
  def current: Option[StoreItem]

  /** The current item under another key in the same namespace. */
  def get(key: String): Result[Option[StoreItem]]

  /** Entries under the namespace matching `prefix`, ascending, at most `limit`. */
  def withPrefix(prefix: String, limit: Int): Result[Vector[StoreEntry]]
}

/**
 * Durable memory outside one coroutine run's heap.
 * Namespaces and keys are path-shaped; every list-shaped read is bounded and
 * paged; every write is fenced and, when itself checkpointed,
 * exactly-once by an [[EffectKey]] reserved on the run's own tape.
 *
 * ==UTF-8 byte accounting==
 * Limits about "bytes" count UTF-8: `key.length` (UTF-16 code units) is not a
 * size measure, and a key of 256 astral characters is 1024 bytes while a key
 * of two CJK characters is 6 (`InMemoryLongTermStore` counts exactly this).
 * Json-measured bounds use the shared codec-neutral node walk (`Text.jsonValueBytes`).
 */
@Experimental
trait LongTermStore extends AppliedKeys {

  /** Replay support by execution: every applied key is remembered. */
  final val replaySupport: ReplaySupport = ReplaySupport.Transactional

  /** The enforced quotas. */
  def limits: StoreLimits

  /** One item, or `None`. */
  def get(ns: Namespace, key: String): Result[Option[StoreItem]]

  /** Keys under the namespace matching the prefix, in stable lexicographic order — bounded, paged. */
  def list(ns: Namespace, prefix: String, limit: Int): Result[Listing[StoreEntry]]

  /**
   * Case-insensitive substring search over keys and string values, in stable
   * lexicographic key order, bounded and paged.
   */
  def search(ns: Namespace, query: String, limit: Int): Result[Listing[StoreEntry]]

  /**
   * Check-then-set under fencing: atomically read the current item, run the
   * pure `change` against it, and apply what it decides. The business outcome
   * is computed once, recorded under `effect` in the same atomic publish as
   * the write, and returned verbatim on replay. A stale token is refused.
   *
   * `change` may decline but may not call back into this store (one in-flight
   * modification per store, enforced).
   */
  def modify[A: ReadWriter](ns: Namespace, key: String, effect: EffectKey, token: FencingToken)(
    change: StoreView => Result[StoreChange[A]]
  ): Result[A]

  /**
   * Insert-or-replace, exactly once per effect key of the run.
   * Convenience over [[modify]], never a second code path.
   *
   * @return `true` if the item is new, `false` if it replaced one
   */
  final def put(ns: Namespace, key: String, value: ujson.Value, ctx: FileContext): Result[Boolean] =
    // The bounds are checked before the effect key is derived, so an oversized namespace or key is
    // never rendered into one.
    LongTermStore.checked("put", ns, key).flatMap { _ =>
      val effect = ctx.effectKey("store.put", ns.render, key)
      ReplayGuard.transactional(ctx.run, effect, this) { token =>
        // The outcome is true only when no item existed. On replay the recorded value is returned
        // and this lambda does not run.
        modify(ns, key, effect, token)(view => Right(StoreChange.Put(value, view.current.isEmpty)))
      }
    }

  /**
   * Remove an item, exactly once per effect key of the run; `true` if
   * something was there.
   */
  final def delete(ns: Namespace, key: String, ctx: FileContext): Result[Boolean] =
    LongTermStore.checked("delete", ns, key).flatMap { _ =>
      val effect = ctx.effectKey("store.delete", ns.render, key)
      ReplayGuard.transactional(ctx.run, effect, this) { token =>
        modify(ns, key, effect, token) { view =>
          // Deleting an absent key writes nothing, but the false outcome is still recorded under
          // the effect.
          Right(view.current.fold[StoreChange[Boolean]](StoreChange.Keep(false))(_ => StoreChange.Remove(true)))
        }
      }
    }
}

object LongTermStore {

  /**
   * Pre-grant structural bounds: a request is refused before any read or
   * lock when it exceeds them — the guards bound, they never judge content.
   */
  val MaxNamespaceSegments: Int = 64

  /** Summed characters of tenant and path segments. */
  val MaxNamespaceChars: Int = 1024

  val MaxKeyBytes: Int = 1024

  /** The maximum nesting depth of a stored value or a recorded outcome; deeper ones are refused, never stored. */
  val MaxDepth: Int = 64

  /**
   * Encode an outcome to the wire form the replay contract records,
   * byte-capped as it is written: `Over` when it passes the cap, `Failed`
   * when it does not encode.
   */
  private[harness] def encoded[A: ReadWriter](
    outcome: A,
    maxBytes: Long,
  ): Either[Unencoded, ujson.Value] =
    try {
      val buffer = new Capped(maxBytes)
      // Capped throws Over partway through the write, so an oversized outcome is never fully
      // buffered.
      writeToOutputStream(outcome, buffer)
      // Re-reading the capped bytes yields a value that shares nothing with the outcome object.
      Right(ujson.read(buffer.toByteArray))
    } catch {
      case _: Capped.Over        => Left(Unencoded.Over)
      // NonFatal also matches StackOverflowError, so this case must stay above it to keep the
      // depth message. Over must stay first as well, because it is a RuntimeException.
      case _: StackOverflowError =>
        Left(Unencoded.Failed(s"the outcome is nested deeper than $MaxDepth levels"))
      case NonFatal(e)           => Left(Unencoded.Failed(s"the outcome does not encode: $e"))
    }

  private[harness] enum Unencoded {
    case Over
    case Failed(reason: String)
  }

  /** A `ByteArrayOutputStream` that abandons the write the moment it passes its cap. */
  private final class Capped(max: Long) extends ByteArrayOutputStream {
    private def check(n: Int): Unit =
      // The check runs before the bytes are appended, so the buffer never exceeds max. With max 10
      // and 8 bytes held, a 3-byte write throws and nothing is written. The size is widened to
      // Long so the sum cannot overflow Int.
      if (size().toLong + n > max) throw new Capped.Over
    override def write(b: Int): Unit = { check(1); super.write(b) }
    override def write(b: Array[Byte], off: Int, len: Int): Unit = {
      check(len); super.write(b, off, len)
    }
  }

  private object Capped {
    /**
     * Suppression and the stack trace are disabled, so this throw stays cheap.
     */
    final class Over extends RuntimeException("over the cap", null, false, false)
  }

  /** The structural pre-grant bounds. */
  def checked(operation: String, ns: Namespace, key: String): Result[Unit] = {
    // The character sum is lazy, so it is computed only once the segment count passes. Long
    // addition keeps it from overflowing.
    lazy val nsChars = ns.tenant.fold(0L)(t => TenantId.value(t).length.toLong) +
      ns.path.iterator.map(_.length.toLong).sum
    if (ns.path.size > MaxNamespaceSegments)
      Left(BackendRefused(operation, "namespace", s"the namespace has ${ns.path.size} segments, more than $MaxNamespaceSegments"))
    else if (nsChars > MaxNamespaceChars)
      Left(BackendRefused(operation, "namespace", s"the namespace is $nsChars characters, longer than $MaxNamespaceChars"))
    else if (key.length > MaxKeyBytes || Text.utf8Bytes(key) > MaxKeyBytes)
      Left(BackendRefused(operation, Text.quoted(key), s"the key is longer than $MaxKeyBytes bytes"))
    else Right(())
  }
}

/**
 * An in-memory [[LongTermStore]]. Honours the full contract incl. replay by
 * execution: applied keys are remembered, and the latest fencing token per
 * fence scope is remembered so staleness is refused deterministically. Limits
 * are enforced per item and per namespace.
 *
 * All operations are serialised by a single internal lock.
 *
 * @param limits quotas enforced on write
 * @param clock source of item timestamps
 */
@Experimental
final class InMemoryLongTermStore private (val limits: StoreLimits, clock: Clock) extends LongTermStore {

  private var namespaces: Map[Namespace, Map[String, StoreItem]] = Map.empty
  private var applied: Map[String, ujson.Value]                  = Map.empty
  private var newest: Map[String, FencingToken]                  = Map.empty
  private var transacting                                        = false

  // Refuses a token older than the newest one seen in the key's fence scope.
  private def fenced[A](key: EffectKey, token: FencingToken)(body: => Result[A]): Result[A] =
    // Fencing is per scope, so every effect key that shares a scope shares one newest token. A
    // token equal to the newest is accepted.
    newest.get(key.scope) match {
      case Some(seen) if FencingToken.value(token) < FencingToken.value(seen) =>
        Left(
          ProcessingError(
            "long-term-store",
            s"stale claim: token ${FencingToken.value(token)} is older than ${FencingToken.value(seen)}",
          )
        )
      case _ =>
        // The token is recorded before body runs, so it stays newest even if body then fails.
        newest = newest.updated(key.scope, token)
        body
    }

  def appliedKeys: Int = synchronized(applied.size)

  /**
   * Removing the recorded outcome makes the next modify under this effect key run its change
   * again.
   */
  def forget(key: EffectKey, token: FencingToken): Result[Unit] =
    transaction("forget") {
      fenced(key, token) {
        applied = applied - key.value
        Right(())
      }
    }

  // A change must not call back into the store (declined, not deadlocked).
  private def transaction[A](operation: String)(body: => Result[A]): Result[A] = synchronized {
    // The monitor is reentrant, so a change calling back on the same thread would re-enter; this
    // flag refuses nested modify or forget calls.
    if (transacting)
      Left(
        ProcessingError(
          "long-term-store",
          s"$operation was called from inside another transaction of this store (a modify change); a change must not call back into the store",
        )
      )
    else {
      transacting = true
      // The flag is reset even when body throws.
      Using.resource(new AutoCloseable { def close(): Unit = transacting = false })(_ => body)
    }
  }

  private def items(ns: Namespace): Map[String, StoreItem] = namespaces.getOrElse(ns, Map.empty)

  // A deep copy of the value, so callers cannot mutate what the store holds.
  private def detached(item: StoreItem): StoreItem = StoreItem(ujson.copy(item.value), item.updated)

  override def get(ns: Namespace, key: String): Result[Option[StoreItem]] =
    LongTermStore.checked("get", ns, key).flatMap { _ =>
      synchronized(Right(items(ns).get(key).map(detached)))
    }

  override def list(ns: Namespace, prefix: String, limit: Int): Result[Listing[StoreEntry]] =
    LongTermStore.checked("list", ns, prefix).flatMap(_ => Text.checkLimit("list", prefix, limit)).map { _ =>
      // Only the lookup runs under the lock. The map is immutable, so filtering and sorting
      // afterwards see a fixed snapshot.
      val hits = synchronized(items(ns)).toVector
        .filter { case (k, _) => k.startsWith(prefix) }
        .sortBy(_._1)
        .iterator
      Listing.of(hits.map { case (k, item) => StoreEntry(k, detached(item)) }, limit)
    }

  override def search(ns: Namespace, query: String, limit: Int): Result[Listing[StoreEntry]] =
    LongTermStore.checked("search", ns, query).flatMap(_ => Text.checkLimit("search", query, limit)).map { _ =>
      // Every string anywhere inside a value.
      def strings(v: ujson.Value): Iterator[String] = v match {
        case ujson.Str(s) => Iterator(s)
        case ujson.Arr(a) => a.iterator.flatMap(strings)
        // Only object values are searched, never their field names. Numbers and booleans never
        // match.
        case ujson.Obj(o) => o.valuesIterator.flatMap(strings)
        case _            => Iterator.empty
      }
      // Locale.ROOT keeps case folding independent of the default locale.
      val needle = query.toLowerCase(java.util.Locale.ROOT)
      val hits   = synchronized(items(ns)).toVector
        .sortBy(_._1)
        .iterator
        .collect {
          case (k, item) if (Iterator(k) ++ strings(item.value)).exists(_.toLowerCase(java.util.Locale.ROOT).contains(needle)) =>
            StoreEntry(k, detached(item))
        }
      Listing.of(hits, limit)
    }

  /** The UTF-8 byte cost the item limit is measured in. */
  private def itemBytes(key: String, value: ujson.Value): Long = Text.utf8Bytes(key) + Text.jsonValueBytes(value, limits.maxItemBytes)

  override def modify[A: ReadWriter](ns: Namespace, key: String, effect: EffectKey, token: FencingToken)(
    change: StoreView => Result[StoreChange[A]]
  ): Result[A] =
    LongTermStore.checked("put", ns, key).flatMap(_ => modifyChecked(ns, key, effect, token)(change))

  private def modifyChecked[A: ReadWriter](ns: Namespace, key: String, effect: EffectKey, token: FencingToken)(
    change: StoreView => Result[StoreChange[A]]
  ): Result[A] =
    transaction("modify") {
      fenced(effect, token) {
        // Checked before the replay lookup: an unpaired surrogate is refused
        // on first touch.
        if (!StandardCharsets.UTF_8.newEncoder().canEncode(key))
          Left(BackendRefused("put", Text.quoted(key), "the key is not valid Unicode (an unpaired surrogate)"))
        else
          // Replay by execution: an applied key returns its recorded outcome.
          applied.get(effect.value) match {
            // The change does not run on replay. Decoding a copy keeps the stored record from
            // being mutated.
            case Some(recorded) => Try(upickleRead[A](ujson.copy(recorded))).toResult
            case None           =>
              // This is captured before the change runs. Nested transactions are refused, so the
              // namespace cannot change between here and publishing.
              val existing = items(ns)
              val view     = new StoreView {
                val current: Option[StoreItem] = items(ns).get(key).map(detached)
                def get(other: String): Result[Option[StoreItem]] = Right(items(ns).get(other).map(detached))
                def withPrefix(prefix: String, limit: Int): Result[Vector[StoreEntry]] =
                  Right(
                    items(ns).toVector
                      .filter { case (k, _) => k.startsWith(prefix) }
                      .sortBy(_._1)
                      .take(limit)
                      .map { case (k, item) => StoreEntry(k, detached(item)) }
                  )
              }
              change(view).flatMap {
                // The size cap is tested before depth, and only a Put is measured. Remove and Keep
                // skip both checks.
                case StoreChange.Put(value, _) if itemBytes(key, value) > limits.maxItemBytes =>
                  Left(BackendRefused("put", Text.quoted(key), s"the item is over the limit of ${limits.maxItemBytes} bytes"))
                case StoreChange.Put(value, _) if !Text.depthWithin(value, LongTermStore.MaxDepth) =>
                  Left(
                    BackendRefused("put", Text.quoted(key), s"the value is nested deeper than ${LongTermStore.MaxDepth} levels")
                  )
                case decided =>
                  val (next, outcome) = decided match {
                    case StoreChange.Put(value, o) =>
                      (Some(existing.updated(key, StoreItem(ujson.copy(value), clock.instant()))), o)
                    case StoreChange.Remove(o) => (Some(existing - key), o)
                    // Keep leaves the namespaces untouched and skips the quota checks, yet its
                    // outcome is still recorded.
                    case StoreChange.Keep(o)   => (None, o)
                  }
                  // The outcome is recorded for replay, so it must encode
                  // under the replay cap.
                  LongTermStore.encoded(outcome, ReplayGuard.DefaultMaxOutcomeBytes) match {
                    case Left(LongTermStore.Unencoded.Over) =>
                      Left(
                        org.misazo.error.ValidationError(
                          "outcome",
                          s"the outcome is over the replay cap of ${ReplayGuard.DefaultMaxOutcomeBytes} bytes",
                        )
                      )
                    case Left(LongTermStore.Unencoded.Failed(reason)) => Left(BackendRefused("put", Text.quoted(key), reason))
                    case Right(encoded) if !Text.depthWithin(encoded, LongTermStore.MaxDepth) =>
                      Left(
                        BackendRefused(
                          "put",
                          Text.quoted(key),
                          s"the outcome is nested deeper than ${LongTermStore.MaxDepth} levels",
                        )
                      )
                    case Right(encoded)                     =>
                      val recorded = ujson.copy(encoded)
                      // Quotas and the decode are both checked before anything is published. Any
                      // refusal leaves namespaces and applied unchanged.
                      within(key, next)
                        .flatMap(_ => Try(upickleRead[A](ujson.copy(recorded))).toResult)
                        .map { decoded =>
                          // The replayable result: publish write + outcome together.
                          next.foreach(items =>
                            namespaces = if (items.isEmpty) namespaces - ns else namespaces.updated(ns, items)
                          )
                          // The outcome is recorded together with the write, which is what makes a
                          // later call with the same effect a replay.
                          applied = applied.updated(effect.value, recorded)
                          // Fresh from the decode, as a replay serves it.
                          decoded
                        }
                  }
              }
          }
      }
    }

  /** The namespace-level quotas on a namespace's would-be state (`None` changes nothing). */
  private def within(key: String, next: Option[Map[String, StoreItem]]): Result[Unit] = {
    def refuse(reason: String): Result[Unit] =
      Left(BackendRefused("put", Text.quoted(key), reason))

    next.fold(Right(()): Result[Unit]) { items =>
      val item  = items.get(key).map(i => itemBytes(key, i.value))
      val total = items.iterator.map { case (k, i) => itemBytes(k, i.value) }.sum
      if (item.exists(_ > limits.maxItemBytes))
        refuse(s"the item is ${item.get} bytes, over the limit of ${limits.maxItemBytes}")
      else if (items.size > limits.maxItems)
        refuse(s"the namespace would hold ${items.size} items, over its limit of ${limits.maxItems}")
      else if (total > limits.maxBytes)
        refuse(s"the namespace would hold $total bytes, over its limit of ${limits.maxBytes}")
      else Right(())
    }
  }

}

object InMemoryLongTermStore {

  /**
   * Item timestamps default to the UTC system clock.
   */
  def apply(limits: StoreLimits = StoreLimits.default, clock: Clock = Clock.systemUTC()): InMemoryLongTermStore =
    new InMemoryLongTermStore(limits, clock)
}
