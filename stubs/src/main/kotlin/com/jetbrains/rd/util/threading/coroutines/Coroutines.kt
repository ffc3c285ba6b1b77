// Stand-in for the protocol library's bridge between lifetimes and coroutine scopes.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job

/** Runs the action in a scope that is cancelled when the lifetime ends. */
suspend fun <T> Lifetime.lifetimedCoroutineScope(action: suspend CoroutineScope.() -> T): T = coroutineScope {
  val job = coroutineContext.job
  val nested = createNested()
  var done = false
  nested.onTermination { if (!done) job.cancel() }
  try {
    action()
  }
  finally {
    done = true
    nested.terminate()
  }
}

/** Runs the action with a lifetime that ends when the action completes, fails or is cancelled. */
suspend fun <T> withLifetime(action: suspend CoroutineScope.(Lifetime) -> T): T = coroutineScope {
  val definition = Lifetime.Eternal.createNested()
  try {
    action(definition)
  }
  finally {
    definition.terminate()
  }
}
