/*
 * Gives each VirtualFile a map from project to indent options, kept in the file's user data so the
 * consumer, the close listener and the provider share one instance.
 */
@file:JvmName("ThinClientFileIndentOptionsProviderKt")

package com.jetbrains.thinclient.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.userData
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import java.util.concurrent.ConcurrentHashMap

internal val VirtualFile.project2IndentOptions: ConcurrentHashMap<Project, CommonCodeStyleSettings.IndentOptions>
        by userData<ConcurrentHashMap<Project, CommonCodeStyleSettings.IndentOptions>> {
           // Runs only when the file has no map yet, so later reads return the same instance.
           ConcurrentHashMap()
        }
