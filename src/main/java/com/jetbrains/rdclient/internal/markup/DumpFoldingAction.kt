/*
 * Compares two views of folding in the current editor: backend folding highlighters in the
 * document markup model, and fold regions in the editor's folding model. Each is rendered as the
 * document text annotated with its ranges. The two renderings are shown in a text diff,
 * highlighters on the left and fold regions on the right.
 */
package com.jetbrains.rdclient.internal.markup

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rd.platform.internal.RdInternalShowTextDiffManager
import com.jetbrains.rd.platform.internal.TextDiffPresentationData
import com.jetbrains.rdclient.daemon.util.annotateTextWithFoldingHighlighters
import com.jetbrains.rdclient.daemon.util.annotateTextWithFoldingRegions
import com.jetbrains.rdclient.daemon.util.isBackendFolding

class DumpFoldingAction : DumpAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.dataContext
    val editor = dataContext.getData(CommonDataKeys.EDITOR) ?: return
    // This project is only used for the diff; the markup model lookup uses the editor's own
    // project.
    val project = dataContext.getData(CommonDataKeys.PROJECT)
    val markup = DocumentMarkupModel.forDocument(editor.document, editor.project, true)
    // Keeps only valid highlighters that are flagged as backend folding.
    val foldingHighlighters = markup.allHighlighters.filter { it.isValid && it.isBackendFolding }
    val text = editor.document.text
    val highlightersDump = annotateTextWithFoldingHighlighters(text, foldingHighlighters)
    val registryHighlighters = TextDiffPresentationData("Document Highlighter Tree Version", highlightersDump)

    // Invalid fold regions are dropped, so the dump reflects only live ranges.
    val foldingRegions = editor.foldingModel.allFoldRegions.filter { it.isValid }
    val foldingsDump = annotateTextWithFoldingRegions(editor.document.text, foldingRegions)
    val registryFoldingModel = TextDiffPresentationData("Editor Folding Model Version", foldingsDump)
    RdInternalShowTextDiffManager.showDiff(project, "Folding Models", registryHighlighters, registryFoldingModel)
  }
}
