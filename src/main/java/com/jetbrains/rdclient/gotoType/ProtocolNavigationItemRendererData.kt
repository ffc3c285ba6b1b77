/*
 * Builds the colors and problem flag that a navigation row is drawn with, and is meant to run off
 * the UI thread. The caller's background, or a theme default, is the fallback. Only when VFS
 * access is allowed and a file is known does it query the problem solver, the file status color
 * and the file's own background.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.VfsPresentationUtil
import com.intellij.problems.WolfTheProblemSolver
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.JBColor
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.awt.Color

data class ProtocolNavigationItemRendererData(
    val scopeColor: Color?,
    val textTint: Color?,
    val isProblemFile: Boolean)
{

    companion object {
        @RequiresBackgroundThread
        fun calculateRenderData(virtualFile: VirtualFile?, shouldAccessVfsWhenPresentingItems: Boolean, project: Project, background: Color? = null): ProtocolNavigationItemRendererData {
            var isProblemFile = false
            var textTint: Color? = null

            @Suppress("NAME_SHADOWING") var background = background
            // With no background given, the new UI uses the themed popup color and the old UI uses
            // the list color.
            if (background == null) {
                background = if (ExperimentalUI.isNewUI()) {
                    JBColor.namedColor("Popup.background")
                } else {
                    JBColor.namedColor("List.background")
                }
            }
            var scopeColor = background
            if (shouldAccessVfsWhenPresentingItems && virtualFile != null) {
                isProblemFile = WolfTheProblemSolver.getInstance(project).isProblemFile(virtualFile)
                textTint = FileStatusManager.getInstance(project).getStatus(virtualFile).color
                // A file without its own background color keeps the fallback, so scopeColor is
                // never null here.
                scopeColor = VfsPresentationUtil.getFileBackgroundColor(project, virtualFile) ?: background
            }

            return ProtocolNavigationItemRendererData(scopeColor, textTint, isProblemFile)
        }
    }
}
