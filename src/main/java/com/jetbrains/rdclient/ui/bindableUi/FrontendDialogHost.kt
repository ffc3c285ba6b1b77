package com.jetbrains.rdclient.ui.bindableUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.DialogModality
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows the backend's dialogs of a session: a modeless one as soon as the backend opens it, a modal
 * one when a step of a request's answer names it (see [FrontendModalDialogItemHandler]). A dialog
 * lasts until the backend removes it or the lifetime it was shown with ends.
 */
class FrontendDialogHost(private val session: ClientAppSession) {
  /**
   * The dialog's model, with the lifetime it has in the backend's model.
   */
  private class OpenedDialog(val model: BeDialog, val lifetime: Lifetime)

  /**
   * The backend's dialogs, by id, with the lifetime each has in the model.
   */
  private val dialogs = ConcurrentHashMap<Int, OpenedDialog>()

  /**
   * The dialogs shown and not closed, by id.
   */
  private val shown = ConcurrentHashMap<Int, BeDialogWrapper>()

  /**
   * A copy, so callers can iterate while dialogs open and close.
   */
  val openDialogs: List<BeDialogWrapper> get() = shown.values.toList()

  private fun bind(lifetime: Lifetime, model: UIAutomationInteractionModel) {
    model.dialogs.view(lifetime) { dialogLifetime, id, dialog ->
      dialogs[id] = OpenedDialog(dialog, dialogLifetime)
      // Dropped when the backend removes the dialog, so a later showDialog for this id only logs a
      // warning.
      dialogLifetime.onTermination { dialogs.remove(id) }
      // Modal dialogs are not shown here; they wait until showDialog names them.
      if (dialog.modality == DialogModality.MODELESS) {
        show(id, dialog, dialogLifetime)
      }
    }
  }

  /**
   * Shows the dialog of the id for as long as the [lifetime] and the dialog last; [afterShow] runs
   * once it was shown (for a modal dialog, once the user closed it).
   */
  fun showDialog(dialogId: Int, lifetime: Lifetime, afterShow: () -> Unit) {
    val dialog = dialogs[dialogId] ?: run {
      logger.warn("Cannot show dialog $dialogId: the backend has no such dialog")
      return
    }
    // The dialog closes when either the caller's lifetime or the dialog's lifetime ends, whichever
    // comes first.
    show(dialogId, dialog.model, lifetime.intersect(dialog.lifetime))
    // Runs after show returns, and not at all when the id is unknown.
    afterShow()
  }

  private fun show(id: Int, dialog: BeDialog, lifetime: Lifetime) {
    val wrapper = BeDialogWrapper(lifetime, dialog, session)
    shown[id] = wrapper
    // Removes only this wrapper, so a newer wrapper shown under the same id stays listed.
    lifetime.onTermination { shown.remove(id, wrapper) }
    // Also drops the wrapper when it is disposed before its lifetime ends, for example when the
    // user closes it.
    Disposer.register(wrapper.disposable) { shown.remove(id, wrapper) }
    wrapper.show()
  }

  /**
   * Binds the session's host to the UI automation model once the session has it.
   */
  internal class ProtocolListener : RootExtListener<UIAutomationInteractionModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: UIAutomationInteractionModel) {
      // One host per session, bound to the model for as long as the extension lives.
      session.service<FrontendDialogHost>().bind(lifetime, model)
    }
  }
}
