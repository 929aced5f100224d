package org.misazo.types

import org.misazo.error.{LLMError, ProcessingError}

import scala.util.{Failure, Success, Try}

/** Every fallible call of the library answers with a `Result`: the error on the left, the value on the right. */
type Result[+A] = Either[LLMError, A]

/**
 * Turns a `Try` into a [[Result]], so that a thrown exception becomes an error value at the edge.
 * Usable both as `TryOps(t).toResult` and, through the implicit conversion, as `t.toResult`.
 */
implicit class TryOps[A](private val t: Try[A]) extends AnyVal {

  /** The value, or a [[ProcessingError]] whose message carries the throwable's text. */
  def toResult: Result[A] = t match {
    case Success(a) => Right(a)
    case Failure(e) => Left(ProcessingError("exception", Option(e.getMessage).getOrElse(e.getClass.getName)))
  }
}

/** The types that name a model provider. */
object ProviderModelTypes {

  /** The name of a model provider, such as the host a client connects to. */
  type ProviderId = String
}
