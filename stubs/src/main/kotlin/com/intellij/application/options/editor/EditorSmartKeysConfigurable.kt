// Stand-in for the host platform's Smart Keys settings page of the editor: the pages under it are
// those the host's plugins give, none here.
package com.intellij.application.options.editor

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import javax.swing.JComponent
import javax.swing.JPanel

class EditorSmartKeysConfigurable : SearchableConfigurable, Configurable.Composite {
  override fun getId(): String = "editor.preferences.smartKeys"
  override fun getDisplayName(): String = "Smart Keys"
  override fun getConfigurables(): Array<Configurable> = emptyArray()
  override fun createComponent(): JComponent = JPanel()
  override fun isModified(): Boolean = false
  override fun apply() {}
}
