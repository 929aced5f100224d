package org.misazo.agent.harness

import org.misazo.annotation.Experimental
import org.misazo.error.{ LLMError, NonRecoverableError }
import org.misazo.types.Result

import scala.collection.immutable.VectorMap

/**
 * A skill as declared by one `SKILL.md` file.
 */
@Experimental
final case class Skill private (
  /** The skill's identifier. */
  name: String,
  /** What the skill does and when to use it. */
  description: String,
  /** The skill's `SKILL.md` file. */
  path: VPath,
  /** Tools named by the skill's `allowed-tools` field. */
  allowedTools: Vector[String],
  /** License name or a pointer to the license shipped with the skill. */
  license: Option[String],
  /** Arbitrary `name` → `value` attributes. */
  metadata: Map[String, String]
) {
  def withName(n: String): Skill                  = new Skill(n, description, path, allowedTools, license, metadata)
  def withDescription(d: String): Skill           = new Skill(name, d, path, allowedTools, license, metadata)
  def withPath(p: VPath): Skill                   = new Skill(name, description, p, allowedTools, license, metadata)
  def withAllowedTools(t: Vector[String]): Skill  = new Skill(name, description, path, t, license, metadata)
  def withLicense(l: Option[String]): Skill       = new Skill(name, description, path, allowedTools, l, metadata)
  def withMetadata(m: Map[String, String]): Skill = new Skill(name, description, path, allowedTools, license, m)
  def withLicense(l: String): Skill               = withLicense(Some(l))
}

@Experimental
object Skill {

  def apply(
    name: String,
    description: String,
    path: VPath,
    allowedTools: Vector[String] = Vector.empty,
    license: Option[String] = None,
    metadata: Map[String, String] = Map.empty
  ): Skill = new Skill(name, description, path, allowedTools, license, metadata)

  /** The name of a skill's file. */
  val FileName = "SKILL.md"

  /**
   * The most of a `SKILL.md` read for its frontmatter; a frontmatter not closed within it is
   * reported as malformed.
   */
  val MaxFrontmatterChars = 16384

  val MaxNameChars          = 64
  val MaxDescriptionChars   = 1024
  val MaxCompatibilityChars = 500

  /** A `name`: lowercase alphanumerics and single hyphens, no leading or trailing hyphen. */
  private val NamePattern = raw"[a-z0-9]+(-[a-z0-9]+)*".r

  /** Parses a `SKILL.md`'s content, reporting the first way a field falls short. */
  def parse(path: VPath, content: String): Result[Skill] = {
    val cut     = content.length > MaxFrontmatterChars
    val kept    = if (cut) content.substring(0, MaxFrontmatterChars) else content
    // A cut that lands mid-line must not let a half key parse as a whole one.
    val lastCut = cut && !kept.endsWith("\n") && content.charAt(MaxFrontmatterChars) != '\n' && content.charAt(
      MaxFrontmatterChars
    ) != '\r'
    fromLines(path, Text.lines(kept), closed = !cut, lastLineCut = lastCut)
  }

  /**
   * Parses already-split lines; `lastLineCut` drops a last line that was cut short, and `closed`
   * tells whether the whole file was read.
   */
  private[harness] def fromLines(
    path: VPath,
    lines: Vector[String],
    closed: Boolean,
    lastLineCut: Boolean
  ): Result[Skill] = {
    val kept = if (lastLineCut) lines.dropRight(1) else lines
    Frontmatter.parse(path, kept, closed).flatMap(fromFields(path, _))
  }

