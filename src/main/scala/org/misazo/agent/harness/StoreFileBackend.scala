package org.misazo.agent.harness

import org.misazo.agent.graph.{ReplayGuard, StateKey, StateUpdate}
import org.misazo.agent.graph.tool.LockKey
import org.misazo.annotation.Experimental
import org.misazo.types.Result
import upickle.default.ReadWriter

/**
 * A [[FileBackend]] over a [[LongTermStore]], so everything the agent keeps
 * outlives the process.
 *
 * Files are store items keyed by their [[VPath]] in the namespace `path`
 * (default `memories`) of the run's tenant, so directory queries are scoped to
 * that namespace. `writes` is empty: a mutation lives in the store, not in the
 * graph's state.
 *
 * Every `read`/`ls`/`find`/`search` is a full scan of the namespace, and
 * `find`/`search` evaluate the predicate in memory — O(items) per call. The
 * scan is bounded by the store's `maxItems` cap, past which a directory query
 * is refused rather than shown a prefix of the files (see [[all]]). Each
 * mutation is a single read-modify-write of its one file through
 * [[LongTermStore.modify]], and is locked per touched file.
 */
@Experimental
final class StoreFileBackend private (val store: LongTermStore, val path: Vector[String]) extends FileBackend {

  /** A store mutation lives in the store: no state keys are written. */
  val writes: Set[StateKey[?, ?]] = Set.empty

  /** Locks live under a `store` segment of the backend lock root, per namespace path. */
  private val lock: LockKey = FileBackend.LockRoot / "store" / path.mkString("/")

  /**
   * Each file has its own lock under the namespace's lock, so mutations of different files do not
   * share a lock.
   */
  override def locks(file: VPath): Set[LockKey] = Set(lock / file.value)

  private val bounds = FileTree.Bounds(
    store.limits.maxItems,
    store.limits.maxItemBytes,
    store.limits.maxBytes
  )

  /** A file as a store value: its text under `content`. */
  private def file(text: String): ujson.Value = ujson.Obj("content" -> text)

  /** The text of a file value; `None` for a cell written as some other shape. */
  private def content(item: StoreItem): Option[String] =
    // Only an object with exactly a `content` field is a file. An object with extra fields is
    // refused, since rewriting it through `file` would drop them.
    item.value.objOpt
      .filter(_.keySet == Set("content"))
      .flatMap(_.get("content"))
      .flatMap(_.strOpt)

  /**
   * The item listing as a tree, refusing the operation when the namespace
   * holds more items than the store's `maxItems` cap (`more`), when an item's
   * key is not a file path, or when an item is not a file.
   */
  private def filesOf(
    operation: String,
    entries: Vector[StoreEntry],
    more: Boolean
  ): Result[Map[VPath, FileEntry]] =
    // A truncated scan would hide files, so the whole operation is refused rather than answered
    // from part of the namespace.
    if (more)
      Left(
        FileTree.corrupt(
          operation,
          None,
          s"holds more than ${store.limits.maxItems} items; delete some"
        )
      )
    else
      entries
        .foldLeft[Result[Map[VPath, FileEntry]]](Right(Map.empty)) { (acc, e) =>
          acc.flatMap { files =>
            // A key counts as a file only if it parses and its parsed value spells it exactly. A
            // key that parses to a different spelling is refused, so one file never has two keys.
            VPath(e.key).toOption.filter(
              _.value == e.key
            ) match {
              case None =>
                Left(
                  FileTree.corrupt(
                    operation,
                    None,
                    s"holds the item '${Text.quoted(e.key)}', whose key is not a file path"
                  )
                )
              case Some(path) =>
                content(e.item) match {
                  case None =>
                    Left(FileTree.corrupt(operation, Some(path), "is a store item that is not a file"))
                  case Some(text) =>
                    Right(files.updated(path, FileEntry(text, e.item.updated)))
                }
            }
          }
        }
        .flatMap(FileTree.validated(operation, _, bounds))

  /**
   * Every file in the namespace: one scan of at most `maxItems` items; a
   * truncated listing refuses the operation.
   */
  private def all(operation: String, ctx: FileContext): Result[Map[VPath, FileEntry]] =
    store
      .list(namespace(ctx), "", limit = store.limits.maxItems)
      .flatMap(l => filesOf(operation, l.items, l.truncated))

  /**
   * The namespace's files read through the caller's [[StoreView]]. One query
   * at most `maxItems + 1` wide: the extra item is the truncation signal, and
   * is dropped.
   */
  private def viewed(operation: String, view: StoreView): Result[Map[VPath, FileEntry]] = {
    // maxItems + 1 is computed in Long and capped at Int.MaxValue, so a cap of Int.MaxValue cannot
    // overflow to a negative width. With maxItems = 1000, peek is 1001.
    val peek = math.min(store.limits.maxItems.toLong + 1, Int.MaxValue.toLong).toInt
    view
      .withPrefix("", peek)
      .flatMap { es =>
        // Only a 1001st item (for a cap of 1000) can exceed the cap, so its presence alone marks
        // the listing truncated, and it is never used as a file.
        filesOf(operation, es.take(store.limits.maxItems), es.size > store.limits.maxItems)
      }
  }

  /**
   * The tenant comes from each run's config, so runs of different tenants see separate files under
   * the same `path`.
   */
  private def namespace(ctx: FileContext) = Namespace(ctx.run.config.tenantId, path)

