// Stand-in for the host platform's breadcrumb collectors (extension point
// "com.intellij.fileBreadcrumbsCollector", created with the project): the first that handles a
// file gives the crumbs at the caret of its editors and tells when they change.
package com.intellij.codeInsight.breadcrumbs

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.breadcrumbs.Crumb

abstract class FileBreadcrumbsCollector {
  abstract fun handlesFile(virtualFile: VirtualFile): Boolean

  /** Calls the handler, until the disposable is disposed, each time the crumbs of the editor change. */
  abstract fun watchForChanges(file: VirtualFile, editor: Editor, disposable: Disposable, changesHandler: Runnable)

  abstract fun computeCrumbs(virtualFile: VirtualFile, document: Document, offset: Int, forcedShown: Boolean?): Iterable<Crumb>

  /** Whether the collector needs a breadcrumbs provider of the file's language. */
  open fun requiresProvider(): Boolean = true
}
