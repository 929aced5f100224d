package org.misazo.config

import com.typesafe.config.{ ConfigObject, ConfigRenderOptions, ConfigUtil, ConfigValue, ConfigValueType }
import org.misazo.agent.graph.spi._
import org.misazo.annotation.Experimental
import org.misazo.error.{ ConfigurationError, LLMError }
import org.misazo.types.Result
import org.slf4j.LoggerFactory
import pureconfig.ConfigSource
import pureconfig.error.{ ConfigReaderFailures, ConvertFailure, KeyNotFound }

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * Reads the checkpointer block -- `llm4s.agent.checkpointer` -- and
 * opens the [[CheckpointStore]] it names.
 *
 * `kind` selects the store (`memory`, `sqlite`, `postgres`, or
 * anything matching a discovered [[CheckpointerBackend]]). The block
 * named after the kind holds the settings, passed through to that
 * backend verbatim:
 *
 * {{{
 * llm4s.agent.checkpointer {
 *   kind = sqlite
 *   sqlite { path = ./workflow.sqlite }
 * }
 * }}}
 *
 * Failures to open surface as a [[org.misazo.error.ConfigurationError]]
 * when `open()` is called.
 */
@Experimental
object CheckpointerConfigLoader {

  /** `llm4s.agent.checkpointer` -- [[CheckpointerSettings.Path]]. */
  val Path: String = CheckpointerSettings.Path

  private val logger = LoggerFactory.getLogger(getClass)

  /** Reads the block off pureconfig's default loader. */
  def settings(): Result[CheckpointerSettings] = settings(ConfigSource.default)

  /**
   * Loads the block and opens the store it names.
   *
   * @return `Right(store)` once the backend has opened it; `Left` otherwise
   */
  def open(): Result[CheckpointStore] = open(CheckpointerBackends.discover())

  /** [[open]] against an explicit discovery result. */
  def open(backends: CheckpointerBackends): Result[CheckpointStore] =
    open(ConfigSource.default, backends)

  private[misazo] def open(source: ConfigSource, backends: CheckpointerBackends): Result[CheckpointStore] =
    settings(source).flatMap(open(_, backends))

  private[misazo] def open(
    settings: CheckpointerSettings,
    backends: CheckpointerBackends
  ): Result[CheckpointStore] =
    backends.find(settings.kind) match {
      case None          => Left(missingBackend(settings.kind, backends))
      case Some(backend) =>
        logger.info(s"Opening the '${settings.kind}' checkpoint store (${backend.getClass.getName})")
        // A backend's own Left is passed through scrubbed, so setting values it echoes never reach
        // the caller verbatim.
        try backend.open(settings).left.map(scrubbed(settings, _))
        catch {
          // NonFatal does not match LinkageError, so it is caught explicitly. A backend whose
          // driver class is missing would otherwise throw NoClassDefFoundError straight out of
          // open().
          case e: LinkageError => Left(thrown(settings, backend.getClass.getName, e))
          case NonFatal(e)     => Left(thrown(settings, backend.getClass.getName, e))
        }
    }

  /**
   * A backend's error may repeat sensitive setting values (e.g. a
   * password echoed in a driver message). If any of the error's texts
   * or its causes' messages contain one, the error is replaced by a
   * [[org.misazo.error.ConfigurationError]] with a redacted message.
   */
  private def scrubbed(settings: CheckpointerSettings, error: LLMError): LLMError = {
    val secrets = settings.sensitiveValues
    val texts   =
      Vector(error.message, error.formatted) ++ causes(error).flatMap(c => Option(c.getMessage))
    // With no sensitive values, or none of them in any text, the backend's error is returned as it
    // is, keeping its original type.
    if (secrets.isEmpty || !texts.exists(t => secrets.exists(t.contains))) error
    else
      ConfigurationError(
        s"The '${settings.kind}' checkpoint store failed to open: ${settings.redact(error.message)}",
        List(s"$Path.${settings.kind}")
      )
  }

  /** The `Throwable`s we can read out of an [[LLMError]]'s fields, with up to 16 levels of their causes. */
  private def causes(error: LLMError): Vector[Throwable] =
    // Only fields holding a Throwable or Some(Throwable) are searched. Each cause chain stops at
    // null or after 16 links, so a cyclic chain still ends.
    error.productIterator.toVector
      .flatMap {
        case t: Throwable        => Vector(t)
        case Some(t: Throwable)  => Vector(t)
        case _                   => Vector.empty
      }
      .flatMap(t => Iterator.iterate(t)(_.getCause).takeWhile(_ != null).take(16).toVector)

