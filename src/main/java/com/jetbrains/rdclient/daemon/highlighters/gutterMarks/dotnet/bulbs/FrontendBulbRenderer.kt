/*
 * Shows a frontend intention as a left-aligned, mergeable gutter icon whose click runs the
 * ShowIntentionActions action. Equality uses the intention's action class and text, while hashCode
 * uses the text alone, so two renderers for the same kind of action with the same text count as
 * one. The tooltip lists the active keymap's shortcuts for that same action.
 */
package com.jetbrains.rdclient.daemon.highlighters.gutterMarks.dotnet.bulbs

import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.MergeableGutterIconRenderer
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.keymap.KeymapUtil
import com.jetbrains.rdclient.FrontendBundle
import org.jetbrains.annotations.Nls
import javax.swing.Icon

class FrontendBulbRenderer(private val icon: Icon, private val weight: Int, private val intention: IntentionActionWithTextCaching) : GutterIconRenderer(), MergeableGutterIconRenderer {
  override fun getIcon(): Icon = icon
  override fun getWeight(): Int = weight

  override fun equals(other: Any?): Boolean {
    if (other !is FrontendBulbRenderer) return false
    // Icon and weight take no part in equality.
    return getActionClass(intention) == getActionClass(other.intention) && intention.text == other.intention.text
  }


  /**
   * Unwraps one delegate level, so a wrapped action compares by the class of the action it wraps.
   */
  private fun getActionClass(a: IntentionActionWithTextCaching) = a.action.let { action -> if (action is IntentionActionDelegate) action.delegate.javaClass else action.javaClass }

  override fun getClickAction(): AnAction? {
    return ActionManager.getInstance().getAction("ShowIntentionActions")
  }

  /**
   * Hashing the text alone stays consistent with equals, because equal renderers always share the
   * same text.
   */
  override fun hashCode(): Int {
    return intention.text.hashCode()
  }

  override fun getAlignment(): Alignment {
    return Alignment.LEFT
  }

  override fun getTooltipText(): String {
    return tooltip
  }

  /**
   * Built on the first request and then kept, so a later keymap change does not update it.
   */
  private val tooltip: @Nls String by lazy {
    val shortcuts = KeymapManager.getInstance().activeKeymap.getShortcuts("ShowIntentionActions")
    val shortcutsText = KeymapUtil.getShortcutsText(shortcuts)
    FrontendBundle.message("tooltip.click.or.press", shortcutsText)
  }

  override fun getAccessibleName(): String {
    return FrontendBundle.message("frontendbulbrenderer.0", intention.text)
  }
}
