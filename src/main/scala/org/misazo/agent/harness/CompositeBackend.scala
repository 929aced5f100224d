package org.misazo.agent.harness

import org.misazo.agent.graph.{ StateKey, StateUpdate }
import org.misazo.error.ValidationError
import org.misazo.types.Result
import org.misazo.agent.graph.tool.LockKey
import BackendRefused.Kind.{ NotADirectory, NotFound }
import org.misazo.annotation.Experimental
import VPath.{ relativeTo, rebase, isWithin }

import java.util.regex.Pattern

/**
 * Mounts backends into one tree. Each route maps a path prefix to the backend
 * that answers under it, and every path outside the routes falls to `default`.
 * A routed backend sees paths rebased onto its own root.
 *
 * File operations on a path that has a mount beneath it are refused as
 * directories. `ls` adds the mount points directly beneath the listed path as
 * directories, and `find` and `search` also walk every mount inside the
 * starting path. A not-found or not-a-directory refusal for the listed or
 * walked path itself yields an empty result when other mounts contribute.
 * Paths named in refusals are renamed to their composite paths.
 */
@Experimental
final class CompositeBackend private (
  default: FileBackend,
  routes: Vector[(VPath, FileBackend)]
) extends FileBackend {

  // Longest mount first, so the most specific route wins.
  private val mounts: Vector[(VPath, FileBackend)] =
    (routes.sortBy(r => -VPath.segments(r._1).size)) :+ (VPath.root -> default)

  // Every state key that any mounted backend may write.
  val writes: Set[StateKey[?, ?]] = mounts.iterator.flatMap(_._2.writes).toSet

  private final case class Routed(mount: VPath, backend: FileBackend, path: VPath)

  // The root mount comes last, so it catches every path no other mount holds.
  private def route(path: VPath): Routed = {
    // The root mount comes last and holds every path, so this `find` never comes up empty. Since
    // `path` lies within the mount found, rebasing it onto the backend's root always succeeds.
    val (mount, backend) = mounts.find { case (m, _) => isWithin(path)(m) }.get
    Routed(mount, backend, rebase(path)(mount, VPath.root).get)
  }

  /**
   * Whether some mount lies strictly beneath `path`, which makes `path` a
   * directory of the composite.
   */
  private def holdsMount(path: VPath): Boolean =
    // A path equal to a mount is that backend's root, not a composite directory. File operations
    // on it go to that backend instead of being refused.
    routes.exists { case (mount, _) => mount != path && isWithin(mount)(path) }

  /**
   * A backend's path as the composite spells it under `mount`, kept only when
   * that composite path still routes to the same mount and holds no mount
   * beneath it.
   */
  private def visible(mount: VPath, path: VPath): Option[VPath] =
    // A backend path whose composite spelling falls under a deeper mount is shadowed and dropped.
    // For example, with mounts /a and /a/b, the /a backend's /b/x would read as /a/b/x, which
    // belongs to the /a/b backend.
    rebase(path)(VPath.root, mount)
      .filter(cp => route(cp).mount == mount && !holdsMount(cp))

  /**
   * Runs a file operation on the routed backend, refusing a path that has a
   * mount beneath it as a directory.
   */
  private def asFile[A](operation: String, path: VPath)(body: Routed => Result[A]): Result[A] =
    if (holdsMount(path))
      Left(BackendRefused.at(operation, path, "is a directory"))
    else {
      val routed = route(path)
      renamed(routed)(body(routed))
    }

  /**
   * Renames the path of a backend's refusal to the composite path. When that
   * path is shadowed by another mount, or has no composite spelling at all,
   * the path is dropped and the reason says so.
   */
  private def renamed[A](routed: Routed)(result: Result[A]): Result[A] =
    result.left.map {
      case refusal: BackendRefused =>
        refusal
          .path
          .map(p => p -> rebase(p)(VPath.root, routed.mount)) match {
          // Routing to a different mount means a deeper mount shadows this composite path.
          case Some((_, Some(composite))) if route(composite).mount == routed.mount =>
            refusal.copy(target = composite.value, path = Some(composite))
          case Some((_, Some(composite))) =>
            refusal.copy(
              target = composite.value,
              reason =
                s"${refusal.reason} (${composite.value} of the backend at ${routed.mount.value} is shadowed by a " +
                  "mount, so no path here reaches it: repair it through that backend)",
              path = None
            )
          // No composite spelling exists when prefixing the mount would exceed the path length
          // limit.
          case Some((own, None)) =>
            refusal.copy(
              target = own.value,
              reason =
                s"${refusal.reason} (${own.value} of the backend at ${routed.mount.value} has no path here: " +
                  "under its mount it would be longer than a path may be; repair it through that backend)",
              path = None
            )
          case None => refusal
        }
      case other =>
        other
    }

  def locks(path: VPath): Set[LockKey] = {
    val routed = route(path)
    routed.backend.locks(routed.path)
  }

  def ls(path: VPath, limit: Int, ctx: FileContext): Result[Listing[FileInfo]] = {
    val routed = route(path)
    // The mount points directly beneath the listed path.
    val mounted =
      routes
        .flatMap { case (m, _) =>
          // For each mount strictly beneath `path`, the first segment of its relative path names
          // the direct child. For example, listing /a with mounts /a/b/c and /a/d yields /a/b and
          // /a/d.
          relativeTo(m)(path)
            .filter(_.nonEmpty)
            .map(rel => (path / rel.takeWhile(_ != '/')).toOption.get)
        }
        .distinct

    // The limit is checked before any backend call, so a bad limit fails even where only mounts
    // would answer.
    val base = Text.checkLimitAt("ls", path, limit).flatMap { _ =>
      routed.backend.ls(routed.path, limit, ctx) match {
        // The routed backend holding no directory at the listed path is no
        // error when mounts sit beneath it.
        case Left(refusal: BackendRefused)
            // Only a refusal naming the listed path itself is absorbed. A refusal about some other
            // path still fails the listing.
            if mounted.nonEmpty && refusal.path.contains(routed.path) && CompositeBackend.ShapeKinds(refusal.kind) =>
          Right(Listing(Vector.empty[FileInfo], truncated = false))
        case other =>
          renamed(routed)(other)
      }
    }

    // Own items are renamed to composite paths first, then those colliding
    // with a mount point are dropped and the mount points added as directories.
    base.map { listing =>
      val own = listing.items.flatMap(i =>
        visible(routed.mount, i.path).map(cp => FileInfo(cp, i.isDirectory, i.size, i.modified))
      )
      val merged = (own.filterNot(i => mounted.contains(i.path)) ++
        mounted.map(d => FileInfo(d, isDirectory = true, size = 0L, modified = None))).sortBy(_.path)
      // The backend was asked for `limit` items and mount points are added on top, so the merge
      // can exceed `limit`. Cutting it back marks the listing truncated.
      Listing(merged.take(limit), listing.truncated || merged.size > limit)
    }
  }

  def read(path: VPath, offset: Int, limit: Int, ctx: FileContext): Result[FileLines] =
    asFile("read", path)(routed => routed.backend.read(routed.path, offset, limit, ctx))

  def write(path: VPath, content: String, ctx: FileContext): Result[(FileWritten, StateUpdate)] =
    asFile("write", path)(routed => routed.backend.write(routed.path, content, ctx))

  def edit(path: VPath, old: String, replacement: String, replaceAll: Boolean, ctx: FileContext): Result[
    (FileEdited, StateUpdate)
  ] =
    asFile("edit", path)(routed => routed.backend.edit(routed.path, old, replacement, replaceAll, ctx))

  def delete(path: VPath, ctx: FileContext): Result[(FileDeleted, StateUpdate)] =
    asFile("delete", path)(routed => routed.backend.delete(routed.path, ctx))

  /**
   * What a walk starting at `under` covers: the route for `under` itself, then
   * every other mount strictly inside `under`, each walked from its own root.
   */
  private def spanned(under: VPath): Vector[Routed] = {
    val own = route(under)
    own +: routes.collect {
      // A mount equal to `under` is already covered by `own`, because routing `under` picks that
      // mount.
      case (mount, backend) if mount != own.mount && isWithin(mount)(under) && mount != under =>
        Routed(mount, backend, VPath.root)
    }
  }

  /**
   * Runs a query over every span, renames its items to composite paths and
   * merges them, sorted and capped at `limit`.
   */
  private def spanning[A](under: VPath, limit: Int, pathOf: A => VPath, rebased: (A, VPath) => A)(
    query: (Routed, VPath => Option[VPath]) => Result[Listing[A]]
  ): Result[Listing[A]] = {
    val spans = spanned(under)

    // A span refusing its own start as no directory yields nothing when
    // other spans contribute.
    def walked(routed: Routed): Result[Listing[A]] =
      query(routed, p => visible(routed.mount, p)) match {
        case Left(refusal: BackendRefused)
            // The start refusal is absorbed only when another span can contribute. A lone span
            // keeps its error.
            if spans.size > 1 && refusal.path.contains(routed.path) && CompositeBackend.ShapeKinds(refusal.kind) =>
          Right(Listing(Vector.empty[A], truncated = false))
        case other =>
          other
      }

    // `flatMap` stops at the first failed span, and later spans are never queried.
    spans.foldLeft(Right((Vector.empty[A], false)): Result[(Vector[A], Boolean)]) { (acc, routed) =>
      acc.flatMap { case (sofar, truncated) =>
        renamed(routed)(walked(routed)).map { listing =>
          val own = listing.items.flatMap(a =>
            visible(routed.mount, pathOf(a)).map(cp => rebased(a, cp))
          )
          (sofar ++ own, truncated || listing.truncated)
        }
      }
    }.map { case (items, truncated) =>
      val sorted = items.sortBy(pathOf)
      // Each span was queried with the full `limit`, so the merge can hold up to spans × limit
      // items before this cut.
      Listing(sorted.take(limit), truncated || sorted.size > limit)
    }
  }

  def find(under: VPath, accept: VPath => Boolean, limit: Int, ctx: FileContext): Result[Listing[VPath]] =
    spanning[VPath](under, limit, identity, (_, cp) => cp) { (routed, toComposite) =>
      // `accept` sees composite paths. Shadowed or unspellable backend paths are rejected inside
      // the backend, so they do not use up its `limit`.
      routed.backend.find(routed.path, p => toComposite(p).exists(accept), limit, ctx)
    }

  def search(under: VPath, regex: Pattern, accept: VPath => Boolean, limit: Int, ctx: FileContext): Result[
    Listing[GrepMatch]
  ] = spanning[GrepMatch](under, limit, _.path, (m, cp) => m.copy(path = cp)) { (routed, toComposite) =>
    routed.backend.search(routed.path, regex, p => toComposite(p).exists(accept), limit, ctx)
  }
}

