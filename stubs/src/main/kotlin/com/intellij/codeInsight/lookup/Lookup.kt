// Stand-in for the host platform's completion lookups: the list shown at the caret while completing.
// Each project keeps the one lookup that is active; headless, no list is painted.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** An item of a lookup. */
abstract class LookupElement

abstract class LookupManager {
  abstract val activeLookup: LookupImpl?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): LookupManager = LookupManagerImpl.getInstance(project)

    /** The active lookup of the editor's project when it is shown in that editor. */
    @JvmStatic
    fun getActiveLookup(editor: Editor?): LookupImpl? {
      val project = editor?.project ?: return null
      return getInstance(project).activeLookup?.takeIf { it.editor == editor }
    }
  }
}
