/*
 * Turns action descriptions sent by the backend over the session protocol into registered frontend
 * actions, groups, separators and keymap shortcuts. `bindModel` subscribes to each session's
 * `registerActions` signal and registers every batch under `lock`, between before and after
 * notifications on the registration topic. It then completes `initialRegistrationDoneJob` and
 * starts a loop that pushes dynamic action updates back every ten seconds. `registerAction` and
 * `registerActionGroup` decide per id whether an existing frontend action is kept, wrapped or
 * replaced. `mergeChildren` merges a group's old and new child lists with a diff keyed on base
 * ids. The private extensions at the end convert protocol shortcut and behaviour models to
 * platform types.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.ide.ui.customization.CustomisedActionGroup
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.keymap.Keymap
import com.intellij.util.containers.HashingStrategy
import com.intellij.util.diff.Diff
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.actions.isUpperLetter
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.ActionReferenceModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ActionStubModel
import com.jetbrains.rd.ide.model.EditorActionModel
import com.jetbrains.rd.ide.model.GroupBaseModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import com.jetbrains.rd.ide.model.KeymapShortcutsModel
import com.jetbrains.rd.ide.model.SeparatorModel
import com.jetbrains.rd.ide.model.ShortcutModel
import com.jetbrains.rd.ide.model.ToggleActionModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.async
import com.jetbrains.rdclient.actions.replaceActionCopyPresentation
import com.jetbrains.rdclient.actions.base.BackendActionGroup
import com.jetbrains.rdclient.actions.base.BackendActionTrait
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.base.BackendDelegatingEditorAction
import com.jetbrains.rdclient.actions.base.BackendToggleAction
import com.jetbrains.rdclient.actions.base.IBackendDelegatingActionOverride
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.atomic.AtomicBoolean
import com.intellij.openapi.actionSystem.KeyboardGestureAction
import com.intellij.openapi.actionSystem.KeyboardModifierGestureShortcut
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.MouseShortcut
import com.intellij.openapi.actionSystem.PressureShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.actions.applyPresentationModel
import com.jetbrains.rd.ide.model.ActionBehaviourSpecificationModel
import com.jetbrains.rd.ide.model.KeyStrokeModel
import com.jetbrains.rd.ide.model.KeyboardGestureActionModifierType
import com.jetbrains.rd.ide.model.KeyboardModifierGestureShortcutModel
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rd.ide.model.MouseShortcutModel
import com.jetbrains.rd.ide.model.PressureShortcutModel
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

/**
 * Application-level service, so `lock`, the registration deferred and the request flag are shared
 * by every session that calls `bindModel`.
 */
@Service(Service.Level.APP)
@ApiStatus.Internal
class FrontendActionsRegistrationHost {
  companion object {
    private val LOG = logger<FrontendActionsRegistrationHost>()

    fun getInstance(): FrontendActionsRegistrationHost = service()
  }

  /**
   * Built on first access rather than when the service is constructed.
   */
  internal val deps by lazy {
    Deps()
  }

  /**
   * Serialises all `registerModel` calls, from backend batches and from `processRegistration`, so
   * two registrations of one id cannot interleave.
   */
  internal val lock = Object()

  /**
   * Completed in the `finally` of each batch, so it completes even when the first batch throws;
   * later `complete` calls return false and change nothing.
   */
  internal val initialRegistrationDoneJob = CompletableDeferred<Unit>()
  private val initialRegistrationRequested = AtomicBoolean()
  /**
   * The getter checks the flag each time it is read: before any session has called `bindModel` it
   * returns a lambda that returns at once, so callers never wait on a deferred that nobody would
   * complete.
   */
  val waitForInitialRegistration: suspend () -> Unit
    get() =
      if (initialRegistrationRequested.get()) {
        suspend { initialRegistrationDoneJob.await() }
      }
      else suspend {}

