/*
 * Passes trace category updates from the platform listener to an app-level service, which keeps
 * the latest list in a StateFlow. The service combines that flow with the flow of logger models,
 * and whenever either one changes it sets the newest categories on every current logger model on
 * the EDT. Because of this, a model that appears later still gets the categories that are already
 * in effect.
 */
package com.jetbrains.rdclient.diagnostics

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.platform.diagnostics.LogTraceCategoriesListener
import com.jetbrains.rdclient.protocol.LoggerModelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class RdClientTraceScenarioListener : LogTraceCategoriesListener {
  override fun traceCategoriesUpdated(traceCategories: List<String>) {
    TraceScenariosListenerService.getInstance().traceCategoriesUpdated(traceCategories)
  }

  @Service(Service.Level.APP)
  class TraceScenariosListenerService(val scope: CoroutineScope) {

    /**
     * Starts out empty and keeps only the newest list, and an emission equal to the current value
     * is dropped.
     */
    private val traceCategoriesFlow: MutableStateFlow<List<String>> = MutableStateFlow(emptyList())

    init {
      // Pushes the latest trace categories to every known logger model
      scope.launch(Dispatchers.EDT) {
        combine(traceCategoriesFlow, LoggerModelManager.loggerModelsFlow) { traceCategories, loggerModels ->
          traceCategories to loggerModels
        }.collectLatest { (traceCategories, loggerModels) ->
          loggerModels.forEach { loggerModel ->
            loggerModel.traceCategories.set(traceCategories)
          }
        }
      }
    }

    fun traceCategoriesUpdated(traceCategories: List<String>) {
      // tryEmit on a MutableStateFlow never suspends, and it replaces the stored value.
      traceCategoriesFlow.tryEmit(traceCategories)
    }

    companion object {
      fun getInstance(): TraceScenariosListenerService = service()
    }
  }
}
