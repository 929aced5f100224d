package org.misazo.agent.graph

import org.misazo.annotation.Experimental
import org.misazo.types.Result

/** The application marks guarded applies leave behind, keyed by effect key. */
@Experimental
trait AppliedKeys {

  /** Discard the mark of `key`, under the fencing `token`. */
  def forget(key: EffectKey, token: FencingToken): Result[Unit]
}
