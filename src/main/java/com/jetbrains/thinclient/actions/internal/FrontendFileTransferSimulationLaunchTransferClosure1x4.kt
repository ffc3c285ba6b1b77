/*
 * Deletes the wrapped file as a coroutine block and discards File.delete's result, so a failed
 * delete goes unreported.
 */
package com.jetbrains.thinclient.actions.internal

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class FrontendFileTransferSimulationLaunchTransferClosure1x4(
  private val file: File
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    file.delete()
  }
}
