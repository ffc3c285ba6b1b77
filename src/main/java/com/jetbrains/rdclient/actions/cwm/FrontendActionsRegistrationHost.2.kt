package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.KeyboardGestureAction
import com.intellij.openapi.actionSystem.KeyboardModifierGestureShortcut
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.MouseShortcut
import com.intellij.openapi.actionSystem.PressureShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.containers.HashingStrategy
import com.jetbrains.rd.actions.applyPresentationModel
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionBehaviourSpecificationModel
import com.jetbrains.rd.ide.model.GroupBaseModel
import com.jetbrains.rd.ide.model.KeyStrokeModel
import com.jetbrains.rd.ide.model.KeyboardGestureActionModifierType
import com.jetbrains.rd.ide.model.KeyboardModifierGestureShortcutModel
import com.jetbrains.rd.ide.model.KeyboardShortcutModel
import com.jetbrains.rd.ide.model.MouseShortcutModel
import com.jetbrains.rd.ide.model.PressureShortcutModel
import com.jetbrains.rd.ide.model.ShortcutModel

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

import org.jetbrains.annotations.ApiStatus

private val LOG = logger<FrontendActionsRegistrationHost>()

/**
 * Ten seconds, in milliseconds.
 */
private const val DYNAMIC_ACTIONS_SYNC_INTERVAL: Long = 10*1000L

/**
 * Each element is paired with the same strategy, so equality and hashing of the array entries
 * follow the strategy, not the element's own equals.
 */
private fun <T> List<T>.withHashingStrategy(hashingStrategy: HashingStrategy<T>): Array<ValueWithHashingStrategy<T>> =
  this.map { ValueWithHashingStrategy(it, hashingStrategy) }.toTypedArray()

private fun ActionBehaviourSpecificationModel?.toBehavior(): ActionRemoteBehavior? =
  when (this) {
    // A missing specification stays null rather than falling back to a default behavior, so the
    // choice is left to the caller.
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
  // The model is applied to the template presentation, so every presentation copied from it later
  // starts from these values.
  applyPresentationModel(null, templatePresentation, model.presentation)
}

private fun ActionGroup.applyPresentation(model: GroupBaseModel, inlineActions: List<AnAction> = emptyList()) {
  applyPresentationModel(null, templatePresentation, model.presentation)
  if (inlineActions.isNotEmpty()) {
    // The property is set only when inline actions exist, so a group with none keeps whatever
    // value it already had instead of getting an empty list.
    templatePresentation.putClientProperty(ActionUtil.INLINE_ACTIONS, inlineActions)
  }
}

@ApiStatus.Internal
fun ShortcutModel.fromProtocol(): Shortcut? {
  // Known model subtypes map directly; any other subtype goes to RemoteShortcutModelTransformer,
  // which may return null when it cannot convert the model.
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
  // secondKeyStroke is null for single-stroke shortcuts, which KeyboardShortcut accepts for its
  // second stroke.
  return KeyboardShortcut(firstKeyStroke.fromProtocol(), secondKeyStroke?.fromProtocol())
}

private fun MouseShortcutModel.fromProtocol() : MouseShortcut {
  return MouseShortcut(button, modifiers, clickCount)
}

private fun PressureShortcutModel.fromProtocol() : PressureShortcut {
  return PressureShortcut(stage)
}

private fun KeyStrokeModel.fromProtocol() : KeyStroke {
  // Swing keeps two kinds of stroke: a typed-character stroke when keyChar is set, otherwise a
  // key-code stroke. Only the key-code form carries onKeyRelease; a character stroke ignores it.
  return if (keyChar == KeyEvent.CHAR_UNDEFINED) {
    KeyStroke.getKeyStroke(keyCode, modifiers, onKeyRelease)
  } else {
    // The Char overload is the one for typed-character strokes; its modifiers are treated as Swing
    // input-event masks.
    KeyStroke.getKeyStroke(keyChar, modifiers)
  }
}

private fun KeyboardGestureActionModifierType.fromProtocol() : KeyboardGestureAction.ModifierType {
  return when(this) {
    KeyboardGestureActionModifierType.DOUBLE_CLICK -> KeyboardGestureAction.ModifierType.dblClick
    KeyboardGestureActionModifierType.HOLD -> KeyboardGestureAction.ModifierType.hold
  }
}
