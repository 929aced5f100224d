package org.misazo.agent.graph

/**
 * The topology of a compiled graph, as a snapshot records it so that resuming a run can be checked against
 * the graph it restores into.
 *
 * The edges are recorded and not only the node set, because two graphs over one node set can route
 * differently.
 */
final case class GraphShape(
  entry: String,
  nodes: Vector[String],
  edges: Map[String, Vector[String]],
  staticJoins: Vector[GraphShape.StaticJoin],
  dynamicJoins: Map[String, String],
  resumes: Vector[String],
  keys: Vector[String]
) derives upickle.default.ReadWriter

/**
 * Shapes are read and written through upickle, so renaming a field here changes the field names a
 * stored snapshot must carry.
 */
object GraphShape {

  /** A static join: its id, the nodes it waits on, and the node it continues to. */
  final case class StaticJoin(id: String, sources: Vector[String], target: String) derives upickle.default.ReadWriter
}
