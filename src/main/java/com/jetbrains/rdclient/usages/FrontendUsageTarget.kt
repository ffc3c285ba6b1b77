/*
 * Wraps one target of an RdFindUsagesSession as an IDE UsageTarget, looking it up by index in the
 * session's target list on each access. Validity, name and icon come from that model target.
 * Navigation fires RdUsageTargetNavigationData on the session's targets signal. The target reports
 * itself read-only, lists no files, and its update, find and highlight methods do nothing.
 */
package com.jetbrains.rdclient.usages

import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.usages.UsageTarget
import com.jetbrains.rd.ide.model.RdFindUsagesSession
import com.jetbrains.rd.ide.model.RdUsageTarget
import com.jetbrains.rd.ide.model.RdUsageTargetNavigationData
import com.jetbrains.rd.ui.icons.fromModel
import javax.swing.Icon

class FrontendUsageTarget(val project: Project, val index: Int, val session: RdFindUsagesSession) : UsageTarget, ItemPresentation {

    /**
     * Read again from session.targets.items on every access, so name, icon and validity follow
     * whatever entry currently sits at index.
     */
    private val target: RdUsageTarget
        get() = session.targets.items[index] as RdUsageTarget


    override fun getPresentation() : ItemPresentation {
        return this
    }

    override fun update() {

    }

    override fun findUsages() {

    }

    override fun findUsagesInEditor(editor: FileEditor) {

    }

    override fun highlightUsages(file: PsiFile, editor: Editor, clearHighlights: Boolean) {

    }

    override fun getFiles(): Array<VirtualFile> {
        return arrayOf()
    }

    override fun isValid(): Boolean {
        return target.getIsValid()
    }

    override fun isReadOnly(): Boolean {
        return true
    }

    override fun getIcon(unused: Boolean): Icon? {
        return target.icon?.fromModel()
    }

    override fun navigate(requestFocus: Boolean) {
        session.targets.navigateTo.fire(createNavigationData(requestFocus))
    }

    /**
     * Navigation is allowed only while the model target reports itself valid, as is navigation to
     * source.
     */
    override fun canNavigate(): Boolean {
        return isValid
    }

    override fun canNavigateToSource(): Boolean {
        return isValid
    }

    private fun createNavigationData(requestFocus: Boolean): RdUsageTargetNavigationData {
        return RdUsageTargetNavigationData(index, requestFocus)
    }

    override fun getName(): String {
        return target.name
    }

    override fun getPresentableText(): String {
        return target.name
    }
}
