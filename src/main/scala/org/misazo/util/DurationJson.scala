package org.misazo.util

import upickle.default.{ReadWriter, readwriter}

import scala.concurrent.duration._

/** JSON codecs for durations. */
object DurationJson {

  /** A duration written as a whole number of milliseconds. */
  given millisRW: ReadWriter[FiniteDuration] = readwriter[Long].bimap[FiniteDuration](_.toMillis, _.millis)
}