  class AsyncActionsModelInitializer : ClientSessionListener {
    /**
     * Runs when an application session starts and binds that session's protocol model for the
     * session lifetime.
     */
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      ApplicationManager.getApplication().service<FrontendActionsRegistrationHost>().bindModel(lifetime, session)
    }
  }

  private fun bindModel(lifetime: Lifetime, session: ClientAppSession) {
    initialRegistrationRequested.set(true)

    val model = session.protocol.asyncActionsModel
    // Each batch runs in its own coroutine tied to `lifetime`; the subscription and pending work
    // end when the lifetime terminates.
    model.registerActions.advise(lifetime) { registrationModels ->
      lifetime.async {
        try {
          deps.registrationTopic.beforeActionRegistration(registrationModels)
          synchronized(lock) {
            for (registrationModel in registrationModels) {
              // `forceReplace` is true here, so every model goes through type-specific
              // registration even when an action with its id already exists.
              registerModel(registrationModel, true)
            }
          }
          // Skipped if registration throws, although the `finally` below still completes the job.
          deps.registrationTopic.afterActionRegistration(registrationModels)
        }
        finally {
          initialRegistrationDoneJob.complete(Unit)
        }
      }
    }

    lifetime.async {
      // Polls until the lifetime cancels the coroutine; the delay is 10000 ms, and nothing is sent
      // when the drain returns null.
      while (true) {
        delay(10000)
        val dynamicActions = deps.actionRegistrar.drainDynamicActionUpdates()
        if (dynamicActions != null) {
          model.syncRegisteredActions.fire(dynamicActions)
        }
      }
    }
  }

  /**
   * Single-model path used by `mergeChildren`; `forceReplace` is false, so an already registered
   * unstubbed action with the same id is returned as is.
   */
  internal fun processRegistration(model: ActionRegistrationModel): AnAction? {
    val models = listOf(model)
    deps.registrationTopic.beforeActionRegistration(models)
    val res = synchronized(lock) {
      registerModel(model, false)
    }
    deps.registrationTopic.afterActionRegistration(models)
    return res
  }

  /**
   * Returns the action to use for `model`, or null for unknown model types, group/action id
   * clashes and unresolved references.
   */
  internal fun registerModel(model: ActionRegistrationModel, forceReplace: Boolean): AnAction? {
    // Only id-bearing models can be short-circuited; separators always produce a fresh
    // `Separator`.
    if (!forceReplace && model is ActionModelWithId) {
      val actionId = deps.backend.getFrontendActionId(model.actionId)
      val existingAction = deps.actionRegistrar.getUnstubbedAction(actionId)
      // use already registered action
      if (existingAction != null) {
        return existingAction
      }
    }
    return when (model) {
      is GroupBaseModel -> registerActionGroup(model)
      is ActionBaseModel -> registerAction(model)
      is SeparatorModel -> Separator.create(model.text)
      is ActionStubModel -> {
        // This lookup only feeds the trace message; the returned action comes from the unstubbed
        // lookup below.
        val action = deps.actionRegistrar.getActionOrStub(model.actionId)
        if (action == null) {
          // backend blacklisted the action, but there is no frontend action with such id
          if (LOG.isTraceEnabled) {
            LOG.trace("Action is blacklisted by backend but has no frontend counterpart with such id: ${model.debugInfo}")
          }
        }
        deps.actionRegistrar.getUnstubbedAction(deps.backend.getFrontendActionId(model.actionId))
      }
      is ActionReferenceModel -> {
        // A reference must resolve to an already registered action; otherwise an error is logged
        // and null is returned.
        deps.actionRegistrar.getUnstubbedAction(deps.backend.getFrontendActionId(model.actionId)).also { action ->
          if (action == null)
            LOG.error("Cannot get action by ID '${model.actionId}'")
        }
      }
      else -> {
        LOG.error("Unexpected model type: ${model.javaClass.simpleName}")
        null
      }
    }
  }

  /**
   * Either reuses an override wrapper, installs a delegating action (new or replacing), or keeps
   * the frontend action; shortcuts are registered only when a delegating action is installed.
   */
  private fun registerAction(model: ActionBaseModel): AnAction? {
    val actionId = deps.backend.getFrontendActionId(model.actionId)
    val oldAction = deps.actionRegistrar.getUnstubbedAction(actionId)


    // Action that wraps another action that was specifically configured for the Code With Me session
    if (oldAction is IBackendDelegatingActionOverride) {
      oldAction.applyPresentation(model)
      return oldAction
    }

    // shall override frontend action with given actionId by delegating backend action (its presentation, HAV) to it
    if (oldAction !is EmptyAction && (oldAction == null || !shallKeepFrontendAction(oldAction, model)) &&
        (oldAction == null || !FrontendActionOverrideVetoer.disallowActionOverride(actionId))) {
      if (LOG.isTraceEnabled) {
        LOG.trace("Registering action: ${model.actionId}")
      }
      val newAction = createDelegatingActionOrActionHandler(model, actionId, oldAction)
      // Happens for editor models, where the existing `EditorAction` is kept and only its handler
      // is wrapped.
      if (oldAction === newAction) {
        // no further action needed: the same (old frontend) action is to be used
        return newAction
      }
      // A new id is registered with the model presentation applied directly; an existing id is
      // replaced through `replaceActionCopyPresentation`.
      if (oldAction == null) {
        newAction.applyPresentation(model)
        deps.actionRegistrar.registerAction(actionId, newAction)
      }
      else {
        replaceActionCopyPresentation(actionId, newAction, deps.actionRegistrar)
      }
      registerKeymapShortcuts(actionId, model.keymapShortcutsList)
      return newAction
    }

    if (LOG.isTraceEnabled) {
      LOG.trace("Action $actionId will not be overridden by backend action ${model.actionId} because the override was vetoed")
    }

    // Frontend action kept because it is an `EmptyAction`, its behaviour keeps it, or the override
    // was vetoed.
    return oldAction
  }

  /**
   * Checks whether [oldAction] shall be kept instead of being overridden by the backend action described by [model].
   */
  private fun shallKeepFrontendAction(
    oldAction: AnAction,
    model: ActionBaseModel
  ): Boolean {
    // Example: the model says BackendOnly and the frontend action is FrontendOnly, so the
    // behaviours differ and false lets the backend override. With no model behaviour and a
    // FrontendThenBackend action, true keeps the frontend action.
    val frontendBehavior = ActionRemoteBehaviorSpecification.getActionBehavior(oldAction)
    if (model.remoteBehaviour.toBehavior() != null && model.remoteBehaviour.toBehavior() != frontendBehavior) {
      return false
    }
    // frontend actions control their own activation
    return frontendBehavior == ActionRemoteBehavior.FrontendOnly || frontendBehavior == ActionRemoteBehavior.FrontendThenBackend
  }

  private fun registerKeymapShortcuts(
    actionId: String,
    keymapShortcutsList: List<KeymapShortcutsModel>
  ) {
    // Walked from last to first; because `registerShortcuts` skips a keymap that already has
    // bindings for the action, the last entry for a repeated keymap name wins. Names not found in
    // the keymap manager are ignored.
    for (model in keymapShortcutsList.asReversed()) {
      deps.keymapManager.getKeymap(model.keymapName)?.also { keymap ->
        registerShortcuts(keymap, actionId, model.shortcuts)
      }
    }

    // Runs over every keymap, including shortcuts just added above, and drops those
    // `isUpperLetter` reports true for.
    for (keymap in deps.keymapManager.allKeymaps) {
      removeUpperLetterShortcuts(keymap, actionId)
    }
  }

  private fun registerShortcuts(keymap: Keymap, actionId: String, shortcutModels: List<ShortcutModel>) {
    val actionKeymapBindings = keymap.getShortcuts(actionId)
    // Any existing binding, user-made or from an earlier registration, blocks all protocol
    // shortcuts for this keymap.
    if (actionKeymapBindings.isNotEmpty()) {
      // shortcuts already present in the keymap for this action are kept as they are
      return
    }
    for (shortcutModel in shortcutModels) {
      // Models that cannot be converted are skipped; the rest are still added.
      val shortcut = shortcutModel.fromProtocol() ?: continue
      keymap.addShortcut(actionId, shortcut)
    }
  }

  private fun removeUpperLetterShortcuts(keymap: Keymap, actionId: String) {
    for (shortcut in keymap.getShortcuts(actionId)) {
      if (shortcut.isUpperLetter())
        keymap.removeShortcut(actionId, shortcut)
    }
  }

  /**
   * For editor models with an existing action, the same action instance is returned with its
   * handler wrapped once; an action whose handler is already a `FrontendAsyncEditorActionHandler`
   * is returned unchanged, so repeated registrations do not stack decorators.
   */
  private fun createDelegatingActionOrActionHandler(
    model: ActionBaseModel,
    actionId: String,
    oldAction: AnAction?
  ): AnAction =
    when (model) {
      is EditorActionModel -> {
        if (oldAction == null) BackendDelegatingEditorAction(actionId, null, model.isDumbAware, model.isIgnoredByHints)
        else {
          // Throws `IllegalStateException` when a non-editor frontend action holds the id of a
          // backend editor action.
          check(oldAction is EditorAction) { "$actionId is not editor action" }
          val oldHandler = oldAction.handler

          if (oldHandler is FrontendAsyncEditorActionHandler) oldAction
          else {
            val decorator = FrontendAsyncEditorActionHandler(actionId, oldHandler, model.callStrategy)
            oldAction.setupHandler(decorator)
            oldAction
          }
        }
      }
      is ToggleActionModel -> BackendToggleAction(actionId, oldAction)
      else -> BackendDelegatingAction(
        actionId, oldAction, null, deps.permissionHost.createAccessRequirements(model.accessRequirements),
        model.isDumbAware, model.isIgnoredByHints
      )
    }

  /**
   * Frontend groups are kept unless their behaviour is BackendOnly; only then, or when none
   * exists, a `BackendActionGroup` is installed.
   */
  private fun registerActionGroup(model: GroupBaseModel): AnAction? {
    val actionId = deps.backend.getFrontendActionId(model.actionId)
    val oldAction = deps.actionRegistrar.getUnstubbedAction(actionId)
    // A plain action with the group's id cannot be replaced by a group, so registration fails with
    // null.
    if (oldAction != null && oldAction !is ActionGroup) {
      LOG.error("Tried to replace '$actionId' action with group.")
      return null
    }
    val oldGroupBehaviour = oldAction?.let { ActionRemoteBehaviorSpecification.getActionBehavior(it) }
    // Example: a frontend group whose behaviour is anything other than BackendOnly stays in place,
    // but still receives the backend keymap shortcuts.
    if (oldAction != null && oldGroupBehaviour != ActionRemoteBehavior.BackendOnly) {
      registerKeymapShortcuts(actionId, model.keymapShortcutsList)
      return oldAction
    }
    val newAction = BackendActionGroup(actionId, deps.permissionHost.createAccessRequirements(model.accessRequirements))
    newAction.applyPresentation(model)
    if (oldAction == null) {
      deps.actionRegistrar.registerAction(actionId, newAction)
      registerKeymapShortcuts(actionId, model.keymapShortcutsList)
    }
    else {
      // The replacing group gets the model presentation above, but no keymap shortcuts are
      // registered on this path.
      deps.actionRegistrar.replaceAction(actionId, newAction)
    }
    return newAction
  }

  /**
   * Builds a group's merged child list. It registers the new child models, diffs old and new lists
   * by base id and merges matching children. It then drops ids that are present in the original
   * (non-customised) lists but absent from the customised ones. `groupMerger` also selects the
   * diff direction.
   */
  fun mergeChildren(
    group: ActionGroup,
    oldChildren: List<AnAction>,
    oldChildrenOriginal: List<AnAction>?,
    newResponse: GroupIdAndChildrenModel,
    newResponseOriginal: GroupIdAndChildrenModel?,
    idProvider: (AnAction) -> String,
    groupMerger: ((ActionGroup, ActionGroup) -> ActionGroup)?
  ): List<AnAction> {
    // Gives every action seen a base id; the diff, the merge and the final filter compare actions
    // only through this map.
    val idMap = HashMap<AnAction, String>()

    val duplicateIds = HashSet<String>()
    // Strips the customisation prefix, then maps to a frontend id; when that mapping changes the
    // id, the base id is recorded so that matching children are later kept side by side rather
    // than merged.
    fun mergeChildrenBaseId(_id: String): String {
      val id = ActionProvider.extractNonCustomizedId(_id)
      val baseId = deps.backend.getFrontendActionId(id)
      if (id != baseId) {
        duplicateIds.add(baseId)
      }
      return baseId
    }

    val newChildren = ArrayList<AnAction>(newResponse.children.size)
    for (childModel in newResponse.children) {
      // Children whose registration yields null are dropped from the new list.
      val action = processRegistration(childModel) ?: continue
      idMap[action] = mergeChildrenBaseId(idProvider(action))
      newChildren.add(action)
    }

    // temporary map for original (non-customized) ids
    for (child in oldChildren) {
      // Old children are also mapped, so the old and new lists share one id space.
      idMap[child] = mergeChildrenBaseId(idProvider(child))
    }
    // original ids present in the updated list
    val currentOriginalIds = newChildren.mapTo(HashSet()) { idMap[it] }
    // original ids present in the old list
    val oldOriginalIds = oldChildren.mapTo(HashSet()) { idMap[it] }
    // ids of the original (non-customized) lists that are absent in the customized ones
    val missingOriginalIds = (newResponseOriginal?.children
      ?.asSequence()
      ?.mapNotNull { (it as? ActionModelWithId)?.actionId?.let { id -> mergeChildrenBaseId(id) } }
      ?.filter { id -> !currentOriginalIds.contains(id) }
    ?: emptySequence()) + (oldChildrenOriginal
      ?.asSequence()
      ?.map { mergeChildrenBaseId(idProvider(it)) }
      ?.filter { id -> !oldOriginalIds.contains(id) }
    ?: emptySequence())

    // Materialises the lazy sequence; this is also when its `mergeChildrenBaseId` calls add to
    // `duplicateIds`.
    val missingCustomizedOut = missingOriginalIds.toSet()


    // here we run the merge algorithm on the generated lists
    fun mergeChildrenAddMerged(newChildren: ArrayList<AnAction>, a: AnAction, b: AnAction): Boolean =
      if (a === b || a is Separator) newChildren.add(b)
      else if (duplicateIds.contains(idMap[a])) {
        // keep both nodes
        newChildren.add(b)
        newChildren.add(a)
      }
      else if (a is ActionGroup && b is ActionGroup)
        // Two groups with one id: a backend group is combined through `groupMerger`, otherwise a
        // `CustomisedActionGroup` from `after` is preferred over the one from `before`.
        if (b is BackendActionTrait)
          newChildren.add(groupMerger!!(a, b))
        else
          newChildren.add((if (a is CustomisedActionGroup) a else b))
      else newChildren.add(b)

    // actions are compared by their original ids
    val strategy = object : HashingStrategy<AnAction> {
      // Distinct action instances with equal base ids hash and compare as equal, so the diff
      // treats them as the same child.
      override fun hashCode(action: AnAction): Int = idMap[action].hashCode()
      override fun equals(action1: AnAction, action2: AnAction): Boolean = idMap[action1] == idMap[action2]
    }
    var before: List<AnAction>
    var after: List<AnAction>
    // Without a merger old children form `before`; with one the lists swap, so `a` (from `after`)
    // is always the old child in merges.
    if (groupMerger == null) {
      before = oldChildren
      after = newChildren.toList()
    }
    else {
      before = newChildren.toList()
      after = oldChildren
    }

    // Cursors shared by the three local processors below; each advances only the lists it
    // consumes.
    val indexBefore = Ref.IntRef()
    val indexAfter = Ref.IntRef()
    // Reused as the output buffer; `before` and `after` already hold copies or the old list, so
    // clearing is safe for the diff input.
    newChildren.clear()
    // Consumes matching runs pairwise and merges each pair.
    fun mergeChildrenProcessUnchanged(endBefore: Int) {
      while (indexBefore.element < endBefore) {
        val a = after[indexAfter.element++]
        val b = before[indexBefore.element++]
        assert(strategy.equals(a, b))
        mergeChildrenAddMerged(newChildren, a, b)
      }
    }

    // Children only in `before` are kept rather than dropped; removals are applied later through
    // `missingCustomizedOut`.
    fun mergeChildrenProcessDeleted(endBefore: Int) {
      while (indexBefore.element < endBefore) {
        val b = before[indexBefore.element++]
        newChildren.add(b)
      }
    }

    // For each inserted child, the last already emitted child with the same id (for example one
    // emitted earlier as deleted because it moved) is pulled out and merged at the current
    // position, so a moved child appears once.
    fun mergeChildrenProcessInserted(endAfter: Int) {
      while (indexAfter.element < endAfter) {
        val a = after[indexAfter.element++]
        val aid = idMap[a]
        val bindex = newChildren.indexOfLast { idMap[it] == aid }
        // customizations may have removed the corresponding group, let's just put a group here
        val b = if (bindex < 0) null else newChildren.removeAt(bindex)

        if (b != null) {
          mergeChildrenAddMerged(newChildren, a, b)
        }
        else {
          newChildren.add(a)
        }
      }
    }

    // Diff yields a linked chain of changes; `line0` and `line1` are the start indices in `before`
    // and `after`, and unchanged stretches lie between changes.
    var change = Diff.buildChanges(before.withHashingStrategy(strategy), after.withHashingStrategy(strategy))
    while (change != null) {
      if (indexBefore.element < change.line0) {
        mergeChildrenProcessUnchanged(change.line0)
      }
      if (change.deleted > 0) {
        assert(indexBefore.element == change.line0)
        mergeChildrenProcessDeleted(indexBefore.element + change.deleted)
      }
      if (change.inserted > 0) {
        assert(indexAfter.element == change.line1)
        mergeChildrenProcessInserted(indexAfter.element + change.inserted)
      }
      change = change.link
    }
    // Flushes the unchanged tail after the last change.
    mergeChildrenProcessUnchanged(before.size)

    // here we remove the nodes that were removed by customizing
    if (missingCustomizedOut.isNotEmpty()) {
      // Removes every child whose base id the customisation left out, whichever list it came from.
      newChildren.removeIf { missingCustomizedOut.contains(idMap[it]) }
    }

    return newChildren
  }
}


