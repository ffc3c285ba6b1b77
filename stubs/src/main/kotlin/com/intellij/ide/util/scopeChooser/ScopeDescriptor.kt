// Stand-in for the host platform's descriptions of search scopes in scope choosers.
package com.intellij.ide.util.scopeChooser

import com.intellij.psi.search.SearchScope
import java.awt.Color
import javax.swing.Icon

open class ScopeDescriptor(val scope: SearchScope?) {
  open fun getDisplayName(): String? = scope?.displayName

  open fun getColor(): Color? = null

  open fun getIcon(): Icon? = null
}

/** A line between groups of scopes, with its text. */
class ScopeSeparator(private val text: String) : ScopeDescriptor(null) {
  override fun getDisplayName(): String = text
}
