/*
 * Keeps, for each editor, a map from backend id to FrontendDocRenderItem, stored as editor user
 * data and created lazily on first access. addItems registers an item for each highlighter, and
 * addFolding later finds the item by its id, fills in its text and gutter renderer, and folds the
 * highlighter's lines behind a DocRenderer. updateItems pushes new text to known items and asks
 * DocRenderItemUpdater to refresh them, and removeItems drops items and disposes the editor's
 * listeners once none are left. For a given id, addItems must run before addFolding, or addFolding
 * logs an error and returns null.
 */
package com.jetbrains.rdclient.daemon.highlighters.renderedDocs

import com.intellij.codeInsight.documentation.render.DocRenderItem
import com.intellij.codeInsight.documentation.render.DocRenderItemUpdater
import com.intellij.codeInsight.documentation.render.DocRenderItemUpdaterListeners
import com.intellij.codeInsight.documentation.render.DocRenderer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.editor.markup.getBackendId
import com.jetbrains.rd.ide.model.TextUpdateModel

object FrontendDocRenderManager {
  /**
   * Per-editor storage; it is missing from the editor until getStorage first runs, and it is
   * cleared again by the disposal callback in setupListeners.
   */
  private val OUR_ITEMS: Key<MutableMap<Long, FrontendDocRenderItem>> = Key.create("frontend.doc.render.items")
  private val logger = Logger.getInstance(FrontendDocRenderManager::class.java)

  fun addFolding(editor: Editor, info: DocRenderInfo, h: RangeHighlighterEx): CustomFoldRegion? {
    val id = info.id
    val item = getStorage(editor)[id]
    if (item == null) {
      logger.error("no item on folding creation in $editor")
      return null
    }
    // The text and gutter renderer are set on the item before the DocRenderer is built around that
    // item.
    item.textToRender = info.textToRender
    item.renderer = info.gutterRenderer
    val renderer = DocRenderer(item, FrontendDocRenderLinkActivationHandler)
    val region = editor.foldingModel.addCustomLinesFolding(
      editor.document.getLineNumber(h.startOffset),
      editor.document.getLineNumber(h.endOffset),
      renderer
    )
    item.foldRegion = region
    item.regionBackendId = h.getBackendId()
    return region
  }

  fun addItems(editor: Editor, highlighters: List<RangeHighlighterEx>) {
    if (highlighters.isEmpty()) return
    val storage = getStorage(editor)
    for (h in highlighters) {
      // The `!!` throws if a highlighter has no backend id; a repeated id replaces the earlier
      // item.
      val backendId = h.getBackendId()!!
      storage[backendId] = FrontendDocRenderItem(h, editor)
    }
  }

  fun removeItems(editor: Editor, highlighters: List<RangeHighlighterEx>) {
    if (highlighters.isEmpty()) return
    val storage = getStorage(editor)
    for (h in highlighters) {
      val backendId = h.getBackendId()!!
      storage.remove(backendId)
    }

    // Listeners are released only when the last item is gone, not on every removal.
    if (storage.isEmpty()) {
      DocRenderItemUpdaterListeners.disposeListeners(editor)
    }
  }

  fun updateItems(editor: Editor, updates: List<TextUpdateModel>, recreate: Boolean) {
    if (updates.isEmpty()) return
    val storage = getStorage(editor)
    // Updates whose id has no item are skipped; three updates with one unknown id yield two items
    // to refresh.
    val regionsToUpdate = updates.mapNotNull { update ->
      val item = storage[update.id]
      item?.textToRender = update.text
      item
    }
    DocRenderItemUpdater.updateRenderers(regionsToUpdate, recreate)
  }

  fun getItem(editor: Editor, id: Long): FrontendDocRenderItem? = getStorage(editor)[id]

  /**
   * Unlike getStorage, this never creates storage or listeners; with no storage it returns an
   * empty list.
   */
  fun getItems(editor: Editor): Collection<DocRenderItem> = editor.getUserData(OUR_ITEMS)?.values ?: emptyList()

  private fun getStorage(editor: Editor): MutableMap<Long, FrontendDocRenderItem> {
    val data = editor.getUserData(OUR_ITEMS)
    if (data != null) return data
    val map = HashMap<Long, FrontendDocRenderItem>()
    // Listeners are set up once per map creation, just before the map is stored.
    setupListeners(editor)
    editor.putUserData(OUR_ITEMS, map)
    return map
  }

  private fun setupListeners(editor: Editor) {
    // When no listener disposable is returned, no cleanup is registered, but the storage map is
    // still created.
    val disposable = DocRenderItemUpdaterListeners.setupListeners(editor) ?: return
    Disposer.register(disposable) {
      // dispose the renderers of all items in the editor and drop the storage
      for (item in getItems(editor)) {
        (item.foldRegion?.renderer as? DocRenderer)?.dispose()
      }
      // Clearing the user data means the next getStorage call builds a new map and sets up
      // listeners again.
      editor.putUserData(OUR_ITEMS, null)
    }
  }
}
