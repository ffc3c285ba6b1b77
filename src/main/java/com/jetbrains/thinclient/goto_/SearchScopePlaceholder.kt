/*
 * Global search scope that matches nothing: every file is rejected, and neither module content nor
 * libraries are searched, so any search using it comes back empty.
 */
package com.jetbrains.thinclient.goto_

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

// TODO Implement scope
internal class SearchScopePlaceholder(project: Project) : GlobalSearchScope(project) {
  override fun contains(file: VirtualFile): Boolean = false

  override fun isSearchInModuleContent(module: Module): Boolean = false

  override fun isSearchInLibraries(): Boolean = false
}