  def ls(dir: VPath, limit: Int, ctx: FileContext): Result[Listing[FileInfo]] =
    all("ls", ctx).flatMap(FileTree.ls(_, dir, limit))

  def read(file: VPath, offset: Int, limit: Int, ctx: FileContext): Result[FileLines] =
    all("read", ctx).flatMap(FileTree.read(_, file, offset, limit))

  def find(under: VPath, accept: VPath => Boolean, limit: Int, ctx: FileContext): Result[Listing[VPath]] =
    all("glob", ctx).flatMap(FileTree.find(_, under, accept, limit))

  def search(
    under: VPath,
    regex: java.util.regex.Pattern,
    accept: VPath => Boolean,
    limit: Int,
    ctx: FileContext
  ): Result[Listing[GrepMatch]] =
    all("grep", ctx).flatMap(FileTree.search(_, under, regex, accept, limit))

  /**
   * Mutate one item: a single read-modify-write of the store, run under
   * [[ReplayGuard.transactional]] for the operation's effect key.
   */
  private def guarded[A: ReadWriter](operation: String, file: VPath, ctx: FileContext)(
    change: StoreView => Result[StoreChange[A]]
  ): Result[(A, StateUpdate)] = {
    // The effect key is built from the operation and the file, so each file mutation gets its own
    // key for ReplayGuard.
    val effect = ctx.effectKey(s"file.$operation", file.value)
    ReplayGuard.transactional(ctx.run, effect, store) { token =>
      store.modify(namespace(ctx), file.value, effect, token)(change)
    }.left.map {
      // A refusal that names no file gets the file being changed attached.
      // `Corrupt` is left as it is: it describes the namespace, not this file.
      case r: BackendRefused if r.path.isEmpty && r.kind != BackendRefused.Kind.Corrupt =>
        BackendRefused.at(r.operation, file, r.reason, r.kind)
      case other => other
    }.map((_, StateUpdate.empty))
  }

  /** A refusal of `operation` at `target`, made before any store access. */
  private def refused(operation: String, target: VPath, reason: String): Left[BackendRefused, Nothing] =
    Left(BackendRefused.at(operation, target, reason))

  /**
   * Size and binary checks run before any store access, so a refused write opens no transaction
   * and takes no effect key.
   */
  def write(target: VPath, text: String, ctx: FileContext): Result[(FileWritten, StateUpdate)] =
    (if (Text.oversized(text, store.limits.maxItemBytes))
       refused(
         "write",
         target,
         s"content is larger than the store's item limit of ${store.limits.maxItemBytes} bytes"
       )
     else
       Text.binaryReason(text).fold[Result[Unit]](Right(()))(refused("write", target, _))).flatMap { _ =>
      guarded("write", target, ctx) { view =>
        // The tree is read through the same view the change is applied to, so the writable check
        // and the put share one read-modify-write.
        viewed("write", view).flatMap { files =>
          FileTree.writable("write", files, target).map { _ =>
            // `created` reflects the item at `target` as seen inside this modify, not an earlier
            // read.
            StoreChange.Put(file(text), FileWritten(created = view.current.isEmpty, bytes = Text.utf8Bytes(text)))
          }
        }
      }
    }

  def edit(
    target: VPath,
    old: String,
    replacement: String,
    replaceAll: Boolean,
    ctx: FileContext
  ): Result[(FileEdited, StateUpdate)] =
    guarded("edit", target, ctx) { view =>
      viewed("edit", view).flatMap { files =>
        FileTree.writable("edit", files, target).flatMap { _ =>
          FileTree.fileOf("edit", files, target).flatMap { node =>
            // The edited text must itself fit in a store item.
            Text.edited(target, node.content, old, replacement, replaceAll, store.limits.maxItemBytes).map {
              edited => StoreChange.Put(file(edited._1), FileEdited(edited._2))
            }
          }
        }
      }
    }

  def delete(target: VPath, ctx: FileContext): Result[(FileDeleted, StateUpdate)] =
    guarded("delete", target, ctx) { view =>
      view.current match {
        case Some(_) => Right(StoreChange.Remove(FileDeleted(wasDirectory = false)))
        // Nothing lives at `target` itself: a directory still has content and
        // deleting it would take that with it; anything else is genuinely
        // absent. One capped peek under the path distinguishes them.
        case None if target == VPath.root =>
          refused("delete", target, "is the root directory")
        case None =>
          // The trailing slash keeps a sibling such as `a/bc` from counting as content under
          // `a/b`. One item is enough to prove the directory is non-empty.
          view.withPrefix(s"${target.value}/", 1).flatMap {
            case beneath if beneath.nonEmpty =>
              refused("delete", target, "is a directory; delete the files in it")
            case _ => Left(BackendRefused.notFound("delete", target))
          }
      }
    }
}

object StoreFileBackend {

  /** Adopts the store after checking that `path` is a valid namespace. */
  def apply(store: LongTermStore, path: Vector[String] = Vector("memories")): Result[StoreFileBackend] =
    // The namespace is checked with no tenant, so only the shape of `path` is validated here. The
    // tenant is applied per call.
    LongTermStore
      .checked("files", Namespace(None, path), "")
      .map(_ => new StoreFileBackend(store, path))
}
