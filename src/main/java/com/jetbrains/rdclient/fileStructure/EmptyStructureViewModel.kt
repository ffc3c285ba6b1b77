/*
 * Supplies a structure view model that shows nothing: each query returns an empty array, false or
 * null, and the root is a leaf with no children and no display data. Listeners are never stored,
 * so adding or removing one changes nothing and dispose has nothing to release.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.ide.structureView.FileEditorPositionListener
import com.intellij.ide.structureView.ModelListener
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.Filter
import com.intellij.ide.util.treeView.smartTree.Grouper
import com.intellij.ide.util.treeView.smartTree.Sorter
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.navigation.ItemPresentation

import javax.swing.Icon

/**
 * Structure view model without elements, sorters, filters or groupers; listeners are ignored.
 */
class EmptyStructureViewModel : StructureViewModel {
  override fun dispose() {
    //nothing created, nothing to dispose
  }

  override fun addEditorPositionListener(listener: FileEditorPositionListener) {}

  override fun getSorters(): Array<Sorter> { return arrayOf() }
  override fun addModelListener(modelListener: ModelListener) {}
  /**
   * Returning false means no element is ever entered.
   */
  override fun shouldEnterElement(element: Any?): Boolean { return false }
  override fun getFilters(): Array<Filter>  { return arrayOf() }
  /**
   * Null means no element is reported as the one at the current editor position.
   */
  override fun getCurrentEditorElement(): Any? { return null }
  override fun removeModelListener(modelListener: ModelListener) {}
  /**
   * A new anonymous root is built on every call, so two calls return distinct objects.
   */
  override fun getRoot(): StructureViewTreeElement {
    return object : StructureViewTreeElement, ItemPresentation {
      /**
       * The element is its own presentation, so the null text, location and icon getters below
       * describe the root.
       */
      override fun getPresentation(): ItemPresentation { return this}
      override fun getChildren(): Array<TreeElement>  { return arrayOf() }
      override fun getValue(): Any? { return null  }
      override fun getPresentableText(): String?  { return null }
      override fun getLocationString(): String?  { return null }
      override fun getIcon(unused: Boolean): Icon? { return null }
    }
  }

  override fun getGroupers(): Array<Grouper> { return arrayOf() }

  override fun removeEditorPositionListener(listener: FileEditorPositionListener) {}
}
