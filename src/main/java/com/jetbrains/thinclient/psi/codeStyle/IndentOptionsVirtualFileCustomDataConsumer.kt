/*
 * Turns indent options sent as XML bytes under the id "indentOptions" into per-project indent
 * settings for one virtual file. Each call parses the bytes with JDOMUtil, stores the resulting
 * IndentOptions in the file's project2IndentOptions map and then fires a code style change for
 * that file. It also registers a project-close listener that later removes the entry. The stored
 * map is what ThinClientFileIndentOptionsProvider reads.
 */
package com.jetbrains.thinclient.psi.codeStyle

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.util.JDOMUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileCustomDataConsumer
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class IndentOptionsVirtualFileCustomDataConsumer : VirtualFileCustomDataConsumer<ByteArray> {
    override val id: String = "indentOptions"

    companion object {
        val LOG = Logger.getInstance(IndentOptionsVirtualFileCustomDataConsumer::class.java)
    }

    override suspend fun consumeValue(
        project: Project,
        virtualFile: VirtualFile,
        value: ByteArray
    ) {
        if (LOG.isTraceEnabled) LOG.trace("consumeValue called: file=${virtualFile.name} value=${value}")

        // Malformed bytes are logged and the call returns early, so no listener is registered and
        // any options stored earlier stay in place.
        val element = try {
            JDOMUtil.load(value)
        } catch (e: Exception) {
            LOG.error(e)
            return
        }

        val projectRef = project
        val connection = project.messageBus.connect()
        // Drop the stored options for this project once it is closed
        connection.subscribe(ProjectCloseListener.TOPIC, object : ProjectCloseListener {
            override fun projectClosing(project: Project) {
                // Every closing project reaches this listener on the bus, so the check keeps other
                // projects from removing this project's entry.
                if (project == projectRef) {
                    virtualFile.project2IndentOptions.remove(project)
                }
            }
        })
        val indentOptions = CommonCodeStyleSettings.IndentOptions()
        indentOptions.readExternal(element)
        // Replaces any earlier options for the same project, so the latest value received wins.
        virtualFile.project2IndentOptions[project] = indentOptions

        val settingsManager = CodeStyleSettingsManager.getInstance(project)
        // Runs after the map is updated, so listeners that re-query indent options see the new
        // value.
        settingsManager.fireCodeStyleSettingsChanged(virtualFile)
    }

    /**
     * Reports ByteArray, matching the type parameter that consumeValue receives.
     */
    override val dataType: KType
        get() = typeOf<ByteArray>()
}