object CompositeBackend {

  /**
   * Refusal kinds that only say a backend holds no directory at a path.
   */
  private val ShapeKinds: Set[BackendRefused.Kind] = Set(NotFound, NotADirectory)

  /**
   * Fails when the root is among the routes or a mount is repeated.
   */
  def apply(default: FileBackend, routes: (VPath, FileBackend)*): Result[CompositeBackend] = {
    val mounts = routes.map(_._1)
    // The root is already the default's mount, so a route there would duplicate it.
    if (mounts.contains(VPath.root))
      Left(
        ValidationError(
          "routes",
          "the root cannot be a mount; it is the default"
        )
      )
    else if (mounts.distinct.size != mounts.size)
      // `diff` against the distinct mounts leaves each extra occurrence. For example, /a given
      // three times reports "/a, /a".
      Left(ValidationError("routes", s"a mount is repeated: ${mounts.diff(mounts.distinct).mkString(", ")}"))
    else
      Right(new CompositeBackend(default, routes.toVector))
  }
}

/**
 * Resolves a backend per context and, on every call, checks that the backend
 * it picks locks only within the lock root and writes only declared state.
 */
private[harness] final class ResolvedFileBackend(
  id: String,
  override val writes: Set[StateKey[?, ?]],
  resolve: FileContext => Result[FileBackend]
) extends FileBackend {

  /**
   * The backend depends on the context, which is unknown here, so the whole lock root is claimed.
   * Mutations through this backend are then ordered with every route under that root.
   */
  def locks(path: VPath): Set[LockKey] = Set(FileBackend.LockRoot)

  private def backend(ctx: FileContext, path: VPath): Result[FileBackend] =
    // `resolve` runs on every call, so each call checks the backend it actually gets.
    resolve(ctx).flatMap { b =>
      val undeclared = b.writes -- writes
      // Locks are checked before writes, so a backend failing both is reported for its locks.
      if (!b.locks(path).forall(FileBackend.withinLockRoot))
        Left(
          ValidationError(
            "locks",
            s"resolved backend '$id' locks outside ${LockKey.segments(FileBackend.LockRoot).mkString("/")}, so its " +
              "mutations would not be ordered with those of other routes to it"
          )
        )
      else if (undeclared.isEmpty) Right(b)
      else
        Left(
          ValidationError(
            "writes",
            s"resolved backend '$id' writes ${undeclared.mkString(", ")}, which FileBackend.resolved does not declare"
          )
        )
    }

  def ls(path: VPath, limit: Int, ctx: FileContext): Result[Listing[FileInfo]] =
    backend(ctx, path).flatMap(_.ls(path, limit, ctx))
  def read(path: VPath, offset: Int, limit: Int, ctx: FileContext): Result[FileLines] =
    backend(ctx, path).flatMap(_.read(path, offset, limit, ctx))
  def write(path: VPath, content: String, ctx: FileContext): Result[(FileWritten, StateUpdate)] =
    backend(ctx, path).flatMap(_.write(path, content, ctx))
  def edit(path: VPath, old: String, replacement: String, replaceAll: Boolean, ctx: FileContext): Result[
    (FileEdited, StateUpdate)
  ] = backend(ctx, path).flatMap(_.edit(path, old, replacement, replaceAll, ctx))
  def delete(path: VPath, ctx: FileContext): Result[(FileDeleted, StateUpdate)] =
    backend(ctx, path).flatMap(_.delete(path, ctx))
  def find(under: VPath, accept: VPath => Boolean, limit: Int, ctx: FileContext): Result[Listing[VPath]] =
    backend(ctx, under).flatMap(_.find(under, accept, limit, ctx))
  def search(under: VPath, regex: Pattern, accept: VPath => Boolean, limit: Int, ctx: FileContext): Result[
    Listing[GrepMatch]
  ] =
    backend(ctx, under).flatMap(_.search(under, regex, accept, limit, ctx))
}
