// Stand-in for the host platform's settings pages: a page creates its component, resets it from the
// stored settings, tells whether the user changed it and applies the changes.
package com.intellij.openapi.options

import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?

  fun isModified(): Boolean

  fun apply()

  fun reset() {}
}

interface Configurable : UnnamedConfigurable {
  fun getDisplayName(): String
}

interface SearchableConfigurable : Configurable {
  fun getId(): String
}

/** A page whose component is a panel of bound cells: it is modified, applied and reset through them. */
abstract class BoundSearchableConfigurable(private val displayName: String, private val id: String) : SearchableConfigurable {
  private val panel: com.intellij.openapi.ui.DialogPanel by lazy { createPanel() }

  abstract fun createPanel(): com.intellij.openapi.ui.DialogPanel

  override fun getDisplayName(): String = displayName

  override fun getId(): String = id

  override fun createComponent(): JComponent = panel

  override fun isModified(): Boolean = panel.isModified()

  override fun apply() = panel.apply()

  override fun reset() = panel.reset()
}
