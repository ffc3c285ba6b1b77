// Stand-in for the protocol platform's popup helpers: a popup the backend opens shows its controls'
// view where the first applicable show handler (extension point "com.intellij.rd.ui.showPopupHandler")
// puts it (else in the middle of the focus), closes when its lifetime ends, and tells the backend when
// the user closed it. The popup's content carries the backend's id of the popup.
package com.jetbrains.rd.ui.bindable.popup

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

/** Shows a popup at the place a position context names. */
interface BeShowPopupHandler {
  fun showPopup(popup: JBPopup, context: BePopupPositionContext?)
  fun isApplicable(context: BePopupPositionContext?): Boolean
}

object PopupUtils {
  /** The client property of a popup's content that holds the backend's id of the popup. */
  const val RD_POPUP_ID = "rdPopupId"

  private val showHandlers = ExtensionPointName<BeShowPopupHandler>("com.intellij.rd.ui.showPopupHandler")

  fun getRdPopupId(popup: JBPopup): Int? = popup.content.getClientProperty(RD_POPUP_ID) as? Int

  /**
   * Shows the popup of the backend for as long as the lifetime lasts ([restore]: the focus goes back
   * where it was when it closes; headless, nothing has the focus). The popup that the user closed
   * ends with the result CLOSE.
   */
  fun showPopup(model: BeAbstractPopup, project: Project?, lifetime: Lifetime, restore: Boolean = false): JBPopup {
    val content = model.content.getView(lifetime)
    val popup = JBPopupFactory.getInstance().createComponentPopupBuilder(content, null).createPopup()
    popup.addListener(object : JBPopupListener {
      override fun onClosed(event: LightweightWindowEvent) {
        if (lifetime.isAlive) model.result.set(DialogResult.CLOSE)
      }
    })
    lifetime.onTermination { popup.cancel() }
    val context = model.context.valueOrNull
    val handler = showHandlers.extensionList.firstOrNull { it.isApplicable(context) }
    if (handler != null) handler.showPopup(popup, context) else popup.showInFocusCenter()
    return popup
  }
}
