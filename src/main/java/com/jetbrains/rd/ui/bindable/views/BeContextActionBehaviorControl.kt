/*
 * Renders the model's content view and registers each model action's shortcut on that component.
 * Each entry of the actions list is resolved to a shortcut set and a client action, and entries
 * missing either are skipped. Each registration is tied to its entry's lifetime, so it is undone
 * when that lifetime ends.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.ide.model.uiautomation.BeContextActionBehavior
import com.jetbrains.rd.actions.fromModel
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.util.getShortcutSet
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import javax.swing.JComponent

class BeContextActionBehaviorControl : ViewBinder<BeContextActionBehavior> {
  override fun bind(viewModel: BeContextActionBehavior, lifetime: Lifetime): JComponent {
    val content = getView(viewModel.content, lifetime)

    viewModel.actions.view(lifetime) { actionLifetime, index, beAction ->
      val shortcut = beAction.shortcut
      val shortcutsSet = getShortcutSet(shortcut) ?: return@view
      var action = fromModel(beAction.action) ?: return@view
      // Backend actions get a wrapper that keeps BackendActionTrait, and others go through
      // ActionUtil.wrap, so the shortcut is set on the wrapper and not on the resolved action.
      action = if (action is BackendActionTrait) BackendShortcutSpecificWrapper(action) else ActionUtil.wrap(action)
      action.registerCustomShortcutSet(shortcutsSet, content, actionLifetime.createNestedDisposable())
    }

    return content
  }
}
