package com.jetbrains.thinclient.lang

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitRpc
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = logger<RdLanguageSplitHelperAction>()

internal class RdLanguageSplitHelperAction {
    private suspend fun showInfoDialog(project: Project, frontendPlugin: IdeaPluginDescriptor, backendPluginId: String) {
        val modulesInfo = RdLanguageSplitFrontendHelper.collectAllModulesInfo(frontendPlugin, backendPluginId)
        // Modules are collected on the calling dispatcher; only dialog creation and show() move to
        // the EDT, as Swing requires.
        withContext(Dispatchers.EDT) {
            InfoDialog(
                project,
                modulesInfo,
                frontendPlugin.pluginId.idString,
                backendPluginId
            ).show()
        }
    }

    private class FrontendPluginChooserDialog {
        var selectedPlugin: IdeaPluginDescriptor? = null

        private class PluginIdComparator : Comparator<IdeaPluginDescriptor> {
            override fun compare(a: IdeaPluginDescriptor, b: IdeaPluginDescriptor): Int {
                // Plugins are ordered by id string only; plugins sharing an id compare equal.
                return compareValues(a.pluginId.idString, b.pluginId.idString)
            }
        }

    }
    private class BackendPluginChooserDialog {
        var selectedPlugin: String ? = null

        private suspend fun loadPluginIds(): List<String> = RdLanguageSplitRpc.getInstance().getPluginIdList()
    }

    private class InfoDialog (
        project: Project,
        private val modulesInfo: RdLanguageSplitHelper.Companion.ModulesInfo,
        private val frontendPluginId: String,
        private val backendPluginId: String
    ) : DialogWrapper(project) {
        /**
         * No center panel is built, so the dialog body stays empty.
         */
        override fun createCenterPanel(): JComponent? = null

        private class ModuleSucceededComparator : Comparator<RdLanguageSplitHelper.Companion.ModuleInfo> {
            override fun compare(a: RdLanguageSplitHelper.Companion.ModuleInfo, b: RdLanguageSplitHelper.Companion.ModuleInfo): Int {
                // A module counts as succeeded only when every extension succeeded; an empty
                // extension list counts as succeeded. Since false sorts before true, failed
                // modules come first.
                return compareValues(
                    a.extensions.all { it.isSuccess }, b.extensions.all { it.isSuccess }
                )
            }
        }

        private class ModuleNameTieBreaker(private val previous: Comparator<RdLanguageSplitHelper.Companion.ModuleInfo>
        ) : Comparator<RdLanguageSplitHelper.Companion.ModuleInfo> {
            override fun compare(a: RdLanguageSplitHelper.Companion.ModuleInfo, b: RdLanguageSplitHelper.Companion.ModuleInfo): Int {
                // Falls back to module name only when the wrapped comparator reports a tie, so
                // name never overrides the success grouping.
                return previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.moduleName, b.moduleName)
            }
        }

        private class ExtensionSuccessComparator : Comparator<RdLanguageSplitHelper.Companion.ExtensionInfo> {
            override fun compare(a: RdLanguageSplitHelper.Companion.ExtensionInfo, b: RdLanguageSplitHelper.Companion.ExtensionInfo): Int {
                // False sorts before true, so failed extensions are listed ahead of successful
                // ones.
                return compareValues(a.isSuccess, b.isSuccess)
            }
        }

        // Ties are ordered with more implementations first
        private class ImplementationCountTieBreaker(private val previous: Comparator<RdLanguageSplitHelper.Companion.ExtensionInfo>
        ) : Comparator<RdLanguageSplitHelper.Companion.ExtensionInfo> {
            override fun compare(a: RdLanguageSplitHelper.Companion.ExtensionInfo, b: RdLanguageSplitHelper.Companion.ExtensionInfo): Int {
                // Negating the sizes puts larger implementation lists first among ties, e.g. sizes
                // 3 and 1 compare as -3 < -1; kept after previous so success order still
                // dominates.
                return previous.compare(a, b).takeIf { it != 0 } ?: compareValues(-a.implementationList.size, -b.implementationList.size)
            }
        }

        private class EditorFocusOnShowAdapter(private val editor: Editor) : ComponentAdapter() {
            /**
             * The cast assumes the editor is an EditorEx and throws ClassCastException otherwise.
             * Focus is requested on show because the content component cannot take focus before it
             * is displayed.
             */
            override fun componentShown(e: ComponentEvent?) {
                (editor as EditorEx).contentComponent.requestFocus()
            }
        }
    }
}
