/*
 * Tests HistoryCompressor.compressToDigest, which folds older messages into one
 * "[HISTORY_SUMMARY]" system message and keeps a given number of the most recent messages
 * unchanged. One case checks what the digest keeps from each kind of message. The other checks
 * that, over the token budget, the oldest lines are dropped first.
 */
package org.misazo.context

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.llmconnect.model.{AssistantMessage, SystemMessage, ToolCall, UserMessage}

class HistoryCompressorTest {

  /**
   * Token counts use the OpenAI counter, and setup fails the test if it cannot be built.
   */
  private val counter = ConversationTokenCounter.openAI().fold(e => fail(e.message), identity)

  @Test def digestKeepsLeadSentencesTakesOverOldDigestsAndKeepsTheRecent(): Unit = {
    val messages = Vector(
      SystemMessage("[HISTORY_SUMMARY]\nuser: earlier work"),
      UserMessage("Please read the report. It is long."),
      AssistantMessage("", Seq(ToolCall("c1", "read_file", ujson.Obj("path" -> "/r.txt")))),
      UserMessage("thanks")
    )
    // The budget is 500 tokens and 1 recent message is kept, so only "thanks" stays outside the
    // digest.
    val out = HistoryCompressor.compressToDigest(messages, counter, 500, 1).fold(e => fail(e.message), identity)
    assertEquals(UserMessage("thanks"), out.last)
    val digest = out.head.content
    assertTrue(digest.startsWith("[HISTORY_SUMMARY]"))
    // The earlier digest's content is carried over, and a user message keeps only its first
    // sentence.
    assertTrue(digest.contains("earlier work") && digest.contains("user: Please read the report."))
    assertFalse(digest.contains("It is long"))
    // A tool call with no text still appears in the digest by its tool name.
    assertTrue(digest.contains("read_file"))
  }

  @Test def overBudgetTheOldestLinesGoFirst(): Unit = {
    val messages = (1 to 40).map(i => UserMessage(s"message number $i says something"))
    // With a 30-token budget and no recent messages kept, most lines must be dropped.
    val out      = HistoryCompressor.compressToDigest(messages, counter, 30, 0).fold(e => fail(e.message), identity)
    val digest   = out.head.content
    // The trailing space in "number 1 " keeps it from matching messages 10 to 19.
    assertTrue(digest.contains("number 40") && !digest.contains("number 1 "))
  }
}
