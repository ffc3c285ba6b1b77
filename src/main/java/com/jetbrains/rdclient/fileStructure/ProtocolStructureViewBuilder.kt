/*
 * Creates the structure-view model for an editor that belongs to a project, with no filters and
 * only alphabetical sorting. Without an editor or project it returns an empty model, and the root
 * node is hidden.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.Sorter
import com.intellij.openapi.editor.Editor

open class ProtocolStructureViewBuilder : TreeBasedStructureViewBuilder() {
    override fun createStructureViewModel(editor: Editor?): StructureViewModel {
        if (editor != null) {
            editor.project?.let {
                return ProtocolStructureViewModel(editor, it, arrayOf(), arrayOf(Sorter.ALPHA_SORTER))
            }
        }

        return EmptyStructureViewModel()
    }

    override fun isRootNodeShown(): Boolean {
        return false;
    }
}
