/*
 * Wraps a delegate action while keeping the BackendActionTrait marker on the wrapper itself.
 */
package com.jetbrains.rd.ui.bindable.views

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionWrapper
import com.jetbrains.rdclient.actions.base.BackendActionTrait

class BackendShortcutSpecificWrapper(delegate: AnAction): AnActionWrapper(delegate), BackendActionTrait
