// Stand-in for the host platform's shortcuts: keyboard (one or two strokes), mouse, pressure and
// keyboard gestures, compared by value.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

abstract class Shortcut {
  abstract val isKeyboard: Boolean

  /** Whether this shortcut begins with the other one (or is it). */
  open fun startsWith(shortcut: Shortcut): Boolean = this == shortcut
}

data class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke?) : Shortcut() {
  override val isKeyboard: Boolean get() = true

  override fun startsWith(shortcut: Shortcut): Boolean =
    shortcut is KeyboardShortcut && firstKeyStroke == shortcut.firstKeyStroke && (shortcut.secondKeyStroke == null || secondKeyStroke == shortcut.secondKeyStroke)
}

interface ShortcutSet {
  val shortcuts: Array<Shortcut>
}

open class CustomShortcutSet(vararg shortcuts: Shortcut) : ShortcutSet {
  /**
   * This stub hands every caller the same array it keeps, so writes into it change the set,
   * whereas the platform's getShortcuts returns a copy.
   */
  override val shortcuts: Array<Shortcut> = arrayOf(*shortcuts)

  /** One key stroke. */
  constructor(keyStroke: KeyStroke) : this(KeyboardShortcut(keyStroke, null))

  companion object {
    @JvmField
    val EMPTY: ShortcutSet = CustomShortcutSet()
  }
}

data class MouseShortcut(val button: Int, val modifiers: Int, val clickCount: Int) : Shortcut() {
  override val isKeyboard: Boolean get() = false
}

data class PressureShortcut(val stage: Int) : Shortcut() {
  override val isKeyboard: Boolean get() = false
}

object KeyboardGestureAction {
  enum class ModifierType { dblClick, hold }
}

data class KeyboardModifierGestureShortcut(val type: KeyboardGestureAction.ModifierType, val stroke: KeyStroke) : Shortcut() {
  override val isKeyboard: Boolean get() = true

  companion object {
    @JvmStatic
    fun newInstance(type: KeyboardGestureAction.ModifierType, stroke: KeyStroke): Shortcut = KeyboardModifierGestureShortcut(type, stroke)
  }
}
