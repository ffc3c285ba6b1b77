// Stand-in for the host platform's breadcrumbs: one crumb of the path shown above an editor.
package com.intellij.ui.components.breadcrumbs

import javax.swing.Action
import javax.swing.Icon

interface Crumb {
  fun getIcon(): Icon? = null
  fun getText(): String
  fun getTooltip(): String? = null
  fun getContextActions(): MutableList<Action?> = mutableListOf()
}
