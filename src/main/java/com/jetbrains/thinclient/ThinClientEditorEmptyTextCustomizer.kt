/*
 * Extension point for an extra line of text in the empty editor area. The painter uses only the
 * first applicable implementation.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.ApiStatus
import javax.swing.JComponent

@ApiStatus.Internal
@ApiStatus.Experimental
interface ThinClientEditorEmptyTextCustomizer {
  fun isApplicable(): Boolean
  fun getWorkspaceMessage(splitters: JComponent): String?

  companion object {
    val EP_NAME: ExtensionPointName<ThinClientEditorEmptyTextCustomizer> = ExtensionPointName.create("com.intellij.thinClient.editorEmptyTextCustomizer")
  }
}
