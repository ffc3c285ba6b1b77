/*
 * Maps protocol model ids to frontend objects and back for command item handling. File ids resolve
 * through the thin client virtual file manager. Editor ids resolve by scanning the editors of open
 * projects and comparing ids produced by FrontendFileEditorHost.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rd.platform.undo.RdCmdModelSupport
import com.jetbrains.thinclient.editors.FrontendFileEditorHost
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class FrontendCmdModelSupport: RdCmdModelSupport("#") {
    override fun RdFileId.fromModel(): VirtualFile? {
        return ThinClientVirtualFileManager.getInstance().getVirtualFile(this)
    }

    override fun findFileEditorById(fileEditorId: RdFileEditorId): FileEditor? {
        // Returns the first editor in any open project whose id matches, or null when none
        // matches. Each lookup computes the id of every open editor until it finds a match.
        for (project in ProjectManager.getInstance().openProjects) {
            val fileEditor = project.let(FileEditorManager::getInstance).allEditors.firstOrNull {
                fileEditorId == fileEditorToId(it)
            }
            if (fileEditor != null)
                return fileEditor
        }
        return null
    }

    override fun fileEditorToId(fileEditor: FileEditor): RdFileEditorId? {
        // fileEditorId is an extension declared in FrontendFileEditorHost, and with() brings it
        // into scope.
        return with(FrontendFileEditorHost) { fileEditor.fileEditorId }
    }

    /**
     * Only protocol virtual files carry a model id. Any other VirtualFile maps to null.
     */
    override fun VirtualFile.toModel(): RdFileId? =
        if (this is IProtocolVirtualFile) fileId else null

}
