/*
 * Group that delegates to the local group through its wrapper, keeps the remote group alongside
 * it, and declares frontend-then-backend remote behavior.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionGroupWrapper
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification

internal class MergingGroup(val local: ActionGroup, val remote: ActionGroup) : ActionGroupWrapper(local), ActionRemoteBehaviorSpecification {
  override val behavior: ActionRemoteBehavior
    get() = ActionRemoteBehavior.FrontendThenBackend
}
