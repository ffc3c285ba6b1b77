/*
 * Checks how tab colours are chosen from the scope information the backend puts into
 * EditorTabsModel for each document. Three files cover three cases. If the frontend also knows the
 * scope name, its own colour wins. A scope only the backend knows takes the colour name the
 * backend gives. A colour name that resolves to nothing falls back to the raw RGB value. The tab's
 * text colour comes separately from a colour key and is kept when tab colours are turned off.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.psi.search.scope.packageSet.NamedScope
import com.intellij.psi.search.scope.packageSet.NamedScopeManager
import com.intellij.ui.FileColorManager
import com.jetbrains.codeWithMe.model.EditorTabsModel
import com.jetbrains.codeWithMe.model.RdProjectScope
import com.jetbrains.codeWithMe.model.TabsColorInfo
import com.jetbrains.ide.model.highlighterRegistration.ColorKeyModel
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.thinclient.editorsClient
import com.jetbrains.thinclient.openEditor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.Color

/** D15: the colours of editor tabs, by the scope the backend says each file is in. */
class ThinClientEditorTabColorProviderTest {
  @Test
  fun `a tab takes the colour of its file's scope, a scope the frontend knows first, and the text colour the backend gives`() {
    val client = editorsClient()
    val a = client.openEditor("a.txt", "a")
    val b = client.openEditor("b.txt", "b")
    val c = client.openEditor("c.txt", "c")
    val project = client.project()
    // Each open file here has exactly one composite, and tab colours are read from it.
    val composite = { editor: com.intellij.openapi.editor.Editor ->
      (FileEditorManager.getInstance(project) as FileEditorManagerImpl).getAllComposites(editor.virtualFile!!).single()
    }
    val tabs = client.onEdt {
      // A frontend scope named Tests with colour Green; a.txt's backend entry names the same scope
      // with Blue, and the assertion expects Green.
      project.service<NamedScopeManager>().addScope(NamedScope("Tests", "Green"))
      // getOrCreateExtension returns the session's model of this type, creating it from the
      // factory only if none exists yet.
      project.frontendProjectSessionOrNull!!.protocolModel.getOrCreateExtension(EditorTabsModel::class) { EditorTabsModel() }
    }
    client.onEdt {
      // Entries are keyed by document id. The number 0x010203 is the fallback colour, and only
      // c.txt reaches it, because its colour name matches nothing.
      tabs.activeTabsColorInfo[a.textControlId!!.documentId] = TabsColorInfo(RdProjectScope("Tests", "Blue", 0x010203))
      tabs.activeTabsColorInfo[b.textControlId!!.documentId] = TabsColorInfo(RdProjectScope("Backend only", "Blue", 0x010203))
      tabs.activeTabsColorInfo[c.textControlId!!.documentId] = TabsColorInfo(RdProjectScope("Unknown colour", "No such colour", 0x010203))
    }
    val colors = FileColorManager.getInstance(project)
    assertEquals(colors.getColor("Green"), client.onEdt { composite(a).tabColor })
    assertEquals(colors.getColor("Blue"), client.onEdt { composite(b).tabColor })
    assertEquals(Color(0x010203), client.onEdt { composite(c).tabColor })

    // foregroundColor is a property inside the stored entry, so setting it changes a.txt's text
    // colour without replacing the entry.
    client.onEdt { tabs.activeTabsColorInfo[a.textControlId!!.documentId]!!.foregroundColor.set(ColorKeyModel("TAB_TEXT")) }
    assertEquals("TAB_TEXT", client.onEdt { composite(a).tabForegroundColor?.externalName })

    // With tab colours off, only the text colour stays.
    client.onEdt {
      colors.isEnabledForTabs = false
      // updateFileColor makes the composite recompute its colours after the setting change; the
      // assertions below read the result.
      com.intellij.openapi.fileEditor.ex.FileEditorManagerEx.getInstanceEx(project).updateFileColor(a.virtualFile!!)
    }
    assertNull(client.onEdt { composite(a).tabColor })
    assertEquals("TAB_TEXT", client.onEdt { composite(a).tabForegroundColor?.externalName })
    client.stop()
  }
}
