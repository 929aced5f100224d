package org.misazo.agent.graph.toolloop

import org.misazo.agent.graph.{ StateUpdate, ThreadState }
import org.misazo.llmconnect.model.{ AssistantMessage, ContentPart, ToolMessage }
import org.misazo.types.Result

/** Completes the part of a turn that did run, so the thread's history stays well-formed. */
private[agent] object SettledTurn {

  /**
   * A closing update for `state`, making its history well-formed again.
   *
   * `prefix` starts the ids of the synthesized tool messages.
   */
  def closing(state: ThreadState, prefix: String, content: String): Result[StateUpdate] =
    for {
      history <- state.get(Messages.key)
      // An unset results key counts as no recorded results.
      recorded <- if (state.isSet(ToolLoop.results)) state.get(ToolLoop.results) else Right(Vector.empty)
    } yield {
      // This is the trailing run of tool messages, newest first. It is only read as a set of
      // answered ids, so the order does not matter.
      val tail = history.reverseIterator.takeWhile(_.message.isInstanceOf[ToolMessage]).toVector

      // Every unanswered tool call gets a reply: its recorded result when there is one,
      // else `content`.
      val update = history.lift(history.size - tail.size - 1) match {
        // `lift` yields None when the history is empty or holds only tool messages (index -1).
        // Either way, nothing is appended.
        case Some(StoredMessage(sourceId, assistant: AssistantMessage)) if assistant.toolCalls.nonEmpty =>
          val answered  = tail.collect { case StoredMessage(_, t: ToolMessage) => t.toolCallId }.toSet
          val recovered = recorded.filter(_.assistantMessageId == sourceId)

          // Replies are appended in `toolCalls` order, skipping calls that are already answered.
          assistant.toolCalls.filterNot(call => answered(call.id)).foldLeft(StateUpdate.empty) { (acc, call) =>
            val message = recovered.find(_.toolCallId == call.id) match {
              case Some(result) if result.isError =>
                // A recorded error is wrapped as a JSON error object.
                ToolMessage(
                  Vector(ContentPart.Text(ujson.Obj("error" -> ContentPart.text(result.parts)).render())),
                  call.id
                )
              case Some(result) => ToolMessage(result.parts, call.id)
              case None         => ToolMessage(content, call.id)
            }
            acc.update(Messages.key, MessageUpdate.Append(StoredMessage(s"$prefix/tool/${call.id}", message)))
          }
        case _ => StateUpdate.empty
      }

      // The results key is removed only when some results were recorded.
      val closed = if (recorded.nonEmpty) update.remove(ToolLoop.results) else update
      // Drops any tool queue left behind by the interrupted round.
      if (state.isSet(ToolLoop.queue)) closed.remove(ToolLoop.queue) else closed
    }
}
