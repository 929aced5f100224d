package org.misazo.context

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.llmconnect.model.{AssistantMessage, SystemMessage, ToolCall, UserMessage}
import org.misazo.toolapi.Schema

class HistoryCompressorTest {

  private val counter = ConversationTokenCounter.openAI().fold(e => fail(e.message), identity)

  @Test def digestKeepsLeadSentencesTakesOverOldDigestsAndKeepsTheRecent(): Unit = {
    val messages = Vector(
      SystemMessage("[HISTORY_SUMMARY]\nuser: earlier work"),
      UserMessage("Please read the report. It is long."),
      AssistantMessage("", Seq(ToolCall("c1", "read_file", ujson.Obj("path" -> "/r.txt")))),
      UserMessage("thanks")
    )
    val out = HistoryCompressor.compressToDigest(messages, counter, 500, 1).fold(e => fail(e.message), identity)
    assertEquals(UserMessage("thanks"), out.last)
    val digest = out.head.content
    assertTrue(digest.startsWith("[HISTORY_SUMMARY]"))
    assertTrue(digest.contains("earlier work") && digest.contains("user: Please read the report."))
    assertFalse(digest.contains("It is long"))
    assertTrue(digest.contains("read_file"))
  }

  @Test def overBudgetTheOldestLinesGoFirst(): Unit = {
    val messages = (1 to 40).map(i => UserMessage(s"message number $i says something"))
    val out      = HistoryCompressor.compressToDigest(messages, counter, 30, 0).fold(e => fail(e.message), identity)
    val digest   = out.head.content
    assertTrue(digest.contains("number 40") && !digest.contains("number 1 "))
    assertTrue(HistoryCompressor.compressToDigest(messages, counter, 0, 0).isLeft)
  }

  @Test def counterCountsTextAndToolCalls(): Unit = {
    val plain  = counter.countMessage(AssistantMessage("hello there"))
    val called = counter.countMessage(AssistantMessage("hello there", Seq(ToolCall("c", "ls", ujson.Obj("path" -> "/")))))
    assertTrue(plain > 2 && called > plain)
    assertEquals(3, ConversationTokenCounter.estimateOpaqueTokens("twelve chars"))
  }

  @Test def strictSchemaRequiresEveryFieldAndMakesOptionalOnesNullable(): Unit = {
    val schema = Schema
      .`object`[Unit]("args")
      .withRequiredField("path", Schema.string("where"))
      .withOptionalField("limit", Schema.integer("how many").withRange(Some(1)))
    val loose  = schema.toJsonSchema(false)
    val strict = schema.toJsonSchema(true)
    assertEquals(ujson.Arr("path"), loose("required"))
    assertEquals(ujson.Arr("path", "limit"), strict("required"))
    assertEquals(ujson.Arr("integer", "null"), strict("properties")("limit")("type"))
    assertEquals(ujson.Num(1), strict("properties")("limit")("minimum"))
    assertEquals(ujson.False, strict("additionalProperties"))
  }
}
