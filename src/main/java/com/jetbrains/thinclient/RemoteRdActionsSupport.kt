/*
 * Maps action ids between the backend and the frontend when the backend marks an action as
 * duplicated, so both copies can coexist on the client. The frontend copy gets the "_on_host"
 * suffix, and its menu text is wrapped once with the "presentation.host.text" message. Listener
 * fills the shared duplicatedActionIds set before registration. The id mapping and Decorator read
 * that set through getInstance. An id queried before Listener has recorded it gets no suffix and
 * no decoration.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionBehaviourSpecificationModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rdclient.actions.cwm.FrontendActionRegistrationListener
import com.jetbrains.rdclient.actions.cwm.FrontendPresentationDecorator
import com.jetbrains.rdclient.services.RdActionsSupport
import java.util.concurrent.CopyOnWriteArraySet

class RemoteRdActionsSupport : RdActionsSupport() {
  companion object {
    /**
     * Casts the platform instance, so this throws ClassCastException if a different
     * RdActionsSupport is registered.
     */
    fun getInstance(): RemoteRdActionsSupport {
      return RdActionsSupport.instance as RemoteRdActionsSupport
    }

    private const val DUPLICATE_SUFFIX = "_on_host"

    private val decorationKey = Key.create<String>("internal.thinClient.RemoteBackend.decoration")

    /**
     * True only when the current text still equals the text stored by the last decorate. If an
     * update resets the text, it is wrapped again, and repeated calls never wrap it twice.
     */
    private fun isDecorated(presentation: Presentation): Boolean {
      val text = presentation.text ?: return false
      val decoration = presentation.getClientProperty(decorationKey) ?: return false
      return text == decoration
    }

    /**
     * A null text is left alone. The wrapped text is stored as the marker that isDecorated
     * compares against.
     */
    private fun decorate(presentation: Presentation) {
      val text = presentation.text ?: return
      presentation.text = PlatformFrontendSplitBundle.message("presentation.host.text", text)
      presentation.putClientProperty(decorationKey, presentation.text)
    }
  }

  /**
   * Ids are only added, never removed. Listener writes while presentation updates read
   * concurrently.
   */
  private val duplicatedActionIds = CopyOnWriteArraySet<String>()

  /**
   * Never returns null: "Foo_on_host" gives "Foo", and an id without the suffix is returned
   * unchanged.
   */
  override fun getBackendActionIdOrNull(frontendActionId: String): String? {
    return frontendActionId.removeSuffix(DUPLICATE_SUFFIX)
  }

  /**
   * Inverse of getBackendActionIdOrNull, only for recorded ids: "Foo" gives "Foo_on_host" once Foo
   * is in the set.
   */
  override fun getFrontendActionId(backendActionId: String): String {
    return if (duplicatedActionIds.contains(backendActionId)) {
      "$backendActionId$DUPLICATE_SUFFIX"
    }
    else {
      backendActionId
    }
  }

  private fun decorateBackendActionPresentation(backendActionId: String, presentation: Presentation) {
    if (duplicatedActionIds.contains(backendActionId) && !isDecorated(presentation)) {
      decorate(presentation)
    }
  }

  class Listener : FrontendActionRegistrationListener {
    override fun beforeActionRegistration(models: List<ActionRegistrationModel>) {
      for (model in models) {
        // Either the isDuplicated flag or the Duplicated remote behaviour is enough to record the
        // id.
        if (model is ActionBaseModel &&
            (model.isDuplicated || model.remoteBehaviour == ActionBehaviourSpecificationModel.Duplicated)) {
          getInstance().duplicatedActionIds.add(model.actionId)
        }
      }
    }
  }

  class Decorator : FrontendPresentationDecorator {
    override fun decorate(backendActionId: String, action: AnAction?, event: AnActionEvent) {
      getInstance().decorateBackendActionPresentation(backendActionId, event.presentation)
    }

    @Suppress("EmptyMethod")
    override fun decorate(action: AnAction?, event: AnActionEvent) {
      // Do nothing, we only want to decorate copies
    }
  }
}
