// Stand-in for the host platform's completion lookups: the list shown at the caret while completing.
// Each project keeps the one lookup that is active; headless, no list is painted.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** An item of a lookup; it holds user data. */
abstract class LookupElement : com.intellij.openapi.util.UserDataHolderBase()

/** An item that wraps another one. */
abstract class LookupElementDecorator<T : LookupElement>(val delegate: T) : LookupElement()

/** An item that may stop its own insertion. */
interface LookupElementInsertStopper {
  fun shouldStopLookupInsertion(): Boolean
}

/** A list of items shown at the caret while completing. */
interface Lookup

/** Told when a lookup has painted its items. */
interface LookupListener {
  fun uiRefreshed() {}
}

/** Told on a project's bus when its active lookup changes (null: none). */
fun interface LookupManagerListener {
  fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?)

  companion object {
    @JvmField
    val TOPIC = com.intellij.util.messages.Topic(LookupManagerListener::class.java)
  }
}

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

/** An item that shows a preview of what inserting it does. */
interface LookupElementCustomPreviewHolder {
  fun preview(ctx: com.intellij.modcommand.ActionContext): com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
}

private val previewKey = com.intellij.openapi.util.Key<com.intellij.codeInsight.intention.preview.IntentionPreviewInfo>("LookupElement.preview")

/** The item's preview, computed once and kept with the item. */
fun cachePreview(element: LookupElement, compute: () -> com.intellij.codeInsight.intention.preview.IntentionPreviewInfo): com.intellij.codeInsight.intention.preview.IntentionPreviewInfo =
  element.getUserData(previewKey) ?: compute().also { element.putUserData(previewKey, it) }
