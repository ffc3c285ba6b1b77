// Stand-in for the host platform's search scopes: which files a search looks in, by a name the user sees.
package com.intellij.psi.search

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class SearchScope {
  open val displayName: String get() = "Scope"
}

abstract class GlobalSearchScope(val project: Project? = null) : SearchScope() {
  abstract fun contains(file: VirtualFile): Boolean

  open fun isSearchInModuleContent(module: Module): Boolean = true

  open fun isSearchInLibraries(): Boolean = false

  private class Named(project: Project, override val displayName: String, private val libraries: Boolean) : GlobalSearchScope(project) {
    /**
     * Both named scopes contain every file, whereas the host platform's project scope leaves out
     * library files.
     */
    override fun contains(file: VirtualFile): Boolean = true
    override fun isSearchInLibraries(): Boolean = libraries
  }

  companion object {
    /** The project's files: those of the backend's project. */
    @JvmStatic
    fun projectScope(project: Project): GlobalSearchScope = Named(project, "Project Files", false)

    /** The project's files and its libraries. */
    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = Named(project, "All Places", true)
  }
}
