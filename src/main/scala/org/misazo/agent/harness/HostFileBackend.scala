package org.misazo.agent.harness

import org.misazo.agent.graph.tool.LockKey
import org.misazo.agent.graph.{ GraphError, ReplayGuard, ReplaySupport, StateCheck, StateKey, StateUpdate }
import org.misazo.annotation.Experimental
import org.misazo.error.{ CancelledError, LLMError, NonRecoverableError, ProcessingError, ValidationError }
import org.misazo.types.{ Result, TryOps }
import org.misazo.util.Hex
import upickle.default.ReadWriter

import java.io.{ ByteArrayOutputStream, InterruptedIOException }
import java.nio.ByteBuffer
import java.nio.channels.{
  ClosedByInterruptException,
  FileChannel,
  FileLock,
  FileLockInterruptionException,
  ReadableByteChannel
}
import java.nio.charset.{ CharacterCodingException, CodingErrorAction, StandardCharsets }
import java.nio.file._
import java.nio.file.attribute._
import java.security.{ MessageDigest, SecureRandom }
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.{ LockSupport, ReentrantLock }
import java.util.regex.Pattern
import scala.jdk.CollectionConverters._
import scala.util.matching.Regex
import scala.util.{ Failure, Success, Try, Using }

/**
 * A [[FileBackend]] on a directory of the host's file system.
 *
 * Every path is resolved beneath the root component by component, refusing symbolic links, hard-linked files, other
 * file systems mounted inside the root, names Windows would read as another name, the backend's own scratch names and
 * names that are not an entry's own (8.3 short names). Reads are bounded by `maxFileBytes`, listings and searches by
 * the `maxScanEntries` entries they read. Writes, edits and deletes are guarded by the content they were planned
 * against, rechecked under a lock just before the effect; a write goes through a temporary file moved atomically into
 * place, keeping the permissions of the file it replaces.
 *
 * Opening takes a lock file per root in `lockDirectory`, so two backends never hold the same root, or one root inside
 * another, at once; `close` releases it once the operations in flight have finished.
 */
