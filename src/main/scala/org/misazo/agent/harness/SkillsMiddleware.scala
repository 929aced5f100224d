package org.misazo.agent.harness

import org.misazo.agent.graph.middleware.{ AgentMiddleware, MiddlewareId, ModelContext, PromptSection }
import org.misazo.annotation.Experimental
import org.misazo.types.Result

/**
 * Discover [[Skill]]s from conventionally laid-out folders on some [[FileBackend]] and list them each model call, so the
 * model knows they exist and can open one when a task calls for it.
 *
 * Sources are scanned in order, the highest-precedence last, so a later skill with the same name replaces an earlier
 * one. At most [[maxSkills]] of those that survive the shadowing are listed, only as many as fit in
 * [[maxSectionTokens]], and at most [[maxScanned]] entries are looked at across all sources. Every document it declines
 * to use goes into the middleware's [[Report]], keyed by its path: a `SKILL.md` that will not parse, one the backend
 * refused to give over, one shadowed by a later source, one pushed out by the caps, or a source it stopped looking in.
 *
 * What the model sees is the list, not the files: the name, the one-line `description` (clipped to
 * [[maxDescriptionChars]], marked), and the path it can read with read_file.
 *
 * @note
 *   the cut skills stay cut: anything over [[maxSkills]] or [[maxScanned]] is reported, never listed. [[maxScanned]]
 *   counts every entry a source holds, folder or not.
 *
 * Experimental.
 *
 * @param sources
 *   directories to scan, in precedence order — the last wins on a name collision
 * @param backend
 *   the filesystem to read from
 * @param maxSkills
 *   at most this many skills are listed; at least 1
 * @param maxDescriptionChars
 *   descriptions on the list are clipped to this many characters, marking the clip; at least 1
 * @param maxSectionTokens
 *   tokens the listing section may add to the prompt, whole entries only; at least 1
 * @param maxScanned
 *   entries looked at across all sources in one pass; at least 1
 * @param maxCachedRuns
 *   how many runs keep their discovery between calls
 */
