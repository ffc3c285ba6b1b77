// Stand-in for the host platform's structure view builders: what a file editor offers to the
// structure view and the file structure popup; the builders registered for languages come from the
// "structureViewBuilder" extensions (beans naming their class).
package com.intellij.ide.structureView

import com.intellij.ide.util.treeView.smartTree.Filter
import com.intellij.ide.util.treeView.smartTree.Grouper
import com.intellij.ide.util.treeView.smartTree.Sorter
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.KeyedFactoryEPBean
import com.intellij.openapi.vcs.FileStatus

interface StructureViewBuilder {
  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<KeyedFactoryEPBean>("com.intellij.structureViewBuilder")
  }
}

/** A builder whose view is a tree of the model it makes for an editor. */
abstract class TreeBasedStructureViewBuilder : StructureViewBuilder {
  abstract fun createStructureViewModel(editor: Editor?): StructureViewModel

  open fun isRootNodeShown(): Boolean = true
}

interface FileEditorPositionListener {
  fun onCurrentElementChanged()
}

interface ModelListener {
  fun onModelChanged()
}

interface SearchableTextProvider {
  fun getSearchableText(): String?
}

interface ShortTextProvider {
  fun getShortText(): String?
}

/** The model of a structure view: its root, the element at the editor's caret, and listeners of both. */
interface StructureViewModel : Disposable {
  fun getRoot(): StructureViewTreeElement
  fun getFilters(): Array<Filter>
  fun getSorters(): Array<Sorter>
  fun getGroupers(): Array<Grouper>
  fun getCurrentEditorElement(): Any?
  fun addEditorPositionListener(listener: FileEditorPositionListener)
  fun removeEditorPositionListener(listener: FileEditorPositionListener)
  fun addModelListener(modelListener: ModelListener)
  fun removeModelListener(modelListener: ModelListener)
  fun shouldEnterElement(element: Any?): Boolean

  /** The version control status of an element of the view. */
  fun getElementStatus(element: Any): FileStatus = FileStatus.NOT_CHANGED

  interface ElementInfoProvider {
    fun isAlwaysShowsPlus(element: StructureViewTreeElement?): Boolean
    fun isAlwaysLeaf(element: StructureViewTreeElement?): Boolean
  }

  interface ExpandInfoProvider {
    fun isAutoExpand(element: StructureViewTreeElement): Boolean
    fun isSmartExpand(): Boolean
  }
}
