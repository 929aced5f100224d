/*
 * Builds seven agent tools over a FileBackend (list, read, write, edit, delete, glob and grep),
 * each with a JSON schema, hints, argument validation, the resources it reads or changes and, for
 * the three that change files, locks. The model's JSON is decoded into a private argument case
 * class, checked by the validation, and the handler parses the path again, calls the backend and
 * turns its Result into a ToolOutcome. Every text handed back goes through Bounded, which caps
 * plain text, measures error messages by their JSON-escaped width, and packs listings one item per
 * line with a trailer and a cut note. FileToolLimits supplies those bounds and rejects values
 * below its minimums. One Suite captures one backend and one limits value that all seven tools
 * share.
 */
package org.misazo.agent.harness

import org.misazo.agent.graph.StateUpdate
import org.misazo.agent.graph.tool.{ Glob => GlobPattern, _ }
import org.misazo.annotation.Experimental
import org.misazo.error.{ LLMError, ValidationError }
import org.misazo.toolapi._
import org.misazo.types.Result
import upickle.default._

/** Bounds on what the file tools read and return. */
@Experimental
final case class FileToolLimits private (readLimit: Int, maxLineChars: Int, maxResults: Int, maxResultChars: Int) {
  /**
   * Each with-method goes through the companion's apply, so a changed copy passes the same require
   * checks; withMaxResultChars(100), for example, throws because 100 is below MinResultChars.
   */
  def withReadLimit(n: Int): FileToolLimits      = FileToolLimits(n, maxLineChars, maxResults, maxResultChars)
  def withMaxLineChars(n: Int): FileToolLimits   = FileToolLimits(readLimit, n, maxResults, maxResultChars)
  def withMaxResults(n: Int): FileToolLimits     = FileToolLimits(readLimit, maxLineChars, n, maxResultChars)
  def withMaxResultChars(n: Int): FileToolLimits = FileToolLimits(readLimit, maxLineChars, maxResults, n)
}

object FileToolLimits {

  /** The smallest result bound accepted. */
  val MinResultChars: Int = 256

  /**
   * All defaults: 2000 lines per read, 2000 chars per line, 500 results and 40000 result chars.
   */
  val default: FileToolLimits = apply()

  def apply(
    readLimit: Int = 2000,
    maxLineChars: Int = 2000,
    maxResults: Int = 500,
    maxResultChars: Int = 40000
  ): FileToolLimits = {
    // These checks throw IllegalArgumentException when the limits are built, not later when a tool
    // is called.
    require(readLimit >= 1, s"readLimit must be at least 1, was $readLimit")
    require(maxLineChars >= 1, s"maxLineChars must be at least 1, was $maxLineChars")
    require(maxResults >= 1, s"maxResults must be at least 1, was $maxResults")
    // The floor keeps Bounded.body positive. At 256 the cut note "[output cut at 256 characters]"
    // is 30 chars, so body is 256 - 129 - 31 = 96, and readLineChars is max(1, min(maxLineChars,
    // 96 - 64)) = 32.
    require(maxResultChars >= MinResultChars, s"maxResultChars must be at least $MinResultChars, was $maxResultChars")
    new FileToolLimits(readLimit, maxLineChars, maxResults, maxResultChars)
  }
}

/**
 * The harness's file tools over a [[FileBackend]]: `ls`, `read_file`, `write_file`,
 * `edit_file`, `delete`, `glob` and `grep`.
 *
 * Each declares its hints and the resources it touches; the writing tools take their
 * locks from the backend.
 */
@Experimental
object FileTools {

  /**
   * Tool names as the model sees them; Glob and Grep are also passed to Text.checkPattern to say
   * which kind of pattern is being checked.
   */
  val Ls        = "ls"
  val ReadFile  = "read_file"
  val WriteFile = "write_file"
  val EditFile  = "edit_file"
  val Delete    = "delete"
  val Glob      = "glob"
  val Grep      = "grep"