@Experimental
final class SkillsMiddleware(
  val sources: Vector[VPath],
  val backend: FileBackend,
  val maxSkills: Int = SkillsMiddleware.DefaultMaxSkills,
  val maxDescriptionChars: Int = SkillsMiddleware.DefaultMaxDescriptionChars,
  val maxSectionTokens: Int = SkillsMiddleware.DefaultMaxSectionTokens,
  val maxScanned: Int = SkillsMiddleware.DefaultMaxScanned,
  val maxCachedRuns: Int = SkillsMiddleware.DefaultMaxCachedRuns,
  override val id: MiddlewareId = MiddlewareId("skills")
) extends AgentMiddleware {
  require(maxSkills >= 1, s"SkillsMiddleware: maxSkills must be at least 1, was $maxSkills")
  require(
    maxDescriptionChars >= 1,
    s"SkillsMiddleware: maxDescriptionChars must be at least 1, was $maxDescriptionChars"
  )
  require(
    maxSectionTokens >= 1,
    s"SkillsMiddleware: maxSectionTokens must be at least 1, was $maxSectionTokens"
  )
  require(maxScanned >= 1, s"SkillsMiddleware: maxScanned must be at least 1, was $maxScanned")

  // Whatever the backend declares it writes.
  override def writes: Set[org.misazo.agent.graph.StateKey[?, ?]] = backend.writes

  private val documents: RunDocuments[Vector[Skill]] =
    // Discovery results are cached per run, for up to maxCachedRuns runs.
    new RunDocuments[Vector[Skill]](id, maxCachedRuns)((ctx, report) => discover(ctx, report))

  private[harness] def cachedRuns: Int = documents.cached

  /** The skills listed for the run — the model's list, in scan order. */
  def skills(context: ModelContext): Result[Vector[Skill]] = documents(context).map(_.value)

  override def promptSections(context: ModelContext): Result[Vector[PromptSection]] =
    documents.sections(context)

  /** The bounded, loss-reporting discovery pass behind [[RunDocuments]]. */
  private def discover(ctx: FileContext, report: Report): Result[(Vector[Skill], Option[String])] =
    candidates(ctx, report).flatMap { found =>
      // Per source and in order, the highest-precedence last: the last occurrence of a name wins whole.
      val last   = found.zipWithIndex.groupMapReduce(_._1.name)(_._2)(math.max)
      val kept   = found.zipWithIndex.flatMap { case (skill, index) =>
        if (last(skill.name) == index) Some(skill)
        else {
          report.add(
            DocumentIssue(
              skill.path,
              DocumentIssue.Kind.Shadowed,
              None,
              "replaced by a later source's skill of the same name"
            )
          )
          None
        }
      }
      val section  = new SectionText(PromptSection.charsFor(maxSectionTokens))
      val listed   = Vector.newBuilder[Skill]
      // Computed once. If the guide alone exceeds the budget, no entry is listed and every kept
      // skill is reported as over maxSectionTokens.
      val fits     = section.addWhole(SkillsMiddleware.Guide)
      var count    = 0
      kept.foreach { skill =>
        // The count is checked before the budget, so skills past maxSkills are reported even if
        // their entries would fit.
        if (count >= maxSkills)
          report.add(
            DocumentIssue(skill.path, DocumentIssue.Kind.NotListed, None, s"over maxSkills of $maxSkills")
          )
        else if (fits && section.addWhole(entry(skill))) {
          listed += skill
          count += 1
        } else
          report.add(
            DocumentIssue(skill.path, DocumentIssue.Kind.NotListed, None, s"over maxSectionTokens of $maxSectionTokens")
          )
      }
      val skills  = listed.result()
      // An empty listing adds no section.
      val sectionText = if (skills.nonEmpty) Some(section.text) else None
      Right((skills, sectionText))
    }

  /** One listing entry: description clipped (marked) to keep the list cheap, then the path to open it by. */
  private def entry(skill: Skill): String = {
    // Trimmed and flattened to one line before clipping, so the clip counts the characters that
    // are shown.
    val description = DocumentText.clipMarked(DocumentText.oneLine(skill.description.trim), maxDescriptionChars)
    // Leading newline so each entry starts its own line after the guide.
    s"\n- ${skill.name}: $description (${VPath.value(skill.path)})"
  }

  /**
   * Every skill the sources offer, in source order, deduped later. A missing source is skipped, one the backend refuses
   * is reported, and any other error fails the pass.
   */
  private def candidates(ctx: FileContext, report: Report): Result[Vector[Skill]] =
    sources.foldLeft[Result[(Vector[Skill], Int)]](Right((Vector.empty, 0))) { case (acc, source) =>
      acc.flatMap { case (skills, scanned) =>
        // Remaining scan budget across sources. With maxScanned 100 and a first source of 60
        // entries, the second source is listed with room 40.
        val room = maxScanned - scanned
        if (room <= 0) {
          report.add(
            DocumentIssue(source, DocumentIssue.Kind.NotScanned, None, s"over maxScanned of $maxScanned")
          )
          Right((skills, scanned))
        } else
          backend.ls(source, room, ctx) match {
            // A source that does not exist is silent. Any other refusal is reported, and errors
            // that are not refusals fail the whole pass.
            case Left(refused: BackendRefused) if refused.kind == BackendRefused.Kind.NotFound =>
              Right((skills, scanned)) // nothing on this source: no issue at all
            case Left(refused: BackendRefused)                                               =>
              // Present but closed to us: report it and move on — this source contributes nothing.
              report.add(SkillsMiddleware.unreadable(source, refused))
              Right((skills, scanned))
            case Left(error)                                                                  => Left(error)
            case Right(listing)                                                               =>
              // A truncated listing is still used; only the entries it returned are searched for
              // skills.
              if (listing.truncated)
                report.add(
                  DocumentIssue(
                    source,
                    DocumentIssue.Kind.NotScanned,
                    None,
                    s"more entries than maxScanned of $maxScanned"
                  )
                )
              val folders = listing.items.filter(_.isDirectory)
              // Stops at the first Left, discarding skills found so far in this pass.
              folders.foldLeft[Result[Vector[Skill]]](Right(skills)) { case (acc2, folder) =>
                acc2.flatMap { found =>
                  skillAt(folder.path, ctx, report).map(found ++ _)
                }
              }.map((_, scanned + listing.items.size))
          }
      }
    }.map(_._1)

  /** The skill inside a folder, if it has a readable document that parses; otherwise it reports and gives way. */
  private def skillAt(folder: VPath, ctx: FileContext, report: Report): Result[Option[Skill]] =
    VPath./(folder)(Skill.FileName) match {
      case Left(_)     => Right(None) // a name that is not a path is no skill, not a reason to stop
      case Right(path) =>
        DocumentText.read(backend, path, Skill.MaxFrontmatterChars, ctx, SkillsMiddleware.closesFrontmatter()) match {
          case Left(refused: BackendRefused) =>
            report.add(SkillsMiddleware.unreadable(path, refused))
            Right(None)
          case Left(error)                   => Left(error)
          // No SKILL.md in the folder: skipped without an issue.
          case Right(None)                   => Right(None) // a folder with no skill in it is not malformed
          case Right(Some(read))             =>
            // Whether the read stopped early and whether its last line was cut are passed on for
            // the parser to judge.
            Skill.fromLines(path, Text.lines(read.text), !read.cut, read.lastLineCut) match {
              case Right(skill)                        => Right(Some(skill))
              // Only format errors are reported and skipped; any other error fails the pass.
              case Left(SkillFormatError(_, l, why))   =>
                report.add(DocumentIssue(path, DocumentIssue.Kind.Malformed, Some(l), why))
                Right(None)
              case Left(other)                         => Left(other)
            }
        }
    }

}

@Experimental
object SkillsMiddleware {

  /** Default cap on the skills listed. */
  val DefaultMaxSkills: Int = 20

  /** Default cap on each skill's description on the list, in characters. */
  val DefaultMaxDescriptionChars: Int = 256

  /** Default token budget of the listing section. */
  val DefaultMaxSectionTokens: Int = 1500

  /** Default cap on the entries looked at across a pass. */
  val DefaultMaxScanned: Int = 100

  /** Default number of runs whose discovery is held. */
  val DefaultMaxCachedRuns: Int = 64

  private[harness] val Guide: String =
    "Skills are available. Each is a folder with a SKILL.md file of instructions. When a task matches a " +
      "skill's description, read its SKILL.md with read_file before you start, and follow it; read the other " +
      "files it names, by paths relative to its folder, the same way. The skills:"

  /**
   * The line predicate ending a SKILL.md read once the frontmatter is over: at a first line that is not a fence
   * (a leading BOM ignored), or at the second fence.
   */
  private def closesFrontmatter(): String => Boolean = {
    // Counters live in the closure, so each read needs a fresh predicate; sharing one across files
    // would carry the counts over.
    var seen   = 0
    var fences = 0
    line =>
      seen += 1
      // The BOM is stripped only on the first line, where it can appear.
      val fence = Frontmatter.fence(if (seen == 1) line.stripPrefix("\ufeff") else line) == "---"
      if (fence) fences += 1
      (seen == 1 && !fence) || fences >= 2
  }

  private def unreadable(path: VPath, refused: BackendRefused): DocumentIssue =
    DocumentIssue(path, DocumentIssue.Kind.Unreadable, None, s"the backend refused it (${refused.kind})")

}
