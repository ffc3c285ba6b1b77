package com.jetbrains.thinclient.starter

import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

/**
 * This extension is supposed to handle arg named [argName]
 */
@ApiStatus.Experimental
@ApiStatus.Internal
interface ThinClientStarterArgConsumer {
  /**
   * Extensions are looked up through this point and matched to an arg by their argName.
   */
  companion object {
    val EP = ExtensionPointName.create<ThinClientStarterArgConsumer>("com.intellij.thinClient.argConsumer")
  }

  /**
   * Name of the arg handled by this consumer
   */
  val argName: String

  /**
   * @param argValue arg value
   * @param rawArgs all app args
   * @param asyncCoroutineScope may be useful for long-running jobs, may be null
   */
  fun consume(argValue: String, rawArgs: List<String>, asyncCoroutineScope: CoroutineScope?)
}
