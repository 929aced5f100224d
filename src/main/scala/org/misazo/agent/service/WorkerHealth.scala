package org.misazo.agent.service

import org.misazo.annotation.Experimental

/**
 * Whether a worker is able to do what its job description says.
 *
 * A host's readiness probe reads [[ready]] and shows [[problems]] when it is
 * false. `NotStarted` is `ready = false` because a worker that has not started
 * cannot run what it was built for.
 *
 * `running` is the number of entries the worker has in flight.
 *
 * `problems` names what is currently degraded rather than counting failures: a
 * take that failed this iteration is degraded now and healthy the next. There
 * is no inference between calls; the worker records nothing about what a probe
 * asked before.
 */
@Experimental
final case class WorkerHealth(ready: Boolean, state: WorkerState, running: Int, problems: Vector[String])
