package org.misazo.agent.graph

/**
 * Whether a snapshot taken under one graph may restore into this graph: the compatibility judgement, and
 * nothing else.
 */
private[graph] object GraphEvolution {

  /**
   * Whether `snapshot` was taken while a run was still in flight: it has a frontier, parked seeds or
   * pending static or dynamic joins.
   */
  def inFlight(snapshot: GraphSnapshot): Boolean =
    // A snapshot with an empty frontier, no parked seeds and no pending joins of either kind
    // counts as at rest.
    snapshot.frontier.nonEmpty || snapshot.parked.nonEmpty || snapshot.staticJoins.nonEmpty ||
      snapshot.dynamicJoins.nonEmpty

  /**
   * The things making `stored`'s runs incompatible with `current`.
   *
   * Removed nodes always count. When the runs are judged to be in flight, a differing version, changed
   * out-edges, changed, removed or added static joins, a changed static join order, and removed or
   * retargeted dynamic joins count as well.
   */
  def problems(
    stored: GraphShape,
    current: GraphShape,
    snapshot: GraphSnapshot,
    version: String,
    judged: Judged
  ): Vector[String] = {
    // Counted under every judgement; nodes only the current graph has never count.
    val removed = stored.nodes.filterNot(current.nodes.toSet).map(n => s"node '$n' was removed from this graph")
    val running = judged match {
      case Judged.AtRest    => false
      case Judged.InFlight  => true
      case Judged.ByContent => GraphEvolution.inFlight(snapshot)
    }
    // At rest, a differing version and changed edges or joins are not reported.
    if (!running) removed
    else {
      val storedNodes = stored.nodes.toSet

      val versioned = Option.when(snapshot.graphVersion != version)(
        s"snapshot is of version '${snapshot.graphVersion}', this graph is version '$version'; a run in flight restores only into its own version"
      )

      // The out-edges of every node both graphs have.
      val edges = stored.nodes
        .filter(current.nodes.toSet)
        .flatMap { n =>
          // A node missing from an edge map has no out-edges, so a missing entry equals an empty
          // one; the comparison keeps order, so reordered targets count as a change.
          val before = stored.edges.getOrElse(n, Vector.empty)
          val after  = current.edges.getOrElse(n, Vector.empty)
          Option.when(before != after)(s"the out-edges of node '$n' changed: ${list(before)}, then ${list(after)}")
        }

      // Static joins by id; an added one counts only if one of its sources is a stored node.
      val storedJoins = stored.staticJoins.map(j => j.id -> j).toMap
      val currentJoins = current.staticJoins.map(j => j.id -> j).toMap
      // Ids are sorted so the messages come out in the same order whatever the map order.
      val statics = (storedJoins.keySet ++ currentJoins.keySet).toVector.sorted.flatMap { id =>
        (storedJoins.get(id), currentJoins.get(id)) match {
          case (Some(before), Some(after)) if before != after =>
            Some(s"static join '$id' changed: ${join(before)}, then ${join(after)}")
          case (Some(_), None) => Some(s"static join '$id', over stored nodes, was removed")
          // Skipped when every source is a node the stored graph did not have.
          case (None, Some(after)) if after.sources.exists(storedNodes) =>
            Some(s"static join '$id', over stored nodes, was added")
          case _ => None
        }
      }

      // The order of the static joins both graphs have.
      val storedOrder = stored.staticJoins.map(_.id).filter(currentJoins.contains)
      val currentOrder = current.staticJoins.map(_.id).filter(storedJoins.contains)
      val reordered = Option.when(storedOrder != currentOrder)(
        s"the static joins over stored nodes changed their order: ${storedOrder.mkString(", ")}, then ${currentOrder.mkString(", ")}"
      )

      // Every stored dynamic join, whether removed or given another target.
      val dynamics = stored.dynamicJoins.toVector.sortBy(_._1).flatMap {
        case (name, target) =>
          current.dynamicJoins.get(name) match {
            case None => Some(s"dynamic join '$name' was removed from this graph")
            case Some(now) if now != target =>
              Some(s"dynamic join '$name' changed its target: $target, then $now")
            case _ => None
          }
      }

      versioned.toVector ++ removed ++ edges ++ statics ++ reordered ++ dynamics
    }
  }

  /** The three ways `problems` may judge the runs. */
  enum Judged {

    /** The runs are not in flight; only removed nodes count. */
    case AtRest

    /** The runs are in flight. */
    case InFlight

    /** The runs are in flight iff the snapshot says they are. */
    case ByContent
  }

  /** The most added keys whose subsets the legacy fingerprint search tries. */
  val MaxLegacyAddedKeys = 16

  /**
   * The problems restoring a snapshot that recorded no shape: a differing version, or a fingerprint that
   * this graph's added keys do not explain.
   */
  def legacyProblems(snapshot: GraphSnapshot, version: String, fingerprint: LegacyFingerprint): Vector[String] = {
    val versioned = Option.when(snapshot.graphVersion != version)(
      s"snapshot is of version '${snapshot.graphVersion}', this graph is version '$version'; a snapshot without a shape restores only into its own version"
    )
    val shaped = Option.unless(fingerprint.matches(snapshot.fingerprint, snapshot.state.keySet))(
      s"the snapshot was written before graph shapes were recorded, and this graph differs from its graph by more than added keys"
    )
    versioned.toVector ++ shaped
  }

  private def list(nodes: Vector[String]): String =
    if (nodes.isEmpty) "none" else nodes.mkString(", ")

  private def join(j: GraphShape.StaticJoin): String =
    s"${j.sources.mkString(", ")} -> ${j.target}"
}
