// Stand-in for the host platform's Show Usages popup: a handler gives the popup its title, usage view
// and searcher; the popup (headless, no window) fills the view from the searcher on a pooled thread,
// goes to a lone usage at once when the handler asks, and tells the handler when it closes.
package com.intellij.find.actions

import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.search.SearchScope
import com.intellij.ui.popup.AbstractPopup
import com.intellij.usageView.UsageInfo
import com.intellij.usages.Usage
import com.intellij.usages.UsageSearchPresentation
import com.intellij.usages.UsageSearcher
import com.intellij.usages.impl.UsageViewImpl
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JPanel

class ShowUsagesParameters(val project: Project, val editor: Editor?)

interface ShowUsagesActionHandler {
  fun isValid(): Boolean
  fun createUsageView(project: Project): UsageViewImpl
  fun getPresentation(): UsageSearchPresentation
  fun createUsageSearcher(): UsageSearcher
  fun findUsages()
  fun showDialog(): ShowUsagesActionHandler?
  fun moreUsages(parameters: ShowUsagesParameters): ShowUsagesParameters?
  fun withScope(searchScope: SearchScope): ShowUsagesActionHandler?
  fun getSelectedScope(): SearchScope
  fun getMaximalScope(): SearchScope
  fun getTargetLanguage(): Language?
  fun getTargetClass(): Class<*>
  fun getEventData(): MutableList<EventPair<*>>
  fun afterOpen(popup: AbstractPopup)
  fun beforeClose(reason: String?)
  fun navigateToSingleUsageImmediately(): Boolean
  fun buildFinishEventData(selectedUsage: UsageInfo?): MutableList<EventPair<*>>
  fun enableMaximalScopeSearch(parameters: ShowUsagesParameters): Runnable
}

/** The popup of a Show Usages search: its title is the search target, its rows the usages of its view. */
class ShowUsagesPopup internal constructor(val handler: ShowUsagesActionHandler, val view: UsageViewImpl) :
  AbstractPopup(JPanel(), null, handler.getPresentation().getSearchTargetString(), null, { handler.beforeClose("cancel"); true }) {
  /** True once the searcher has no more usages. */
  @Volatile
  var isSearchFinished: Boolean = false
    internal set

  val usages: List<Usage> get() = view.usages
}

object ShowUsagesAction {
  /** The popups shown so far, the last one on top. */
  val shownPopups: MutableList<ShowUsagesPopup> = CopyOnWriteArrayList()

  @JvmStatic
  fun showElementUsages(parameters: ShowUsagesParameters, actionHandler: ShowUsagesActionHandler): ShowUsagesPopup {
    val popup = ShowUsagesPopup(actionHandler, actionHandler.createUsageView(parameters.project))
    popup.show(com.intellij.ui.awt.RelativePoint(popup.content, java.awt.Point()))
    shownPopups.add(popup)
    actionHandler.afterOpen(popup)
    ApplicationManager.getApplication().executeOnPooledThread {
      actionHandler.createUsageSearcher().generate { usage ->
        popup.view.appendUsagesInBulk(listOf(usage))
        actionHandler.isValid()
      }
      popup.isSearchFinished = true
      val single = popup.usages.singleOrNull()
      if (single != null && actionHandler.navigateToSingleUsageImmediately()) {
        ApplicationManager.getApplication().invokeLater {
          single.navigate(true)
          popup.cancel()
        }
      }
    }
    return popup
  }
}
