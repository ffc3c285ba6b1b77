package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.extensions.ExtensionPointName
import java.nio.file.Path

/**
 * Supplies a log file of this machine that belongs with the client's logs, such as the log of the
 * app that launched the client.
 */
interface ThinClientLocalLogFileProvider {
  /**
   * Where the file goes among the collected logs.
   */
  val logEntryPath: String

  /**
   * Null when there is no such file now.
   */
  suspend fun receiveLogsFilePath(): Path?

  companion object {
    // Implementations register under this id; each is asked in turn, and its file goes into the
    // zip under logEntryPath.
    val EP_NAME: ExtensionPointName<ThinClientLocalLogFileProvider> = ExtensionPointName.create("com.intellij.thinClient.localLogFileProvider")
  }
}
