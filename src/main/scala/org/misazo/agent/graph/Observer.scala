package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.error.CancelledError

import java.util.concurrent.locks.ReentrantLock

/**
 * A run's event stream into a [[RunScope]], through a queue of `capacity` events that a virtual thread drains, so a
 * slow consumer never holds the run up.
 *
 * When the queue is full, `detachWhenFull` disconnects the observer (a final [[StreamEvent.Disconnected]] and nothing
 * after); otherwise the event is dropped and the next one delivered is preceded by a [[StreamEvent.LiveGap]] counting
 * the dropped ones.
 */
@Experimental
final class Observer private (capacity: Int, scope: RunScope, detachWhenFull: Boolean) {
  private val lock     = new ReentrantLock()
  private val ready    = lock.newCondition()
  private val queued   = scala.collection.mutable.Queue.empty[StreamEvent]
  private var dropped  = 0
  private var detached = false
  private var closed   = false
  private var drainer: Option[Thread] = None

  /** Queues `event` for delivery; starts the drainer on first use. */
  private[graph] def offer(event: StreamEvent): Unit = withLock(lock) {
    if (!closed && !detached) {
      if (drainer.isEmpty) drainer = Some(Thread.ofVirtual().name(s"observer-${RunId.value(scope.runId)}").start(() => drain()))
      if (queued.size >= capacity) {
        if (detachWhenFull) {
          detached = true
          queued.enqueue(StreamEvent.Disconnected(s"the observer's queue of $capacity events is full"))
        } else dropped += 1
      } else {
        if (dropped > 0) { queued.enqueue(StreamEvent.LiveGap(dropped)); dropped = 0 }
        queued.enqueue(event)
      }
      ready.signalAll()
    }
  }

  /** Stops taking events and waits until those already queued are delivered. */
  private[graph] def close(): Unit = {
    val running = withLock(lock) {
      if (!closed) {
        closed = true
        if (dropped > 0 && !detached) { queued.enqueue(StreamEvent.LiveGap(dropped)); dropped = 0 }
        ready.signalAll()
      }
      drainer
    }
    // An interrupted closer stops waiting; the drainer still delivers what is queued.
    running.foreach(t => CancelledError.catchInterrupt(t.join()).left.foreach(_ => Thread.currentThread().interrupt()))
  }

  private def drain(): Unit = {
    var open = true
    while (open) {
      val batch = withLock(lock) {
        while (queued.isEmpty && !closed) ready.await()
        queued.dequeueAll(_ => true)
      }
      batch.foreach(scope.emit)
      open = withLock(lock)(!(closed && queued.isEmpty))
    }
  }
}

@Experimental
object Observer {

  /** An observer delivering into `scope` through a queue of `capacity` (at least 1) events. */
  def apply(capacity: Int, scope: RunScope, detachWhenFull: Boolean): Observer =
    new Observer(math.max(capacity, 1), scope, detachWhenFull)
}
