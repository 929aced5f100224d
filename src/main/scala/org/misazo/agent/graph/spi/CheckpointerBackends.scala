package org.misazo.agent.graph.spi

import org.misazo.agent.graph.InMemoryCheckpointer
import org.misazo.annotation.Experimental
import org.misazo.types.Result
import org.slf4j.LoggerFactory
import scala.util.control.NonFatal

import java.util.{ Locale, ServiceLoader }

/**
 * A set of [[CheckpointerBackend]]s, keyed by `kind`.
 *
 * The in-memory backend is built in: it needs no module on the classpath and nothing in `llm4s-agent` may depend on a storage module, so there is otherwise no way for the default to exist at all.
 */
@Experimental
final class CheckpointerBackends private (
  private val backends: Vector[CheckpointerBackend],
  /** Why a backend could not be discovered -- empty when everything loaded. */
  val failures: Vector[String],
  /** Whether this set was produced by [[CheckpointerBackends.discover]]. */
  val discovered: Boolean
) {

  /**
   * The backend for `kind`.
   *
   * When two backends answer to one `kind`, the one found *last* wins.
   */
  def find(kind: String): Option[CheckpointerBackend] = {
    // `keyOf` trims and lower-cases with `Locale.ROOT`, so " SQLite " selects "sqlite" whatever
    // the default locale.
    val key = CheckpointerBackends.keyOf(kind)
    // `findLast` makes a backend added later, including through `withBackend`, override a
    // discovered one of the same kind. A backend registered as "memory" also overrides the
    // built-in one, which is only the fallback.
    backends
      .findLast(backend => CheckpointerBackends.keyOf(backend.kind) == key)
      .orElse(Option.when(key == CheckpointerBackends.MemoryKind)(CheckpointerBackends.InMemoryBackend))
  }

  /**
   * "memory" is always listed first, even with nothing discovered. Kinds are compared after
   * normalising, so "Memory" from a backend is not listed twice.
   */
  def kinds: Vector[String] =
    (CheckpointerBackends.MemoryKind +: backends.map(backend => CheckpointerBackends.keyOf(backend.kind))).distinct

  /** A fixed set, for tests and for embedders wiring a checkpointer by hand. */
  def withBackend(backend: CheckpointerBackend): CheckpointerBackends =
    // Failures and the discovered flag carry over from this set.
    new CheckpointerBackends(backends :+ backend, failures, discovered)

  override def toString: String = s"CheckpointerBackends(${kinds.mkString(", ")})"
}

object CheckpointerBackends {
  private val logger = LoggerFactory.getLogger(classOf[CheckpointerBackends])

  /**
   * The only kind that resolves without its module on the classpath, because its implementation lives in `llm4s-agent`, which no storage module is allowed to depend on.
   */
  val MemoryKind: String = "memory"

  /** The module that provides each non-built-in kind. */
  private[misazo] val KnownModules: Map[String, String] = Map(
    "sqlite"   -> "llm4s-agent-checkpoint-sqlite",
    "postgres" -> "llm4s-agent-checkpoint-postgres"
  )

  val empty: CheckpointerBackends = new CheckpointerBackends(Vector.empty, Vector.empty, discovered = false)

  def of(backends: CheckpointerBackend*): CheckpointerBackends =
    new CheckpointerBackends(backends.toVector, Vector.empty, discovered = false)

  /**
   * Discovers backends from the classloader, through [[java.util.ServiceLoader]].
   *
   * A service file that names a missing or broken class fails when it is iterated, not when it is parsed, so each step of the cursor is guarded: one broken entry must not take the working backends down with it. A failure while reading the entries themselves ends discovery.
   */
  def discover(loader: ClassLoader = defaultClassLoader): CheckpointerBackends = {
    val iterator = ServiceLoader.load(classOf[CheckpointerBackend], loader).iterator()
    var found    = Vector.empty[CheckpointerBackend]
    var failures = Vector.empty[String]

    // A failed `hasNext` ends the loop. A failed `next()` or `kind` only records the failure and
    // moves on to the next entry.
    var done = false
    while (!done)
      guarded("reading checkpointer backend service entries")(iterator.hasNext) match {
        case Left(failure) =>
          failures = failures :+ failure
          done = true
        case Right(false) =>
          done = true
        case Right(true) =>
          guarded("loading a checkpointer backend")(iterator.next()).flatMap { backend =>
            // The kind is computed here, in discovery, and not only in `find` -- which runs at the one moment a backend is
            // asked to open a store, the worst moment to learn that its name cannot be read.
            guarded(s"asking ${backend.getClass.getName} for its kind")(keyOf(backend.kind)).map(_ => backend)
          } match {
            // Appending keeps discovery order, which `find` relies on for last-wins.
            case Right(backend) => found = found :+ backend
            case Left(failure)  => failures = failures :+ failure
          }
      }

    // Failures are logged and also kept in `failures`, so callers can report them.
    failures.foreach(failure => logger.warn(s"Checkpointer backend discovery: $failure"))
    logger.debug(s"Checkpointer backend discovery found: ${found.map(backend => s"${backend.kind} -> ${backend.getClass.getName}")}")
    new CheckpointerBackends(found, failures, discovered = true)
  }

  private[spi] def keyOf(kind: String): String = kind.trim.toLowerCase(Locale.ROOT)

  private object InMemoryBackend extends CheckpointerBackend {
    val kind: String = MemoryKind

    def open(settings: CheckpointerSettings): Result[CheckpointStore] = {
      val store = new InMemoryCheckpointer()
      // The queue belongs to the same in-memory checkpointer, so it persists exactly as long as
      // the checkpoints do.
      Right(CheckpointStore.unmanaged(kind, store).withRunQueue(store.runQueue))
    }
  }

  /**
   * Catches [[LinkageError]] as well as non-fatal exceptions: a backend built against a `llm4s-agent` whose traits have moved fails with a [[NoClassDefFoundError]].
   *
   * Fatal throwables are still not caught, because that would take an [[OutOfMemoryError]] with it.
   */
  private def guarded[A](what: => String)(body: => A): Either[String, A] =
    // `what` is by-name, so the description is built only on failure.
    try Right(body)
    catch {
      case error: LinkageError => Left(describe(what, error))
      case NonFatal(error)     => Left(describe(what, error))
    }

  private def describe(what: String, error: Throwable): String =
    // `getMessage` can be null, in which case only the exception class is shown.
    s"$what failed: ${error.getClass.getName}: ${Option(error.getMessage).getOrElse("")}"

  private def defaultClassLoader: ClassLoader =
    // The context class loader can be null. In that case this falls back to the loader that loaded
    // the SPI trait.
    Option(Thread.currentThread().getContextClassLoader).getOrElse(classOf[CheckpointerBackend].getClassLoader)
}
