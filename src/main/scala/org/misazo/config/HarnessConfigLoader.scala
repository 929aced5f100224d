/*
 * Reads the harness settings under Path into a HarnessProfile and returns a Result instead of
 * throwing. load fetches the raw Config subtree, and read decodes each setting through field or
 * section. These catch the exceptions thrown by Config and the small parsers below and turn them
 * into a ConfigurationError naming the key. The finished profile must then pass
 * checkedBeforeSandbox. Each step is a for-comprehension over Either, so decoding stops at the
 * first failing key.
 */
package org.misazo.config

import com.typesafe.config.Config
import org.misazo.agent.delegation.DelegationConfig
import org.misazo.agent.graph.RetentionPolicy
import org.misazo.agent.harness._
import org.misazo.annotation.Experimental
import org.misazo.error.ConfigurationError
import org.misazo.types.Result
import pureconfig.ConfigSource

import scala.jdk.CollectionConverters._
import scala.jdk.DurationConverters._
import scala.util.Try

/**
 * Loads [[HarnessProfile]] from `llm4s.agent.harness` in Typesafe Config (HOCON/`application.conf`),
 * so a deployment reshapes the harness without recompiling.
 */
@Experimental
object HarnessConfigLoader {

  /**
   * Path prefixes every error message and every key listed in a ConfigurationError.
   */
  val Path: String = "llm4s.agent.harness"

  def load(): Result[HarnessProfile] = load(ConfigSource.default)

  private[misazo] def load(source: ConfigSource): Result[HarnessProfile] =
    for {
      // A missing or unreadable harness section fails here, before any field is decoded.
      config  <- source.at(Path).load[Config].left.map(e => ConfigurationError(s"Failed to read $Path: ${e.prettyPrint()}", List(Path)))
      profile <- read(config)
      // The profile is yielded only if this check passes; its error is rewrapped so the message
      // carries the path.
      _ <- profile.checkedBeforeSandbox.left.map(e => ConfigurationError(s"Invalid $Path: ${e.message}", List(Path)))
    } yield profile

  // Every decode step is wrapped in `field(...)` or `section(...)` so a failure names its key.
  private def read(c: Config): Result[HarnessProfile] =
    for {
      tools              <- field("tools")(toolSelection(c.getConfig("tools")))
      // An absent toolTimeout yields None rather than an error.
      toolTimeout        <- field("toolTimeout")(optional(c, "toolTimeout")(c.getDuration(_).toScala))
      systemPrompt       <- field("systemPrompt")(promptMode(c.getConfig("systemPrompt")))
      todos              <- section(c, "todos")(t => TodoConfig(t.getInt("maxTodos"), t.getInt("maxTodoChars")))
      // The trigger kind decides what max counts; for example trigger = "messages" with max = 40
      // gives SummaryTrigger.Messages(40).
      summarization <- section(c, "summarization")(s =>
        SummarizationConfig(
          trigger(s.getString("trigger"), s.getInt("max")),
          s.getInt("keepRecent"),
          s.getInt("maxSummaryTokens")
        )
      )
      offload <- section(c, "offload")(o =>
        OffloadConfig(o.getInt("thresholdTokens"), o.getLong("maxResultBytes"), o.getLong("maxTotalBytes"))
      )
      skills       <- section(c, "skills")(s => SkillsConfig(paths(s, "sources"), s.getInt("maxSkills"), s.getInt("maxDescriptionChars"), s.getInt("maxSectionTokens"), s.getInt("maxScanned"), s.getInt("maxCachedRuns")))
      instructions <- section(c, "instructions")(i => InstructionsConfig(paths(i, "paths"), i.getInt("maxFileTokens"), i.getInt("maxTotalTokens"), i.getInt("maxCachedRuns")))
      // Retention has no enabled flag, so the section must exist, while each limit inside it may
      // be omitted; RetentionPolicy.of judges the combination and its error is reported against
      // retention.
      retention <- field("retention")(c.getConfig("retention")).flatMap { r =>
        for {
          maxAge         <- field("retention.maxAge")(optional(r, "maxAge")(r.getDuration(_).toScala))
          maxCheckpoints <- field("retention.maxCheckpoints")(optional(r, "maxCheckpoints")(r.getInt(_)))
          maxEvents      <- field("retention.maxEvents")(optional(r, "maxEvents")(r.getInt(_)))
          policy <- RetentionPolicy
            .of(maxAge, maxCheckpoints, maxEvents)
            .left
            .map(e => ConfigurationError(s"Invalid $Path.retention: ${e.message}", List(s"$Path.retention")))
        } yield policy
      }
      subagents <- field("subagents")(c.getConfig("subagents")).flatMap { s =>
        for {
          // Failures inside the delegation block below are reported against subagents as a whole,
          // not against the individual key.
          generalPurpose <- field("subagents.generalPurpose.enabled")(s.getBoolean("generalPurpose.enabled"))
          delegation <- field("subagents")(
            DelegationConfig(
              s.getInt("maxConcurrentChildren"),
              s.getInt("maxTasksPerTurn"),
              s.getInt("maxDepth"),
              s.getInt("maxReportBytes"),
              s.getInt("childRetention")
            )
          )
        } yield SubagentConfig(Option.when(generalPurpose)(GeneralPurposeConfig()), Vector.empty, delegation)
      }
    } yield HarnessProfile(
      tools = tools,
      todos = todos,
      summarization = summarization,
      offload = offload,
      skills = skills,
      instructions = instructions,
      systemPrompt = systemPrompt,
      toolTimeout = toolTimeout,
      retention = retention,
      subagents = subagents
    )

