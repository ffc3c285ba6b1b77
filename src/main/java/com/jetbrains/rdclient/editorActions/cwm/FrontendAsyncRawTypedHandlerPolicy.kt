/*
 * Lets implementations registered under an extension point answer whether they apply to a given
 * editor and typed character.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

interface FrontendAsyncRawTypedHandlerPolicy {
    companion object {
        val EP = ExtensionPointName<FrontendAsyncRawTypedHandlerPolicy>("com.intellij.rdclient.typedHandlerPolicy")
    }

    /**
     * Asked with the editor, the typed character and the current data context.
     */
    fun isAvailable(editor: Editor, charTyped: Char, dataContext: DataContext) : Boolean
}
