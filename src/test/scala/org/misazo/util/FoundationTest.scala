package org.misazo.util

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.error.{CancelledError, LLMError, ValidationError}
import org.misazo.types.TryOps

import scala.util.Try

class FoundationTest {

  @Test def tryToResultKeepsValueAndCarriesTheThrowablesText(): Unit = {
    assertEquals(Right(3), Try(3).toResult)
    val failed = TryOps(Try[Int](throw new IllegalStateException("disk gone"))).toResult
    assertTrue(failed.left.exists(_.message.contains("disk gone")))
  }

  @Test def validationErrorListsEveryProblemAndIsNotRecoverable(): Unit = {
    val e = ValidationError("limits", Seq("too low", "too high"))
    assertTrue(e.message.contains("too low") && e.message.contains("too high"))
    assertFalse(LLMError.isRecoverable(e))
    assertTrue(LLMError.isRecoverable(CancelledError("stopped")))
  }

  @Test def catchInterruptAnswersTheInterruptAndAttemptNamesTheLabel(): Unit = {
    assertTrue(CancelledError.catchInterrupt(throw new InterruptedException("x")).isLeft)
    assertEquals(Right(5), CancelledError.catchInterrupt(5))
    val r = CancelledError.attempt[Int]("task t")(throw new InterruptedException())
    assertTrue(Thread.interrupted(), "attempt sets the interrupt again for the callers above")
    r match {
      case Left(c: CancelledError) => assertTrue(c.message.contains("task t")); assertTrue(c.cause.isDefined)
      case other                   => fail(s"expected a CancelledError, got $other")
    }
  }

  @Test def boundedJsonRefusesTooDeepOrBrokenText(): Unit = {
    assertEquals(Right(ujson.Obj("a" -> 1)), BoundedJson.read("""{"a":1}"""))
    assertTrue(BoundedJson.read("[" * (BoundedJson.MaxDepth + 1) + "]" * (BoundedJson.MaxDepth + 1)).isLeft)
    assertTrue(BoundedJson.read("""["[[[[", 1]""").isRight, "brackets inside strings do not count")
    assertTrue(BoundedJson.read("{nope").isLeft)
  }

  @Test def hexIsLowercaseTwoDigitsAByte(): Unit =
    assertEquals("00ff10", Hex.of(Array[Byte](0, -1, 16)))
}
