/*
 * Holds at most one current parameter-info mediator per project, guarded by a lock. Registration
 * stores the mediator on the UI thread and clears the slot when the given lifetime ends. Lookups
 * return it only while its lifetime is alive and its starting parameter list offset equals the
 * requested one. The nested listener creates mediators from each bound editor's text control
 * model.
 */
package com.jetbrains.rdclient.parameterInfo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.parameterInfoModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

@Service(Service.Level.PROJECT)
class FrontendParameterInfoHost(val project: Project) {
  companion object {
    fun getInstance(project: Project): FrontendParameterInfoHost = project.service()
  }

  private var mediatorLock = Object()
  private var currentMediator: FrontendParameterInfoMediator? = null

  fun registerParameterInfoMediator(lifetime: Lifetime, mediator: FrontendParameterInfoMediator) {
    // The store and the termination hook both run on the UI thread; the hook empties the slot once
    // lifetime ends.
    UIUtil.invokeLaterIfNeeded {
      synchronized(mediatorLock) {
        currentMediator = mediator
      }
      lifetime.onTermination {
        synchronized(mediatorLock) {
          currentMediator = null
        }
      }
    }
  }

  fun getParameterInfoMediator(lBracketOffset: Int): FrontendParameterInfoMediator? {
    synchronized(mediatorLock) {
      val m = currentMediator
      // && binds tighter than ||, so a live mediator is returned only on an exact offset match:
      // one started at 40 and queried with 41 gives null.
      if (m == null || !m.lifetime.isNotAlive && m.initialStartParameterList == lBracketOffset)
        return currentMediator
      return null
    }
  }

  class FrontendParameterInfoTextControlListener() : FrontendTextControlHostListener {
    override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
      val textControlModel = editor.textControlModel ?: return
      val project = editor.project ?: return

      // viewNotNull runs the block for each non-null parameterInfo value with a lifetime lt that
      // ends when that value is replaced or the editor lifetime ends.
      textControlModel.parameterInfoModel.parameterInfo.viewNotNull(lifetime) { lt, parameterInfoModel ->
        FrontendParameterInfoMediator.new(
          lt, editor, project, parameterInfoModel,
          getInstance(project)
        )
      }
    }
  }
}