@Experimental
final class HostFileBackend private (
  val root: Path,
  val maxFileBytes: Long,
  val maxScanEntries: Int,
  held: HostFileBackend.RootLocks.Held,
  rootStamp: HostFileBackend.Stamp,
  stampOf: Path => HostFileBackend.Stamp,
  fileSystemId: Path => String,
  mountsBeneath: Path => Result[Vector[Path]],
  countsLinks: Boolean,
  openDirectory: Path => DirectoryStream[Path],
  canonical: Path => Path,
  move: (Path, Path) => Unit,
  contendedReplace: Boolean
) extends FileBackend
    with AutoCloseable {

  import HostFileBackend._

  val replaySupport: ReplaySupport = ReplaySupport.Verifiable
  /**
   * Effects change only host files, never graph state; every result carries StateUpdate.empty.
   */
  override val writes              = Set.empty[StateKey[_, _]]

  // One lock per root, named by the root's identity beneath the backends' shared lock root.
  private val rootLock: LockKey =
    (FileBackend.LockRoot / "host") / digestOf(rootStamp.identity).take(16)

  /**
   * Every path of one root maps to the same lock, so effects on a root are serialized whatever
   * path they touch.
   */
  override def locks(path: VPath): Set[LockKey] = Set(rootLock)

  private val directoryCheck = StateCheck.of("d")
  private val effectLock     = new ReentrantLock()
  private val lifecycle      = new Object
  private var closed         = false
  private var inFlight       = 0
  private var released       = false

  override def close(): Unit = {
    // Close does not wait: new work is refused at once, and the root's locks are released by the last operation in
    // flight, or here when there is none.
    val release = lifecycle.synchronized {
      closed = true
      val now = inFlight == 0 && !released
      if (now) released = true
      now
    }
    if (release) held.release()
  }

  private def whileOpen[A](operation: String, path: VPath)(body: => Result[A]): Result[A] = {
    val admitted = lifecycle.synchronized {
      if (!closed) inFlight += 1
      !closed
    }
    // A refused call took no slot, so it opens no Lease and never decrements inFlight.
    if (!admitted) Left(BackendRefused.at(operation, path, "the backend is closed"))
    else
      // The Lease closes even when body throws, so a failed operation still lets close release the
      // root.
      Using.resource(new Lease) { _ =>
        body
      }
  }

  private final class Lease extends AutoCloseable {
    override def close(): Unit = {
      val release = lifecycle.synchronized {
        inFlight -= 1
        // released makes the last Lease and close agree on which of them releases the locks.
        val now = closed && inFlight == 0 && !released
        if (now) released = true
        now
      }
      if (release) held.release()
    }
  }

  private def refused(operation: String, path: VPath, reason: String): Left[BackendRefused, Nothing] =
    Left(BackendRefused.at(operation, path, reason))

  // Where link counts cannot be read, every file counts as singly linked.
  private def linkCount(p: Path): Int =
    // unix:nlink is read as an Int. This is reached only when countsLinks was established at open.
    if (countsLinks) Files.getAttribute(p, "unix:nlink", LinkOption.NOFOLLOW_LINKS).asInstanceOf[Int]
    else 1

  // The root's identity is fixed at open; any other identity now refuses the operation.
  private def rootIntact(operation: String, path: VPath): Result[Unit] =
    // Reading the stamp can throw, for a root removed for example, and that refuses the operation
    // rather than failing it.
    Try(this.stampOf(root) == rootStamp) match {
      case Success(true) => Right(())
      case Success(false) =>
        refused(operation, path, s"the root $root was replaced since it was opened (a mount over it?); reopen it")
      case Failure(e) => refused(operation, path, s"the root $root cannot be checked: $e")
    }

  // Mounts beneath the root are looked up on every operation: one mounted after open makes a file reachable by a
  // second path without changing the root's identity.
  private def unmounted(operation: String, path: VPath): Result[Unit] =
    mountsBeneath(root).flatMap { found =>
      if (found.isEmpty) Right(()) else refused(operation, path, mountedReason(root, found))
    }

  // Another file system reached while descending is one whose names this backend cannot check.
  private def mountedInside(p: Path): Boolean =
    // Existence is checked first, so an absent path is never taken for a foreign mount.
    exists(p) && fileSystemId(p) != rootStamp.fileSystem

  // A symbolic link, a hard-linked file or another file system: a second name for something.
  private def aliased(p: Path): Boolean = isLink(p) || (isFile(p) && linkCount(p) > 1) || mountedInside(p)

  /** Resolve `path` to a real path beneath the root, vetting every component. */
  private def resolve(operation: String, path: VPath): Result[Path] =
    rootIntact(operation, path)
      .flatMap(_ => unmounted(operation, path))
      .flatMap(_ => resolveIn(operation, path))

  private def resolveIn(operation: String, path: VPath): Result[Path] =
    // Name checks run before any file system access.
    if (VPath.segments(path).exists(trailing))
      refused(operation, path, "has a segment ending in a dot or a space, which Windows reads as another name")
    else if (VPath.segments(path).exists(isReserved))
      refused(
        operation,
        path,
        "has a segment named as the backend's temporary files or lock files, which is refused"
      )
    else
      io(operation, path) {
        VPath
          .segments(path)
          .foldLeft(Right(root): Result[Path]) { (acc, segment) =>
            acc.flatMap { parent =>
              val next = parent.resolve(segment)
              // A segment that resolves to more or fewer than one name, such as one holding a
              // separator, is refused even when it stays inside the root.
              if (!next.normalize.startsWith(root) || next.getNameCount != parent.getNameCount + 1)
                refused(operation, path, "resolves outside the root")
              else if (isLink(next))
                refused(operation, path, "is or is beneath a symbolic link, which is refused")
              else if (mountedInside(next))
                refused(
                  operation,
                  path,
                  "is or is beneath another file system mounted inside the root, whose file names are unchecked"
                )
              else Right(next)
            }
          }
          .flatMap { p =>
            if (!p.normalize.startsWith(root))
              refused(operation, path, "resolves outside the root")
            else if (isFile(
                p
              ) && linkCount(p) > 1) refused(operation, path, "has other hard links, which are refused")
            else ownNames(operation, path, p)
          }
      }

  // The segments down to the deepest existing entry must be spelled as those entries' own names, so that an 8.3 short
  // name or another alias the file system resolves is refused.
  private def ownNames(operation: String, path: VPath, p: Path): Result[Path] = {
    // depth counts the names from the root down to the deepest existing entry, p included. For
    // root/a/b/c with a/b existing and c not, depth is 2.
    val depth = Iterator
      .iterate(p)(_.getParent)
      .takeWhile(q => q != null && q.startsWith(root) && q != root)
      .find(exists(_))
      .map(q => root.relativize(q).getNameCount)
      .getOrElse(0)
    if (depth == 0) Right(p)
    else {
      val named   = VPath.segments(path).take(depth)
      // canonical gives the existing part's path as the file system spells it. A name reached
      // through an alias comes back spelled differently from the one given.
      val onDisk  = root.relativize(canonical(root.resolve(named.mkString("/"))))
      val spelled = (0 until onDisk.getNameCount).map(i => onDisk.getName(i).toString).toVector
      // Compared folded, so a difference only in case or Unicode normalization is accepted as the
      // same name.
      if (spelled.map(fold) == named.map(fold)) Right(p)
      else
        refused(
          operation,
          path,
          s"names an entry by a name that is not its own (it is ${spelled.mkString("/", "/", "")}: an 8.3 short name?); use the name a listing shows"
        )
    }
  }

  // Every existing ancestor beneath the root must be a directory.
  private def underDirectories(operation: String, path: VPath, target: Path): Result[Unit] =
    Iterator
      .iterate(target.getParent)(_.getParent)
      .takeWhile(p => p != null && p.startsWith(root) && p != root)
      .find(p => exists(p) && !isDir(p))
      .fold[Result[Unit]](Right(()))(_ => refused(operation, path, "is beneath a file"))

  /** Read without following links, so a link is never taken for what it points at. */
  private def isDir(p: Path): Boolean          = attributesOf(p).exists(_.isDirectory)
  private def isFile(p: Path): Boolean         = attributesOf(p).exists(_.isRegularFile)
  private def isLink(p: Path): Boolean         = attributesOf(p).exists(_.isSymbolicLink)
  private def exists(p: Path): Boolean         = attributesOf(p).isDefined
  private def bounded(p: Path): Option[Array[Byte]] =
    Using.resource(
      FileChannel.open(p, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
    )(channel => readAtMost(channel, maxFileBytes))

  /** Runs a file step and classifies its failures under the operation that met it. An interrupt becomes a
    * cancellation, and a failure that matches no case is converted like any other.
    */
  private def io[A](operation: String, path: VPath)(body: => Result[A]): Result[A] =
    // The narrower cases come first: NoSuchFileException and AccessDeniedException are
    // FileSystemExceptions, and BinaryContent is a CharacterCodingException.
    Try(body) match {
      case Success(result)                        => result
      // An interrupt is a cancellation, not a broken tree; the flag is restored for the caller.
      case Failure(e) if isInterrupt(e)           =>
        Thread.currentThread().interrupt()
        Left(CancelledError(s"$operation ${VPath.value(path)}"))
      case Failure(e: InvalidPathException) =>
        refused(operation, path, s"is not a valid file name on this host: ${e.getReason}")
      case Failure(_: NoSuchFileException)   => Left(BackendRefused.notFound(operation, path))
      case Failure(_: AccessDeniedException) => refused(operation, path, "permission denied")
      case Failure(e: FileSystemException)   => refused(operation, path, Option(e.getReason).getOrElse(e.toString))
      case Failure(_: BinaryContent)         => refused(operation, path, "is binary (it contains NUL); only UTF-8 text is supported")
      case Failure(_: CharacterCodingException) => refused(operation, path, "is not UTF-8 text")
      case failure                           => failure.toResult.flatten
    }

  /** The same classification, for a step already run into a `Try`. */
  private def classified[A](operation: String, path: VPath)(step: Try[A]): Result[A] =
    // step.get rethrows inside io's Try, so a failure already captured gets the same
    // classification.
    io(operation, path)(Right(step.get))

  /** A regular file's bytes, read within the cap. */
  private def fileBytes(operation: String, path: VPath, p: Path): Result[Array[Byte]] =
    if (!exists(p)) Left(BackendRefused.notFound(operation, path))
    else if (isDir(p)) refused(operation, path, "is a directory")
    else if (!isFile(p)) refused(operation, path, "is not a regular file")
    else
      bounded(p) match {
        case Some(bytes) => Right(bytes)
        case None        => refused(operation, path, s"is larger than the limit of $maxFileBytes bytes")
      }

  private def text(bytes: Array[Byte]): String = {
    // REPORT makes malformed bytes throw instead of being replaced, which io turns into "is not
    // UTF-8 text".
    val decoded = StandardCharsets.UTF_8
      .newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .decode(ByteBuffer.wrap(bytes))
      .toString
    // NUL is legal UTF-8, but a file holding it is treated as binary.
    if (decoded.indexOf(0) >= 0) throw new BinaryContent
    decoded
  }

  // A file's check is its bytes prefixed with 'f', distinct from a directory's and from absence.
  private def fileCheck(bytes: Array[Byte]): StateCheck = StateCheck.of('f'.toByte +: bytes)

  /** The check guarding a planned step: absent stays absent, a directory is only ever a directory, a regular file is
    * its bounded content, and a file too large to read is identified by a checksum streamed in bounded memory.
    */
  private def digest(operation: String, path: VPath, p: Path): Result[StateCheck] =
    // Four kinds of check: absent, the directory check, 'f' plus the bytes, and 'F' plus a
    // checksum. A directory's check ignores its contents.
    if (!exists(p)) Right(StateCheck.absent)
    else if (isDir(p)) Right(directoryCheck)
    else if (!isFile(p)) refused(operation, path, "is not a regular file")
    else
      bounded(p) match {
        case Some(bytes) => Right(fileCheck(bytes))
        case None =>
          // 'F' keeps a streamed checksum apart from the content checks above.
          Right(StateCheck.of(s"F${streamingSha256(p)}"))
      }

  private def streamingSha256(p: Path): String = {
    val digest = MessageDigest.getInstance("SHA-256")
    Using.resource(FileChannel.open(p, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) { channel =>
      // The checksum reads 64 KiB at a time, so a file over the cap is still identified in fixed
      // memory.
      val buffer = ByteBuffer.allocate(64 * 1024)
      while (channel.read(buffer) >= 0) {
        buffer.flip()
        digest.update(buffer)
        buffer.clear()
      }
    }
    Hex.of(digest.digest())
  }
  /** Write through a temporary in the same directory, so the rename is atomic and the file is never seen half-written.
    * The temporary is removed unless it was moved into place.
    *
    * A replacement keeps the old file's permissions, so an edit does not widen who may read the file. Missing parent
    * directories are created first and removed again when the write fails.
    */
  private def atomicWrite(
    operation: String,
    path: VPath,
    target: Path,
    bytes: Array[Byte],
    before: StateCheck
  ): Result[Unit] =
    // Permissions are checked before any directory is made, so a refusal leaves nothing behind.
    Kept.of(target) match {
      case Left(reason) => refused(operation, path, reason)
      case Right(kept)  =>
        // Removes the directories this write made, newest first.
        def undo(made: Vector[Path]): Unit =
          made.reverseIterator.foreach(d => Try(Files.deleteIfExists(d)))

        // Only directories known not to exist are created, oldest first.
        val missing = Iterator
          .iterate(target.getParent)(_.getParent)
          .takeWhile(d => d != null && d.startsWith(root) && d != root && !exists(d))
          .toVector
          .reverse
        val (made, parents) = createParents(missing, d => Files.createDirectory(d))
        val written: Result[Unit] = classified(operation, path)(parents).flatMap { _ =>
          // A sibling of the target keeps the rename within one directory. The name matches
          // Temporary, so listings hide it and no path may name it.
          val temp    = target.resolveSibling(s".llm4s-${java.util.UUID.randomUUID()}.tmp")
          // CREATE_NEW is atomic against another entry already bearing this generated name.
          val options = java.util.Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
          val attempt =
            // Permission refusals from applyTo come back as Some(reason) before any byte is
            // written. The content is written only when applyTo gave None.
            Using(FileChannel.open(temp, options, kept.toSeq.flatMap(_.createAttributes): _*)) { channel =>
              kept.fold[Either[String, Unit]](Right(()))(_.applyTo(temp)).left.toOption.orElse {
                val buffer = ByteBuffer.wrap(bytes)
                // A channel write may take fewer bytes than offered, so it is repeated until the
                // buffer is drained.
                while (buffer.hasRemaining) channel.write(buffer)
                // The data and metadata are forced to disk before the rename, so the name never
                // points at content still unwritten.
                channel.force(true)
                None
              }
            }.flatMap[Option[String]] {
              // The move is attempted only once the temporary is complete. Its failures,
              // ChangedWhileReplacing included, stay in the Try.
              case None    => Try(replace(operation, path, temp, target, before)).map(_ => None)
              case refusal => Success(refusal)
            }
          // Any outcome but a completed move removes the temporary. After a move the temporary no
          // longer exists under its name.
          if (attempt != Success(None)) Try(Files.deleteIfExists(temp))
          attempt match {
            case Success(None)         => Right(())
            case Success(Some(reason)) => refused(operation, path, reason)
            case Failure(e: ChangedWhileReplacing) =>
              Left(
                GraphError.EffectReplayRefused(
                  s"file.$operation",
                  s"${VPath.value(path)} changed while it was being replaced: it is now ${StateCheck
                      .value(e.now)}, not ${StateCheck.value(before)}"
                )
              )
            case Failure(e) => classified(operation, path)(Failure(e))
          }
        }
        // Directories are removed only when the write failed. deleteIfExists fails on a directory
        // that another writer has filled, and that failure is swallowed, so such a directory
        // stays.
        if (written.isLeft) undo(made)
        written
    }

  private def replace(operation: String, path: VPath, temp: Path, target: Path, before: StateCheck): Unit =
    // Where replacing a file another process holds open is refused, a contended move is retried a bounded number of
    // times while the target still holds the planned content.
    @annotation.tailrec
    def attempt(n: Int): Unit =
      Try(move(temp, target)) match {
        case Success(_) => ()
        case Failure(e) if contendedReplace && contention(e) =>
          Try(digest(operation, path, target)) match {
            // An interrupt met while digesting is rethrown as it is, so io reports a cancellation
            // rather than the move's failure.
            case Failure(interrupt) if isInterrupt(interrupt) => throw interrupt
            // A target that changed is reported as changed, not as contention.
            case Success(Right(now)) if now != before => throw new ChangedWhileReplacing(now)
            // Contention is only retried while the target still holds the planned content. Attempt
            // ten fails with the original error.
            case Success(Right(_)) if n < ReplaceAttempts =>
              // A target this process may not write to is a real denial, not contention.
              // contention also counts AccessDeniedException, so this check tells the two apart.
              if (Files.isWritable(target)) {
                // The pause doubles each attempt up to 50 ms: 2, 4, 8, 16, 32, then 50 ms. With
                // ReplaceAttempts at 10 there are at most ten moves and 262 ms of waiting before
                // the last failure is thrown.
                LockSupport.parkNanos(math.min(50L, 1L << n) * 1_000_000L)
                // parkNanos returns early on interrupt and leaves the flag set. A
                // CancellationException here reaches io, which isInterrupt turns into a
                // cancellation.
                if (Thread.currentThread().isInterrupted)
                  throw new CancellationException(s"$operation ${VPath.value(path)}")
                attempt(n + 1)
              } else throw e
            // A digest that refused or failed reports the move's own failure, not the digest's.
            case Success(Right(_)) | Success(Left(_)) | Failure(_) => throw e
          }
        case Failure(e) => throw e
      }
    attempt(1)

  private def underEffectLock[A](operation: String, path: VPath)(body: => Result[A]): Result[A] =
    // lockInterruptibly clears the interrupt flag when it throws, so the flag is set again before
    // the cancellation is returned.
    Try(effectLock.lockInterruptibly()) match {
      case Failure(_) =>
        Thread.currentThread().interrupt()
        Left(CancelledError(s"$operation ${VPath.value(path)}"))
      // The lock is released after body even when body throws.
      case Success(_) => Using.resource(Unlock(effectLock))(_ => body)
    }

  private def guarded[A: ReadWriter](
    operation: String,
    path: VPath,
    ctx: FileContext
  )(plan: Path => Result[ReplayGuard.Plan[A]]): Result[(A, StateUpdate)] =
    whileOpen(operation, path) {
      // The current check and the plan each resolve the path themselves, so each sees the tree as
      // it is when it runs.
      ReplayGuard
        .verifiable[A](
          ctx.run,
          ctx.effectKey(s"file.$operation", VPath.value(path))
        )(
          resolve(operation, path).flatMap(target => io(operation, path)(digest(operation, path, target)))
        )(
          resolve(operation, path).flatMap(target => io(operation, path) { plan(target) })
        )
        .map(a => (a, StateUpdate.empty))
    }

  /** Refuse when the entry changed between the plan and the act: the recheck and the effect run under the effect
    * lock.
    */
  private def casPlan[A](operation: String, path: VPath)(before: StateCheck, after: StateCheck, presumed: A)(
    effect: Path => Result[A]
  ): ReplayGuard.Plan[A] =
    ReplayGuard.Plan(before, after, presumed) {
      // The path is resolved and digested again under the effect lock. The tree may have changed
      // since planning, and the effect runs only when the check still equals before.
      underEffectLock(operation, path) {
        resolve(operation, path).flatMap { target =>
          io(operation, path) {
            digest(operation, path, target).flatMap { now =>
              if (now == before) effect(target)
              else
                Left(
                  GraphError.EffectReplayRefused(
                    s"file.$operation",
                    s"${VPath.value(path)} changed after it was planned: it is now ${StateCheck.value(now)}, not ${StateCheck.value(before)}"
                  )
                )
            }
          }
        }
      }
    }

  override def write(path: VPath, content: String, ctx: FileContext) =
    guarded[FileWritten]("write", path, ctx) { target =>
      if (path == VPath.root) refused("write", path, "is the root directory")
      else
        Text.binaryReason(content) match {
          case Some(reason) => refused("write", path, reason)
          case None         =>
            if (Text.utf8Bytes(content) > maxFileBytes)
              refused("write", path, s"content is larger than the limit of $maxFileBytes bytes")
            else if (isDir(target)) refused("write", path, "is a directory")
            else {
              val bytes = content.getBytes(StandardCharsets.UTF_8)
              for {
                _ <- underDirectories("write", path, target)
                // An existing file over the cap is guarded by its streamed checksum, so a write
                // may still replace it.
                before <- digest("write", path, target)
              } yield {
                // created is decided at plan time, from whether the target was absent then.
                val outcome = FileWritten(created = before == StateCheck.absent, bytes.length)
                casPlan[FileWritten]("write", path)(
                  before,
                  fileCheck(bytes),
                  outcome
                ) { target =>
                  atomicWrite("write", path, target, bytes, before).map(_ => outcome)
                }
              }
            }
        }
    }

  override def edit(
    path: VPath,
    old: String,
    replacement: String,
    replaceAll: Boolean,
    ctx: FileContext
  ) =
    guarded[FileEdited]("edit", path, ctx) { target =>
      for {
        bytes <- fileBytes("edit", path, target)
        edited <- Text.edited(path, text(bytes), old, replacement, replaceAll, maxFileBytes)
        _ <- {
          // An edit within the cap can grow past it, so the result is checked again.
          if (Text.utf8Bytes(edited._1) > maxFileBytes)
            refused("edit", path, s"the result is larger than the limit of $maxFileBytes bytes")
          else Right(())
        }
        next = edited._1.getBytes(StandardCharsets.UTF_8)
        plan = casPlan[FileEdited]("edit", path)(
          fileCheck(bytes),
          fileCheck(next),
          FileEdited(edited._2)
        ) { target =>
          // The pre-edit check is passed on, so a contended replace compares the target against
          // the content the edit was planned on.
          atomicWrite("edit", path, target, next, fileCheck(bytes)).map(_ => FileEdited(edited._2))
        }
      } yield plan
    }

  override def delete(path: VPath, ctx: FileContext) =
    guarded[FileDeleted]("delete", path, ctx) { target =>
      if (path == VPath.root) refused("delete", path, "is the root directory")
      else if (!exists(target)) Left(BackendRefused.notFound("delete", path))
      else if (isDir(target)) {
        // Emptiness is checked only at plan time, because the directory check does not cover
        // contents.
        if (Using.resource(Files.list(target))(_.findAny().isPresent))
          refused("delete", path, "is a directory that is not empty; delete the files in it")
        else
          Right(
            casPlan[FileDeleted]("delete", path)(
              directoryCheck,
              StateCheck.absent,
              FileDeleted(wasDirectory = true)
            ) { target =>
              Try(Files.delete(target)) match {
                case Success(_)                              => Right(FileDeleted(wasDirectory = true))
                // A directory found not empty at the act was empty when planned, so an entry
                // arrived in between.
                case Failure(_: DirectoryNotEmptyException) =>
                  Left(
                    GraphError.EffectReplayRefused(
                      "file.delete",
                      s"${VPath.value(path)} is no longer empty: an entry was created in it after the delete was planned"
                    )
                  )
                case Failure(e)                             => classified[FileDeleted]("delete", path)(Failure(e))
              }
            }
          )
      } else
        // A file is deleted only when its content still matches what was planned.
        digest("delete", path, target).map { before =>
          casPlan[FileDeleted]("delete", path)(
            before,
            StateCheck.absent,
            FileDeleted(wasDirectory = false)
          ) { target =>
            classified("delete", path)(Try(Files.delete(target))).map(_ => FileDeleted(wasDirectory = false))
          }
        }
    }

  // A name is kept only if it is a valid segment and names this very entry.
  private def roundTrips(dir: Path, name: String, p: Path): Boolean =
    // A name is hidden when VPath would reject or respell it, or when it resolves to an entry
    // other than the one listed.
    VPath("/" + name).exists(VPath.name(_) == name) && Try(dir.resolve(name) == p).getOrElse(false)

  /** The entries of a directory that the backend can act on, sorted by name, reading at most `budget` entries; `None`
    * when the budget ran out. With `walk`, a directory sorts as `name/`, so a walk visits entries in path order.
    *
    * The count is returned so that a walk spends one budget across every directory it reads, not one per directory.
    */
  private def children(dir: Path, budget: Long, walk: Boolean = false): (Option[Vector[(String, Path)]], Long) = {
    val kept = Vector.newBuilder[(String, String, Path)]
    var read = 0L
    Using.resource(openDirectory(dir)) { stream =>
      val entries = stream.iterator()
      // One entry beyond the budget is read so a directory of exactly `budget` entries can be told
      // from a larger one. With budget 3, four entries end with read = 4 and give None, and three
      // entries give Some. Hidden entries spend budget too.
      while (read <= budget && entries.hasNext) {
        if (Thread.currentThread().isInterrupted) throw new CancellationException("interrupted")
        val p = entries.next()
        read += 1L
        if (read <= budget) {
          val name = p.getFileName.toString
          // Hidden entries still count against the budget, because they were read.
          val hidden = !roundTrips(dir, name, p) || trailing(name) || isReserved(name) ||
            aliased(p) || (!isFile(p) && !isDir(p))
          // With walk, "a-b" sorts before "a/" because '-' is below '/'. That matches path order
          // ("a-b" before "a/x"), which a plain "a" before "a-b" would not.
          if (!hidden) kept += ((if (walk && isDir(p)) s"$name/" else name, name, p))
        }
      }
    }
    if (read > budget) (None, read) else (Some(kept.result().sortBy(_._1).map(t => (t._2, t._3))), read)
  }

  override def ls(path: VPath, limit: Int, ctx: FileContext) =
    whileOpen("ls", path) {
      for {
        _ <- Text.checkLimitAt("ls", path, limit)
        dir <- resolve("ls", path)
        listing <- io("ls", path) {
          Text.interruptibly("ls") {
            if (!exists(dir)) Left(BackendRefused.notFound("ls", path))
            else if (!isDir(dir)) Left(BackendRefused.notADirectory("ls", path))
            else
              // The listing is all or nothing: a directory over the budget lists nothing and is
              // marked truncated.
              children(dir, maxScanEntries)._1 match {
                case None          =>
                  // More entries than may be read: an empty listing, marked truncated.
                  Right(Listing[FileInfo](Vector.empty, truncated = true))
                case Some(entries) =>
                  Right(
                    Listing.of(
                      entries.iterator
                        .flatMap { case (name, p) => VPath./(path)(name).toOption.map(p -> _) }
                        .map { case (p, child) =>
                          val directory = isDir(p)
                          FileInfo(
                            child,
                            directory,
                            if (directory) 0L else Files.size(p),
                            Some(Files.getLastModifiedTime(p).toInstant)
                          )
                        },
                      limit
                    )
                  )
              }
          }
        }
      } yield listing
    }

  override def read(path: VPath, offset: Int, limit: Int, ctx: FileContext) =
    whileOpen("read", path) {
      for {
        _ <- Text.checkLimitAt("read", path, limit)
        _ <- Either.cond(offset >= 0, (), BackendRefused.at("read", path, s"offset must be >= 0, was $offset"))
        target <- resolve("read", path)
        lines <- io("read", path)(fileBytes("read", path, target).map(bytes => Text.lines(text(bytes))))
      } yield FileLines(Text.page(lines, offset, limit), offset, lines.size)
    }

  /** The one walk behind `find` and `grep`, so the vetting and the bound are written once.
    *
    * The scan is bounded by a number of entries read rather than of matches: regex cost is caller supplied, and a
    * search that counted only matches could be made to read a tree without end.
    */
  private def walked[A](operation: String, under: VPath, limit: Int)(
    select: Iterator[(VPath, Path)] => Iterator[A]
  ): Result[Listing[A]] =
    whileOpen(operation, under) {
      for {
        _ <- Text.checkLimitAt(operation, under, limit)
        start <- resolve(operation, under)
        listing <- io(operation, under) {
          Text.interruptibly(operation) {
            val walk    = new Walk(start, under)
            val listing = Listing.of(select(walk.files), limit)
            // The listing is built before capped is read. capped only says something after the
            // walk's iterator has been consumed.
            Right(listing.copy(truncated = listing.truncated || walk.capped))
          }
        }
      } yield listing
    }

  /** The files beneath `start`, in path order, reading at most `maxScanEntries` entries in all.
    *
    * One instance per operation: `capped` is only meaningful once `files` has been consumed.
    */
  private final class Walk(start: Path, from: VPath) {
    private var read    = 0L
    private var stopped = false

    /** Whether the budget ran out. */
    def capped: Boolean = stopped

    def files: Iterator[(VPath, Path)] =
      if (isFile(start)) Iterator((from, start))
      else if (isDir(start)) within(start, from)
      else Iterator.empty[(VPath, Path)]

    private def within(dir: Path, at: VPath): Iterator[(VPath, Path)] =
      if (stopped) Iterator.empty
      else {
        // The budget is what is left of maxScanEntries. If the first directory costs 40 of 100,
        // the next is read with 60. The cost includes the entry read past an exhausted budget.
        val (entries, cost) = children(dir, maxScanEntries - read, walk = true)
        read += cost
        entries match {
          case None          =>
            // Once the budget runs out, entries already listed in outer directories yield nothing
            // more, so the walk never resumes past the cap.
            stopped = true
            Iterator.empty
          case Some(entries) =>
            entries.iterator.flatMap { case (s, p) =>
              if (stopped) Iterator.empty[(VPath, Path)]
              else
                // A name that is not a valid segment is skipped.
                VPath./(at)(s).toOption.iterator.flatMap { v =>
                  // A subdirectory is read only when the iterator reaches it, so a consumer that
                  // stops early never pays for the rest of the tree.
                  if (isDir(p)) within(p, v)
                  else if (isFile(p)) Iterator.single((v, p))
                  else Iterator.empty[(VPath, Path)]
                }
            }
        }
      }
  }

  /** Paths, not contents: no file beneath `under` is opened. */
  override def find(under: VPath, accept: VPath => Boolean, limit: Int, ctx: FileContext) =
    walked("glob", under, limit)(_.collect { case (v, p) if accept(v) => v })

  /** `accept` decides which files are searched, `regex` which of their lines match. */
  override def search(
    under: VPath,
    regex: Pattern,
    accept: VPath => Boolean,
    limit: Int,
    ctx: FileContext
  ) =
    walked("grep", under, limit) { files =>
      files
        .filter { case (v, _) => accept(v) }
        // A file too large, not UTF-8 or gone by the time it is read is skipped; other failures abort the search.
        .flatMap { case (v, p) =>
          // bounded gives None for a file over the cap, which skips it. A decoding failure, binary
          // content included, is skipped by unreadableSkipped.
          unreadableSkipped(v)(bounded(p).map(text)).iterator.flatMap { content =>
            Text.matches(
              v,
              content,
              regex
            )
          }
        }
    }

  /** A file seen by the walk can disappear or turn out not to be text before it is read, and that must not fail a
    * search.
    *
    * Only what is incidental to the one file is skipped. A denial or a broken share is about the tree rather than the
    * file, and skipping it would answer "no match" about files that were never seen.
    */
  private def unreadableSkipped[A](path: VPath)(read: => Option[A]): Option[A] =
    Try(read) match {
      case Success(result)                                               => result
      // An interrupt becomes a CancellationException, which io reports as a cancellation.
      case Failure(e) if isInterrupt(e)                                  => throw new CancellationException(e.toString)
      // A file that vanished or is not text is skipped. Both checks precede FileSystemException,
      // of which NoSuchFileException is a subclass.
      case Failure(_: CharacterCodingException | _: NoSuchFileException) => None
      case Failure(_: AccessDeniedException)                             => throw SearchAborted(path, "permission denied")
      case Failure(e: FileSystemException)                               => throw SearchAborted(path, Option(e.getReason).getOrElse(e.toString))
      case Failure(e)                                                    => throw e
    }

}

object HostFileBackend {

  /** A file is read into one array, whose length the JVM keeps a few short of `Int.MaxValue`. */
  val MaxFileBytes: Long = Text.MaxLength.toLong

  val DefaultMaxFileBytes: Long   = 4L * 1024 * 1024
  val DefaultMaxScanEntries: Int  = 100000
  private[harness] val ReplaceAttempts = 10

  /** The backend's own scratch names: a temporary being written, an alias probe and a lock file. */
  private val Temporary: Regex =
    """\.llm4s-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\.tmp""".r
  private val Probe: Regex     =
    """[0-9a-z]{6}-llm4s-probe-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\.probe""".r
  /**
   * 64 hex digits is the length of digestOf's SHA-256 output, which names the lock files.
   */
  private val LockFileName: Regex = """[0-9a-f]{64}\.lock""".r

  /** Names compare by their NFC form, case-folded: the form under which two spellings are taken for one name. */
  private[harness] def fold(name: String): String =
    // Upper-casing before lower-casing folds characters whose case mappings are not one to one.
    // "straße" and "STRASSE" both fold to "strasse".
    java.text.Normalizer
      .normalize(name, java.text.Normalizer.Form.NFC)
      .toUpperCase(java.util.Locale.ROOT)
      .toLowerCase(java.util.Locale.ROOT)

  private def isReserved(name: String): Boolean = {
    // Compared folded, so that no spelling of a scratch name gets through.
    val folded = fold(name)
    // The probe pattern only allows lower case because the name is folded first, although probe
    // prefixes are generated in upper case.
    Temporary.matches(folded) || Probe.matches(folded) || LockFileName.matches(folded)
  }

  /** The entry's attributes without following links; `None` when it does not exist. */
  private[harness] def attributesOf(p: Path): Option[BasicFileAttributes] =
    // Links are not followed, so a link reports itself.
    Try(Files.readAttributes(p, classOf[BasicFileAttributes], LinkOption.NOFOLLOW_LINKS)) match {
      case Failure(_: NoSuchFileException)                        => None
      // On some hosts a path beneath a regular file fails with a general FileSystemException. It
      // counts as absent only when the parent is known to be something other than a directory, and
      // a denial never counts as absent.
      case Failure(e: FileSystemException)
          if !e.isInstanceOf[AccessDeniedException] &&
            Option(p.getParent).exists(q => attributesOf(q).exists(!_.isDirectory)) =>
        // A path beneath something that is not a directory is absent, not a broken tree.
        None
      case Failure(e)                                             => throw e
      case Success(a)                                             => Some(a)
    }

  /**
   * The permissions a replacement keeps from the file it replaces: POSIX permissions with owner and group, an ACL with
   * its owner, and the DOS hidden and system flags.
   */
  private[harness] final class Kept private (
    posix: Option[(java.util.Set[PosixFilePermission], UserPrincipal, GroupPrincipal)],
    acl: Option[(UserPrincipal, java.util.List[AclEntry])],
    dos: Option[(Boolean, Boolean)]
  ) {
    def createAttributes: Seq[FileAttribute[_]] =
      // Only POSIX permissions can be given at creation, so the temporary never exists with wider
      // permissions than the file it replaces. Owner, ACL and DOS flags follow in applyTo.
      posix.map { case (set, _, _) => PosixFilePermissions.asFileAttribute(set) }.toSeq

    def applyTo(temp: Path): Either[String, Unit] =
      Try {
        posix.foreach { case (set, owner, group) =>
          val posixView = Files.getFileAttributeView(
            temp,
            classOf[PosixFileAttributeView],
            LinkOption.NOFOLLOW_LINKS
          )
          posixView.setPermissions(set)
          // Owner and group are set only where they differ.
          if (posixView.readAttributes().owner() != owner) posixView.setOwner(owner)
          if (posixView.readAttributes().group() != group) posixView.setGroup(group)
        }
        acl.foreach { case (owner, entries) =>
          val aclView = Files.getFileAttributeView(
            temp,
            classOf[AclFileAttributeView],
            LinkOption.NOFOLLOW_LINKS
          )
          aclView.setAcl(entries)
          if (aclView.getOwner() != owner) aclView.setOwner(owner)
        }
        dos.foreach { case (hidden, system) =>
          val dosView = Files.getFileAttributeView(
            temp,
            classOf[DosFileAttributeView],
            LinkOption.NOFOLLOW_LINKS
          )
          // Read-only was refused when the permissions were read and is never set here.
          if (hidden) dosView.setHidden(true)
          if (system) dosView.setSystem(true)
        }
        // The POSIX permissions are read back: a file system may accept them without keeping them.
        posix.forall { case (set, owner, group) =>
          val now = Files.readAttributes(temp, classOf[PosixFileAttributes], LinkOption.NOFOLLOW_LINKS)
          now.permissions() == set && now.owner() == owner && now.group() == group
        }
      } match {
        case Success(true)  => Right(())
        case Success(false) => Left("the file system did not keep its permissions on the replacement")
        case Failure(e)     => Left(s"its permissions cannot be kept on the replacement: $e")
      }
  }

  object Kept {

    /** None: nothing is there yet, the plain umask applies. Some: the permissions to keep, read through the attribute
      * views the file system answers. Left: why a replacement cannot keep them.
      */
    def of(target: Path): Either[String, Option[Kept]] =
      Try(attributesOf(target)) match {
        case Failure(e)    => Left(s"its permissions cannot be read: $e")
        case Success(None) => Right(None)
        case Success(Some(_)) =>
          def view[V <: FileAttributeView](c: Class[V]): Option[V] =
            Option(Files.getFileAttributeView(target, c, LinkOption.NOFOLLOW_LINKS))

          Try[Either[String, Option[Kept]]] {
            // 0xe00 is octal 07000, the setuid (04000), setgid (02000) and sticky (01000) bits. A
            // store without a unix view gives no answer and is not refused for it.
            val mode = Try(Files.getAttribute(target, "unix:mode", LinkOption.NOFOLLOW_LINKS))
            val special = mode match {
              case Success(m: Integer) => Some(((m.intValue & 0xe00) != 0))
              case Success(_)          => None
              case Failure(_: UnsupportedOperationException | _: IllegalArgumentException) => None
              case Failure(e) => throw e
            }

            val posix = view(classOf[PosixFileAttributeView]).map { file =>
              val a = file.readAttributes()
              (a.permissions(), a.owner(), a.group())
            }
            val acl = view(classOf[AclFileAttributeView]).map(file => (file.getOwner(), file.getAcl()))
            val dos =
              view(classOf[DosFileAttributeView]).flatMap { file =>
                // A failed DOS read is forgiven only on a POSIX store without user-defined
                // attributes. Anywhere else it refuses the write.
                Try(file.readAttributes()) match {
                  case Success(a) => Some(a)
                  case Failure(_)
                      if posix.isDefined &&
                        !Files.getFileStore(target).supportsFileAttributeView(classOf[UserDefinedFileAttributeView]) =>
                    None
                  case Failure(e) => throw e
                }
              }

            // Refusals are decided before any temporary exists: special bits, read-only, then a
            // store with neither POSIX nor ACL permissions.
            if (special.contains(true))
              Left("has a setuid, setgid or sticky bit, which a replacement cannot keep")
            else if (dos.exists(_.isReadOnly))
              Left("is read-only")
            else if (posix.isEmpty && acl.isEmpty)
              Left("is on a file system whose permissions the backend cannot copy onto a replacement")
            else Right(Some(new Kept(posix, acl, dos.map(a => (a.isHidden, a.isSystem)))))
          } match {
            case Success(kept) => kept
            case Failure(e)    => Left(s"its permissions cannot be read: $e")
          }
      }
  }

  /** Reads at most `max` bytes: `Some` when the end was reached within the bound, `None` when there was more. */
  private[harness] def readAtMost(channel: ReadableByteChannel, max: Long): Option[Array[Byte]] = {
    // With max = 10, an 11-byte file reads 11 bytes and gives None. A 10-byte file reads 10, then
    // -1 on a one-byte limit, and gives Some. An empty file gives Some of an empty array.
    val out    = new ByteArrayOutputStream()
    val buffer = ByteBuffer.allocate(64 * 1024)
    var total  = 0L
    var more   = true
    while (more && total <= max) {
      buffer.clear()
      val remaining = max - total
      // At most one byte beyond the bound is read, enough to tell a file over it.
      buffer.limit(if (remaining >= buffer.capacity) buffer.capacity else (remaining + 1L).toInt)
      val n = channel.read(buffer)
      if (n < 0) {
        more = false
      } else {
        total += n.toLong
        if (total <= max) out.write(buffer.array, 0, n)
      }
    }
    Option.when(total <= max)(out.toByteArray)
  }

  private final class BinaryContent extends CharacterCodingException

  /** Creates known-absent parents from oldest to newest, stopping at the first failure while retaining every success as
    * owned cleanup state. A directory that another actor created meanwhile counts as there, and is not owned.
    */
  private[harness] def createParents(dirs: Vector[Path], mkdir: Path => Unit): (Vector[Path], Try[Unit]) =
    dirs.foldLeft((Vector.empty[Path], Try(()))) {
      // After the first failure the remaining directories are left untouched, and those already
      // made are still returned for cleanup.
      case ((made, Success(())), d) =>
        Try(mkdir(d)) match {
          case Success(()) => (made :+ d, Success(()))
          // A directory made meanwhile by someone else is used but not owned, so a failed write
          // never removes it. A non-directory already there is a failure.
          case Failure(_: FileAlreadyExistsException) if Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS) =>
            (made, Success(()))
          case failure => (made, failure)
        }
      case (state, _) => state
    }

  /** A component that ends in a dot or a space names a different file on Windows than the one shown: the trailing
    * characters are trimmed, so a read of it opens another entry.
    */
  private[harness] def trailing(name: String): Boolean = name.endsWith(".") || name.endsWith(" ")

  /** Opens a backend on `root`, keeping its lock files in `lockDirectory`, which must be outside the root.
    * `allowUncheckedIdentity` accepts a root whose aliases, hard links or mounts cannot be checked.
    */
  def open(
    root: Path,
    lockDirectory: Path,
    maxFileBytes: Long = DefaultMaxFileBytes,
    maxScanEntries: Int = DefaultMaxScanEntries,
    allowUncheckedIdentity: Boolean = false
  ): Result[HostFileBackend] =
    openWith(
      root,
      lockDirectory,
      maxFileBytes,
      maxScanEntries,
      allowUncheckedIdentity
    )

  /** `open` with every host probe replaceable; `pause` is called at named points of the open. */
  private[harness] def openWith(
    root: Path,
    lockDirectory: Path,
    maxFileBytes: Long = DefaultMaxFileBytes,
    maxScanEntries: Int = DefaultMaxScanEntries,
    allowUncheckedIdentity: Boolean = false,
    probe: Path => Result[Vector[String]] = probeAliases,
    countsLinks: Path => Boolean = reportsLinkCounts,
    fileSystemId: Path => String = fileSystemIdOf,
    mountsBeneath: Path => Result[Vector[Path]] = mountPointsBeneath,
    openDirectory: Path => DirectoryStream[Path] = Files.newDirectoryStream(_),
    canonical: Path => Path = _.toRealPath(),
    move: (Path, Path) => Unit = replaceAtomically,
    contendedReplace: Path => Boolean = refusesReplacingOpenFiles,
    pause: String => Unit = _ => ()
  ): Result[HostFileBackend] =
    if (maxFileBytes <= 0L) Left(ValidationError("maxFileBytes", s"must be positive, was $maxFileBytes"))
    else if (maxFileBytes > MaxFileBytes)
      Left(
        ValidationError(
          "maxFileBytes",
          s"must be at most $MaxFileBytes (a file is read into one array), was $maxFileBytes"
        )
      )
    else if (maxScanEntries <= 0)
      Left(ValidationError("maxScanEntries", s"must be positive, was $maxScanEntries"))
    else
      for {
        // Every later check uses the real path, so a root named through a link is judged by what
        // it resolves to.
        real <- Try(root.toRealPath()).toResult.left.map(e => ValidationError("root", s"$root: ${e.message}"))
        _ <- Either.cond(Files.isDirectory(real), (), ValidationError("root", s"$root is not a directory"))
        rootChain <- chainOf(real, "root")
        before <- Try(stampOf(real, fileSystemId)).toResult.left
          .map(e => ValidationError("root", s"$real cannot be identified: ${e.message}"))
        _ <- Right(pause("identified"))
        // The lock directory is checked against the root before it is created, so
        // createDirectories never makes directories inside the root.
        existing <- nearestExisting(lockDirectory)
        existingChain <- chainOf(existing, "lockDirectory")
        _ <- outsideRoot(lockDirectory, existing, existingChain, root, real, rootChain.head)
        locks <- Try {
          Files.createDirectories(lockDirectory)
          lockDirectory.toRealPath()
        }.toResult.left.map(e => ValidationError("lockDirectory", s"$lockDirectory: ${e.message}"))
        locksChain <- chainOf(locks, "lockDirectory")
        // The check is repeated on the created directory's real path, which a link in its name
        // could move.
        _ <- outsideRoot(lockDirectory, locks, locksChain, root, real, rootChain.head)
        _ <- Right(pause("lockDirectory"))
        held <- RootLocks.acquire(real, locks, rootChain)
        backend <- {
          pause("locked")
          // The root is identified again once locked, so a root replaced between identification
          // and locking is refused.
          val built = locked(real, before, fileSystemId)
            .flatMap(stamp => checked(real, stamp, allowUncheckedIdentity, probe, countsLinks, fileSystemId, mountsBeneath))
            .map { case (stamp, mounts, links) =>
              new HostFileBackend(
                real,
                maxFileBytes,
                maxScanEntries,
                held,
                stamp,
                p => stampOf(p, fileSystemId),
                fileSystemId,
                mounts,
                links,
                openDirectory,
                canonical,
                move,
                contendedReplace(real)
              )
            }
          // A refused open gives its locks back.
          built match {
            case Left(error) =>
              held.release()
              Left(error)
            case right => right
          }
        }
      } yield backend

  private def outsideRoot(
    dir: Path,
    resolved: Path,
    chain: Vector[String],
    root: Path,
    real: Path,
    rootIdentity: String
  ): Result[Unit] = {
    val named  = dir.toAbsolutePath.normalize
    // The lock directory is inside the root if any of its ancestors has the root's identity, or if
    // its real or given path lies under the root's real or given path.
    val inside = chain.contains(rootIdentity) || resolved.startsWith(real) || named.startsWith(real) ||
      named.startsWith(root.toAbsolutePath.normalize)
    Either.cond(
      !inside,
      (),
      ValidationError("lockDirectory", s"$dir is inside the root $real; give the backend one outside it")
    )
  }

  // Once its locks are held, the root must still be the directory identified before them.
  private def locked(real: Path, before: Stamp, fileSystemId: Path => String): Result[Stamp] =
    Try((real.toRealPath(), stampOf(real, fileSystemId))).toResult.left
      .map(e => ValidationError("root", s"$real cannot be identified: ${e.message}"))
      .flatMap { case (now, stamp) =>
        // The real path and the stamp must both be unchanged.
        Either.cond(
          now == real && stamp == before,
          stamp,
          ValidationError("root", s"$real was replaced while it was being opened; open it again")
        )
      }

  private def checked(
    real: Path,
    stamp: Stamp,
    allowUncheckedIdentity: Boolean,
    probe: Path => Result[Vector[String]],
    countsLinks: Path => Boolean,
    fileSystemId: Path => String,
    mountsBeneath: Path => Result[Vector[Path]]
  ): Result[(Stamp, Path => Result[Vector[Path]], Boolean)] = {
    // An unreadable mount table is waived along with the other identity checks; mounts found are never waived.
    val mounts: Path => Result[Vector[Path]] = p =>
      mountsBeneath(p) match {
        // Only an unreadable mount table is waived. Mounts that are found are always refused.
        case Left(_) if allowUncheckedIdentity => Right(Vector.empty)
        case other                             => other
      }
    val links = countsLinks(real)
    val aliases: Result[Unit] = probe(real) match {
      case Right(found) if found.isEmpty => Right(())
      case Right(found) =>
        Left(
          ValidationError(
            "root",
            s"$real's file system resolves aliases the backend cannot see: ${found.mkString("; ")}. Use the workspace sandbox's file backend or a StoreFileBackend for it"
          )
        )
      case Left(_) if allowUncheckedIdentity => Right(())
      case Left(error)                       => Left(error)
    }
    for {
      _ <- aliases
      _ <- Either.cond(
        links || allowUncheckedIdentity,
        (),
        ValidationError(
          "root",
          s"$real's file system reports no hard-link counts, so a file with another name cannot be refused; pass allowUncheckedIdentity only if the root has no hard links, or use the workspace sandbox's file backend or a StoreFileBackend"
        )
      )
      found <- mounts(real)
      _ <- Either.cond(found.isEmpty, (), ValidationError("root", mountedReason(real, found)))
      // The root is identified once more after the probes, since the alias probe creates and
      // deletes a file inside it.
      after <- Try(stampOf(real, fileSystemId)).toResult.left
        .map(e => ValidationError("root", s"$real cannot be identified: ${e.message}"))
      _ <- Either.cond(
        after == stamp,
        (),
        ValidationError("root", s"$real was replaced while it was being opened; open it again")
      )
    } yield (stamp, mounts, links)
  }

  private final case class Unlock(lock: ReentrantLock) extends AutoCloseable {
    override def close(): Unit = lock.unlock()
  }

  /** The identity of the opened root and its file system: its file key, or its real path and creation time where the
    * file system gives no key.
    */
  private[harness] final case class Stamp(identity: String, fileSystem: String, created: Option[Long])

  private def stampOf(p: Path, fileSystemId: Path => String): Stamp = {
    val attributes = Files.readAttributes(p, classOf[BasicFileAttributes], LinkOption.NOFOLLOW_LINKS)
    Option(attributes.fileKey) match {
      // With a file key, the creation time is not part of the stamp.
      case Some(key) => Stamp(s"key:$key", fileSystemId(p), None)
      case None      => Stamp(pathIdentity(p), fileSystemId(p), Some(attributes.creationTime.toMillis))
    }
  }

  /** Thrown out of a replacement whose target no longer holds the content it was planned against. */
  private final class ChangedWhileReplacing(val now: StateCheck)
      extends RuntimeException(null, null, false, false)

  /** The NIO failures that mean the thread was interrupted or the operation cancelled. */
  private[harness] def isInterrupt(e: Throwable): Boolean = e match {
    case _: ClosedByInterruptException | _: FileLockInterruptionException | _: InterruptedException |
        _: InterruptedIOException | _: CancellationException =>
      true
    case _ => false
  }

  /** Whether the file system reports hard-link counts. */
  def reportsLinkCounts(root: Path): Boolean =
    root.getFileSystem.supportedFileAttributeViews.contains("unix")

  /** Whether replacing a file that another process holds open can be refused, as on a file system without POSIX
    * attributes.
    */
  def refusesReplacingOpenFiles(root: Path): Boolean =
    !root.getFileSystem.supportedFileAttributeViews.contains("posix")

  private def replaceAtomically(temp: Path, target: Path): Unit =
    Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)

  /** Whether a failed move was refused because another process holds the target. */
  private[harness] def contention(e: Throwable): Boolean = e match {
    // A denial counts as contention here, and replace tells it apart by the target's writability.
    case _: AccessDeniedException => true
    case e: FileSystemException   => Option(e.getReason).exists(_.contains("used by another process"))
    case _                        => false
  }

  /** The identity a file is locked by: its file key, or its folded real path where there is none. */
  private[harness] def identityOf(p: Path): String =
    // Unlike stampOf, this follows links. Chains are built from real paths, and lock files from
    // names generated in the lock directory.
    Option(Files.readAttributes(p, classOf[BasicFileAttributes]).fileKey) match {
      case Some(key) => s"key:$key"
      case None      => pathIdentity(p.toRealPath())
    }

  /** An identity from a path, for file systems that give no file key. */
  private def pathIdentity(p: Path): String =
    // Separators are unified and the path folded, so "C:\Work" and "c:/work" give the same
    // identity "path:c:/work".
    s"path:${fold(p.toString.replace('\\', '/'))}"

  /** The real path of the nearest existing ancestor of `p`, `p` included. */
  private def nearestExisting(p: Path): Result[Path] =
    Try(
      Iterator
        .iterate(p.toAbsolutePath)(_.getParent)
        .takeWhile(_ != null)
        .find(q => Files.exists(q))
        .map(_.toRealPath())
    ).toResult.left
      .map(e => ValidationError("lockDirectory", s"$p: ${e.message}"))
      .flatMap(_.toRight(ValidationError("lockDirectory", s"$p has no existing ancestor")))

  /** The identities of `real` and each of its ancestors, nearest first. */
  private def chainOf(real: Path, field: String): Result[Vector[String]] =
    // Nearest first, so the head is the path's own identity, which outsideRoot and acquire rely
    // on.
    Try(Iterator.iterate(real)(_.getParent).takeWhile(_ != null).map(identityOf).toVector).toResult.left
      .map(e => ValidationError(field, s"$real cannot be identified: ${e.message}"))

  /** An identity for the file system holding `p`: its device where unix attributes are available, else its volume
    * serial number, else its store's name.
    */
  def fileSystemIdOf(p: Path): String =
    if (p.getFileSystem.supportedFileAttributeViews.contains("unix"))
      s"dev:${Files.getAttribute(p, "unix:dev", LinkOption.NOFOLLOW_LINKS)}"
    else {
      val store = Files.getFileStore(p)
      Try(store.getAttribute("volume:vsn"))
        .fold(_ => s"store:${store.name()}", vsn => s"vsn:$vsn")
    }

  /** The roots held by this process. A root is held exclusively through a lock file named by its identity, and each
    * of its ancestors shared, so that one root never opens while it, a directory inside it, or a root containing it is
    * already open, in this process or another.
    */
  private[harness] object RootLocks {
    private final class Entry(
      val channel: FileChannel,
      val lock: FileLock,
      val exclusive: Boolean,
      var holders: Int
    )

    /**
     * Tracks the lock files this process holds, with their holder counts. It is only touched under
     * RootLocks' monitor.
     */
    private val entries = scala.collection.mutable.Map.empty[String, Entry]

    final class Held private[RootLocks] (keys: Vector[String]) {
      private val done = new AtomicBoolean(false)
      def release(): Unit =
        // release may be called from close, from the last Lease and from a refused open. Only the
        // first call releases.
        if (done.compareAndSet(false, true)) {
          RootLocks.synchronized {
            keys.foreach(releaseKey)
          }
        }
    }

    /**
     * Only the last holder releases the file lock and closes the channel.
     */
    private def releaseKey(key: String): Unit =
      entries.get(key).foreach { entry =>
        entry.holders -= 1
        if (entry.holders == 0) {
          entries.remove(key)
          Try(entry.lock.release())
          // Closing its channel gives up the lock; the lock file itself stays.
          Try(entry.channel.close())
        }
      }

    def lockFile(locks: Path, identity: String): Path = locks.resolve(s"${digestOf(identity)}.lock")

    /** The root is locked exclusively and each ancestor shared; when one lock cannot be taken, every lock taken so far
      * is given back.
      */
    def acquire(real: Path, locks: Path, chain: Vector[String]): Result[Held] = {
      val ancestors = Iterator.iterate(real.getParent)(_.getParent).takeWhile(_ != null).toVector
      synchronized {
        val taken = scala.collection.mutable.ArrayBuffer.empty[String]

        val outcome = chain.zipWithIndex.foldLeft[Result[Unit]](Right(())) { case (acc, (identity, i)) =>
          acc.flatMap { _ =>
            val file = lockFile(locks, identity)
            // chain and ancestors are aligned: chain(0) is the root itself and is locked
            // exclusively, and chain(i) belongs to ancestors(i - 1).
            val got  = if (i == 0) exclusive(real, file) else shared(real, ancestors(i - 1), file)
            got.map { key =>
              taken += key
              ()
            }
          }
        }
        outcome match {
          case Right(_) => Right(new Held(taken.toVector))
          case Left(error) =>
            // Every key taken before the failure is given back, shared counts included, so a
            // refused open leaves no holder behind.
            taken.foreach(releaseKey)
            Left(error)
        }
      }
    }

    private def keyOf(file: Path): Result[String] =
      Try {
        // The lock file may already exist from an earlier run. It is kept after release, and its
        // identity is the map's key.
        Try(Files.createFile(file)) match {
          case Success(_)                             => ()
          case Failure(_: FileAlreadyExistsException) => ()
          case Failure(e)                             => throw e
        }
        identityOf(file)
      }.toResult.left.map(e => ProcessingError("host-lock", s"cannot create the lock file $file: ${e.message}"))

    private def opened(file: Path): Result[FileChannel] =
      Try(FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE)).toResult.left
        .map(e => ProcessingError("host-lock", s"cannot open the lock file $file: ${e.message}"))

    private def tryLock(file: Path, channel: FileChannel, shared: Boolean): Result[Option[FileLock]] =
      // tryLock gives null when another process holds an overlapping lock, which becomes None. The
      // region covers the whole file.
      Try(Option(channel.tryLock(0L, Long.MaxValue, shared))) match {
        case Success(lock)                        => Right(lock)
        case Failure(e) =>
          Try(channel.close())
          if (isInterrupt(e)) {
            Thread.currentThread().interrupt()
            Left(CancelledError("open: locking " + file))
          } else Left(ProcessingError("host-lock", s"cannot lock $file: $e"))
      }

    private def exclusive(real: Path, file: Path): Result[String] =
      keyOf(file).flatMap { key =>
        entries.get(key) match {
          case Some(entry) =>
            // An in-process entry is checked before any file lock. Asking the JVM for a lock that
            // overlaps one it already holds throws OverlappingFileLockException instead of
            // answering.
            Left(inUse(real, if (entry.exclusive) HostRootInUse.Conflict.SameRoot else HostRootInUse.Conflict.ContainsOpenRoot))
          case None =>
            opened(file).flatMap { channel =>
              tryLock(file, channel, shared = false).flatMap {
                case Some(lock) =>
                  entries(key) = new Entry(channel, lock, exclusive = true, holders = 1)
                  Right(key)
                case None       =>
                  // A shared lock tells a root open inside this one from this very root open elsewhere.
                  tryLock(file, channel, shared = true).flatMap { probe =>
                    probe.foreach(h => Try(h.release()))
                    Try(channel.close())
                    Left(inUse(real, if (probe.isDefined) HostRootInUse.Conflict.ContainsOpenRoot else HostRootInUse.Conflict.SameRoot))
                  }
              }
            }
        }
      }

    private def shared(real: Path, ancestor: Path, file: Path): Result[String] =
      keyOf(file).flatMap { key =>
        entries.get(key) match {
          // An exclusive in-process entry on an ancestor means that ancestor is itself an open
          // root.
          case Some(entry) if entry.exclusive => Left(within(real, ancestor))
          case Some(entry) =>
            // A shared ancestor lock already held in this process is counted, not taken again. The
            // file lock is released only when holders drops to zero.
            entry.holders += 1
            Right(key)
          case None =>
            opened(file).flatMap { channel =>
              tryLock(file, channel, shared = true).flatMap {
                case Some(lock) =>
                  entries(key) = new Entry(channel, lock, exclusive = false, holders = 1)
                  Right(key)
                case None       =>
                  // A shared lock fails only while some process holds this file exclusively, so
                  // the ancestor is open as a root.
                  Try(channel.close())
                  Left(within(real, ancestor))
              }
            }
        }
      }

    private def inUse(real: Path, conflict: HostRootInUse.Conflict): HostRootInUse =
      HostRootInUse(
        real,
        conflict,
        if (conflict == HostRootInUse.Conflict.SameRoot)
          "another HostFileBackend has it open, in this process or another"
        else
          "another HostFileBackend has a directory inside it open, in this process or another; one file has one writer"
      )

    private def within(real: Path, ancestor: Path): HostRootInUse =
      HostRootInUse(
        real,
        HostRootInUse.Conflict.WithinOpenRoot,
        s"it is inside $ancestor, which another HostFileBackend has open, in this process or another; one file has one writer"
      )
  }

  private[harness] def digestOf(s: String): String =
    // 64 lower-case hex digits. The root's graph lock takes the first 16.
    MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)).map(b => f"${b & 0xff}%02x").mkString

  /** Probes the root's file system for aliases the backend cannot see: 8.3 short names. */
  def probeAliases(root: Path): Result[Vector[String]] = {
    // The prefix is exactly six characters. An 8.3 short name is the first six characters, "~n",
    // and the first three of the extension, so the probe is reached as PREFIX~1.PRO to
    // PREFIX~4.PRO.
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    val prefix   = {
      val random = new SecureRandom()
      Vector.fill(6)(alphabet.charAt(random.nextInt(alphabet.length))).mkString
    }
    probeAliasesWith(root, prefix, p => Files.exists(p), (a, b) => Files.isSameFile(a, b))
  }

  /** Creates a probe file and looks for it under the short names its prefix would be given. A short name already
    * taken by another entry makes the answer unknowable, and is refused.
    */
  private[harness] def probeAliasesWith(
    root: Path,
    prefix: String,
    exists: Path => Boolean,
    isSame: (Path, Path) => Boolean
  ): Result[Vector[String]] = {
    // createFile fails on an existing name, so only a file this probe made is removed.
    val file = root.resolve(s"$prefix-llm4s-probe-${java.util.UUID.randomUUID()}.probe")
    Try(Files.createFile(file)).toResult.left
      .map(e => ValidationError("root", s"$root cannot be probed for file-name aliasing: ${e.message}"))
      .flatMap { _ =>
        val lookups = Try((1 to 4).map { n =>
          val alias   = root.resolve(s"$prefix~$n.PRO")
          val present = exists(alias)
          (present, present && isSame(file, alias))
        })
        // Removal is attempted even when the lookups failed, and a probe file left in the root is
        // reported first.
        val removed = Try(Files.deleteIfExists(file))
        val looked  = lookups.getOrElse(Vector.empty)
        if (removed.isFailure)
          Left(
            ValidationError(
              "root",
              s"$root cannot be probed: the probe file $file could not be removed"
            )
          )
        else if (lookups.isFailure)
          Left(
            ValidationError(
              "root",
              s"$root cannot be probed for 8.3 short names: ${lookups.failed.get}"
            )
          )
        else if (looked.exists { case (present, same) => present && !same })
          Left(
            ValidationError(
              "root",
              s"$root cannot be probed for 8.3 short names: another entry already has the probe's short-name prefix $prefix"
            )
          )
        else if (looked.exists { case (_, same) => same })
          Right(Vector("8.3 short names (a file is also reachable by a generated short name)"))
        else Right(Vector.empty)
      }
  }

  private[harness] def mountedReason(root: Path, found: Vector[Path]): String =
    s"the root $root has file systems mounted beneath it (${found.take(3).mkString(", ")}${
        if (found.size > 3) ", ..." else ""
      }); a mount, a bind mount of the root's own file system included, makes one file reachable by two paths"

  /** The mount points beneath the root, from Linux's mount table. Where there is no readable table, none are known,
    * unless the provider is Linux's, where an unreadable table is refused.
    */
  def mountPointsBeneath(root: Path): Result[Vector[Path]] = {
    val table = Path.of("/proc/self/mountinfo")
    if (!Files.isReadable(table)) {
      // Only the JDK's Linux provider is expected to have this table, so only there does its
      // absence refuse the open.
      if (root.getFileSystem.provider.getClass.getName == "sun.nio.fs.LinuxFileSystemProvider")
        Left(
          ValidationError(
            "root",
            s"$table cannot be read, so mounts beneath $root (a bind mount makes one file two paths) cannot be checked; pass allowUncheckedIdentity only if there are none"
          )
        )
      else Right(Vector.empty)
    } else
      Try(Using.resource(Files.lines(table))(stream => mountPointsIn(stream.iterator.asScala, root))).toResult
  }

  private val Escaped: Regex = """\\([0-7]{3})""".r

  private def unescaped(field: String): String =
    // Octal escapes are decoded: "\040" is 32, a space. quoteReplacement keeps a decoded backslash
    // or dollar literal.
    Escaped.replaceAllIn(field, m => Regex.quoteReplacement(Integer.parseInt(m.group(1), 8).toChar.toString))

  /** The mount table octal-escapes characters such as spaces in its fields; the mount point is the fifth field. */
  private[harness] def mountPointsIn(lines: Iterator[String], root: Path): Vector[Path] =
    // Path.startsWith compares whole names, so /work2 is not beneath /work. A mount on the root
    // itself is allowed.
    lines
      .flatMap { line =>
        val f = line.split(' ')
        // For "36 35 98:0 /a /mnt/x rw", f(4) is "/mnt/x". A line with fewer fields is skipped.
        Option.when(f.length > 4)(Path.of(unescaped(f(4))))
      }
      .filter(m => m.startsWith(root) && m != root)
      .toVector
      .distinct
}

/**
 * Opening a root refused because it, a directory inside it, or a root containing it is already open.
 */
@Experimental
final case class HostRootInUse(root: Path, conflict: HostRootInUse.Conflict, detail: String)
    extends LLMError
    with NonRecoverableError {
  override val message: String = s"$root cannot be opened: $detail"
}

object HostRootInUse {

  /** How the requested root overlaps one that is already open. */
  enum Conflict:
    /** Another open backend is already on the requested directory itself. */
    case SameRoot

    /** The requested directory is inside a root another backend has open. */
    case WithinOpenRoot

    /** The requested directory contains a root another backend has open. */
    case ContainsOpenRoot
}
