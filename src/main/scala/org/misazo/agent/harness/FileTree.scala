package org.misazo.agent.harness

import java.util.regex.Pattern

import org.misazo.types.Result

/**
 * The file-tree operations that are identical whichever way the tree is stored.
 *
 * Keeping them in one place means every store gives the same answer, and the
 * same error, for the same tree.
 *
 * A tree is a `Map` from path to file. Nothing here mutates, and nothing holds
 * state, so these are plain functions over an immutable map.
 */
private[harness] object FileTree {

  /** The ceilings a persisted tree is validated against. */
  final case class Bounds(maxFiles: Int, maxEntryBytes: Long, maxTotalBytes: Long)

  /**
   * Checks a file tree against the invariants every other part of this package
   * leans on: no file at the root, no file larger than its limit, no binary
   * content, no file that is also a directory, and no more files or bytes in all
   * than `bounds` allows.
   *
   * `isDirectory` infers a directory from a path that is a prefix of another, so
   * a file at `/a` beside a file at `/a/b` would make `/a` both a file and a
   * directory.
   *
   * @param operation what was being done with the tree, for the error.
   * @param all       the tree to check.
   * @param bounds    the limits on file count and size.
   * @return it, unchanged, if it passes;
   *         [[BackendRefused.Kind.Corrupt]] naming the first file that does not.
   */
  def validated(operation: String, all: Map[VPath, FileEntry], bounds: Bounds): Result[Map[VPath, FileEntry]] = {
    // The file count is checked before any file is walked, so an oversized tree is refused without
    // measuring its contents.
    if (all.size > bounds.maxFiles) {
      return Left(
        corrupt(
          operation,
          None,
          s"holds ${all.size} files, more than the limit of ${bounds.maxFiles}; delete some"
        )
      )
    }

    // Short-circuiting on the first path that fails is deliberate: the error is
    // diagnostic — name a file, say why, repair by hand — and a list of fifty
    // corrupt files helps no one more than the first.
    val entries = all.iterator
    // The JSON size of every path and content counted so far, in a Long so that summing many files
    // cannot overflow an Int.
    var total   = 0L
    var problem = Option.empty[BackendRefused]
    while (problem.isEmpty && entries.hasNext) {
      val (path, entry) = entries.next()
      // Lazy, so the parent chain is walked only if the binary check passes, and it stops at the
      // first stored ancestor.
      val ancestors     = Iterator.iterate(VPath.parent(path))(_.flatMap(VPath.parent)).takeWhile(_.isDefined).flatten
      if (path == VPath.root) {
        problem = Some(corrupt(operation, Some(path), "holds a file at the root, which is always a directory"))
      } else if (
        Text.jsonBytesOver(entry.content, math.min(bounds.maxEntryBytes, bounds.maxTotalBytes - total))
      ) {
        // The threshold is the smaller of the per-file limit and what the total has left, so it
        // shrinks as files are counted. With maxEntryBytes 100, maxTotalBytes 250 and 200 already
        // counted, content over 50 bytes lands here, which is why the message names both limits.
        problem = Some(
          corrupt(
            operation,
            Some(path),
            s"is larger than the limit of ${bounds.maxEntryBytes} bytes a file, ${bounds.maxTotalBytes} in all"
          )
        )
      } else {
        // The path counts towards the total as well as the content.
        total += Text.jsonBytes(VPath.value(path)) + Text.jsonBytes(entry.content)
        // This check comes after the path's bytes are added, so a path can push the total past its
        // limit even when its content fit the remaining budget.
        problem = (
          Text.binaryReason(entry.content).map(corrupt(operation, Some(path), _))
            // A stored file that is an ancestor of this path would be both a file
            // and a directory.
            .orElse(
              ancestors
                .find(all.contains)
                .map(file => corrupt(operation, Some(file), s"is both a file and a directory (${VPath.value(path)} is beneath it)"))
            )
            .orElse(
              Option.when(total > bounds.maxTotalBytes)(
                corrupt(operation, Some(path), s"takes the files past their limit of ${bounds.maxTotalBytes} bytes")
              )
            )
        )
      }
    }
    // On success the same map comes back, so callers can chain this without copying.
    problem.toLeft(all)
  }

  /**
   * With no path the error blames the whole store. With a path it names that file and suggests
   * deleting it.
   */
  def corrupt(operation: String, path: Option[VPath], problem: String): BackendRefused =
    path.fold(
      BackendRefused(operation, "files", s"the stored files are corrupt: $problem", BackendRefused.Kind.Corrupt)
    )(p =>
      BackendRefused.at(
        operation,
        p,
        s"the stored files are corrupt: $problem; delete it to repair them",
        BackendRefused.Kind.Corrupt
      )
    )

  /**
   * A directory is never stored; it is whatever a file lives beneath. This is the
   * whole reason "a file sits where a directory is expected" comes up at all.
   */
  def isDirectory(all: Map[VPath, FileEntry], path: VPath): Boolean =
    // The root counts as a directory even when the tree is empty. The p != path guard keeps a file
    // from making itself a directory.
    path == VPath.root || all.keysIterator.exists(p => p != path && VPath.isWithin(p)(path))

  /** The file at `path`, or the answer to why there is none: it is a directory, or it is absent. */
  def fileOf(operation: String, all: Map[VPath, FileEntry], path: VPath): Result[FileEntry] =
    all.get(path) match {
      case Some(entry)                     => Right(entry)
      case None if isDirectory(all, path)  => Left(BackendRefused.at(operation, path, "is a directory"))
      case None                            => Left(BackendRefused.notFound(operation, path))
    }

  /**
   * Whether a file may be created or overwritten at `path`, refusing the things
   * that cannot be represented rather than silently replacing one: the root, a
   * path that already holds a directory, and a path beneath a file.
   */
  def writable(operation: String, all: Map[VPath, FileEntry], path: VPath): Result[Unit] = {
    val ancestors = Iterator.iterate(VPath.parent(path))(_.flatMap(VPath.parent)).takeWhile(_.isDefined).flatten
    if (path == VPath.root) Left(BackendRefused.at(operation, path, "is the root directory"))
    else if (!all.contains(path) && isDirectory(all, path))
      Left(BackendRefused.at(operation, path, "is a directory"))
    // A file sitting where a directory is expected would make that directory's
    // contents unreachable.
    else if (ancestors.exists(all.contains))
      Left(BackendRefused.at(operation, path, "is beneath a file"))
    else Right(())
  }

  /**
   * Whether the file at `path` may be erased.
   *
   * A directory is not a file, and the message has to say so rather than report
   * that nothing is there.
   */
  def deletable(all: Map[VPath, FileEntry], path: VPath): Result[Unit] =
    if (all.contains(path)) Right(())
    else if (isDirectory(all, path))
      Left(BackendRefused.at("delete", path, "is a directory; delete the files in it"))
    else Left(BackendRefused.notFound("delete", path))

  /**
   * The direct children of a directory.
   *
   * The size reported for a child that is itself a directory is 0 rather than the
   * total of what it holds.
   */
  def ls(all: Map[VPath, FileEntry], path: VPath, limit: Int): Result[Listing[FileInfo]] =
    for {
      _ <- Text.checkLimitAt("ls", path, limit)
      // The root always passes as a directory, so listing it on an empty tree gives an empty
      // listing rather than not-found.
      _ <- if (all.contains(path)) Left(BackendRefused.notADirectory("ls", path))
      else if (isDirectory(all, path)) Right(())
      else Left(BackendRefused.notFound("ls", path))
    } yield {
      // The same child directory can arrive from several files beneath it, so
      // dedup keeps whichever comes first.
      val children = all.toVector
        .flatMap { case (file, entry) =>
          // An empty relative path is the directory itself, which is not its own child.
          VPath.relativeTo(file)(path).filter(_.nonEmpty).flatMap { rel =>
            // The child is the first segment of the path below the directory.
            VPath./(path)(rel.takeWhile(_ != '/')).toOption.map { child =>
              // Anything left after the first segment means the child holds further files, so it
              // is a directory.
              val isDir = rel.contains('/')
              (child, if (isDir) None else Some(entry))
            }
          }
        }
        .distinctBy(_._1)
        .sortBy(_._1)
      // Lazy, so an early exit never builds the rest.
      Listing.of(
        children.iterator.map {
          case (child, None)        => FileInfo(child, isDirectory = true, size = 0L, modified = None)
          case (child, Some(entry)) =>
            // The size shown here is UTF-8 bytes, not the JSON bytes the limits in validated are
            // measured in.
            FileInfo(child, isDirectory = false, size = Text.utf8Bytes(entry.content), modified = Some(entry.modified))
        },
        limit
      )
    }

  /** The lines of a file from `offset` onwards. */
  def read(all: Map[VPath, FileEntry], path: VPath, offset: Int, limit: Int): Result[FileLines] =
    for {
      _     <- Text.checkLimitAt("read", path, limit)
      _     <- Either.cond(offset >= 0, (), BackendRefused.at("read", path, s"offset must be >= 0, was $offset"))
      entry <- fileOf("read", all, path)
    } yield {
      val lines = Text.lines(entry.content)
      // The full line count is returned alongside the page, whatever offset and limit select.
      FileLines(Text.page(lines, offset, limit), offset, lines.size)
    }

  /** The sorted paths under `under` that `accept` lets through. */
  private def within(all: Map[VPath, FileEntry], under: VPath, accept: VPath => Boolean): Vector[VPath] =
    // Sorted so find and search list paths in the same order every time.
    all.keysIterator.filter(p => VPath.isWithin(p)(under) && accept(p)).toVector.sorted

  /** The files under `under` whose whole path `accept` lets through. */
  def find(
    all: Map[VPath, FileEntry],
    under: VPath,
    accept: VPath => Boolean,
    limit: Int
  ): Result[Listing[VPath]] =
    // The walk is over in memory and there is no I/O error to report, but the
    // argument deserves the same answer here as everywhere else.
    Text.checkLimitAt("glob", under, limit).map(_ => Listing.of(within(all, under, accept).iterator, limit))

  /** Every line under `under` that `regex` finds a match on. */
  def search(
    all: Map[VPath, FileEntry],
    under: VPath,
    regex: Pattern,
    accept: VPath => Boolean,
    limit: Int
  ): Result[Listing[GrepMatch]] =
    Text.checkLimitAt("grep", under, limit).flatMap { _ =>
      Text.interruptibly("grep") {
        // all(p) cannot fail, because p comes from the map's own keys.
        val matches = within(all, under, accept).iterator
          .flatMap(p => Text.matches(p, all(p).content, regex))
        Right(Listing.of(matches, limit))
      }
    }

}
