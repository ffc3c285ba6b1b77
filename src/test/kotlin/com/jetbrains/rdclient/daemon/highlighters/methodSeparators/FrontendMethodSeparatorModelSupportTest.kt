/*
 * Checks four backend highlighter kinds on the frontend: method separators, live-template ranges,
 * occurrences and file-level annotations. Each test adds its models through the backend markup
 * inside one UI-thread call. It then reads the frontend's highlighters or the editor's top
 * components and compares their properties. The second test also removes the annotation through
 * the markup model's highlightersRemoved signal and expects its banner gone.
 */
package com.jetbrains.rdclient.daemon.highlighters.methodSeparators

import com.intellij.codeInsight.highlighting.HighlightManagerImpl
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.SeparatorPlacement
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.rd.ide.model.FileAnnotationHighlighterModel
import com.jetbrains.rd.ide.model.FileAnnotationType
import com.jetbrains.rd.ide.model.HighlighterIds
import com.jetbrains.rd.ide.model.LiveTemplateHighlighterModel
import com.jetbrains.rd.ide.model.MethodSeparatorHighlighterModel
import com.jetbrains.rd.ide.model.MethodSeparatorPlacement
import com.jetbrains.rd.ide.model.OccurrenceHighlighterModel
import com.intellij.codeInsight.intention.impl.FileLevelIntentionComponent
import com.jetbrains.rdclient.daemon.documentHighlighters
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color

/** H9: method separators, live-template ranges, occurrences and file annotations of the backend. */
class FrontendMethodSeparatorModelSupportTest {
  /**
   * The properties differ only by the id given, so each highlighter kind carries its own.
   */
  private fun properties(id: String) = HighlighterProperties(id, null, false, false, false)

  @Test
  fun `separators take the scheme's colour and live-template ranges are marked as such`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "fun a()\nfun b()")
    // The separator model carries no colour, so the GRAY expected later can only come from this
    // global scheme setting, which is made before the separator is added.
    EditorColorsManager.getInstance().globalScheme.setColor(CodeInsightColors.METHOD_SEPARATORS_COLOR, Color.GRAY)
    client.onEdt {
      // 'fun a()' takes offsets 0 to 6 and the newline takes 7, so 8..15 is the second line, and
      // TOP puts the separator above it.
      client.backend.markup.add("a.txt", ofEditors = false, 8, 15) { id, version, text ->
        MethodSeparatorHighlighterModel(MethodSeparatorPlacement.TOP, 1, false, version, false, false, false, text, null, id, properties("Separator"), 8, 15)
      }
      // Range 4..5 is the 'a' of the first function name.
      client.backend.markup.add("a.txt", ofEditors = false, 4, 5) { id, version, text ->
        LiveTemplateHighlighterModel(1, true, version, false, false, false, text, IdeaTextAttributesKey("TEMPLATE_VARIABLE", null), id, properties("Template"), 4, 5)
      }
    }
    // The destructuring expects the template highlighter (4..5) first and the separator (8..15)
    // second.
    val (template, separator) = client.documentHighlighters(editor)
    assertEquals(Color.GRAY, separator.lineSeparatorColor)
    assertEquals(SeparatorPlacement.TOP, separator.lineSeparatorPlacement)
    // The TEMPLATE_RANGE_HIGHLIGHTER_KEY user data marks the highlighter as a live-template range.
    assertEquals(true, template.getUserData(TemplateState.TEMPLATE_RANGE_HIGHLIGHTER_KEY))
    assertEquals("TEMPLATE_VARIABLE", template.textAttributesKey?.externalName)
    client.stop()
  }

  @Test
  fun `an occurrence hides by its flags, and a file annotation shows above the editor until removed`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "x = x + 1")
    client.onEdt {
      // In 'x = x + 1' the range 4..5 is the second x.
      client.backend.markup.add("a.txt", ofEditors = true, 4, 5) { id, version, text ->
        OccurrenceHighlighterModel(3, 1, true, version, false, false, false, text, null, id, properties("Occurrence"), 4, 5)
      }
      client.backend.markup.add("a.txt", ofEditors = true, 0, 0) { id, version, _ ->
        FileAnnotationHighlighterModel("Generated file", FileAnnotationType.WARN, 1, false, version, false, false, false, null, null, id, properties("Annotation"), 0, 0)
      }
    }
    val occurrence = client.onEdt { editor.markupModel.allHighlighters.single { it.startOffset == 4 } as RangeHighlighterEx }
    // The model's first argument, 3, is expected back as the highlighter's hide flags.
    assertEquals(3, HighlightManagerImpl.getHideFlags(occurrence))
    assertTrue(occurrence.isVisibleIfFolded)

    val project = client.project()
    val textEditor = client.onEdt { TextEditorProvider.getInstance().getTextEditor(editor) }
    // The banner is found as the single FileLevelIntentionComponent among the text editor's top
    // components, and waitFor covers the time it takes to appear.
    val banner = waitFor { FileEditorManager.getInstance(project).getTopComponents(textEditor).filterIsInstance<FileLevelIntentionComponent>().singleOrNull() }
    assertEquals("Generated file", banner.description)

    // The next check reads the top components without waitFor, so the banner must be gone as soon
    // as this UI-thread call returns.
    client.onEdt { client.backend.markup.markupsOf("a.txt", ofEditors = true).single().model.highlightersRemoved.fire(HighlighterIds(listOf(2))) }
    assertEquals(emptyList<FileLevelIntentionComponent>(), client.onEdt { FileEditorManager.getInstance(project).getTopComponents(textEditor) })
    client.stop()
  }
}
