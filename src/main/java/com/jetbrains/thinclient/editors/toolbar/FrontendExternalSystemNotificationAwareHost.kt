/*
 * Tracks, per project, whether the backend reports its external-system notification as visible,
 * and keeps the floating toolbar in step with it. For each session the nested Listener subscribes
 * to the model's visibility property and passes each new value to update. update stores the value
 * in isVisible and asks the registered FrontendFloatingToolbarProvider to refresh that project's
 * toolbars, and the provider reads isVisible back to choose between show and hide.
 */
package com.jetbrains.thinclient.editors.toolbar

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarProvider
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.CodeWithMeExternalSystemNotificationModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

@Service(Service.Level.PROJECT)
internal class FrontendExternalSystemNotificationAwareHost(
  val project: Project,
) : LifetimedService() {

  companion object {
    fun getInstance(project: Project): FrontendExternalSystemNotificationAwareHost = project.service()
  }

  var isVisible: Boolean = false
    private set

  /**
   * The flag is stored before the provider is notified because the provider's refresh reads
   * isVisible back. If no matching provider is registered, only the flag changes.
   */
  private fun update(visible: Boolean) {
    isVisible = visible
    // todo: get rid of search by instance check
    FloatingToolbarProvider.EP_NAME.findFirstSafe { it is FrontendFloatingToolbarProvider }
      ?.let { it as? FrontendFloatingToolbarProvider }
      ?.update(project)
  }

  class Listener : SolutionExtListener<CodeWithMeExternalSystemNotificationModel> {
    override fun extensionCreated(
      lifetime: Lifetime,
      session: ClientProjectSession,
      model: CodeWithMeExternalSystemNotificationModel,
    ) {
      model.isNotificationVisible.advise(lifetime) { isVisible ->
        FrontendExternalSystemNotificationAwareHost.getInstance(session.project).update(isVisible)
      }
    }
  }
}
