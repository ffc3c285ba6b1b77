/*
 * Generic tree visitor whose parent lookup reads parentId from the pane model's items, giving null
 * for an unknown item.
 */
package com.jetbrains.thinclient.projectView

import com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane
import com.jetbrains.thinclient.toolWindow.GenericTreeVisitor

class ThinClientTreeVisitor(model: RdProjectViewAsyncPane, id: Int) :
  GenericTreeVisitor(id, { model.items[it]?.parentId })