  /** The names of all seven tools. */
  val Names: Vector[String] = Vector(Ls, ReadFile, WriteFile, EditFile, Delete, Glob, Grep)

  /** Build all seven over `backend`. */
  def apply(backend: FileBackend, limits: FileToolLimits = FileToolLimits.default): Vector[AgentTool[_]] =
    // A new Suite per call, so each returned vector closes over its own backend and limits.
    new Suite(backend, limits).all

  // ===== arguments =====

  private final case class LsArgs(path: Option[String] = None) derives ReadWriter

  private final case class ReadArgs(path: String, offset: Option[Int] = None, limit: Option[Int] = None)
      derives ReadWriter

  private final case class WriteArgs(path: String, content: String) derives ReadWriter

  private final case class EditArgs(path: String, old_string: String, new_string: String, replace_all: Option[Boolean] = None)
      derives ReadWriter

  private final case class DeleteArgs(path: String) derives ReadWriter

  private final case class GlobArgs(pattern: String, path: Option[String] = None) derives ReadWriter

  private final case class GrepArgs(pattern: String, path: Option[String] = None, include: Option[String] = None)
      derives ReadWriter

  // ===== hints =====

  private val readOnly: ToolHints =
    // Listing and searching change nothing, so repeating them is harmless and they declare no
    // locks.
    ToolHints(readOnly = true, destructive = false, idempotent = true, openWorld = false)

  private val writing: ToolHints =
    // Write and delete replace or remove content, hence destructive; running the same write twice
    // leaves the same file.
    ToolHints(readOnly = false, destructive = true, idempotent = true, openWorld = false)

  /** An edit is not idempotent: applying it again finds its `old_string` gone. */
  private val editing: ToolHints = writing.withIdempotent(false)

  /** Appended to the descriptions of the tools that read or change a file's content. */
  private val SnapshotNote: String =
    "A read in the same message as a write may not see that write: to read what you " +
      "wrote, read it in a later message."

  // ===== validation =====

  private def pathOf(s: String): Result[VPath] =
    // VPath's own message already names the path, so its "path: " prefix is dropped before
    // ValidationError adds the field name again, and a hint with an example absolute path is
    // appended.
    VPath(s).left.map(e =>
      ValidationError("path", e.message.stripPrefix("path: ") + "; use an absolute path such as /src/main.scala")
    )

  /**
   * A missing optional path means the root directory.
   */
  private def pathOr(s: Option[String]): Result[VPath] = s.fold[Result[VPath]](Right(VPath.root))(pathOf)

  /** A pattern scoped to `path`'s subtree. */
  private def beneath(path: VPath, rest: String): String =
    if (path == VPath.root) s"/$rest" else s"${VPath.value(path)}/$rest"

  /** What a search reads: the directory itself and the envelope of paths beneath it. */
  private def searched(root: VPath, envelope: String): Vector[ToolResource] = Vector(
    ToolResource(Operation.Read, VPath.value(root)),
    ToolResource(Operation.Read, envelope)
  )

  /** The schema of an optional argument: the model writes `null` when it has nothing to say. */
  private def nullable[A](schema: SchemaDefinition[A]): NullableSchema[A] =
    Schema.nullable(schema)

  /**
   * Gathers every failing argument so that one error lists them all; an empty list of problems is
   * success.
   */
  private def checked(problems: Seq[Option[String]]): Result[Unit] = {
    val found = problems.flatten
    if (found.isEmpty) Right(())
    else Left(ValidationError("arguments", found.toList))
  }

  // ===== the tools =====

  private final class Suite(backend: FileBackend, limits: FileToolLimits) {

    /**
     * A path that fails to parse still maps to one fixed key rather than to no locks.
     */
    private def locksOf(path: String): Set[LockKey] =
      VPath(path).fold(_ => Set(LockKey("")), backend.locks)

    // ----- rendering -----

    private def text(s: String): ToolOutcome = ToolOutcome.Success(ToolContent.Json(ujson.Str(Bounded.cap(s, limits.maxResultChars))))

