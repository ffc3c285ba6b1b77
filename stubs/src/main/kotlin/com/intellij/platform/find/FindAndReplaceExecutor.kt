// Stand-in for the host platform's executor of Find in Files searches (an application service): the
// host's own searches nothing here (the frontend has no files of its own to look in), a product
// replaces it.
package com.intellij.platform.find

import com.intellij.find.FindModel
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ProgressIndicatorEx
import com.intellij.usages.FindUsagesProcessPresentation
import com.intellij.usages.UsageInfoAdapter
import kotlinx.coroutines.CoroutineScope
import java.util.function.Consumer
import javax.swing.table.TableCellRenderer

interface FindAndReplaceExecutor {
  fun createTableCellRenderer(): TableCellRenderer?

  fun findUsages(project: Project, progressIndicator: ProgressIndicatorEx, presentation: FindUsagesProcessPresentation, findModel: FindModel,
                 previousUsages: Set<UsageInfoAdapter>, shouldThrottle: Boolean, disposableParent: Disposable,
                 onUpdateModelCallback: Consumer<UsageInfoAdapter?>, onResult: Function1<UsageInfoAdapter?, Boolean?>, onFinish: () -> Unit, maxUsages: Int)

  companion object {
    @JvmStatic
    fun getInstance(): FindAndReplaceExecutor = service()
  }
}

open class FindAndReplaceExecutorImpl(protected val coroutineScope: CoroutineScope) : FindAndReplaceExecutor {
  override fun createTableCellRenderer(): TableCellRenderer? = null

  override fun findUsages(
    project: Project, progressIndicator: ProgressIndicatorEx, presentation: FindUsagesProcessPresentation, findModel: FindModel,
    previousUsages: Set<UsageInfoAdapter>, shouldThrottle: Boolean, disposableParent: Disposable, onUpdateModelCallback: Consumer<UsageInfoAdapter?>,
    onResult: Function1<UsageInfoAdapter?, Boolean?>, onFinish: () -> Unit, maxUsages: Int,
  ) = onFinish()
}