  private def fromFields(path: VPath, fields: VectorMap[String, Frontmatter.Field]): Result[Skill] = {
    val folder = VPath.parent(path).map(VPath.name).getOrElse("")

    def formatError(line: Int, problem: String) =
      Left(SkillFormatError(path, line, problem))

    def str(key: String, required: Boolean): Result[Option[String]] =
      fields.get(key) match {
        case None if required => formatError(1, s"`$key` is required")
        case None             => Right(None)
        case Some(Frontmatter.Field(value, line)) =>
          value match {
            case Frontmatter.Value.Empty  => formatError(line, s"`$key` is empty")
            case Frontmatter.Value.Str(s) =>
              if (s.trim.isEmpty) formatError(line, s"`$key` is empty") else Right(Some(s))
            case _ => formatError(line, s"`$key` must be a string")
          }
      }

    def checkLength(key: String, value: String, max: Int): Result[Unit] = {
      val line = fields.get(key).fold(1)(_.line)
      if (value.isEmpty) formatError(line, s"`$key` is empty")
      else if (value.codePointCount(0, value.length) > max)
        formatError(line, s"`$key` is longer than $max characters")
      else Right(())
    }

    for {
      name <- str("name", required = true).map(_.getOrElse(""))
      nameLine = fields.get("name").fold(1)(_.line)
      _ <- nameProblem(name, folder).fold[Result[Unit]](Right(()))(formatError(nameLine, _))
      description <- str("description", required = true).map(_.getOrElse(""))
      _           <- checkLength("description", description, MaxDescriptionChars)
      license     <- str("license", required = false)
      compat      <- str("compatibility", required = false)
      _ <- compat.fold[Result[Unit]](Right(()))(checkLength("compatibility", _, MaxCompatibilityChars))
      tools <- fields.get("allowed-tools") match {
        case None => Right(Vector.empty)
        case Some(Frontmatter.Field(Frontmatter.Value.Str(s), _)) if s.trim.nonEmpty =>
          Right(Frontmatter.yamlTrim(s).split("[ \t]+").toVector.filter(_.nonEmpty))
        case Some(Frontmatter.Field(Frontmatter.Value.Items(xs), _)) =>
          // Blank quoted items trim to nothing and are dropped.
          Right(xs.map(Frontmatter.yamlTrim).filter(_.nonEmpty))
        case Some(Frontmatter.Field(_, line)) => formatError(line, "`allowed-tools` must be a string or a list")
      }
      metadata <- fields.get("metadata") match {
        case None                                                     => Right(VectorMap.empty[String, String])
        case Some(Frontmatter.Field(Frontmatter.Value.Entries(m), _)) => Right(m)
        case Some(Frontmatter.Field(_, line))                         => formatError(line, "`metadata` must be a map of strings")
      }
    } yield Skill(name, description, path, tools, license, metadata)
  }

  private def nameProblem(name: String, folder: String): Option[String] =
    if (name.length > MaxNameChars)
      Some(s"`name` is longer than $MaxNameChars characters")
    else if (!NamePattern.matches(name))
      Some("`name` must be lowercase letters, digits and single hyphens, not starting or ending with one")
    else if (name != folder)
      Some("`name` must equal the name of the skill's folder")
    else None
}

/**
 * A `SKILL.md` that does not pass: a missing closing `---`, a bad `name`, a field too long, or YAML
 * the frontmatter parser does not accept.
 *
 * Only the subset [[Frontmatter]] accepts is read, not full YAML.
 */
@Experimental
final case class SkillFormatError(
  /** The offending file. */
  path: VPath,
  /** The 1-based line of the offending field, or of the problem. */
  line: Int,
  /** Which rule it broke, worded to point at the cause. */
  problem: String
) extends LLMError
    with NonRecoverableError {
  override val message: String = s"${path.value}:$line: $problem"
}

/**
 * A frontmatter by the acceptance subset: flat `key: value` lines with a quoted, plain or flow-list
 * value, block lists, and one nested `metadata` map. Multi-line values, anchors and aliases, tags,
 * booleans, numbers and nulls are rejected, each with a message naming the problem and its line.
 * Neither a NUL nor an unpaired surrogate may enter a value.
 */
