/*
 * Exposes one usage as a read-only pseudo PSI element so IDE code that expects a PsiElement can
 * show and navigate it. Its name and all text queries come from the usage presentation's plain
 * text, and its range comes from the model offsets. Navigation is sent to the RdUsageList instead
 * of being done locally. The parent is the PSI file found for the usage's virtual file, and the
 * element has no children or AST node.
 */
package com.jetbrains.rdclient.usages

import com.intellij.lang.Language
import com.intellij.navigation.ItemPresentation
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PsiElementBase
import com.jetbrains.rd.ide.model.RdUsageNavigationData
import com.jetbrains.rd.ide.model.RdUsageList
import com.jetbrains.rd.ui.icons.fromModel
import javax.swing.Icon

class FrontendUsagePsiElement(val usage: FrontendUsageBase, private val usagesList: RdUsageList, private val project: Project) : PsiElementBase(), NavigationItem, ItemPresentation {
    private var myRange: TextRange

    init {
        // Both offsets must be above -1 to form a range; for example, startOffset 10 with
        // endOffset -1 gives TextRange.EMPTY_RANGE.
        myRange = usage.model.run {
            if(startOffset > -1 && endOffset > -1) {
                TextRange(startOffset, endOffset)
            }
            else TextRange.EMPTY_RANGE
        }
    }

    override fun getName(): String = usage.presentation.plainText

    override fun getPresentation(): ItemPresentation = this

    override fun navigate(requestFocus: Boolean) {
        // Starts the list's navigateTo call with this usage's index and the focus flag; no editor
        // is opened here.
        usagesList.navigateTo.start(RdUsageNavigationData(usage.index, requestFocus))
    }

    override fun canNavigate() = true

    override fun canNavigateToSource() = true

    override fun getTextRange(): TextRange = myRange

    override fun getProject(): Project = project

    override fun getParent(): PsiElement? = containingFile

    /**
     * Yields null when the usage has no file or the file is no longer valid, so PsiManager is only
     * asked for valid files.
     */
    override fun getContainingFile(): PsiFile? = usage.file?.takeIf { it.isValid }?.let { PsiManager.getInstance(project).findFile(it) }

    override fun getTextLength(): Int = getText().length

    override fun getText(): String = name

    override fun textToCharArray(): CharArray = text.toCharArray()

    override fun textContains(c: Char): Boolean = name.contains(c)

    override fun acceptChildren(visitor: PsiElementVisitor) {
    }

    override fun isValid(): Boolean = true

    override fun getPresentableText(): String = name

    override fun getIcon(unused: Boolean): Icon? = usage.model.icon?.fromModel()

    override fun getLanguage(): Language = Language.ANY

    override fun getChildren(): Array<PsiElement> = arrayOf()

    /**
     * Equals the range start, so with the file as parent the offset is the usage's offset in that
     * file.
     */
    override fun getStartOffsetInParent(): Int = textRange.startOffset

    override fun findElementAt(offset: Int): Nothing? = null

    override fun getTextOffset(): Int = startOffsetInParent

    override fun getNode(): Nothing? = null

    override fun isWritable(): Boolean = false

    /**
     * Replaces the range computed from the model with a new TextRange built from the given start
     * and end.
     */
    fun updateRangeFrom(range: TextRange) {
        myRange = range.run { TextRange(startOffset, endOffset) }
    }
}