  private def toolSelection(t: Config): ToolSelection = {
    val names = t.getStringList("names").asScala.toSet
    t.getString("mode") match {
      // mode = all with any names fails via require, whose IllegalArgumentException field turns
      // into an error on tools.
      case "all"    => require(names.isEmpty, "names must be empty with mode = all"); ToolSelection.All
      case "only"   => ToolSelection.Only(names)
      case "except" => ToolSelection.Except(names)
      case other    => throw new IllegalArgumentException(s"mode must be all, only or except, was '$other'")
    }
  }

  private def promptMode(p: Config): PromptMode =
    p.getString("mode") match {
      case "default" => PromptMode.Default
      case "replace" => PromptMode.Replace(p.getString("text"))
      case "suffix"  => PromptMode.Suffix(p.getString("text"))
      case other     => throw new IllegalArgumentException(s"mode must be default, replace or suffix, was '$other'")
    }

  private def trigger(kind: String, max: Int): SummaryTrigger =
    kind match {
      case "tokens"   => SummaryTrigger.Tokens(max)
      case "messages" => SummaryTrigger.Messages(max)
      case other      => throw new IllegalArgumentException(s"trigger must be tokens or messages, was '$other'")
    }

  private def paths(c: Config, key: String): Vector[VPath] =
    // One malformed path string throws, which makes its whole section fail.
    c.getStringList(key).asScala.toVector.map(p => VPath(p).fold(e => throw new IllegalArgumentException(e.message), identity))

  private def optional[A](c: Config, key: String)(read: String => A): Option[A] =
    // read is called only when the key exists, so missing optional keys never throw.
    Option.when(c.hasPath(key))(read(key))

  /** Reads a feature section; `None` unless its `enabled` flag is true. */
  private def section[A](c: Config, name: String)(read: Config => A): Result[Option[A]] =
    field(name) {
      val s = c.getConfig(name)
      // When enabled is false, read is skipped and the section's other keys may be left out, but
      // the enabled key itself is still required.
      Option.when(s.getBoolean("enabled"))(read(s))
    }

  // Attribute a decode failure to its key: `Config` throws (missing path, bad type, unknown enum
  // string), so catch it here.
  private def field[A](name: String)(read: => A): Result[A] =
    Try(read).toEither.left.map(e => ConfigurationError(s"Invalid $Path.$name: ${e.getMessage}", List(s"$Path.$name")))

}
