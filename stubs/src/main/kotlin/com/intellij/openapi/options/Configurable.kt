// Stand-in for the host platform's settings pages made of bound cells, and its way to show the
// Settings dialog.
package com.intellij.openapi.options

import javax.swing.JComponent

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

/** Opens the Settings dialog (a service of the host). */
abstract class ShowSettingsUtil {
  abstract fun showSettingsDialog(project: com.intellij.openapi.project.Project, vararg groups: ConfigurableGroup)

  companion object {
    @JvmStatic
    fun getInstance(): ShowSettingsUtil = com.intellij.openapi.application.ApplicationManager.getApplication().getService(ShowSettingsUtil::class.java)!!
  }
}
