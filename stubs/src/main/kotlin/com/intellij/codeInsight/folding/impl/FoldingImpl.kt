// Stand-in for the host platform's code folding implementation: the marks it keeps on fold regions
// (made by the frontend itself, automatically, collapsed by default, removable when collapsed, doc
// comments) and on editors (folded asynchronously, the expanded states of a reload), and the
// editor's folding info. The frontend makes no fold regions of its own here: every region comes from
// the backend.
package com.intellij.codeInsight.folding.impl

import com.intellij.codeInsight.folding.CodeFoldingManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange

@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.PROJECT)
open class CodeFoldingManagerImpl : CodeFoldingManager() {
  /** No frontend folding builders here, so there is nothing to build again. */
  override fun updateFoldRegions(editor: Editor) {}

  /** Marks the region as seen by the latest update. */
  fun markUpdated(region: FoldRegion) = region.putUserData(UPDATED, true)

  companion object {
    private val ASYNC_EXPAND_STATUS = Key<Map<TextRange, Boolean>>("CodeFoldingManagerImpl.asyncExpandStatus")
    private val ASYNC_FOLDING_UPDATER = Key<Boolean>("CodeFoldingManagerImpl.asyncFoldingUpdater")
    private val FRONTEND_CREATED = Key<Boolean>("CodeFoldingManagerImpl.frontendCreated")
    private val UPDATED = Key<Boolean>("CodeFoldingManagerImpl.updated")
    private val COLLAPSED_BY_DEFAULT = Key<Boolean>("CodeFoldingManagerImpl.collapsedByDefault")
    private val CAN_BE_REMOVED_WHEN_COLLAPSED = Key<Boolean>("CodeFoldingManagerImpl.canBeRemovedWhenCollapsed")
    private val AUTO_CREATED = Key<Boolean>("CodeFoldingManagerImpl.autoCreated")

    /** The expanded state of regions by range, kept while an editor's foldings are reloaded. */
    @JvmStatic
    fun getAsyncExpandStatusMap(editor: Editor): Map<TextRange, Boolean>? = editor.getUserData(ASYNC_EXPAND_STATUS)

    @JvmStatic
    fun setAsyncExpandStatusMap(editor: Editor, map: Map<TextRange, Boolean>?) = editor.putUserData(ASYNC_EXPAND_STATUS, map)

    @JvmStatic
    fun markAsAsyncFoldingUpdater(editor: Editor) = editor.putUserData(ASYNC_FOLDING_UPDATER, true)

    @JvmStatic
    fun isFrontendCreated(region: FoldRegion): Boolean = region.getUserData(FRONTEND_CREATED) == true

    @JvmStatic
    fun getCollapsedByDefault(region: FoldRegion): Boolean? = region.getUserData(COLLAPSED_BY_DEFAULT)

    @JvmStatic
    fun setCollapsedByDefault(region: FoldRegion, value: Boolean) = region.putUserData(COLLAPSED_BY_DEFAULT, value)

    @JvmStatic
    fun canBeRemovedWhenCollapsed(region: FoldRegion): Boolean = region.getUserData(CAN_BE_REMOVED_WHEN_COLLAPSED) == true

    @JvmStatic
    fun markAsCanBeRemovedWhenCollapsed(region: FoldRegion) = region.putUserData(CAN_BE_REMOVED_WHEN_COLLAPSED, true)

    @JvmStatic
    fun markAsAutoCreated(region: FoldRegion) = region.putUserData(AUTO_CREATED, true)
  }
}

/** The fold regions of an editor that its file's folding made. */
class EditorFoldingInfo private constructor() {
  private val regions = java.util.concurrent.CopyOnWriteArraySet<FoldRegion>()

  fun removeRegion(region: FoldRegion) {
    regions.remove(region)
  }

  companion object {
    private val KEY = Key<EditorFoldingInfo>("EditorFoldingInfo")

    @JvmStatic
    fun get(editor: Editor): EditorFoldingInfo = synchronized(editor) {
      editor.getUserData(KEY) ?: EditorFoldingInfo().also { editor.putUserData(KEY, it) }
    }
  }
}

object CollapseExpandDocCommentsHandler {
  private val DOC_COMMENT_MARK = Key<Boolean>("CollapseExpandDocCommentsHandler.docComment")

  @JvmStatic
  fun setDocCommentMark(region: FoldRegion, value: Boolean) = region.putUserData(DOC_COMMENT_MARK, value)
}
