package com.jetbrains.rdclient.typeHandler

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.ActionPlan
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.editor.actionSystem.TypedActionHandler
import com.intellij.openapi.editor.actionSystem.TypedActionHandlerEx
import com.intellij.platform.ide.CoreUiCoroutineScopeHolder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.connection.ClientSessionListener
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The raw typed-action handler of the frontend: a key that an [RdRawTypedHandlerExtension] takes
 * is typed by it (on the UI thread, in a coroutine, since it may wait for the backend); any other
 * key goes to the handler this one wraps.
 */
class RdRawTypedHandler(private val originalHandler: TypedActionHandler) : TypedActionHandlerEx {
  /** The extension that took the key announced by the last [beforeExecute]. */
  private var taker: RdRawTypedHandlerExtension? = null

  override fun beforeExecute(editor: Editor, c: Char, context: DataContext, plan: ActionPlan) {
    // The first extension that answers true takes the key, and later extensions are not asked.
    taker = RdRawTypedHandlerExtension.EP.extensionList.firstOrNull { it.beforeExecute(editor, c, context, plan) }
    // The wrapped handler prepares only for keys no extension took, and only when it supports
    // beforeExecute.
    if (taker == null) (originalHandler as? TypedActionHandlerEx)?.beforeExecute(editor, c, context, plan)
  }

  override fun execute(editor: Editor, charTyped: Char, dataContext: DataContext) {
    // When no extension took the key, the wrapped handler types it at once, on this thread.
    val extension = taker ?: return originalHandler.execute(editor, charTyped, dataContext)
    // Cleared before launching, so a key that arrives without its own beforeExecute goes to the
    // wrapped handler, not to this extension again.
    taker = null
    // UNDISPATCHED starts the extension on this thread right away and runs it up to its first
    // suspension, so it begins in step with the keystroke.
    service<CoreUiCoroutineScopeHolder>().coroutineScope.launch(Dispatchers.EDT, CoroutineStart.UNDISPATCHED) {
      if (!extension.execute(editor, charTyped, dataContext, originalHandler)) {
        // The extension declined after all, so the key is typed locally, late but not lost.
        originalHandler.execute(editor, charTyped, dataContext)
      }
    }
  }

  /** Puts the handler in front of the typed action's raw handler when a frontend session starts. */
  class Installer : ClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      val typedAction = TypedAction.getInstance()
      // Checked so a second session does not wrap the handler again and send each key through two
      // of these.
      if (typedAction.rawHandler !is RdRawTypedHandler) typedAction.setupRawHandler(RdRawTypedHandler(typedAction.rawHandler))
    }
  }
}