/**
 * Ten seconds, in milliseconds.
 */
private const val DYNAMIC_ACTIONS_SYNC_INTERVAL: Long = 10*1000L

/**
 * Wraps each element so the diff compares elements by the given strategy instead of their own
 * equality.
 */
private fun <T> List<T>.withHashingStrategy(hashingStrategy: HashingStrategy<T>): Array<ValueWithHashingStrategy<T>> =
  this.map { ValueWithHashingStrategy(it, hashingStrategy) }.toTypedArray()

/**
 * One-to-one enum mapping; a null model maps to null, which `shallKeepFrontendAction` treats as
 * "no backend preference".
 */
private fun ActionBehaviourSpecificationModel?.toBehavior(): ActionRemoteBehavior? =
  when (this) {
    null -> null
    ActionBehaviourSpecificationModel.FrontendOnly -> ActionRemoteBehavior.FrontendOnly
    ActionBehaviourSpecificationModel.FrontendThenBackend -> ActionRemoteBehavior.FrontendThenBackend
    ActionBehaviourSpecificationModel.FrontendOtherwiseBackend -> ActionRemoteBehavior.FrontendOtherwiseBackend
    ActionBehaviourSpecificationModel.BackendOnly -> ActionRemoteBehavior.BackendOnly
    ActionBehaviourSpecificationModel.BackendThenFrontend -> ActionRemoteBehavior.BackendThenFrontend
    ActionBehaviourSpecificationModel.Duplicated -> ActionRemoteBehavior.Duplicated
    ActionBehaviourSpecificationModel.Disabled -> ActionRemoteBehavior.Disabled
  }

