/*
 * Wraps one code-structure tree node received over the protocol as a structure view element, so
 * the IDE structure view can render, search and navigate it. Each element holds its child elements
 * and its parent, and a fake PSI element built from the node serves as the element's value and
 * supplies the file language used to choose text attributes. Children are split by the node's
 * isFromRelatedFile flag: getChildren gives those from the origin file, and getRelatedChildren
 * gives the rest. Navigation is sent back to the model as a navigateTo signal carrying the node
 * id.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.ide.structureView.SearchableTextProvider
import com.intellij.ide.structureView.ShortTextProvider
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.navigation.ColoredItemPresentation
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.CodeStructureNavigateTo
import com.jetbrains.rd.ide.model.CodeStructureTreeModel
import com.jetbrains.rd.ide.model.CodeStructureTreeNode
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ui.icons.fromModel

import javax.swing.Icon

class ProtocolStructureViewTreeElement(
  val codeTree: CodeStructureTreeModel?,
  val protocolTreeNode: CodeStructureTreeNode,
  var children: Array<ProtocolStructureViewTreeElement>,
  val project: Project,
  var documentId: RdDocumentId?,
  val parent: ProtocolStructureViewTreeElement?
) : StructureViewTreeElement, SearchableTextProvider, ShortTextProvider {

  /**
   * Built once per element and given this element, so the PSI side can reach back to the tree
   * element.
   */
  val myFakePsiNode = ProtocolFileStructureFakePsiElement(protocolTreeNode, this, project, documentId)

  /**
   * An empty list, or texts that join into only spaces, yields null rather than a blank string.
   */
  override fun getSearchableText(): String? {
    val text = protocolTreeNode.searchableTexts.joinToString(" ")
    if (text.isBlank()) return null
    return text
  }

  override fun getShortText(): String? {
    val text = protocolTreeNode.shortName
    if (text.isBlank()) return null
    return text
  }

  override fun getPresentation(): ItemPresentation = object : ColoredItemPresentation {
    override fun getPresentableText(): String? = protocolTreeNode.name

    override fun getIcon(unused: Boolean): Icon? {
      return protocolTreeNode.icon?.fromModel()
    }

    override fun getTextAttributesKey(): TextAttributesKey? {
      // A missing containing file or no provider for its language gives null, which leaves the
      // default coloring.
      val lang = myFakePsiNode.containingFile?.language ?: return null
      val textAttributeProvider = CodeStructureTextAttributeProvider.forLanguage(lang) ?: return null
      return textAttributeProvider.getTextAttributesKeyFrom(protocolTreeNode)
    }
  }

  /**
   * Keeps the original order and drops nodes flagged as coming from a related file.
   */
  override fun getChildren(): Array<out TreeElement> {
    val childrenFromOriginFile = mutableListOf<ProtocolStructureViewTreeElement>()

    for (c in children) {
      if (!c.protocolTreeNode.isFromRelatedFile) {
        childrenFromOriginFile.add(c)
      }
    }

    return childrenFromOriginFile.toTypedArray()
  }

  fun getRelatedChildren() = children.filter { it.protocolTreeNode.isFromRelatedFile }

  override fun getValue(): Any {
    return myFakePsiNode
  }

  val offset get() = protocolTreeNode.offset

  override fun navigate(requestFocus: Boolean) {
    // With no tree model, nothing is fired and the click does nothing.
    codeTree?.navigateTo?.fire(CodeStructureNavigateTo(protocolTreeNode.id, requestFocus))
  }

  override fun canNavigate(): Boolean = protocolTreeNode.navigable

  override fun canNavigateToSource(): Boolean = protocolTreeNode.navigable

}
