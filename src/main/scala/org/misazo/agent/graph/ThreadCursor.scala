package org.misazo.agent.graph

import org.misazo.annotation.Experimental

import java.time.Instant

/**
 * The position a [[ThreadQuery]] continues from
 *
 * @param updatedAt
 *   the boundary `updatedAt`, carried at the instant's full precision
 * @param threadId
 *   breaks `updatedAt` ties, so a row is neither repeated nor lost at a page boundary
 */
@Experimental
final case class ThreadCursor(updatedAt: Instant, threadId: ThreadId)