    /** A backend refusal carries its message to the model, bounded. */
    private def failed(error: LLMError): ToolOutcome = BackendRefused.toolOutcome(error) match {
      // Only an Error outcome has its message bounded again; any other outcome from BackendRefused
      // passes through unchanged.
      case ToolOutcome.Error(message) => ToolOutcome.Error(Bounded.error(message, limits.maxResultChars))
      case other                      => other
    }

    /**
     * Reports a path that fails to parse inside a handler, bounded by JSON-escaped width like
     * backend errors.
     */
    private def argError(error: LLMError): ToolOutcome = ToolOutcome.Error(Bounded.error(error.message, limits.maxResultChars))

    /**
     * On success the backend's StateUpdate rides along with the text so that the change reaches
     * graph state; render runs only on a Right.
     */
    private def mutated[A](result: Result[(A, StateUpdate)])(render: A => String): ToolOutcome =
      result.fold(
        failed,
        { case (a, update) => ToolOutcome.Success(ToolContent.Json(ujson.Str(Bounded.cap(render(a), limits.maxResultChars))), update) }
      )

    // ----- the bounds speak -----

    private def stopped(listing: Listing[_]): Option[String] =
      // Tells the two truncation causes apart. With maxResults 500, a truncated listing of 500
      // items hit this tool's own bound; one of 120 items stopped at a bound inside the backend.
      Option.when(listing.truncated) {
        if (listing.items.size >= limits.maxResults)
          s"(stopped at ${limits.maxResults} results; narrow the path or pattern)"
        else
          "(the search stopped early, at a bound of the backend; there may be more: narrow the path or pattern)"
      }

    // ----- ls -----

    private val ls = {
      // Validation and resources each parse the path on their own; a path that fails to parse
      // declares no resource.
      AgentTool(
        AgentToolSpec[LsArgs](
          Ls,
          s"List the files and directories directly inside a directory. Directories end with /; files show their size. At most ${limits.maxResults} entries.",
          Schema
            .`object`[LsArgs]("ls arguments")
            .withOptionalField("path", nullable(Schema.string("The absolute directory to list; / when null")))
        ).withHints(readOnly)
          .withValidation(a => pathOr(a.path).map(_ => ()))
          .withResources(a => pathOr(a.path).toOption.map(p => ToolResource(Operation.Read, VPath.value(p))).toVector)
      ) { (args, context) =>
        // The handler parses the path again rather than relying on validation having run.
        pathOr(args.path).fold(
          argError,
          path =>
            backend
              .ls(path, limits.maxResults, FileContext(context))
              .fold(
                failed,
                listing =>
                  if (listing.items.isEmpty && !listing.truncated) text(s"${VPath.value(path)} is empty")
                  else
                    text(
                      Bounded.render(
                        listing.items.iterator.map { info =>
                          // A trailing slash marks directories; files carry their byte size.
                          if (info.isDirectory) s"${VPath.value(info.path)}/"
                          else s"${VPath.value(info.path)} (${info.size} bytes)"
                        },
                        stopped(listing),
                        limits.maxResultChars
                      )
                    )
              )
        )
      }
    }

    // ----- read_file -----

