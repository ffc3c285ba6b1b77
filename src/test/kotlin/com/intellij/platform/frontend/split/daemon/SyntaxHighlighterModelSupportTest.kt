/*
 * Checks how a highlighter that the test backend adds to a document's markup appears on the
 * frontend. A syntax highlighter model with two attribute keys becomes one range highlighter whose
 * forced attributes layer the keys' scheme colours in order. That highlighter picks up a changed
 * key colour once a global scheme change is published. A custom style model with light and dark
 * attributes resolves to its light colours.
 */
package com.intellij.platform.frontend.split.daemon

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.impl.AbstractColorsScheme
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.util.LayeredTextAttributes
import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.codeWithMe.model.SyntaxHighlighterModel
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesModel
import com.jetbrains.rd.ide.model.CustomStyleHighlighterModel
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rdclient.daemon.documentHighlighters
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Color

/** H5: the backend's syntax colouring lays the colours of its keys on one another, and follows scheme changes; custom styles pick light or dark. */
class SyntaxHighlighterModelSupportTest {
  @Test
  fun `a syntax highlighter of several keys shows their layered colours and takes the scheme's new ones`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "val x = 1")
    val scheme = EditorColorsManager.getInstance().globalScheme as AbstractColorsScheme
    // Both keys are defined directly in the global scheme. The keyword gets a blue foreground, and
    // the other key gets a yellow background with font type 1, so each supplies what the other
    // lacks.
    scheme.directlyDefinedAttributes["SYNTAX_KEYWORD"] = TextAttributes(Color.BLUE, null, null, 0)
    scheme.directlyDefinedAttributes["SYNTAX_BOLD"] = TextAttributes(null, Color.YELLOW, null, 1)
    val properties = HighlighterProperties("Syntax", null, false, false, false)
    // The order of this list is the layering order, and it is checked below as the order of the
    // layered keys.
    val keys = listOf(IdeaTextAttributesKey("SYNTAX_KEYWORD", null), IdeaTextAttributesKey("SYNTAX_BOLD", null))
    client.onEdt {
      // The range 0 to 3 covers "val". It goes into the document's markup rather than that of the
      // editors, because ofEditors is false.
      client.backend.markup.add("a.txt", ofEditors = false, 0, 3) { id, version, text ->
        SyntaxHighlighterModel(keys, false, 1, true, version, false, false, false, text, null, id, properties, 0, 3)
      }
    }
    val highlighter = client.documentHighlighters(editor).single() as RangeHighlighterEx
    val layered = client.onEdt { highlighter.forcedTextAttributes as LayeredTextAttributes }
    assertEquals(listOf("SYNTAX_KEYWORD", "SYNTAX_BOLD"), layered.keys.map { it.externalName })
    // Layering takes the foreground from the first key and the background and font type from the
    // second. The effect colour stays null because neither key sets one.
    assertEquals(TextAttributes(Color.BLUE, Color.YELLOW, null, 1), TextAttributes(layered.foregroundColor, layered.backgroundColor, layered.effectColor, layered.fontType))

    scheme.directlyDefinedAttributes["SYNTAX_KEYWORD"] = TextAttributes(Color.RED, null, null, 0)
    // The colours follow the scheme within the updater's throttle; the first change starts the updater.
    assertEquals(Color.RED, waitFor {
      // waitFor repeats this block until it returns non-null. The change is therefore published on
      // every round until the highlighter's foreground has turned red.
      client.client.app.messageBus.syncPublisher(EditorColorsManager.TOPIC).globalSchemeChange(scheme)
      highlighter.forcedTextAttributes?.foregroundColor?.takeIf { it == Color.RED }
    })
    client.stop()
  }

  @Test
  fun `a custom style takes its light attributes in a light scheme`() {
    val client = editorsClient()
    val editor = client.openEditor("a.txt", "val x = 1")
    // Black is given for light schemes and white for dark ones. The expected black shows the
    // client's global scheme counts as light.
    val light = TextAttributesModel(RdColor(Color.BLACK.rgb), null, null, 0)
    val dark = TextAttributesModel(RdColor(Color.WHITE.rgb), null, null, 0)
    client.onEdt {
      // Offsets 4 to 5 cover only the "x" of "val x = 1".
      client.backend.markup.add("a.txt", ofEditors = false, 4, 5) { id, version, text ->
        CustomStyleHighlighterModel(light, dark, 1, true, version, false, false, false, text, null, id, HighlighterProperties("Custom", null, false, false, false), 4, 5)
      }
    }
    val highlighter = client.documentHighlighters(editor).single() as RangeHighlighterEx
    assertEquals(Color.BLACK, client.onEdt { highlighter.forcedTextAttributes?.foregroundColor })
    client.stop()
  }
}
