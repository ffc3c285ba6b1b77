/*
 * Asks the FileTransferSimulationApi instance to start a transfer of the named file at the given
 * size, with the first argument fixed to false.
 */
package com.jetbrains.thinclient.actions.internal

import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulationApi
import kotlinx.coroutines.CoroutineScope

internal class FrontendFileTransferSimulationLaunchTransferClosure1x3(
  private val fileName: String,
  private val fileSize: Long
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val remoteFileTransferSimulationApi = FileTransferSimulationApi.getInstance()
    // The instance is looked up on each invocation rather than kept in a field.
    remoteFileTransferSimulationApi.launchTransfer(false, fileName, fileSize)
  }
}