private fun AnAction.applyPresentation(model: ActionBaseModel) {
  applyPresentationModel(null, templatePresentation, model.presentation)
}

/**
 * The inline-actions client property is set only for a non-empty list, so the default call leaves
 * any existing property untouched.
 */
private fun ActionGroup.applyPresentation(model: GroupBaseModel, inlineActions: List<AnAction> = emptyList()) {
  applyPresentationModel(null, templatePresentation, model.presentation)
  if (inlineActions.isNotEmpty()) {
    templatePresentation.putClientProperty(ActionUtil.INLINE_ACTIONS, inlineActions)
  }
}

@ApiStatus.Internal
fun ShortcutModel.fromProtocol(): Shortcut? {
  return when (this) {
    is KeyboardModifierGestureShortcutModel -> this.fromProtocol()
    is KeyboardShortcutModel -> this.fromProtocol()
    is MouseShortcutModel -> this.fromProtocol()
    is PressureShortcutModel -> this.fromProtocol()
    else -> RemoteShortcutModelTransformer.tryTransformFrom(this)
  }
}

private fun KeyboardModifierGestureShortcutModel.fromProtocol(): Shortcut {
  return KeyboardModifierGestureShortcut.newInstance(type.fromProtocol(), stroke.fromProtocol())
}

private fun KeyboardShortcutModel.fromProtocol() : KeyboardShortcut {
  return KeyboardShortcut(firstKeyStroke.fromProtocol(), secondKeyStroke?.fromProtocol())
}

private fun MouseShortcutModel.fromProtocol() : MouseShortcut {
  return MouseShortcut(button, modifiers, clickCount)
}

private fun PressureShortcutModel.fromProtocol() : PressureShortcut {
  return PressureShortcut(stage)
}

private fun KeyStrokeModel.fromProtocol() : KeyStroke {
  // An undefined key char means a key-code stroke, which keeps the release flag; a char stroke
  // carries only the modifiers.
  return if (keyChar == KeyEvent.CHAR_UNDEFINED) {
    KeyStroke.getKeyStroke(keyCode, modifiers, onKeyRelease)
  } else {
    KeyStroke.getKeyStroke(keyChar, modifiers)
  }
}

private fun KeyboardGestureActionModifierType.fromProtocol() : KeyboardGestureAction.ModifierType {
  // Exhaustive mapping of the two protocol gesture types onto the platform modifier types.
  return when(this) {
    KeyboardGestureActionModifierType.DOUBLE_CLICK -> KeyboardGestureAction.ModifierType.dblClick
    KeyboardGestureActionModifierType.HOLD -> KeyboardGestureAction.ModifierType.hold
  }
}
