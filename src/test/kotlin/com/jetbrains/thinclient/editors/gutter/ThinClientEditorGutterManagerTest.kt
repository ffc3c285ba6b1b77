/*
 * Checks the gutter parts fed by the backend's text annotations model. Once a provider id is
 * announced, the editor gains a text annotation provider. The provider asks the backend about the
 * lines in a range, shows the author text and tooltip it returns, and sends clicks back with the
 * provider id and the line's position. Announcing the removal of that id drops the provider. The
 * same model can replace the primary line numbers with strings from the backend. The second test
 * checks that annotations move with their lines after a local edit until the backend answers
 * again.
 */
package com.jetbrains.thinclient.editors.gutter

import com.intellij.openapi.editor.EditorGutterAction
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorGutterComponentImpl
import com.jetbrains.rd.ide.model.CustomLineNumbers
import com.jetbrains.rd.ide.model.DoProviderActionData
import com.jetbrains.rd.ide.model.DocumentPositionInfo
import com.jetbrains.rd.ide.model.EditorGutterTextAnnotationsModel
import com.jetbrains.rd.ide.model.GutterLinesModel
import com.jetbrains.rd.ide.model.LineAnnotationPersistenceModel
import com.jetbrains.rd.ide.model.LineAnnotationStateModel
import com.jetbrains.rd.ide.model.LineNumbersStateModel
import com.jetbrains.rd.ide.model.rdGutterModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.thinclient.console
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

/** D13: the backend's text annotations beside the lines of an editor, and its custom line numbers. */
class ThinClientEditorGutterManagerTest {
  /**
   * Three lines starting at offsets 0, 4 and 8; the helper and the offset assertions rely on these
   * numbers.
   */
  private val text = "one\ntwo\nthree"

  /** The lines of the text in the range, as the backend describes them: (line, start, end). */
  private fun lines(info: DocumentPositionInfo): List<Triple<Int, Int, Int>> {
    var start = 0
    return text.split('\n').mapIndexed { line, content -> Triple(line, start, start + content.length).also { start += content.length + 1 } }
      .filter { (_, lineStart, lineEnd) -> lineEnd >= info.range.startOffset && lineStart <= info.range.endOffset }
  }

  @Test
  fun `the backend's annotations show beside their lines, a click goes back to it, and its line numbers replace the editor's`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", text)
    // The model is published by the text control asynchronously, so the test waits for its value.
    val gutter = waitFor { editor.textControlModel?.rdGutterModel?.textAnnotationsModel?.value }
    val clicked = CopyOnWriteArrayList<DoProviderActionData>()
    client.onEdt {
      // Answers with one annotation for each line in the requested range, under provider 7, with
      // author text "author N" and tooltip "line N", echoing the request's docVersion.
      gutter.getLinesAnnotations.set { info: DocumentPositionInfo ->
        GutterLinesModel(info.docVersion, lines(info).map { (line, start, end) ->
          LineAnnotationStateModel(7, LineAnnotationPersistenceModel("author $line", "line $line"), start, end)
        })
      }
      // Each custom number is the line index plus 100; "102" is the widest and is also given as
      // the maximum.
      gutter.getCustomLineNumbers.set { info: DocumentPositionInfo ->
        GutterLinesModel(info.docVersion, lines(info).map { (line, start, end) -> LineNumbersStateModel("${line + 100}", null, start, end) }, "102", null)
      }
      gutter.doProviderAction.advise(Lifetime.Eternal) { clicked.add(it) }
      // The handlers are already in place when id 7 is announced, so the first request of the new
      // provider finds them.
      gutter.onProviderAdded.fire(7)
    }
    val provider = client.onEdt { (editor.gutter as EditorGutterComponentEx).textAnnotations.single() }
    waitFor { provider.getLineText(2, editor)?.takeIf { it == "author 2" } }
    assertEquals("line 0", client.onEdt { provider.getToolTip(0, editor) })
    client.onEdt { (provider as EditorGutterAction).doAction(1) }
    assertEquals(7, clicked.single().providerId)
    assertEquals(4, clicked.single().positionInfo.range.startOffset)

    // PRIMARY makes the backend's numbers the converter for the editor's primary line numbers.
    client.onEdt { gutter.customLineNumbers.set(CustomLineNumbers.PRIMARY) }
    val numbers = client.onEdt { (editor.gutter as EditorGutterComponentImpl).primaryLineNumberConverter!! }
    // The editor numbers its lines from 1: its first line has the backend's number of line 0.
    waitFor { numbers.convertLineNumberToString(editor, 1)?.takeIf { it == "100" } }
    assertEquals("102", client.onEdt { numbers.convertLineNumberToString(editor, 3) })
    assertEquals("102", client.onEdt { numbers.getMaxLineNumberString(editor) })

    client.onEdt {
      // Setting NONE removes the converter, and removing provider 7 removes its annotations.
      gutter.customLineNumbers.set(CustomLineNumbers.NONE)
      gutter.onProviderRemoved.fire(7)
    }
    assertNull(client.onEdt { (editor.gutter as EditorGutterComponentImpl).primaryLineNumberConverter })
    assertTrue(client.onEdt { (editor.gutter as EditorGutterComponentEx).textAnnotations.isEmpty() })
    client.stop()
  }

  @Test
  fun `an annotation stays with its line when text is typed above it, until the backend answers again`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", text)
    val gutter: EditorGutterTextAnnotationsModel = waitFor { editor.textControlModel?.rdGutterModel?.textAnnotationsModel?.value }
    // This flag is shared with the handler, so only the first request gets annotations; later
    // answers are empty, and the assertions show the earlier annotations still in view after the
    // edit.
    var answered = false
    client.onEdt {
      gutter.getLinesAnnotations.set { info: DocumentPositionInfo ->
        // The backend answers the first request only.
        val lines = if (answered) emptyList() else lines(info).map { (line, start, end) ->
          LineAnnotationStateModel(7, LineAnnotationPersistenceModel("author $line", null), start, end)
        }
        answered = true
        GutterLinesModel(info.docVersion, lines)
      }
      gutter.onProviderAdded.fire(7)
    }
    val provider = client.onEdt { (editor.gutter as EditorGutterComponentEx).textAnnotations.single() }
    waitFor { provider.getLineText(0, editor)?.takeIf { it == "author 0" } }

    client.console("caret 0")
    // The console turns the escaped \n into a newline, pushing every existing line down by one.
    client.console("type new\\n")
    assertEquals("new\none", client.onEdt { editor.document.text.substring(0, 7) })
    assertNull(client.onEdt { provider.getLineText(0, editor) })
    assertEquals("author 0", client.onEdt { provider.getLineText(1, editor) })
    assertEquals("author 2", client.onEdt { provider.getLineText(3, editor) })
    client.stop()
  }
}
