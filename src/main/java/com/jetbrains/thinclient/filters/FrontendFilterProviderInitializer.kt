/*
 * Runs once per project on the UI thread and subscribes to the protocol's showConsole signal. Each
 * request that arrives there is only logged as an error; no console is opened.
 */
package com.jetbrains.thinclient.filters

import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.jetbrains.rd.ide.model.FilterProviderModel
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LOG = Logger.getInstance(FrontendFilterProviderInitializer::class.java)

internal class FrontendFilterProviderInitializer : ProjectActivity {
  override suspend fun execute(project: Project) = withContext(Dispatchers.EDT) {
    val stackTraceFilterProvider: FilterProviderModel = project.frontendProjectSession.protocolModel.filterProviderModel
    // Lifetime.eternal means this subscription is not removed when the project closes, so the
    // handler stays attached for the whole process.
    stackTraceFilterProvider.showConsole.advise(Lifetime.eternal) {
      LOG.error("NOT SUPPORTED")
    }
  }
}
