// Stand-in for the host platform's tree of a project view pane: its rows may take the colour of a
// file's scope.
package com.intellij.ide.projectView.impl

import com.intellij.ide.dnd.aware.DnDAwareTree
import java.awt.Color
import javax.swing.tree.TreeModel

open class ProjectViewTree(model: TreeModel) : DnDAwareTree(model) {
  /** The colour of the row that shows the value; null for none. */
  open fun getFileColorFor(value: Any?): Color? = null
}
