package com.jetbrains.rdclient.typeHandler

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.ActionPlan
import com.intellij.openapi.editor.actionSystem.TypedActionHandler
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Takes a typed key over from the local typed-action handlers, [RdRawTypedHandler] asks the
 * extensions in order: the first whose [beforeExecute] answers true runs the key in [execute].
 */
interface RdRawTypedHandlerExtension {
  /** Whether this extension takes the key; called before anything is typed. */
  fun beforeExecute(editor: Editor, c: Char, context: DataContext, plan: ActionPlan): Boolean

  /**
   * Types the key; the local handler is the one that would have typed it. False means the key was
   * not typed here after all, and the local handler types it.
   */
  suspend fun execute(editor: Editor, charTyped: Char, dataContext: DataContext, localHandler: TypedActionHandler): Boolean

  companion object {
    /**
     * Extensions are asked in the order this point lists them. The first whose beforeExecute
     * answers true types the key, and the rest never see it.
     */
    val EP: ExtensionPointName<RdRawTypedHandlerExtension> = ExtensionPointName("com.intellij.rdclient.rawTypedHandlerExtension")
  }
}
