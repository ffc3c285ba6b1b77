/*
 * Runs eel initialization for the descriptor and returns the resulting EelMachine, turning an
 * unavailable eel into null instead of an exception.
 */
package com.jetbrains.thinclient.connection

import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelUnavailableException
import com.intellij.platform.eel.provider.EelInitialization
import com.intellij.rd.eel.rpc.RdEelDescriptor
import kotlinx.coroutines.CoroutineScope

internal class ThinClientRdProjectViewSessionRunEelInitializationMachineClosure1x1(
  private val descriptor: RdEelDescriptor,
) : suspend (CoroutineScope) -> EelMachine? {
  override suspend fun invoke(scope: CoroutineScope): EelMachine? {
    return try {
      EelInitialization.runEelInitialization(descriptor)
    }
    catch (e: EelUnavailableException) {
      ThinClientRdProjectViewSession.logger.error("Eel is unavailable for descriptor=$descriptor", e)
      return null
    }
  }
}
