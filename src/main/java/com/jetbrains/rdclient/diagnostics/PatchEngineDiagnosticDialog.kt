/*
 * Shows a non-modal dialog that lists the frontend async request queue and refreshes it about
 * every 100 ms on the EDT. A polling coroutine in a scope derived from a project-level service
 * does the refreshing. The freeze checkbox in the south panel sets a flag that the loop checks so
 * it skips refreshing, which keeps the current snapshot on screen. disposeIfNeeded cancels the
 * scope so polling ends with the dialog.
 */
package com.jetbrains.rdclient.diagnostics

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBList
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.rdclient.FrontendBundle
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PatchEngineDiagnosticDialog(val project: Project) : DialogWrapper(true) {

  /**
   * Being a child scope, cs also ends when the project service scope ends, and it can be cancelled
   * alone without touching its parent.
   */
  private val cs = project.service<ScopeHolder>().cs.childScope(this.javaClass.name)

  @Service(Service.Level.PROJECT)
  class ScopeHolder(val cs: CoroutineScope)

  init {
    isModal = false
    title = FrontendBundle.message("dialog.title.patch.engine.diagnostics")

    // DialogWrapper.init() builds the center and south panels, so modality and title are set
    // before it runs.
    init()
  }

  override fun createCenterPanel(): JComponent {
    return panel {
      requestList()
    }
  }

  private fun Panel.requestList(): Row {
    return row {
      val list = JBList<FrontendAsyncRequest>()
      list.cellRenderer = object : SimpleListCellRenderer<FrontendAsyncRequest>() {
        override fun customize(
          list: JList<out FrontendAsyncRequest>,
          value: FrontendAsyncRequest,
          index: Int,
          selected: Boolean,
          hasFocus: Boolean,
        ) {
          // Each row reads as the request id, then its status, then the request's own toString.
          text = "${value.id}=${value.status}: $value"
        }
      }
      val requestsListModel: DefaultListModel<FrontendAsyncRequest> = DefaultListModel<FrontendAsyncRequest>()
      list.model = requestsListModel

      // Runs on the EDT until cs is cancelled, and delay is where that cancellation takes effect.
      cs.launch(Dispatchers.EDT) {
        while (true) {
          if (!freeze) {
            val requestExecutor = FrontendAsyncRequestExecutor.getInstance(project.frontendProjectSession.appSession)
            val queueItems = requestExecutor.requestQueueItems()
            // The model is rebuilt from a fresh queue snapshot on every tick instead of being
            // merged, so finished requests drop off the list.
            requestsListModel.clear()
            requestsListModel.addAll(queueItems)
          }

          delay(100)
        }
      }

      scrollCell(list).resizableColumn().align(Align.FILL)
      resizableRow()
    }
  }

  /**
   * Only the checkbox writes this, and the polling loop reads it on each tick.
   */
  private var freeze: Boolean = false

  override fun createSouthAdditionalPanel(): DialogPanel {
    return panel {
      southPanel()
    }
  }

  private fun Panel.southPanel(): Row {
    return row {
      checkBox(FrontendBundle.message("ShowPatchEngineDiagnosticDialog.checkbox.freeze.events"))
        .selected(freeze)
        .onChanged { freeze = it.isSelected }
      resizableRow()
    }
  }

  override fun disposeIfNeeded() {
    // Without this cancel the polling loop would keep querying the executor after the dialog
    // closes.
    cs.cancel("Disposed")
  }
}
