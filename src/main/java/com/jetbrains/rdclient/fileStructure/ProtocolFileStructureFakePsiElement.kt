/*
 * Wraps one protocol code-structure tree node as a read-only fake PSI element, so structure-view
 * nodes can be used where a PsiElement is expected. Presentation and navigation are forwarded to
 * the owning tree element. The parent is the parent tree element's fake node, or the file found
 * through GotoHost from the document id. Equality and hashing compare node fields structurally,
 * and the element's text is the node name rather than source text.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.FakePsiElement
import com.jetbrains.rd.ide.model.CodeStructureTreeNode
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rdclient.gotoType.GotoHost
import com.jetbrains.rdclient.util.idea.toIdeaRange

import javax.swing.Icon

/**
 * When documentId is null the element has no containing file, and a top-level node then also has
 * no parent.
 */
class ProtocolFileStructureFakePsiElement(val node: CodeStructureTreeNode,
                                          private val treeElement: ProtocolStructureViewTreeElement,
                                          private val myProject: Project, val documentId: RdDocumentId?) : FakePsiElement() {

    companion object {
        // Structural comparison of tree nodes; the end offset is not taken into account
        fun equals(left: CodeStructureTreeNode, right: CodeStructureTreeNode) : Boolean {
          // Identity shortcut before the field-by-field comparison.
          if (left === right) return true

          if (left.id != right.id) return false
          // Children are compared with their own equals, so this comparison depends on how the
          // child type defines equality.
          if (left.children != right.children) return false
          if (left.filters != right.filters) return false
          if (left.searchableTexts != right.searchableTexts) return false
          if (left.navigable != right.navigable) return false
          if (left.offset != right.offset) return false
          if (left.name != right.name) return false
          if (left.shortName != right.shortName) return false
          if (left.icon != right.icon) return false
          if (left.declarationRange != right.declarationRange) return false

          return true
        }

        /**
         * Uses the same fields as equals, combined with the usual 31 multiplier, and also leaves
         * out endOffset, so nodes that equals treats as equal get the same hash.
         */
        fun hashCode(node: CodeStructureTreeNode): Int {
          var result = 0
          result = 31 * result + node.id.hashCode()
          result = 31 * result + node.children.hashCode()
          result = 31 * result + node.filters.hashCode()
          result = 31 * result + node.searchableTexts.hashCode()
          result = 31 * result + node.navigable.hashCode()
          result = 31 * result + node.offset.hashCode()
          result = 31 * result + node.name.hashCode()
          result = 31 * result + node.shortName.hashCode()
          // Nullable fields add 0 when absent.
          result = 31 * result + if (node.icon != null) node.icon.hashCode() else 0
          result = 31 * result + if (node.declarationRange != null) node.declarationRange.hashCode() else 0
          return result
        }
    }

    private var glyphIcon: Icon? = null

    /**
     * Computed once on first access; it is null when the offsets are not a proper range, for
     * example an end offset before the start offset.
     */
    val range: TextRange? by lazy {
        val start = node.offset
        val end = node.endOffset
        if (TextRange.isProperRange(start, end))
            TextRange(start, end)
        else
            null
    }

    /**
     * Uses the same rule for the node's declaration range, then converts it to an IDEA TextRange.
     */
    val declarationRange: TextRange? by lazy {
        val declarationRange = node.declarationRange
        if (declarationRange != null && TextRange.isProperRange(declarationRange.startOffset, declarationRange.endOffset))
            declarationRange.toIdeaRange()
        else
            null
    }

    override fun getName(): String {
        return node.name
    }

    override fun getPresentation(): ItemPresentation {
        return treeElement.presentation
    }

    override fun navigate(requestFocus: Boolean) {
        treeElement.navigate(requestFocus)
    }

    override fun canNavigate(): Boolean {
        return treeElement.canNavigate()
    }

    override fun canNavigateToSource(): Boolean {
        return treeElement.canNavigateToSource()
    }

    /**
     * May be null, so callers must handle elements that have no usable range.
     */
    override fun getTextRange(): TextRange? {
        return range
    }

    /**
     * Only the node is compared, so two wrappers with different tree elements or projects are
     * still equal when their nodes match.
     */
    override fun equals(other: Any?): Boolean {
       if (other !is ProtocolFileStructureFakePsiElement) return false

       return equals(node, other.node)
    }

    override fun hashCode(): Int {
      return hashCode(node)
    }

    override fun getProject(): Project {
        return myProject
    }

    override fun getParent() : PsiElement? {
        // Walks up through the tree element's parent; top-level nodes fall back to the containing
        // file, which may itself be null.
        return treeElement.parent?.myFakePsiNode ?: containingFile
    }

    override fun getContainingFile() : PsiFile? {
        if (documentId != null) {
            // Resolves the document id to a file through GotoHost, then to PSI through PsiManager;
            // if either step yields null, the result is null.
            val itemContainingFile = GotoHost.getInstance(myProject).getItemContainingFile(documentId)
            if (itemContainingFile != null) {
                return PsiManager.getInstance(myProject).findFile(itemContainingFile)
            }
        }
        return null
    }

    override fun getTextLength() : Int {
        return text.length
        }

    /**
     * The node name stands in for text, so the text length can differ from the length of range.
     */
    override fun getText() : String {
        return name
    }

    override fun textToCharArray() : CharArray {
        return text.toCharArray()
    }

    override fun textContains(c: Char) : Boolean {
        return name.contains(c)
    }

    /**
     * No children are visited; tree structure comes from the tree elements, not from PSI.
     */
    override fun acceptChildren(visitor: PsiElementVisitor) {
    }

    override fun isValid() : Boolean {
        return true
    }

    override fun isWritable() : Boolean {
        return false
    }
}
