// Stand-in for the host platform's lookup and the project's lookup manager.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** A lookup in an editor: its items, the selected one, and the prefix typed since it opened. */
class LookupImpl(val editor: Editor, private val items: List<LookupElement>, private var prefix: String) {
  var currentItem: LookupElement? = items.firstOrNull()
  var isFocused: Boolean = true

  /** Drops the last [hideOffset] characters of the typed prefix; the selection goes back to the first item unless preserved. */
  fun truncatePrefix(preserveSelection: Boolean, hideOffset: Int, resetLookup: Boolean) {
    prefix = prefix.dropLast(hideOffset)
    if (!preserveSelection || resetLookup) currentItem = items.firstOrNull()
  }
}

@Service
class LookupManagerImpl(private val project: Project) : LookupManager() {
  override var activeLookup: LookupImpl? = null
    private set

  fun hideActiveLookup() {
    activeLookup = null
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): LookupManagerImpl = project.service()
  }
}
