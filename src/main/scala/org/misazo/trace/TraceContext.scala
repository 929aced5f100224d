package org.misazo.trace

import upickle.default.ReadWriter

/**
 * Where a span sits in a trace: the trace it belongs to, its own id, and its parent's, so that
 * spans recorded by different processes nest into one trace.
 */
final case class TraceContext(traceId: String, spanId: String, parentSpanId: Option[String] = None) derives ReadWriter {

  /** A new span under this one, in the same trace. */
  def child(spanId: String): TraceContext = TraceContext(traceId, spanId, Some(this.spanId))
}

/** Receives the spans an agent records; the caller hands in an implementation for its tracing backend. */
trait Tracing {

  /** Records a finished span named `name`, with its attributes. */
  def record(span: TraceContext, name: String, attributes: Map[String, String]): Unit
}
