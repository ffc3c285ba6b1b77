/*
 * Packs the local logs into a caller-supplied zip under a folder named after the client, then
 * removes the temporary pack.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.ide.logsUploader.LogPacker
import com.intellij.openapi.project.Project
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.io.Compressor
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import java.nio.file.Paths

internal suspend fun collectLocalLogsTask(project: Project?, clientName: String, compressor: Compressor.Zip): Unit {
    // Metrics are flushed only when this system property is set, so buffered values are written
    // before packing.
    if (System.getProperty("rdct.connection.metrics.enabled") != null) {
        TelemetryManager.getInstance().forceFlushMetrics()
    }

    val localLogs = LogPacker.packLogs(project)
    // In the controller process, entries go under clientName/ThinClient; otherwise they go
    // directly under clientName.
    val foldersName = if (FrontendProcessInfo.isController()) Paths.get(clientName, "ThinClient").toString() else Paths.get(clientName).toString()
    compressor.addAllFromZip(localLogs, foldersName, "client")
    localLogs.deleteTempDirectory()
}
