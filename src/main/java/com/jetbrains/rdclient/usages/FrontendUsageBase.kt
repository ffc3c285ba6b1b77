/*
 * A frontend usage item that mirrors one entry of a protocol-side RdUsageList and answers
 * validity, access kind, file, editor location and navigation queries from its RdUsageBase model.
 * Navigation is passed on to the list's signals and calls, keyed by the model index. Validity is
 * first checked locally from a sticky flag and the list's binding; off the EDT it may also make a
 * blocking protocol request whose returned range refreshes the sticky usage info. A range that
 * arrives before myUsageInfoList is built is kept in updatedRange and applied when the list is
 * created, which also sets isInitialised.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshotProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorLocation
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.TextEditorLocation
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.navigation.impl.AsyncNavigatable
import com.intellij.usages.ReadWriteAccessUsage
import com.intellij.usages.Usage
import com.intellij.usages.UsageView
import com.intellij.usages.rules.UsageInFile
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.RdUsageBase
import com.jetbrains.rd.ide.model.RdUsageGroupNavigationData
import com.jetbrains.rd.ide.model.RdUsageList
import com.jetbrains.rd.ide.model.RdUsageNavigationData
import com.jetbrains.rd.ide.model.RdUsageUpdateInfo
import com.jetbrains.rd.platform.util.applicationEx
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rdclient.gotoType.GotoHost
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.toIdeaRange

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class FrontendUsageBase : Usage, UsageInFile, DataSnapshotProvider, ReadWriteAccessUsage, AsyncNavigatable {
  abstract val model : RdUsageBase
  abstract val project : Project
  abstract val usages : RdUsageList

  val index
    get() = model.index

  fun navigateToGroup(groupInfo: RdUsageGroupNavigationData) {
    usages.navigateToGroup.fire(groupInfo)
  }

  override fun isAccessedForWriting(): Boolean {
    return model.isAccessedForWriting
  }

  override fun isAccessedForReading(): Boolean {
    return model.isAccessedForReading
  }

  /**
   * Sticky: once set by an unbound list or a negative protocol answer, the usage is never reported
   * valid again.
   */
  private var wasInvalidated = false

  private fun isValidFast() : Boolean {
    if (wasInvalidated) return false

    if (!usages.isBound) {
      wasInvalidated = true
      return false
    }

    return true
  }

  override fun isValid(): Boolean {
    if (!isValidFast()) return false

    // On the EDT, or when the backend asks for fast checks, the answer rests on isValidFast alone,
    // so no blocking protocol round trip happens.
    if (ApplicationManager.getApplication().isDispatchThread) {
      //No slow check is needed
      return true
    }
    if (IdeBackend.getInstance(project).useFastUsageValidityCheck) {
      //No slow check is needed
      return true
    }

    //Slow check on protocol
    return Lifetime.using { requestLifetime ->
      val task = usages.updateItem.start(requestLifetime, index, SynchronousScheduler)

      // Stop waiting when a write action is pending or the usage list is no longer bound
      SpinWait.spinUntil(requestLifetime, 1000L) {
        // Returning true ends the wait, which also ends after 1000 ms. A pending write action
        // stops it so the write is not held up. An unbound list completes the task as invalid.
        // Otherwise checkCanceled lets progress cancellation abort the wait.
        when {
          applicationEx.isWriteActionPending -> true
          !usages.isBound -> {
            (task as RdTask<RdUsageUpdateInfo>).result.setIfEmpty(
              RdTaskResult.Success(RdUsageUpdateInfo(false, RdTextRange(-1, -1))))
            true
          }
          else -> {
            ProgressManager.checkCanceled()
            task.result.hasValue
          }
        }
      }

      // No result means the wait timed out or was cut short by a write action, and the usage is
      // then kept as valid with no range. Cancellation and faults count as invalid.
      val info = when (val taskResult = task.result.valueOrNull) {
        null -> RdUsageUpdateInfo(true, RdTextRange(-1, -1))
        is RdTaskResult.Success -> taskResult.value
        is RdTaskResult.Cancelled -> RdUsageUpdateInfo(false, RdTextRange(-1, -1))
        is RdTaskResult.Fault -> {
          logger.error("Usage validity check failed with an exception", taskResult.error)
          RdUsageUpdateInfo(false, RdTextRange(-1, -1))
        }
      }

      val (result, range) = info
      if (!result) {
        wasInvalidated = true
        return result
      }

      // Offsets of -1 mean no new range. A range such as (10, 20) that arrives before the lazy
      // list exists is stored and applied when the list is built; after that it goes straight to
      // each element.
      if (range.endOffset >= 0 && range.startOffset >= 0) {
        if (!isInitialised) {
          this.updatedRange = range.toIdeaRange()
          return result
        }
        myUsageInfoList.forEach {
          it.psiElement.updateRangeFrom(range.toIdeaRange())
        }
      }
      result
    }
  }

  override fun isReadOnly() = true

  override fun getLocation() : FileEditorLocation? {
    // A location exists only when the file's selected editor is a text editor, and it points at
    // navigationOffset.
    val virtualFile = file ?: return null
    val newEditor = FileEditorManager.getInstance(project).getSelectedEditor(virtualFile) as? TextEditor ?: return null
    return TextEditorLocation(navigationOffset, newEditor)
  }

  private var updatedRange : TextRange? = null
  private var isInitialised : Boolean = false

  private fun createNavigationData(requestFocus: Boolean): RdUsageNavigationData {
    return RdUsageNavigationData(model.index, requestFocus)
  }

  override fun navigate(requestFocus: Boolean) {
    usages.navigateTo.start(createNavigationData(requestFocus))
  }

  override suspend fun navigateAsync(requestFocus: Boolean) {
    withContext(Dispatchers.EDT) {
      IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
      usages.navigateTo.startSuspending(RdUsageNavigationData(index, requestFocus))
    }
  }

  /**
   * Both checks use only local state, so asking whether navigation is possible never waits on the
   * protocol.
   */
  override fun canNavigate() = isValidFast()
  override fun canNavigateToSource() = isValidFast()

  fun getGroupIcon(groupingRuleName: String): IconModel? {
    return model.getGroup(groupingRuleName)?.icon
  }

  /**
   * Resolved once through GotoHost; it stays null when the model carries no file id.
   */
  private val _file : VirtualFile? by lazy {
    model.fileId?.let { GotoHost.getInstance(project).getItemContainingFile(it) }
  }

  override fun getFile(): VirtualFile? = _file

  /**
   * With PUBLICATION, concurrent callers may each build a list, but only the first stored value is
   * used. Each build applies any pending updatedRange.
   */
  protected val myUsageInfoList : List<FrontendStickyUsageInfo> by lazy(LazyThreadSafetyMode.PUBLICATION) {
    val usageInfos = listOf(FrontendStickyUsageInfo(FrontendUsagePsiElement(this, usages, project)))
    updatedRange?.let { newRange -> usageInfos.forEach { it.psiElement.updateRangeFrom(newRange) } }
    isInitialised = true
    usageInfos
  }

  override fun dataSnapshot(sink: DataSink) {
    sink.lazy(UsageView.USAGE_INFO_LIST_KEY) {
      // Usage info is offered only when the model has a non-negative start offset; otherwise the
      // lazy value is null.
      usages.takeIf { model.startOffset >= 0 }?.let { myUsageInfoList }
    }
    sink[CommonDataKeys.NAVIGATABLE] = this
  }

  /**
   * Open, so subclasses can change where navigation and getLocation point.
   */
  open val navigationOffset: Int
    get() = model.startOffset

  companion object {
    protected val logger: Logger = logger<FrontendUsageBase>()
  }
}
