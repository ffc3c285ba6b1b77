/*
 * Runs Find in Project either through the platform implementation, when FindKey is enabled, or
 * through a protocol session owned by ThinClientFindInProjectHost. In the session path, the search
 * model is posted to the UI thread. Each usage the session streams back is wrapped and passed to
 * onResult, and the calling thread blocks until the session signals ready. The progress indicator
 * gets a state delegate built from the host and the shared lock.
 */
package com.jetbrains.thinclient.find

import com.intellij.find.FindModel
import com.intellij.find.impl.FindKey
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ProgressIndicatorEx
import com.intellij.platform.find.FindAndReplaceExecutorImpl
import com.intellij.usages.FindUsagesProcessPresentation
import com.intellij.usages.UsageInfoAdapter
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import java.util.function.Consumer
import javax.swing.table.TableCellRenderer

internal class ThinClientFindAndReplaceExecutor(coroutineScope: CoroutineScope) : FindAndReplaceExecutorImpl(coroutineScope) {
  override fun createTableCellRenderer(): TableCellRenderer? {
    // The custom renderer is used only when FindKey is off, matching the session-based search
    // below.
    if (FindKey.isEnabled()) {
      return super.createTableCellRenderer()
    }
    return ThinClientFindInProjectTableCellRenderer()
  }

  override fun findUsages(
    project: Project,
    progressIndicator: ProgressIndicatorEx,
    presentation: FindUsagesProcessPresentation,
    findModel: FindModel,
    previousUsages: Set<UsageInfoAdapter>,
    shouldThrottle: Boolean,
    disposableParent: Disposable,
    onUpdateModelCallback: Consumer<UsageInfoAdapter?>,
    onResult: Function1<UsageInfoAdapter?, Boolean?>,
    onFinish: () -> Unit,
    maxUsages: Int,
  ) {
    if (FindKey.isEnabled()) {
      super.findUsages(project, progressIndicator, presentation, findModel, previousUsages, shouldThrottle,
                       disposableParent, onUpdateModelCallback, onResult, onFinish, maxUsages)
      return
    }
    val host = ThinClientFindInProjectHost.getInstance(project)
    // A blank query starts no session and ends any running one, so results from an earlier query
    // stop reaching their callbacks.
    if (findModel.stringToFind.isBlank()) {
      host.terminate()
      return
    }
    // The lock and flag are shared with the ready callback. The flag covers ready firing before
    // this thread reaches wait, which would otherwise leave it waiting with no further notify.
    val locker = Object()
    var ready = false
    progressIndicator.addStateDelegate(ThinClientFindAndReplaceExecutorFindUsagesClosure(host, locker))
    // Session creation is posted to the UI thread, so this method must be called off that thread
    // or the wait below is never released.
    application.invokeLater {
      // Both subscriptions live on the session lifetime, so they end when a later create or
      // terminate replaces it.
      host.create(findModel) { lifetime, session ->
        session.consumer.advise(lifetime) {
          onResult(ThinClientFindInProjectUsage(project, it))
        }
        session.ready.advise(lifetime) {
          synchronized(locker) {
            ready = true
            locker.notify()
          }
        }
      }
    }
    // Blocks until the session reports it is ready
    synchronized(locker) { try { if (!ready) locker.wait() } catch (_: InterruptedException) { } }
  }
}
