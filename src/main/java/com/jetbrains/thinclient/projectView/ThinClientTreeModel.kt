/*
 * Generic tree model for a project view pane, rooted at a node built from the pane binding with
 * both other arguments null.
 */
package com.jetbrains.thinclient.projectView

import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import com.jetbrains.thinclient.toolWindow.GenericTreeModel

class ThinClientTreeModel(binding: ThinClientProjectViewPaneBinding) :
  GenericTreeModel(binding.project, ThinClientProjectViewNode(binding, null, null))
