package com.jetbrains.rdclient.services.uiContext

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rdclient.actions.cwm.FrontendActionTimestampValidator
import java.awt.KeyboardFocusManager

/**
 * Tells whether what the backend computed for a state of the project's UI (its timestamps) still
 * holds for the UI as it is now.
 */
@Service(Service.Level.PROJECT)
class UiContextManager(private val project: Project) {
  /**
   * The timestamps are compared with those the providers give for the focused component now.
   */
  fun isActualValues(timestamps: ActionTimestampSetModel): Boolean {
    // Builds the timestamp set for the focused component now, under the same context id as the set
    // being checked.
    val actual = ActionTimestampModelProvider.createTimestampModelSet(CONTEXT_ID, currentDataContext(), false)
    return FrontendActionTimestampValidator.validateActualTimestampSetModel(CONTEXT_ID, timestamps, actual)
  }

  private fun currentDataContext(): DataContext {
    val focused = DataManager.getInstance().getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)
    // The focused component's data comes first. The project answers only PROJECT, and only when
    // that data has none, so a provider asking for the project still gets one.
    return DataContext { dataId -> focused.getData(dataId) ?: project.takeIf { dataId == CommonDataKeys.PROJECT.name } }
  }

  companion object {
    /**
     * One id names both the fresh set and the set it is checked against.
     */
    private const val CONTEXT_ID = "UiContext"

    fun getInstance(project: Project): UiContextManager = project.service()
  }
}
