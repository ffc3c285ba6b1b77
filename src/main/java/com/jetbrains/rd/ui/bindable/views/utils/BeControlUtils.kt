package com.jetbrains.rd.ui.bindable.views.utils

import com.jetbrains.ide.model.uiautomation.BeAbstractButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMarginType
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Dimension
import java.awt.Insets
import javax.swing.Action

/**
 * The side of a margin.
 */
enum class BeMarginDirection { T, L, B, R }

/**
 * The margin in pixels: a regular one is the side of the regular insets, a small one half of it, a
 * large one twice it.
 */
fun marginTypeToInt(type: BeMarginType, direction: BeMarginDirection, regularInsets: Insets): Int {
  // The regular margin of a side is that side of the given insets.
  val regular = when (direction) {
    BeMarginDirection.T -> regularInsets.top
    BeMarginDirection.L -> regularInsets.left
    BeMarginDirection.B -> regularInsets.bottom
    BeMarginDirection.R -> regularInsets.right
  }
  return when (type) {
    BeMarginType.None -> 0
    // Example: a regular inset of 10 gives small 5 and large 20; an odd 5 gives small 2, because
    // integer division rounds down.
    BeMarginType.Small -> regular / 2
    BeMarginType.Regular -> regular
    BeMarginType.Large -> regular * 2
  }
}

/**
 * The size of the model in pixels: a side of 0 takes the [preferred] one; a negative side stays
 * negative (not given).
 */
fun getSize(size: BeControlSize, preferred: Dimension): Dimension =
  Dimension(if (size.width == 0) preferred.width else size.width, if (size.height == 0) preferred.height else size.height)

/**
 * The text of a label, or of the first label the control holds; empty when there is none.
 */
fun BeControl.getLabelText(): String = when (this) {
  is BeLabel -> text.value?.toString() ?: ""
  else -> children.firstNotNullOfOrNull { child -> child.getLabelText().takeIf { it.isNotEmpty() } } ?: ""
}

/**
 * The action stands for the button: it is enabled while the button is.
 */
fun BeAbstractButton.prepareActionWithUpdate(lifetime: Lifetime, action: Action) {
  // Keeps the action's enabled state following the button's until the lifetime ends.
  enabled.advise(lifetime) { action.isEnabled = it }
}
