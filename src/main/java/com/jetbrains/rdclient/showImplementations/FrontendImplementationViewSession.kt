/*
 * Presents a search that runs on the backend as a platform implementation session. The backend's
 * item list is mirrored into a local reactive list for the session lifetime, with each model
 * wrapped as a FrontendImplementationViewElement. The background search passes newly added
 * elements to the platform's processor until the backend sets searchDone or the user cancels.
 * Disposing ends the lifetime and clears the backend's current session.
 */
package com.jetbrains.rdclient.showImplementations

import com.intellij.codeInsight.hint.ImplementationViewElement
import com.intellij.codeInsight.hint.ImplementationViewSession
import com.intellij.codeInsight.hint.ImplementationViewSessionFactory
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor
import com.jetbrains.rd.ide.model.ImplementationViewSessionModel
import com.jetbrains.rd.ide.model.showImplementationsModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rd.util.time.infiniteDuration
import com.jetbrains.rdclient.services.IdeBackend

class FrontendImplementationViewSession(
  override val project: Project,
  private val backend: IdeBackend,
  private val sessionModel: ImplementationViewSessionModel,
  override val file: VirtualFile?,
  override val editor: Editor?,
  private val sessionLifetime: LifetimeDefinition
) : ImplementationViewSession {
  /**
   * Looks up this factory among the extensions registered under the platform extension point, and
   * fails if it is absent.
   */
  override fun getFactory() = ImplementationViewSessionFactory.EP_NAME.findExtensionOrFail(FrontendImplementationViewSessionFactory::class.java)

  private val elements = ViewableList<ImplementationViewElement>()

  init {
    // Keeps elements in step with the backend list until sessionLifetime ends, creating a new
    // wrapper for each added model.
    sessionModel.items.flowInto(sessionLifetime, elements) { FrontendImplementationViewElement(project, sessionModel, it) }
  }

  override fun getImplementationElements() = elements

  override fun searchImplementationsInBackground(
    indicator: ProgressIndicator,
    processor: Processor<in ImplementationViewElement>
  ): List<ImplementationViewElement> {
    // The nested lifetime limits the subscription to this call. When the processor returns false,
    // the lifetime is ended early and delivery stops. It is also ended after the wait.
    sessionLifetime.createNested {
      elements.adviseAddRemove(it) { addRemove: AddRemove, i: Int, elt: ImplementationViewElement ->
        if (addRemove == AddRemove.Add && !processor.process(elt)) {
          it.terminate()
        }
      }
      // Block until the backend reports the search as finished or the user cancels
      SpinWait.spinUntil(sessionLifetime, infiniteDuration) { sessionModel.searchDone.hasValue || indicator.isCanceled }
      it.terminate()
    }

    // The same live list is returned, so it keeps receiving backend updates until sessionLifetime
    // ends.
    return elements
  }

  override fun getText() = sessionModel.text.value
  override fun elementRequiresIncludeSelf() = false
  override fun needUpdateInBackground() = true
  override fun dispose() {
    // Ending the lifetime stops the list mirroring before the backend's session slot is cleared.
    sessionLifetime.terminate()
    backend.solution.showImplementationsModel.session.set(null)
  }
}
