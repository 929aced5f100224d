package org.misazo.error

/** The root of every error the library answers with. Every error is a case class, so a `Product`. */
trait LLMError extends Product {

  /** What went wrong, in words. */
  def message: String

  /** The message headed by the error's kind, for logs and reports. */
  def formatted: String = s"${getClass.getSimpleName}: $message"
}

object LLMError {

  /** True when trying the same work again later may succeed. */
  def isRecoverable(e: LLMError): Boolean = !e.isInstanceOf[NonRecoverableError]
}

/** Marks an error that trying again cannot mend. */
trait NonRecoverableError

/** An input that breaks a rule; `field` names the input. */
final case class ValidationError(field: String, problems: Seq[String]) extends LLMError with NonRecoverableError {
  def message: String = s"$field: ${problems.mkString("; ")}"
}

object ValidationError {

  /** A validation error with a single problem. */
  def apply(field: String, message: String): ValidationError = ValidationError(field, Seq(message))
}

/** A configuration that cannot be used; `keys` names the settings at fault. */
final case class ConfigurationError(message: String, keys: Seq[String]) extends LLMError with NonRecoverableError

/** Work stopped because it was cancelled or its thread interrupted. */
final case class CancelledError(message: String, cause: Option[Throwable] = None) extends LLMError

object CancelledError {

  /**
   * Runs `body`, answering an `InterruptedException` it throws as a `Left`. Catching the interrupt
   * clears the thread's interrupt status; callers that must keep it set it again.
   */
  def catchInterrupt[A](body: => A): Either[Throwable, A] =
    try Right(body)
    catch { case e: InterruptedException => Left(e) }

  /** Runs `body`, answering an interrupt it throws as a [[CancelledError]] that names `label`. */
  def attempt[A](label: String)(body: => Result[A]): Result[A] =
    catchInterrupt(body) match {
      case Right(r) => r
      case Left(e) =>
        Thread.currentThread().interrupt()
        Left(CancelledError(s"$label was interrupted", Some(e)))
    }

  private type Result[+A] = Either[LLMError, A]
}

/** Work that failed while it ran; `kind` names the part that failed. */
final case class ProcessingError(kind: String, message: String) extends LLMError