private[harness] object Frontmatter {

  enum Value {
    case Str(value: String)
    case Items(values: Vector[String])
    case Entries(values: VectorMap[String, String]) // metadata only
    case Empty
  }

  final case class Field(value: Value, line: Int)

  def parse(
    path: VPath,
    lines: Vector[String],
    closed: Boolean
  ): Result[VectorMap[String, Field]] = {
    val first = lines.headOption.map(line => fence(line.stripPrefix("\uFEFF")))
    val body  = lines.iterator.zipWithIndex.drop(1).map { case (s, n) => (s, n + 1) }
    val result: Parsed[VectorMap[String, Field]] =
      if (!first.contains("---"))
        Left(
          1 -> "the file must start with a `---` line opening the frontmatter"
        )
      else {
        val upTo = body.takeWhile { case (s, _) => fence(s) != "---" }.toVector
        if (upTo.size == lines.size - 1)
          Left(
            1 -> (if (closed) "the frontmatter is not closed by a `---` line"
                  else s"the frontmatter is not closed within ${Skill.MaxFrontmatterChars} characters")
          )
        // A character YAML does not allow in a raw line is reported at that line.
        else upTo.collectFirst { case (line, n) if !printable(line) => n } match {
          case Some(n) => Left(n -> "a character YAML does not allow (a control character)")
          case None    => fields(upTo).flatMap(checkedValues)
        }
      }
    result.left.map { case (n, problem) => SkillFormatError(path, n, problem) }
  }

  // YAML's printable characters, without line breaks; an unpaired surrogate does not pass.
  private def printable(s: String): Boolean =
    s.codePoints().allMatch { cp =>
      cp == 0x09 || (cp >= 0x20 && cp <= 0x7e) || cp == 0x85 || (cp >= 0xa0 && cp <= 0xd7ff) ||
      (cp >= 0xe000 && cp <= 0xfffd) || (cp >= 0x10000 && cp <= 0x10ffff)
    }

  private def checkedValues(found: VectorMap[String, Field]): Parsed[VectorMap[String, Field]] = {
    // Line breaks that escapes made pass; every other character must be printable.
    def ok(s: String): Boolean =
      printable(s.replace('\n', ' ').replace('\r', ' '))

    found.collectFirst {
      case (_, Field(Value.Str(s), n)) if !ok(s)                   => n
      case (_, Field(Value.Items(xs), n)) if !xs.forall(ok)       => n
      case (_, Field(Value.Entries(m), n)) if !m.values.forall(ok) => n
    } match {
      case Some(n) => Left(n -> "a character YAML does not allow (a control character)")
      case None    => Right(found)
    }
  }

  private type Parsed[A] = Either[(Int, String), A]

  /** A fence tolerates trailing blanks, as YAML itself does after a marker. */
  private[harness] def fence(line: String): String = yamlStripTrailing(line)

  /** Strips trailing spaces and tabs (YAML's s-white). */
  def yamlStripTrailing(s: String): String = {
    var end = s.length
    while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\t')) end -= 1
    s.substring(0, end)
  }

  /** Trims leading and trailing spaces and tabs (YAML's s-white). */
  def yamlTrim(s: String): String = {
    var start = 0
    while (start < s.length && (s.charAt(start) == ' ' || s.charAt(start) == '\t')) start += 1
    yamlStripTrailing(s.substring(start))
  }

  final private case class Block(
    key: String,
    line: Int,
    items: Vector[String],
    entries: VectorMap[String, String],
    indent: Option[Int]
  )

  private def fields(lines: Vector[(String, Int)]): Parsed[VectorMap[String, Field]] = {
    @annotation.tailrec
    def loop(rest: List[(String, Int)], done: VectorMap[String, Field], open: Option[Block]): Parsed[VectorMap[String, Field]] =
      rest match {
        case Nil => close(done, open)
        case (raw, n) :: tail =>
          val line    = yamlStripTrailing(raw)
          val trimmed = yamlTrim(line)
          if (trimmed.isEmpty || trimmed.startsWith("#")) loop(tail, done, open)
          else {
            val indent = line.takeWhile(c => c == ' ' || c == '\t')
            if (indent.contains('\t'))
              Left(n -> "indentation must be spaces, not tabs")
            else if (trimmed == "-" || trimmed.startsWith("- "))
              listItem(n, indent.length, yamlTrim(trimmed.drop(1)), open) match {
                case Left(e)  => Left(e)
                case Right(b) => loop(tail, done, Some(b))
              }
            else if (indent.nonEmpty)
              mapEntry(n, indent.length, trimmed, open) match {
                case Left(e)  => Left(e)
                case Right(b) => loop(tail, done, Some(b))
              }
            else
              close(done, open) match {
                case Left(e) => Left(e)
                case Right(closed) =>
                  keyValue(n, trimmed) match {
                    case Left(e) => Left(e)
                    case Right((key, _)) if closed.contains(key) =>
                      Left(n -> "a key is given more than once")
                    case Right((key, value)) =>
                      value match {
                        case None        => loop(tail, closed, Some(Block(key, n, Vector.empty, VectorMap.empty, None)))
                        case Some(value) => loop(tail, closed.updated(key, Field(value, n)), None)
                      }
                  }
              }
          }
      }

    loop(lines.toList, VectorMap.empty, None)
  }

  private def close(done: VectorMap[String, Field], open: Option[Block]): Parsed[VectorMap[String, Field]] =
    Right(open.fold(done) { b =>
      val value =
        if (b.entries.nonEmpty) Value.Entries(b.entries)
        else if (b.items.nonEmpty) Value.Items(b.items)
        else Value.Empty
      done.updated(b.key, Field(value, b.line))
    })

  private def listItem(n: Int, indent: Int, item: String, open: Option[Block]): Parsed[Block] =
    open match {
      case None => Left(n -> "a list item must follow a key with no value")
      // A block holds a list or a map, not both.
      case Some(b) if b.entries.nonEmpty => Left(n -> "a list item cannot follow map entries")
      // Another indentation would be a nested list.
      case Some(b) if b.indent.exists(_ != indent) =>
        Left(n -> "list items must share one indentation; nested lists are not supported")
      case Some(b) =>
        if (item.startsWith("[")) Left(n -> "nested lists and maps are not supported")
        else if (item.isEmpty) Left(n -> "a list item is empty")
        else scalar(n, item, inList = true).map(v => b.copy(items = b.items :+ v, indent = Some(indent)))
    }

  private def mapEntry(n: Int, indent: Int, text: String, open: Option[Block]): Parsed[Block] =
    open match {
      case None =>
        Left(
          n -> ("an indented line must be a list item or a `metadata` entry; " +
            "multi-line values are not supported")
        )
      case Some(b) if b.key != MapKey => Left(n -> s"only `$MapKey` may hold a map")
      case Some(b) if b.items.nonEmpty => Left(n -> "map entries cannot follow list items")
      // Only one level of nesting is read.
      case Some(b) if b.indent.exists(_ != indent) =>
        Left(
          n -> "map entries must share one indentation; nested maps are not supported"
        )
      case Some(b) =>
        keyValue(n, text).flatMap {
          case (key, _) if b.entries.contains(key) =>
            Left(n -> "a key is given more than once")
          case (_, None) => Left(n -> "nested maps are not supported")
          case (key, Some(Value.Str(v))) =>
            Right(b.copy(entries = b.entries.updated(key, v), indent = Some(indent)))
          case (_, Some(_)) => Left(n -> s"a `$MapKey` value must be a string")
        }
    }

  private val KeyPattern = raw"[A-Za-z0-9][A-Za-z0-9_.-]*".r

  /** The one key that may hold a map. */
  private val MapKey = "metadata"

  /** Plain spellings YAML reads as a null, boolean or number rather than a string. */
  private val NotAString =
    raw"~|null|Null|NULL|true|True|TRUE|false|False|FALSE|[-+]?[0-9]+|0o[0-7]+|0x[0-9a-fA-F]+|[-+]?(\.[0-9]+|[0-9]+(\.[0-9]*)?)([eE][-+]?[0-9]+)?|[-+]?\.(inf|Inf|INF)|\.(nan|NaN|NAN)".r

  private def keyValue(n: Int, text: String): Parsed[(String, Option[Value])] = {
    val colon = text.indexOf(':')
    if (colon <= 0) Left(n -> "expected `key: value`")
    else {
      val key  = text.substring(0, colon)
      val rest = text.substring(colon + 1)
      if (!KeyPattern.matches(key))
        Left(n -> "a key must be letters, digits, `_`, `.` and `-`")
      else if (NotAString.matches(key))
        Left(n -> "YAML reads this key as a null, boolean or number; keys are strings")
      else if (rest.nonEmpty && rest.head != ' ')
        Left(n -> "expected a space after the key's `:`")
      else {
        val value = yamlTrim(rest)
        if (value.isEmpty || value.startsWith("#")) Right((key, None))
        else inlineValue(n, value).map(v => (key, Some(v)))
      }
    }
  }

  private def inlineValue(n: Int, value: String): Parsed[Value] =
    if (value.startsWith("[")) flowList(n, value).map(Value.Items.apply)
    else scalar(n, value, inList = false).map(Value.Str.apply)

  /** First characters that open YAML syntax the subset does not read, and why. */
  private val Unsupported: Map[Char, String] = Map(
    '{' -> "flow maps are not supported",
    '|' -> "block scalars (`|`, `>`) are not supported",
    '>' -> "block scalars (`|`, `>`) are not supported",
    '&' -> "anchors are not supported",
    '*' -> "aliases are not supported",
    '!' -> "tags are not supported",
    '%' -> "directives are not supported",
    '@' -> "a plain value cannot start with `@`",
    '`' -> "a plain value cannot start with a backtick"
  )

  private def scalar(n: Int, value: String, inList: Boolean): Parsed[String] =
    value.head match {
      case '"' =>
        quoted(n, value, '"').flatMap { case (s, rest) => trailing(n, rest).map(_ => s) }
      case '\'' =>
        quoted(n, value, '\'').flatMap { case (s, rest) => trailing(n, rest).map(_ => s) }
      case c if Unsupported.contains(c) => Left(n -> Unsupported(c))
      case _ =>
        val plain = withoutComment(value)
        plainProblem(plain, inList) match {
          case None    => Right(plain)
          case Some(p) => Left(n -> p)
        }
    }

  /** Why a plain value would not read as the same string in YAML, if it would not. */
  private def plainProblem(plain: String, inList: Boolean): Option[String] = {
    val nested = "nested lists and maps are not supported"
    if (plain.isEmpty) Some("a value is empty")
    else if (plain.contains('\t')) Some("a plain value cannot hold a tab; quote it")
    else if (plain.contains(": ") || plain.endsWith(":")) Some {
      if (inList) nested else "a plain value cannot hold `: `; quote it"
    }
    else if (plain == "-" || plain.startsWith("- ")) Some(nested)
    else if (plain == "?" || plain.startsWith("? ")) Some(nested)
    else if (NotAString.matches(plain)) Some("YAML reads this plain value as a null, boolean or number; quote it")
    else
      plain.headOption.flatMap(c =>
        Unsupported.get(c).orElse(
          Option.when("[]{},#\"'".contains(c))(s"a plain value cannot start with `$c`; quote it")
        )
      )
  }

  /** Cuts a YAML comment: `#` opens one at the line's start or after a blank. */
  private def withoutComment(value: String): String = {
    val i = CommentStart.findFirstMatchIn(value).fold(-1)(_.start)
    yamlTrim(if (i < 0) value else value.substring(0, i))
  }

  /** `#` opens a comment only at the line's start or after a blank. */
  private val CommentStart = raw"(?:^|(?<=[ \t]))#".r

  private def trailing(n: Int, rest: String): Parsed[Unit] = {
    val r = yamlTrim(rest)
    if (r.isEmpty) Right(())
    else if (r.startsWith("#") && CommentStart.findFirstMatchIn(rest).exists(_.start > 0)) Right(())
    else Left(n -> "unexpected text after a closing quote or bracket")
  }

  /** A quoted scalar at the value's start, and what follows the closing quote. */
  private def quoted(n: Int, value: String, quote: Char): Parsed[(String, String)] =
    quotedAt(n, value, 0, quote).map { case (s, i) => (s, value.substring(i)) }

  private def quotedAt(n: Int, value: String, start: Int, quote: Char): Parsed[(String, Int)] = {
    val out = new java.lang.StringBuilder

    def loop(i: Int): Parsed[(String, Int)] =
      if (i >= value.length) Left(n -> "a quoted string is not closed on its line")
      else
        value.charAt(i) match {
          case c if quote == '\'' && c == '\'' =>
            // `''` is an escaped quote; `'x'''` puts it before the closing one.
            if (i + 1 < value.length && value.charAt(i + 1) == '\'') { out.append('\''); loop(i + 2) }
            else Right((out.toString, i + 1))

          case '"' if quote == '"' =>
            // An escape may have made a NUL or an unpaired surrogate; neither may enter a value.
            val text = out.toString
            if (Text.binaryReason(text).isDefined)
              Left(n -> "an escape makes a NUL or an unpaired surrogate")
            else Right((text, i + 1))

          case '\\' if quote == '"' =>
            if (i + 1 >= value.length) Left(n -> "a quoted string is not closed on its line")
            else
              value.charAt(i + 1) match {
                case 'n'  => out.append('\n'); loop(i + 2)
                case 't'  => out.append('\t'); loop(i + 2)
                case 'r'  => out.append('\r'); loop(i + 2)
                case '"'  => out.append('"'); loop(i + 2)
                case '\\' => out.append('\\'); loop(i + 2)
                case '/'  => out.append('/'); loop(i + 2)
                case '0'  => out.append('\u0000'); loop(i + 2)
                case 'u' if i + 6 <= value.length && (i + 2 until i + 6).forall(k => Character.digit(value.charAt(k), 16) >= 0) =>
                  out.append(Integer.parseInt(value.substring(i + 2, i + 6), 16).toChar); loop(i + 6)
                case _ => Left(n -> "an unsupported escape in a quoted string")
              }

          case c => out.append(c); loop(i + 1)
        }

    loop(start + 1)
  }

  /** A YAML flow list that opens and closes on one line. */
  private def flowList(n: Int, value: String): Parsed[Vector[String]] = {
    val len = value.length

    def skipBlanks(from: Int): Int = {
      var j = from
      while (j < len && (value.charAt(j) == ' ' || value.charAt(j) == '\t')) j += 1
      j
    }

    def item(j: Int): Parsed[(String, Int)] =
      value.charAt(j) match {
        case q @ ('"' | '\'') => quotedAt(n, value, j, q)
        case '[' | '{'        => Left(n -> "nested lists and maps are not supported")
        case c if Unsupported.contains(c) && c != '>' && c != '|' =>
          Left(n -> Unsupported(c))
        case _ =>
          var end = j
          while (end < len && value.charAt(end) != ',' && value.charAt(end) != ']') end += 1
          if (end >= len) Left(n -> "a flow list is not closed on its line")
          else {
            val plain = yamlTrim(value.substring(j, end))
            if (plain.isEmpty) Left(n -> "a flow list has an empty item")
            else if (CommentStart.findFirstIn(plain).isDefined)
              Left(n -> "a flow list cannot hold a comment; it must close on its line")
            else if (plain.exists(c => c == '[' || c == '{' || c == '}'))
              Left(n -> "nested lists and maps are not supported")
            else
              plainProblem(plain, inList = true) match {
                case None    => Right((plain, end))
                case Some(p) => Left(n -> p)
              }
          }
      }

    @annotation.tailrec
    def step(i: Int, items: Vector[String]): Parsed[Vector[String]] = {
      val j = skipBlanks(i)
      if (j >= len) Left(n -> "a flow list is not closed on its line")
      else if (value.charAt(j) == ']') {
        if (items.isEmpty) trailing(n, value.substring(j + 1)).map(_ => Vector.empty)
        else Left(n -> "a flow list has an empty item")
      } else
        item(j) match {
          case Left(e) => Left(e)
          case Right((v, after)) =>
            val more = items :+ v
            val a    = skipBlanks(after)
            if (a < len && value.charAt(a) == ',') step(a + 1, more)
            else if (a < len && value.charAt(a) == ']') trailing(n, value.substring(a + 1)).map(_ => more)
            else Left(n -> "expected `,` or `]` in a flow list")
        }
    }

    step(1, Vector.empty)
  }
}
