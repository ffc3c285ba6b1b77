// Stand-in for the host platform's Find: what to find (the find model), the find settings (recent
// file masks), and the Find in Files popup (headless): it searches through the find-and-replace
// executor (an application service) on a pooled thread and keeps the usages found.
package com.intellij.find

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.find.FindAndReplaceExecutor
import com.intellij.usages.FindUsagesProcessPresentation
import com.intellij.usages.UsageInfoAdapter
import com.intellij.usages.UsageViewPresentation
import java.util.concurrent.CopyOnWriteArrayList

class FindModel {
  enum class SearchContext { ANY, IN_STRING_LITERALS, IN_COMMENTS, EXCEPT_STRING_LITERALS, EXCEPT_COMMENTS, EXCEPT_COMMENTS_AND_STRING_LITERALS }

  var stringToFind: String = ""
  var isCaseSensitive: Boolean = false
  var isWholeWordsOnly: Boolean = false
  var isRegularExpressions: Boolean = false
  var isProjectScope: Boolean = true
  var fileFilter: String? = null
  var moduleName: String? = null
  var searchContext: SearchContext = SearchContext.ANY
  val isExceptCommentsAndStringLiterals: Boolean get() = searchContext == SearchContext.EXCEPT_COMMENTS_AND_STRING_LITERALS
}

@Service
class FindSettings {
  private var fileMask: String? = null

  /** The file masks used lately, the last one first. */
  val recentFileMasks: MutableList<String> = CopyOnWriteArrayList()

  fun getFileMask(): String? = fileMask

  fun setFileMask(fileMask: String?) {
    this.fileMask = fileMask
    if (fileMask != null) {
      recentFileMasks.remove(fileMask)
      recentFileMasks.add(0, fileMask)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): FindSettings = service()
  }
}

/** The Find in Files popup of a project; headless, it is a model, a search and the usages found. */
class FindInFilesPopup internal constructor(private val project: Project) : Disposable {
  val findModel = FindModel()
  val usages: MutableList<UsageInfoAdapter> = CopyOnWriteArrayList()

  @Volatile
  var isSearching: Boolean = false
    private set

  private var indicator: AbstractProgressIndicatorExBase? = null

  /** Searches for the text, as typing it into the popup does: the search before is cancelled. */
  fun search(text: String) {
    indicator?.cancel()
    usages.clear()
    findModel.stringToFind = text
    val current = AbstractProgressIndicatorExBase().also { indicator = it }
    isSearching = true
    ApplicationManager.getApplication().executeOnPooledThread {
      FindAndReplaceExecutor.getInstance().findUsages(
        project, current, FindUsagesProcessPresentation(UsageViewPresentation()), findModel, emptySet(), false, this,
        { }, { usage -> if (usage != null && !current.isCanceled) usages.add(usage); true }, { isSearching = false }, 1000)
      isSearching = false
    }
  }

  override fun dispose() {
    indicator?.cancel()
    shown.remove(this)
  }

  companion object {
    /** The popups open now. */
    val shown: MutableList<FindInFilesPopup> = CopyOnWriteArrayList()

    /** Opens the popup in the project (the Find in Files action). */
    fun show(project: Project): FindInFilesPopup = FindInFilesPopup(project).also {
      shown.add(it)
      Disposer.register(project, it)
    }
  }
}