    private val readFile = {
      AgentTool(
        AgentToolSpec[ReadArgs](
          ReadFile,
          s"Read a text file. Lines are numbered from 1; `offset` is the line to start at (default 1) and `limit` the most lines to read (default and at most ${limits.readLimit}). Lines longer than ${limits.maxLineChars} characters are cut. $SnapshotNote",
          Schema
            .`object`[ReadArgs]("read_file arguments")
            .withRequiredField("path", Schema.string("The absolute path of the file"))
            .withOptionalField(
              "offset",
              nullable(Schema.integer("The 1-based line to start at; 1 when null").withRange(Some(1)))
            )
            .withOptionalField(
              "limit",
              nullable(Schema.integer(s"The most lines to read; ${limits.readLimit} when null").withRange(Some(1)))
            )
        ).withHints(readOnly)
          .withValidation { a =>
            // Offset and limit are checked only once the path parses, and both of their problems
            // are then reported together.
            pathOf(a.path).flatMap { _ =>
              checked(
                List(
                  a.offset.filter(_ < 1).map(o => s"offset must be at least 1, was $o"),
                  a.limit.filter(_ < 1).map(l => s"limit must be at least 1, was $l")
                )
              )
            }
          }
          .withResources(a => pathOf(a.path).toOption.map(p => ToolResource(Operation.Read, VPath.value(p))).toVector)
      ) { (args, context) =>
        pathOf(args.path).fold(
          argError,
          path => {
            // The model counts lines from 1 and the backend from 0, and a limit above readLimit is
            // lowered to it: offset 10 with limit 5000 becomes backend.read(path, 9, 2000) under
            // the defaults.
            val offset = args.offset.getOrElse(1)
            val limit  = math.min(args.limit.getOrElse(limits.readLimit), limits.readLimit)
            backend.read(path, offset - 1, limit, FileContext(context)).fold(failed, lines => readResult(path, lines))
          }
        )
      }
    }

    /** The bound on one line of read_file output: maxLineChars, but small enough to fit the result. */
    private def readLineChars: Int = math.max(1, math.min(limits.maxLineChars, Bounded.body(limits.maxResultChars) - 64))

    private def readResult(path: VPath, lines: FileLines): ToolOutcome =
      // An empty file read from the start is a normal result. Any other empty window means the
      // offset is past the end: a 3-line file read at offset 5 reports "offset 5 is past the end
      // ... which has 3 lines".
      if (lines.totalLines == 0 && lines.offset == 0) text(s"(${VPath.value(path)} is an empty file)")
      else if (lines.lines.isEmpty)
        ToolOutcome.Error(
          Bounded.error(
            s"offset ${lines.offset + 1} is past the end of ${VPath.value(path)}, which has ${lines.totalLines} lines",
            limits.maxResultChars
          )
        )
      else {
        val first = lines.offset + 1

        def footer(shown: Int): Option[String] = {
          val last = lines.offset + shown
          Option.when(last < lines.totalLines)(
            s"(lines $first-$last of ${lines.totalLines}; continue with offset=${last + 1})"
          )
        }

        text(
          Bounded.render(
            lines.lines.iterator.zipWithIndex.map { case (s, i) =>
              // Line numbers are right-aligned to six columns and followed by a tab, and each line
              // is cut to readLineChars so that one long line cannot fill the whole budget.
              f"${first + i}%6d\t${Bounded.line(s, readLineChars)}"
            },
            footer,
            limits.maxResultChars
          )
        )
      }

    // ----- write_file -----

    private val writeFile =
      // Locks come from the backend for the parsed path, and the declared resource is a Write on
      // that path.
      AgentTool(
        AgentToolSpec[WriteArgs](
          WriteFile,
          "Create a text file, or replace a file's whole content. Parent directories are implicit. " + SnapshotNote,
          Schema
            .`object`[WriteArgs]("write_file arguments")
            .withRequiredField("path", Schema.string("The absolute path of the file"))
            .withRequiredField("content", Schema.string("The file's new content"))
        ).withHints(writing)
          .withValidation(a => pathOf(a.path).map(_ => ()))
          .withResources(a => pathOf(a.path).toOption.map(p => ToolResource(Operation.Write, VPath.value(p))).toVector)
          .withLocks(a => locksOf(a.path)),
        backend.writes
      ) { (args, context) =>
        // The backend reports whether the file was new, which picks between Created and Overwrote.
        pathOf(args.path).fold(
          argError,
          path =>
            mutated(backend.write(path, args.content, FileContext(context)))(w =>
              s"${if (w.created) "Created" else "Overwrote"} ${VPath.value(path)} (${w.bytes} bytes)"
            )
        )
      }

    // ----- edit_file -----

