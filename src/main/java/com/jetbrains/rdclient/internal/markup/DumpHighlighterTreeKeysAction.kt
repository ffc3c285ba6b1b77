/*
 * Dumps the editor's document with each highlighter tagged by the external name of its text
 * attributes key.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rdclient.daemon.util.annotateDocumentWithHighlighterTags

class DumpHighlighterTreeKeysAction : DumpAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val markup = DocumentMarkupModel.forDocument(editor.document, project, true) as MarkupModelEx

    dump(project) {
      it.append(createTreeKeysDump(markup))
    }
  }

  companion object {
    /**
     * The companion function takes only a markup model, so code without an action event can also
     * build this dump. A highlighter with no attributes key gives a null tag name.
     */
    fun createTreeKeysDump(markup: MarkupModelEx): String {
      return annotateDocumentWithHighlighterTags(markup,
        getTagName = { it.getTextAttributesKey()?.externalName }
      )
    }
  }
}
