package com.jetbrains.thinclient.editors.gutter

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorGutterAction
import com.intellij.openapi.editor.TextAnnotationGutterProvider
import java.awt.Cursor

/**
 * The gutter annotations of one backend provider: the text and tooltip of each line come from what
 * the manager last got from the backend; a click on a line asks the backend to run the provider's
 * action there.
 */
class ThinClientTextAnnotationGutterProvider(
  private val providerId: Int,
  private val manager: ThinClientEditorGutterManager,
) : TextAnnotationGutterProvider, EditorGutterAction {
  /**
   * Null while the manager holds nothing for this line, so the gutter shows no text there.
   */
  override fun getLineText(line: Int, editor: Editor): String? = manager.getLineAnnotationsPersistenceInfo(providerId, line)?.text

  override fun getToolTip(line: Int, editor: Editor): String? = manager.getLineAnnotationsPersistenceInfo(providerId, line)?.tooltip

  /**
   * The provider holds no state of its own, so nothing needs freeing.
   */
  override fun gutterClosed() {}

  override fun doAction(lineNum: Int) = manager.doProviderAction(providerId, lineNum)

  /**
   * A hand on every line, even on lines without text.
   */
  override fun getCursor(lineNum: Int): Cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
}