    private val editFile =
      // Declared with editing hints because a second application finds old_string gone.
      AgentTool(
        AgentToolSpec[EditArgs](
          EditFile,
          "Replace exact text in a file. `old_string` must occur exactly once, unless `replace_all` is true, which replaces every occurrence. Edits of one file in one message apply in order, each to the result of the one before. " + SnapshotNote,
          Schema
            .`object`[EditArgs]("edit_file arguments")
            .withRequiredField("path", Schema.string("The absolute path of the file"))
            .withRequiredField("old_string", Schema.string("The exact text to replace"))
            .withRequiredField("new_string", Schema.string("The text to put in its place"))
            .withOptionalField("replace_all", nullable(Schema.boolean("Replace every occurrence; false when null")))
        ).withHints(editing)
          .withValidation(a => pathOf(a.path).map(_ => ()))
          .withResources(a => pathOf(a.path).toOption.map(p => ToolResource(Operation.Write, VPath.value(p))).toVector)
          .withLocks(a => locksOf(a.path)),
        backend.writes
      ) { (args, context) =>
        // A null or missing replace_all means only a single occurrence may be replaced.
        pathOf(args.path).fold(
          argError,
          path =>
            mutated(
              backend.edit(path, args.old_string, args.new_string, args.replace_all.getOrElse(false), FileContext(context))
            )(e =>
              s"Edited ${VPath.value(path)}: ${e.replacements} ${if (e.replacements == 1) "replacement" else "replacements"}"
            )
        )
      }

    // ----- delete -----

    private val delete =
      // The resource is declared as a Delete operation, unlike the Write of the other two changing
      // tools.
      AgentTool(
        AgentToolSpec[DeleteArgs](
          Delete,
          "Delete a file. A directory goes when its last file does.",
          Schema
            .`object`[DeleteArgs]("delete arguments")
            .withRequiredField("path", Schema.string("The absolute path of the file"))
        ).withHints(writing)
          .withValidation(a => pathOf(a.path).map(_ => ()))
          .withResources(a => pathOf(a.path).toOption.map(p => ToolResource(Operation.Delete, VPath.value(p))).toVector)
          .withLocks(a => locksOf(a.path)),
        backend.writes
      ) { (args, context) =>
        // The backend reports whether a directory was removed, and the message names it as such.
        pathOf(args.path).fold(
          argError,
          path =>
            mutated(backend.delete(path, FileContext(context)))(d =>
              s"Deleted ${if (d.wasDirectory) "directory " else ""}${VPath.value(path)}"
            )
        )
      }

    // ----- glob -----

    private val glob = {
      // Validation checks the glob before the path, and stops at the first that fails.
      AgentTool(
        AgentToolSpec[GlobArgs](
          Glob,
          s"Find files by a glob matched against their path relative to `path`: * matches within one directory level, ? one character, ** any number of levels (**/*.scala). At most ${limits.maxResults} paths, in path order.",
          Schema
            .`object`[GlobArgs]("glob arguments")
            .withRequiredField("pattern", Schema.string("The glob, relative to path"))
            .withOptionalField("path", nullable(Schema.string("The absolute directory to search; / when null")))
        ).withHints(readOnly)
          .withValidation(a => Text.checkPattern(Glob, a.pattern).flatMap(_ => pathOr(a.path)).map(_ => ()))
          .withResources(a => pathOr(a.path).toOption.toVector.flatMap(p => searched(p, beneath(p, a.pattern))))
      ) { (args, context) =>
        // The pattern goes to the backend as a GlobPattern relative to the directory searched.
        pathOr(args.path).fold(
          argError,
          under =>
            backend
              .glob(GlobPattern(args.pattern), under, limits.maxResults, FileContext(context))
              .fold(
                failed,
                listing =>
                  if (listing.items.isEmpty && !listing.truncated)
                    text(s"No files match ${Text.quoted(args.pattern)} under ${VPath.value(under)}")
                  else
                    text(
                      Bounded.render(
                        listing.items.iterator.map(p => VPath.value(p)),
                        stopped(listing),
                        limits.maxResultChars
                      )
                    )
              )
        )
      }
    }

