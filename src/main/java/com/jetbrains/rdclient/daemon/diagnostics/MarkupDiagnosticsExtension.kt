/*
 * Adds a MarkupDiagnostics extension, with debug mode off, to each document protocol markup model.
 * Callers find it again through the contributor's markup adapter, using the same key for lookup.
 */
package com.jetbrains.rdclient.daemon.diagnostics

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.MarkupDiagnostics
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost

class MarkupDiagnosticsExtension : IFrontendProtocolMarkupExtension {
  companion object {
    /**
     * The key's string form names the created extension, and the same Key object is used for
     * lookup, so both must stay consistent.
     */
    private val KEY = Key<MarkupDiagnostics>("DIAGNOSTICS_KEY")


    /**
     * Null when no document contributor exists for this project or the adapter has no extension
     * under the key.
     */
    fun getDiagnostics(project: Project, document: Document): MarkupDiagnostics? {
      return FrontendMarkupHost.getMarkupContributor(project, document)?.markupAdapter?.getExtension(KEY)
    }

    /**
     * Looks in the editor-level contributor, which is separate from the document-level one above.
     */
    fun getDiagnostics(editor: Editor): MarkupDiagnostics? {
      return FrontendMarkupHost.getMarkupContributor(editor)?.markupAdapter?.getExtension(KEY)
    }
  }

  override fun createExtensions(lifetime: Lifetime, document: Document): List<MarkupModelExtension> {
    val markupDiagnostics = MarkupDiagnostics(KEY.toString()).apply {
      isDebugMode.set(false)
    }
    return listOf(markupDiagnostics)
  }
}
