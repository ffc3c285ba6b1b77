/*
 * Gives the platform per-file indent options by reading the entry stored for the file and project
 * by IndentOptionsVirtualFileCustomDataConsumer.
 */
package com.jetbrains.thinclient.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.codeStyle.FileIndentOptionsProvider

internal class ThinClientFileIndentOptionsProvider : FileIndentOptionsProvider() {
    override fun getIndentOptions(
        project: Project,
        settings: CodeStyleSettings,
        file: VirtualFile
    ): CommonCodeStyleSettings.IndentOptions? {
        // Returns null when no options have arrived for this project, or after the close listener
        // has removed them.
        return file.project2IndentOptions[project]
    }
}