    // ----- grep -----

    private def grepEnvelope(a: GrepArgs, under: VPath): String = a.include match {
      // With no include, the whole subtree is read.
      case None => beneath(under, "**")
      case Some(include) if !include.contains('/') => beneath(under, s"**/$include")
      case Some(include)                           => beneath(under, include)
    }

    private val grep = {
      AgentTool(
        AgentToolSpec[GrepArgs](
          Grep,
          s"Search the files under `path` for lines matching a regular expression (Java syntax). `include` limits the files searched: a glob such as *.scala matches a file's name, one with a / its path relative to `path`. At most ${limits.maxResults} matching lines, as path:line: text.",
          Schema
            .`object`[GrepArgs]("grep arguments")
            .withRequiredField("pattern", Schema.string("The regular expression"))
            .withOptionalField("path", nullable(Schema.string("The absolute directory to search; / when null")))
            .withOptionalField("include", nullable(Schema.string("A glob limiting the files searched; all when null")))
        ).withHints(readOnly)
          .withValidation { a =>
            // The for over Either stops at the first failure, unlike checked, in this order:
            // regex, include glob, path.
            for {
              _ <- Text.checkPattern(Grep, a.pattern)
              _ <- a.include.fold[Result[Unit]](Right(()))(Text.checkPattern(Glob, _))
              _ <- pathOr(a.path)
            } yield ()
          }
          .withResources(a => pathOr(a.path).toOption.toVector.flatMap(p => searched(p, grepEnvelope(a, p))))
      ) { (args, context) =>
        // Each match line is path:line: text, with the text cut at maxLineChars rather than
        // readLineChars.
        pathOr(args.path).fold(
          argError,
          under =>
            backend
              .grep(args.pattern, under, args.include.map(GlobPattern(_)), limits.maxResults, FileContext(context))
              .fold(
                failed,
                listing =>
                  if (listing.items.isEmpty && !listing.truncated)
                    text(s"No lines match ${Text.quoted(args.pattern)} under ${VPath.value(under)}")
                  else
                    text(
                      Bounded.render(
                        listing.items.iterator.map(m =>
                          s"${VPath.value(m.path)}:${m.line}: ${Bounded.line(m.text, limits.maxLineChars)}"
                        ),
                        stopped(listing),
                        limits.maxResultChars
                      )
                    )
              )
        )
      }
    }

    /**
     * Same order as Names.
     */
    val all: Vector[AgentTool[_]] =
      Vector(ls, readFile, writeFile, editFile, delete, glob, grep)
  }
}

