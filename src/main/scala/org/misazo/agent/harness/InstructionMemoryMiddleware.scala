package org.misazo.agent.harness

import org.misazo.agent.graph.StateKey
import org.misazo.agent.graph.middleware.{ AgentMiddleware, MiddlewareId, ModelContext, PromptSection }
import org.misazo.annotation.Experimental
import org.misazo.types.Result

/**
 * Gives the model the project's instruction files (such as `/AGENTS.md`), read through a
 * [[FileBackend]], as one pinned prompt section on every model call.
 *
 * Files are added in order, each under a heading naming its path. Each is kept to
 * `maxFileTokens` and all of them together to `maxTotalTokens`; what does not fit is cut with a
 * marker, and every cut or omitted file is reported as a [[DocumentIssue]]. A missing file is
 * skipped in silence; one the backend refuses is reported as unreadable. The section is read once
 * per run and kept for up to `maxCachedRuns` runs.
 *
 * @param paths          the instruction files, in the order they are shown
 * @param backend        the file system they are read from
 * @param maxFileTokens  tokens one file may add; at least 1
 * @param maxTotalTokens tokens the whole section may add; at least 1
 * @param maxCachedRuns  how many runs keep their read between calls; at least 1
 */
@Experimental
final class InstructionMemoryMiddleware(
  val paths: Vector[VPath],
  val backend: FileBackend,
  val maxFileTokens: Int = InstructionMemoryMiddleware.DefaultMaxFileTokens,
  val maxTotalTokens: Int = InstructionMemoryMiddleware.DefaultMaxTotalTokens,
  val maxCachedRuns: Int = InstructionMemoryMiddleware.DefaultMaxCachedRuns,
  override val id: MiddlewareId = MiddlewareId("instructions")
) extends AgentMiddleware {
  require(maxFileTokens >= 1, s"InstructionMemoryMiddleware: maxFileTokens must be at least 1, was $maxFileTokens")
  require(maxTotalTokens >= 1, s"InstructionMemoryMiddleware: maxTotalTokens must be at least 1, was $maxTotalTokens")

  // Whatever the backend declares it writes.
  override def writes: Set[StateKey[?, ?]] = backend.writes

  // The files shown are cached with their section, so a run reads them once.
  private val documents = new RunDocuments[Vector[VPath]](id, maxCachedRuns)((ctx, report) => load(ctx, report))

  override def promptSections(context: ModelContext): Result[Vector[PromptSection]] = documents.sections(context)

  import InstructionMemoryMiddleware.Marker

  /** Reads every file within its bounds, reporting what was cut, left out or refused. */
  private def load(ctx: FileContext, report: Report): Result[(Vector[VPath], Option[String])] = {
    val section = new SectionText(PromptSection.charsFor(maxTotalTokens))
    paths
      .foldLeft[Result[Vector[VPath]]](Right(Vector.empty)) { (acc, path) =>
        acc.flatMap { shown =>
          DocumentText.read(backend, path, PromptSection.charsFor(maxFileTokens), ctx) match {
            case Left(refused: BackendRefused) =>
              report.add(DocumentIssue(path, DocumentIssue.Kind.Unreadable, None, s"the backend refused it (${refused.kind})"))
              Right(shown)
            case Left(error)                                    => Left(error)
            case Right(None)                                    => Right(shown)
            case Right(Some(read)) if read.text.trim.isEmpty    => Right(shown)
            case Right(Some(read))                              =>
              val heading = s"${if (section.isEmpty) "" else "\n\n"}Instructions from ${VPath.value(path)}:\n"
              val text    = heading + read.text
              val total   = s"over maxTotalTokens of $maxTotalTokens"
              // The file's own cut marker is dropped when the section cuts it again.
              section.addCut(if (read.cut) text + Marker else text, heading.length, Marker, Some(text)) match {
                case None =>
                  report.add(DocumentIssue(path, DocumentIssue.Kind.NotListed, None, total))
                  Right(shown)
                case Some(cut) =>
                  if (cut || read.cut) {
                    val why = if (read.cut) s"longer than maxFileTokens of $maxFileTokens" else total
                    report.add(DocumentIssue(path, DocumentIssue.Kind.Cut, None, why))
                  }
                  Right(shown :+ path)
              }
          }
        }
      }
      .map(shown => (shown, Option.when(shown.nonEmpty)(section.text)))
  }
}

@Experimental
object InstructionMemoryMiddleware {

  /** Default token budget of one instruction file. */
  val DefaultMaxFileTokens: Int = 4000

  /** Default token budget of the whole instructions section. */
  val DefaultMaxTotalTokens: Int = 8000

  /** Default number of runs whose read is held. */
  val DefaultMaxCachedRuns: Int = 64

  /** Ends a file the section shows only in part. */
  private val Marker = "\n[... the rest of this file is cut]"
}
