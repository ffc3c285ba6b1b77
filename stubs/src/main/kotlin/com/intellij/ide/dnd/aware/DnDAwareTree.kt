// Stand-in for the host platform's tree that takes part in drag and drop: the JDK's tree.
package com.intellij.ide.dnd.aware

import javax.swing.JTree
import javax.swing.tree.TreeModel

open class DnDAwareTree(model: TreeModel) : JTree(model)