/** Bounds on the text the file tools hand back to the model. */
private[harness] object Bounded {

  /** The first `n` chars of `s`, never splitting a surrogate pair. */
  private def prefix(s: String, n: Int): String =
    // If the cut would leave a lone high surrogate it is dropped as well, so "a😀" cut at 2 gives
    // "a".
    if (s.length <= n) s
    else if (n <= 0) ""
    else if (Character.isHighSurrogate(s.charAt(n - 1))) s.substring(0, n - 1)
    else s.substring(0, n)

  /**
   * The note is added after max chars, so a cut line is longer than max by the length of the note.
   */
  def line(s: String, max: Int): String =
    if (s.length <= max) s
    else prefix(s, max) + s" [... line cut at $max characters]"

  private def cutNote(max: Int): String = s"[output cut at $max characters]"

  /**
   * The prefix leaves room for a newline and the note, so the result is at most max: at 40000 the
   * note is 32 chars and the prefix 39967.
   */
  def cap(s: String, max: Int): String =
    if (s.length <= max) s
    else {
      val note = cutNote(max)
      prefix(s, max - note.length - 1) + "\n" + note
    }

  /** How many chars `c` takes once escaped in a JSON string. */
  private def escapedWidth(c: Char): Int =
    if (c == '"' || c == '\\' || c == '\n' || c == '\r' || c == '\t' || c == '\b' || c == '\f') 2
    else if (c >= ' ' && !Character.isSurrogate(c)) 1
    else 6

  /** The escaped length of `s`, counted only until it passes `max`. */
  private def escapedLength(s: String, max: Int): Int = {
    // Stops once the total passes max, which is enough for the callers' comparison and avoids
    // scanning a long message to its end.
    var total = 0
    var i     = 0
    while (i < s.length && total <= max) {
      val (w, n) = escapedAt(s, i)
      total += w
      i += n
    }
    total
  }

  /** The escaped width and char count of the code point at `at`; a whole surrogate pair is kept as is. */
  private def escapedAt(s: String, at: Int): (Int, Int) =
    // A valid pair is counted as two chars and consumed whole, so neither escapedLength nor
    // escapedPrefix ever splits it.
    if (Character.isHighSurrogate(s.charAt(at)) && at + 1 < s.length && Character.isLowSurrogate(s.charAt(at + 1))) (2, 2)
    else (escapedWidth(s.charAt(at)), 1)

  /** The longest prefix of `s` whose escaped length is at most `max`. */
  private def escapedPrefix(s: String, max: Int): String = {
    // Stops at the first code point that would push the escaped width past max.
    var total = 0
    var i     = 0
    var done  = false
    while (!done && i < s.length) {
      val (w, n) = escapedAt(s, i)
      if (total + w > max) done = true
      else {
        total += w
        i += n
      }
    }
    s.substring(0, i)
  }

  /** The length of an error result's JSON around its message. */
  private val ErrorEnvelope: Int = ujson.Obj("error" -> "").render().length

  /**
   * The budget leaves room for the {"error":""} wrapper. A message that does not fit is cut so
   * that its escaped prefix plus the escaped note fits: at max 256 the budget is 244, the note
   * with its escaped newline takes 32, and 212 is left for the message.
   */
  def error(message: String, max: Int): String = {
    val budget = max - ErrorEnvelope
    if (escapedLength(message, budget) <= budget) message
    else {
      val note = "\n" + cutNote(max)
      escapedPrefix(message, budget - escapedLength(note, budget)) + note
    }
  }

  /**
   * Trailers are cut to this length in render, and body reserves exactly this much room for them.
   */
  private val TrailerChars: Int = 128

  /** The room for items, leaving space for a trailer and the cut note. */
  def body(max: Int): Int = max - (TrailerChars + 1) - (cutNote(max).length + 1)

  /**
   * Adapts a fixed trailer to the form that takes the number of items shown.
   */
  def render(items: Iterator[String], trailer: Option[String], max: Int): String =
    render(items, (_: Int) => trailer, max)

  /** Items one per line within the budget, then the trailer for the number shown, then a cut note if any were cut. */
  def render(items: Iterator[String], trailer: Int => Option[String], max: Int): String = {
    // The budget excludes the trailer, the cut note and their two newlines, so the output never
    // exceeds max.
    val budget = body(max)
    val out    = new java.lang.StringBuilder
    var cut    = false
    var shown  = 0
    while (!cut && items.hasNext) {
      val item = items.next()
      // No separator before the first item.
      val sep  = if (out.length == 0) 0 else 1
      val room = budget - out.length - sep
      if (item.length <= room) {
        if (sep == 1) out.append('\n')
        out.append(item)
        shown += 1
      } else {
        // The item that overflows is added as a partial prefix when there is room, but is not
        // counted in shown, so a footer counts only whole items.
        if (room > 0) {
          if (sep == 1) out.append('\n')
          out.append(prefix(item, room))
        }
        cut = true
      }
    }
    // The trailer comes after the items and before the cut note, cut to TrailerChars.
    trailer(shown).foreach(t => out.append('\n').append(prefix(t, TrailerChars)))
    if (cut) out.append('\n').append(cutNote(max))
    out.toString
  }
}
