/*
 * Wraps FileTransferSimulation.generateTestFile as a suspend block that returns the created File,
 * with the size fixed when the block is constructed.
 */
package com.jetbrains.thinclient.actions.internal

import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulation
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Generates the test file to be transferred
internal class FrontendFileTransferSimulationLaunchTransferFileClosure1x1(
  private val fileSize: Long
) : suspend (CoroutineScope) -> File {
  override suspend fun invoke(scope: CoroutineScope): File = FileTransferSimulation.generateTestFile(fileSize)
}
