// Stand-in for the host platform's Show Implementations action: the first session factory that makes
// a session for the data context gives the popup's elements (headless, the popup is the list kept),
// then the session searches for more in the background.
package com.intellij.codeInsight.hint.actions

import com.intellij.codeInsight.hint.ImplementationViewElement
import com.intellij.codeInsight.hint.ImplementationViewSession
import com.intellij.codeInsight.hint.ImplementationViewSessionFactory
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import java.util.concurrent.CopyOnWriteArrayList

class ShowImplementationsAction : AnAction("Quick Definition") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val session = ImplementationViewSessionFactory.EP_NAME.extensionList.firstNotNullOfOrNull {
      it.createSession(e.dataContext, project, false, false)
    } ?: return
    // The platform opens a popup here; this stub only records it in shown.
    val popup = Popup(session)
    shown.add(popup)
    popup.elements.addAll(session.getImplementationElements())
    if (session.needUpdateInBackground()) {
      ApplicationManager.getApplication().executeOnPooledThread {
        session.searchImplementationsInBackground(EmptyProgressIndicator()) { element ->
          if (element !in popup.elements) popup.elements.add(element)
          true
        }
        popup.isSearchFinished = true
      }
    }
    else popup.isSearchFinished = true
  }

  /** The popup of a session: its title and the elements it lists. */
  class Popup(val session: ImplementationViewSession) {
    val elements: MutableList<ImplementationViewElement> = CopyOnWriteArrayList()

    @Volatile
    var isSearchFinished: Boolean = false
  }

  companion object {
    /** The popups shown so far, the last on top. */
    val shown: MutableList<Popup> = CopyOnWriteArrayList()
  }
}
