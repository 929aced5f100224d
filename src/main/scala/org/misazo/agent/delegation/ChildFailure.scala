package org.misazo.agent.delegation

import org.misazo.annotation.Experimental

/** What a refused child run means to the delegating model. */
@Experimental
enum ChildFailure {

  /** The refusal is stated to the model as an error result it can act on; the child's thread is settled. */
  case Report

  /** The refusal's cause fails the parent's run. */
  case Fail
}
