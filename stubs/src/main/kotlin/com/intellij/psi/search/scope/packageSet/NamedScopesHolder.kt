// Stand-in for the host platform's named scopes of a project (the scopes the user defined, each with
// the name of its colour).
package com.intellij.psi.search.scope.packageSet

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class NamedScope(val scopeId: String, val defaultColorName: String?)

abstract class NamedScopesHolder {
  protected val scopes = CopyOnWriteArrayList<NamedScope>()

  fun getScope(name: String?): NamedScope? = scopes.firstOrNull { it.scopeId == name }

  fun addScope(scope: NamedScope) {
    scopes.add(scope)
  }

  companion object {
    /**
     * This gives only the user's scopes, whereas the host platform also gives the holder of shared
     * scopes.
     */
    @JvmStatic
    fun getAllNamedScopeHolders(project: Project): Array<NamedScopesHolder> = arrayOf(project.service<NamedScopeManager>())
  }
}

/** The scopes the user defined in the project. */
@Service(Service.Level.PROJECT)
class NamedScopeManager : NamedScopesHolder()
