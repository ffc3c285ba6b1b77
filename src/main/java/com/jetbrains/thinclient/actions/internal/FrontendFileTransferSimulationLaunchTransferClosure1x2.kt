/*
 * Deletes the wrapped file as a coroutine block and returns File.delete's result.
 */
package com.jetbrains.thinclient.actions.internal

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class FrontendFileTransferSimulationLaunchTransferClosure1x2(
  private val file: File
) : suspend (CoroutineScope) -> Boolean {
  /**
   * Gives false, without throwing, when the file is absent or cannot be removed.
   */
  override suspend fun invoke(scope: CoroutineScope): Boolean = file.delete()
}
