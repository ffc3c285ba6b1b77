/*
 * A project-level service that keeps at most one Find in Project session and publishes it on the
 * protocol model. Each create ends the previous session's lifetime before building a new one,
 * which clears the old session from the model and drops its subscriptions. The caller's callback
 * runs before the session is published, so its subscriptions are already in place. Navigation
 * requests are fired on the same model.
 */
package com.jetbrains.thinclient.find

import com.intellij.find.FindModel
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.FindInProjectModel
import com.jetbrains.codeWithMe.model.RdFindInProjectModel
import com.jetbrains.codeWithMe.model.RdFindInProjectNavigation
import com.jetbrains.codeWithMe.model.RdFindInProjectSession
import com.jetbrains.codeWithMe.model.findInProjectModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel

@Service(Service.Level.PROJECT)
class ThinClientFindInProjectHost(private val project: Project) : LifetimedService() {
  companion object {
    fun getInstance(project: Project): ThinClientFindInProjectHost = project.service<ThinClientFindInProjectHost>()
  }

  /**
   * This is a child of the service lifetime, so disposing the service also ends the current
   * session.
   */
  private val currentSessionLifetime = SequentialLifetimes(serviceLifetime)
  private val findInProjectModel: FindInProjectModel get() = project.frontendProjectSession.protocolModel.findInProjectModel

  fun create(findModel: FindModel, onCreate: (Lifetime, RdFindInProjectSession) -> Unit) {
    currentSessionLifetime.defineNext { _, lifetime ->
      val session = RdFindInProjectSession(findModel.createFindInProjectModel())
      onCreate(lifetime, session)
      val model = findInProjectModel
      model.session.set(session)
      // The model is cleared only when this session's lifetime ends. A replaced session terminates
      // before the next one is set, so the null never overwrites the new session.
      lifetime.onTermination { model.session.set(null) }
    }
  }

  fun terminate() {
    // Blocks the caller until the UI thread has terminated the lifetime, which also resets the
    // model's session to null.
    application.invokeAndWait {
      currentSessionLifetime.terminateCurrent()
    }
  }

  fun navigate(request: RdFindInProjectNavigation) {
    findInProjectModel.navigate.fire(request)
  }

  private fun FindModel.createFindInProjectModel(): RdFindInProjectModel {
    isExceptCommentsAndStringLiterals
    // Copies the search options into the protocol model; searchContext is sent by its enum name.
    return RdFindInProjectModel(stringToFind, isWholeWordsOnly, isRegularExpressions, isCaseSensitive, isProjectScope,
                                fileFilter, moduleName, searchContext.name)
  }

}
