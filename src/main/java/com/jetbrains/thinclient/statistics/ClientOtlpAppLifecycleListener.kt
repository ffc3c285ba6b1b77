/*
 * Before the application closes or restarts, waits for in-flight backend telemetry exports to
 * finish.
 */
package com.jetbrains.thinclient.statistics

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.util.application

internal class ClientOtlpAppLifecycleListener : AppLifecycleListener {
    override fun appWillBeClosed(isRestart: Boolean) {
        // serviceIfCreated avoids instantiating the sender just to shut down.
        val service = application.serviceIfCreated<ClientOtlpDataSenderService>() ?: return
        service.awaitPendingJobs()
    }
}
