package org.misazo.agent.graph.spi

import java.util.Locale

import com.typesafe.config.ConfigValueFactory
import org.misazo.annotation.Experimental
import org.misazo.error.ConfigurationError
import org.misazo.types.Result

import scala.concurrent.duration.FiniteDuration
import scala.jdk.DurationConverters._
import scala.util.Try
import scala.util.matching.Regex

/**
 * The settings of one `"llm4s.agent.checkpointer.<kind>"` block, with helpers
 * to read and validate its keys.
 *
 * `extras` carries the block's entries by key name.
 */
@Experimental
final class CheckpointerSettings private (val kind: String, val extras: Map[String, String]) {

  /** The config path of a key under this block, for error messages. */
  def key(name: String): String = s"${CheckpointerSettings.Path}.$kind.$name"

  /** The key's value, or `None` when it is unset or blank. */
  def optionalString(name: String): Option[String] =
    // A blank value counts as unset, so it falls back to the default rather than failing to parse.
    extras.get(name).filterNot(_.isBlank)

  /**
   * The key's value, or an error naming it and, when given, the environment
   * variable that can supply it. The error never shows the value.
   */
  def string(name: String, envVar: Option[String] = None): Result[String] =
    optionalString(name).toRight {
      // With envVar Some("PG_PASSWORD") the message reads "... needs <key> (or PG_PASSWORD), which
      // is not set".
      val bound = envVar.fold("")(v => s" (or $v)")
      ConfigurationError(
        s"Checkpointer store '$kind' needs ${key(name)}$bound, which is not set",
        List(key(name))
      )
    }

  /** The key's value as a duration such as `"5 seconds"`, or the default. */
  def duration(name: String, default: FiniteDuration): Result[FiniteDuration] =
    read(name, default, "a duration such as \"5 seconds\"") { value =>
      // Wrapping the raw value in a one-entry config lets it use the same HOCON duration syntax as
      // any config value.
      ConfigValueFactory.fromMap(java.util.Map.of("v", value)).toConfig.getDuration("v").toScala
    }

  /** The key's value as an integer, or the default. */
  def int(name: String, default: Int): Result[Int] =
    // Surrounding spaces are allowed; a value beyond Int range fails toInt and becomes the
    // configuration error.
    read(name, default, "an integer")(_.trim.toInt)

  /** The key's value as a boolean, or the default. */
  def boolean(name: String, default: Boolean): Result[Boolean] =
    read(name, default, "true or false") { raw =>
      // Matching ignores case; anything other than true or false makes get throw, and read turns
      // that into the error.
      raw.trim.toLowerCase(Locale.ROOT).toBooleanOption.get
    }

  private def read[A](name: String, default: A, what: String)(parse: String => A): Result[A] =
    optionalString(name) match {
      case None        => Right(default)
      case Some(value) =>
        // Any parse failure becomes a configuration error naming the key.
        Try(parse(value)).toEither.left.map { _ =>
          ConfigurationError(s"${key(name)} must be $what", List(key(name)))
        }
    }

  /**
   * Literal values that should not appear in a terminal or a log: every
   * non-blank value whose key looks like a credential or locator, and every
   * credential-like `;`/`&`-delimited parameter found inside any value.
   * Longest first, so a value is replaced before any of its substrings.
   */
  def sensitiveValues: Vector[String] = {
    val byKey = extras.collect {
      // The regex must match the whole key, so "db.password" or "jdbcUrl" counts, while a key with
      // none of these fragments does not.
      case (k, v) if CheckpointerSettings.SensitiveKey.matches(k) && !v.isBlank => v
    }
    val parameters = extras.values.flatMap { v =>
      CheckpointerSettings.SensitiveParameter.findAllMatchIn(v).map(_.group(1))
    }
    (byKey ++ parameters).filter(_.nonEmpty).toVector.distinct.sortBy(s => -s.length)
  }

  /** `text` with every sensitive value replaced by a fixed marker. */
  def redact(text: String): String =
    // If "abc" and "abcdef" are both secrets, replacing "abc" first would leave "def" visible.
    sensitiveValues.foldLeft(text)((t, secret) => t.replace(secret, CheckpointerSettings.Redacted))

  override def toString: String =
    // Only key names are listed, never values.
    s"CheckpointerSettings($kind, keys = ${extras.keys.toVector.sorted.mkString(", ")})"
}

object CheckpointerSettings {

  /** The config path every `"<kind>"` block lives under. */
  val Path: String = "llm4s.agent.checkpointer"

  private val Redacted = "<redacted>"

  /** Keys whose VALUE is treated as sensitive. */
  private val SensitiveKey: Regex =
    """(?i)(?:.*\.)?[^.]*(?:pass|pwd|secret|token|credential|auth|key|url|uri|dsn)[^.]*""".r

  /** Credential-like parameters inside a locator: `;password=…` / `&token=…`. */
  private val SensitiveParameter: Regex =
    """(?i)(?:pass|password|passwd|passphrase|pwd|secret|token|apikey|api_key|key)=([^&;\s]+)""".r

  def apply(kind: String, extras: Map[String, String] = Map.empty): CheckpointerSettings =
    // " Postgres " and "postgres" name the same block in key().
    new CheckpointerSettings(kind.trim.toLowerCase(Locale.ROOT), extras)
}
