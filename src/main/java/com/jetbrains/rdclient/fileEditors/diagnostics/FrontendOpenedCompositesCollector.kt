/*
 * Compares the editor composites the frontend has open with the ones the backend reports, and
 * shows the result in a diagnostic dialog. A listener records each new composite in a concurrent
 * set, with its file name and creation stack trace, and removes it again when the composite's
 * disposable is disposed. On request, the service asks the backend over the protocol for its
 * opened composites. It splits them by composite id into those both sides know and those only the
 * backend holds, then shows both groups as tables on the EDT.
 */
package com.jetbrains.rdclient.fileEditors.diagnostics

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.StripeTable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.jetbrains.rd.ide.model.FileEditorsModel
import com.jetbrains.rd.ide.model.OpenedCompositeInformation
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.fileEditors.FrontendFileEditorCreationListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting
import javax.swing.JComponent

@ApiStatus.Internal
class FrontendOpenedCompositesCollector(internal val session: ClientProjectSession) : LifetimedService() {

  companion object {
    /**
     * Throws IllegalStateException instead of returning null when the session has no such service.
     */
    fun getInstance(session: ClientProjectSession): FrontendOpenedCompositesCollector {
      return session.getService(FrontendOpenedCompositesCollector::class.java)
      ?: throw IllegalStateException("Can't find service for $session")
    }
  }

  private class MyListener : FrontendFileEditorCreationListener {
    override fun onNewCompositeCreated(
      session: ClientProjectSession,
      file: VirtualFile,
      compositeId: RdFileEditorCompositeId,
      creationStacktrace: String,
      compositeDisposable: Disposable,
    ) {
      // The listener holds no state, so it forwards each new composite to the collector of the
      // session it was given.
      getInstance(session).addNewComposite(compositeDisposable, file, compositeId, creationStacktrace)
    }
  }

  /**
   * Entries are added by the listener and removed by disposer callbacks, while coroutines take
   * toSet() snapshots of the set, so a concurrent set is used.
   */
  private val collectedComposites: MutableSet<OpenedCompositeInformation> = ConcurrentCollectionFactory.createConcurrentSet()

  fun showOpenedCompositePopup() {
    // The request runs within the service lifetime, so it stops when that lifetime ends.
    serviceLifetime.launch {
      val backendData = getBackendData().toSet()
      val frontendData = collectedComposites.toSet()
      // Example: with backend ids {1,2,3} and frontend ids {2,3,4}, the intersection holds the
      // frontend entries 2 and 3 and the diff holds backend entry 1. Frontend-only entry 4 appears
      // in neither table.
      val intersection = intersectOpenedComposites(backendData, frontendData)
      val diff = differenceBetweenComposites(backendData, frontendData)
      showDialogWithCommonAndHangedOnBackendComposites(intersection, diff)
    }
  }

  /**
   * Returns the unfiltered backend and frontend snapshots as the pair (backend, frontend).
   */
  @VisibleForTesting
  suspend fun getCollectedComposites(): Pair<Set<OpenedCompositeInformation>, Set<OpenedCompositeInformation>> {
    val backendData = getBackendData()
    return backendData.toSet() to collectedComposites.toSet()
  }

  private fun intersectOpenedComposites(
    backendComposites: Set<OpenedCompositeInformation>,
    frontendComposites: Set<OpenedCompositeInformation>,
  ): Set<OpenedCompositeInformation> {
    val ids = backendComposites.map { it.compositeId }
    // Only ids are compared, so entries still match when their names or stack traces differ. The
    // frontend's copy is the one kept.
    return frontendComposites.filter { ids.contains(it.compositeId) }.toSet()
  }

  private fun differenceBetweenComposites(
    backendComposites: Set<OpenedCompositeInformation>,
    frontendComposites: Set<OpenedCompositeInformation>,
  ): Set<OpenedCompositeInformation> {
    val ids = frontendComposites.map { it.compositeId }
    // Keeps the backend's copy of each entry whose id the frontend never recorded or has already
    // removed on disposal.
    return backendComposites.filterNot { ids.contains(it.compositeId) }.toSet()
  }

  private suspend fun showDialogWithCommonAndHangedOnBackendComposites(
    intersection: Set<OpenedCompositeInformation>,
    diff: Set<OpenedCompositeInformation>,
  ) {
    // Each model gets its own column objects, because createColumnInfos builds new ones on every
    // call.
    val intersectionModel = ListTableModel<OpenedCompositeInformation>(createColumnInfos().toTypedArray(), intersection.toList())
    val diffModel = ListTableModel<OpenedCompositeInformation>(createColumnInfos().toTypedArray(), diff.toList())
    // The models are built on the current dispatcher, and only dialog creation and show() switch
    // to the EDT.
    withContext(Dispatchers.EDT) {
      OpenedCompositeDialog(session.project, intersectionModel, diffModel).show()
    }
  }

  private fun addNewComposite(
    compositeDisposable: Disposable,
    file: VirtualFile,
    id: RdFileEditorCompositeId,
    stacktrace: String,
  ) {
    // The name holds only the file name, so composites for files with the same name differ only by
    // id and stack trace.
    val info = OpenedCompositeInformation("EditorComposite(file=${file.name})", stacktrace, id)
    collectedComposites += info
    // Tying removal to the composite's disposal keeps the set limited to live composites. The same
    // info instance is removed.
    Disposer.register(compositeDisposable) {
      collectedComposites -= info
    }
  }

  internal class OpenedCompositeDialog(
    project: Project,
    private val intersectionModel: ListTableModel<OpenedCompositeInformation>,
    private val diffModel: ListTableModel<OpenedCompositeInformation>,
  ) : DialogWrapper(project, false) {

    init {
      title = "Opened Editor Composites"
      // DialogWrapper builds its content, including createCenterPanel, only once init() is called,
      // so the title is set first.
      init()
    }

    override fun createCenterPanel(): JComponent {
      return panel {
        row {
          label("Opened on the backend and frontend composites:")
            .align(Align.CENTER)
        }
        row {
          scrollCell(StripeTable(intersectionModel))
            .resizableColumn()
            .align(Align.FILL)
          // Lets this table's row take extra vertical space when the dialog is resized.
          resizableRow()
        }
        row {
          label("Opened on the backend but not frontend composites:")
            .align(Align.CENTER)
        }
        row {
          scrollCell(StripeTable(diffModel))
            .resizableColumn()
            .align(Align.FILL)
          resizableRow()
        }
      }
    }
  }

  private fun createColumnInfos(): List<ColumnInfo<OpenedCompositeInformation, String>> {
    val compositeNameColumn = object : ColumnInfo<OpenedCompositeInformation, String>("Composite Name") {
      override fun valueOf(item: OpenedCompositeInformation): String = item.name
    }

    val compositeStackTraceColumn = object : ColumnInfo<OpenedCompositeInformation, String>("Creation Stacktrace") {
      override fun valueOf(item: OpenedCompositeInformation): String = item.creationStackTrace
    }

    return listOf(compositeNameColumn, compositeStackTraceColumn)
  }

  private val model: FileEditorsModel
    get() =
      session.protocolModel.fileEditorsModel

  /**
   * Suspends until the backend answers the request.
   */
  private suspend fun getBackendData(): List<OpenedCompositeInformation> =
    model.requestOpenedBackendComposites.startSuspending(Unit)
}
