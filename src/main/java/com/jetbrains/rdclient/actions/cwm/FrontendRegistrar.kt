/*
 * Routes action registration either to a weak-value map, for ids that ActionProvider.isDynamicId
 * accepts, or to the wrapped delegate registrar for all other ids. Each dynamic registration, and
 * each eviction of a dynamic action from the map, pushes an Update onto a lock-free linked chain
 * held in updates. drainDynamicActionUpdates detaches that chain atomically and folds it into one
 * ActionRegistrationUpdate, so callers see only the latest state of each id since the previous
 * drain.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.internal.statistic.collectors.fus.actions.persistence.ActionIdProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.OverridingAction
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.ide.model.ActionRegistrationUpdate
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Registrar for frontend-only actions.
 *
 * Actions with dynamic ids are kept in a weak-value map; their registrations and evictions
 * are collected as a chain of [Update]s and drained by [drainDynamicActionUpdates].
 */
internal class FrontendRegistrar(val delegate: ActionRuntimeRegistrar) : ActionRuntimeRegistrar {
  /**
   * Head of the pending chain, newest Update first; null means nothing has changed since the last
   * drain.
   */
  val updates: AtomicReference<Update?> = AtomicReference(null)
  /**
   * Values are weakly held, so a dynamic action with no other strong references can vanish from
   * the map; the listener then records its id as removed.
   */
  val dynamicActions: ConcurrentMap<String, AnAction> = CollectionFactory.createConcurrentWeakValueMap { _, _, actionId ->
    // an evicted action is reported as removed
    if (actionId != null) {
      addActionUpdate(actionId, false)
    }
  }

  class Update(val actionId: String, val isAdded: Boolean, val prev: Update?)

  private fun addActionUpdate(actionId: String, isAdded: Boolean) {
    /**
     * updateAndGet retries the prepend with compare-and-set, so concurrent registrations and
     * evictions do not lose an entry.
     */
    updates.updateAndGet { prev: Update? ->
      Update(
        actionId, isAdded, prev
      )
    }
  }

  fun drainDynamicActionUpdates(): ActionRegistrationUpdate? {
    dynamicActions.size
    // Taking the whole chain in one swap leaves any update pushed after this point for the next
    // drain.
    val last = updates.getAndSet(null) ?: return null
    val added: MutableList<String> = ArrayList<String>()
    val removed: MutableList<String> = ArrayList<String>()
    // Walking newest to oldest, distinctBy keeps only the latest update per id: for a chain of A
    // added, B added, then A removed, the result is added [B] and removed [A].
    for (update in generateSequence(last, { it.prev })
      .distinctBy { it.actionId }) {
      if (update.isAdded) {
        added.add(update.actionId)
      }
      else {
        removed.add(update.actionId)
      }
    }

    return ActionRegistrationUpdate(added, removed)
  }

  /**
   * Looking up base actions, removal by prefix and unregistering are not offered by this
   * registrar; each of these calls throws.
   */
  override fun getBaseAction(overridingAction: OverridingAction): AnAction {
    throw UnsupportedOperationException()
  }

  override fun unregisterActionByIdPrefix(idPrefix: String): Nothing {
    throw UnsupportedOperationException()
  }

  override fun unregisterAction(actionId: String): Nothing {
    throw UnsupportedOperationException()
  }

  override fun registerAction(actionId: String, action: AnAction) {
    if (ActionProvider.isDynamicId(actionId)) {
      // The update is recorded even when an action was already present under this id, because the
      // assertion runs after both the map write and the update.
      val prev = dynamicActions.put(actionId, action)
      addActionUpdate(actionId, true)
      LOG.assertTrue(prev == null, actionId + " is already registered")
    }
    else {
      delegate.registerAction(actionId, action)
    }
  }

  override fun getActionOrStub(actionId: String): AnAction? {
    return if (ActionProvider.isDynamicId(actionId)) {
      dynamicActions[actionId]
    }
    else {
      delegate.getActionOrStub(actionId)
    }
  }

  override fun getUnstubbedAction(actionId: String): AnAction? {
    return if (ActionProvider.isDynamicId(actionId)) {
      dynamicActions[actionId]
    }
    else {
      delegate.getUnstubbedAction(actionId)
    }
  }

  override fun addToGroup(group: AnAction, action: AnAction, constraints: Constraints) {
    delegate.addToGroup(group, action, constraints)
  }

  override fun replaceAction(actionId: String, newAction: AnAction) {
    LOG.assertTrue(!ActionProvider.isDynamicId(actionId), actionId + " must not be replaced")
    delegate.replaceAction(actionId, newAction)
  }

  /**
   * Backend-backed actions that carry their own id report it directly instead of asking the
   * delegate.
   */
  override fun getId(action: AnAction): String? {
    if (action is BackendActionTrait && action is ActionIdProvider) {
      return action.getId()
    }
    else {
      return delegate.getId(action)
    }
  }
}