  private def thrown(settings: CheckpointerSettings, backend: String, e: Throwable): ConfigurationError =
    ConfigurationError(
      s"The '${settings.kind}' checkpoint store backend ($backend) failed to open: " +
        s"${e.getClass.getName}: ${settings.redact(Option(e.getMessage).getOrElse(""))}",
      List(s"$Path.kind")
    )

  private[misazo] def settings(source: ConfigSource): Result[CheckpointerSettings] =
    source
      .at(s"$Path.kind")
      .load[String]
      .left
      .map(failures => ConfigurationError(s"Failed to read $Path.kind: ${describe(failures)}", List(s"$Path.kind")))
      .flatMap { raw =>
        // Kind is matched case-insensitively. Locale.ROOT keeps "SQLITE" lowering to "sqlite"
        // under a Turkish default locale.
        raw.trim.toLowerCase(java.util.Locale.ROOT) match {
          case ""                              =>
            Left(ConfigurationError(s"$Path.kind is blank: set it to memory, sqlite or postgres", List(s"$Path.kind")))
          case kind =>
            block(source, kind).map(m => CheckpointerSettings(kind, m))
        }
      }

  private def missingBackend(kind: String, backends: CheckpointerBackends): ConfigurationError = {
    val diagnosis =
      if (backends.failures.isEmpty) ""
      else s" Some backends could not be loaded: ${backends.failures.mkString("; ")}."
    // Kinds with a known module get a dependency hint instead of the list of available kinds.
    val message = CheckpointerBackends.KnownModules.get(kind) match {
      case Some(module) =>
        s"$Path.kind is '$kind', but $module, which provides it, is not on the classpath: add it as a dependency."
      case None =>
        s"$Path.kind is '$kind', but no checkpointer backend serves it (available: ${backends.kinds
            .mkString(", ")}). A store module registers one in " +
          "META-INF/services/org.misazo.agent.graph.spi.CheckpointerBackend."
    }
    ConfigurationError(message + diagnosis, List(s"$Path.kind"))
  }

  private def block(source: ConfigSource, kind: String): Result[Map[String, String]] = {
    // joinPath quotes the user-given kind, so a kind containing a dot names one key rather than a
    // nested path.
    val path = ConfigUtil.joinPath("llm4s", "agent", "checkpointer", kind)
    source.at(path).value() match {
      case Right(obj: ConfigObject) =>
        // entrySet flattens nested objects into dotted keys, e.g. pool { size = 4 } becomes
        // "pool.size" -> "4". Null-valued entries are left out.
        Right(obj.toConfig.entrySet().asScala.map(e => e.getKey -> render(e.getValue)).toMap)
      // An explicit null block means no settings, the same as a missing one.
      case Right(value) if value.valueType() == ConfigValueType.NULL =>
        Right(Map.empty)
      case Right(value) =>
        Left(
          ConfigurationError(
            s"$path must be an object, but is a " +
              s"${value.valueType().name().toLowerCase(java.util.Locale.ROOT)}: " +
              s"write the '$kind' store's settings as $path { ... }",
            List(path)
          )
        )
      // Only a missing key counts as absent. Any other read failure is an error.
      case Left(failures) if isAbsent(failures) =>
        Right(Map.empty)
      case Left(failures) =>
        Left(ConfigurationError(s"$path cannot be read: ${describe(failures)}", List(path)))
    }
  }

  private def isAbsent(failures: ConfigReaderFailures): Boolean =
    failures.toList.forall { case ConvertFailure(_: KeyNotFound, _, _) => true; case _ => false }

  private def describe(failures: ConfigReaderFailures): String =
    failures.toList.map(_.description).mkString("; ")

  private def render(value: ConfigValue): String =
    // Strings are unwrapped so no quotes are added. Other values use concise rendering, e.g. 5432
    // becomes "5432" and a list becomes ["a","b"].
    if (value.valueType() == ConfigValueType.STRING) value.unwrapped().toString
    else value.render(ConfigRenderOptions.concise())
}
