/*
 * Serves as the base for Search Everywhere contributors backed by protocol goto results, and
 * subclasses name the goto kind through gotoKey. Fetching and opening items are handed to a shared
 * items processor, and ProtocolSEContributorRenderer draws the rows. createNavigationItem turns
 * one result into a navigation item with its file, renderer data and PSI file resolved up front.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.ide.actions.searcheverywhere.FoundItemDescriptor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereToggleAction
import com.intellij.ide.actions.searcheverywhere.WeightedSearchEverywhereContributor
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.usages.impl.UsagePreviewPanel
import com.intellij.util.Processor
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.platform.colors.toColor
import java.util.function.BiConsumer

abstract class ProtocolSearchEverywhereContributor(val project: Project) : WeightedSearchEverywhereContributor<ProtocolNavigationItem> {
    abstract val gotoKey: GotoKey

    var everywhereAction: SearchEverywhereToggleAction? = null

    open val shouldAccessVfsWhenPresentingItems = true

    override fun showInFindResults(): Boolean {
        return true
    }

    override fun getSearchProviderId(): String {
        return this::class.java.simpleName
    }

    override fun fetchWeightedElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in FoundItemDescriptor<ProtocolNavigationItem>>) {
        myItemProcessor.fetchWeightedElements(pattern, progressIndicator, consumer)
    }

    override fun processSelectedItem(selected: ProtocolNavigationItem, modifiers: Int, searchText: String): Boolean {
        return myItemProcessor.processSelectedItem(selected)
    }

    override fun getElementsRenderer() = ProtocolSEContributorRenderer(project)

    /**
     * Each item is exposed as its own PSI element, computed only when requested.
     */
    override fun getDataProviders() = super.getDataProviders() + BiConsumer<ProtocolNavigationItem, DataSink> { value, sink -> sink.lazy(CommonDataKeys.PSI_ELEMENT) { value } }

    /**
     * These values are passed as lambdas so the processor reads gotoKey, the VFS flag and the
     * toggle action when needed rather than at construction, when a subclass override may not yet
     * be initialized.
     */
    private val myItemProcessor = ProtocolSearchEverywhereItemsProcessor(
        LOG,
        project,
        { gotoKey },
        { shouldAccessVfsWhenPresentingItems },
        { everywhereAction },
        this)

    companion object {
        fun createNavigationItem(project: Project, shouldAccessVfsWhenPresentingItems: Boolean, pattern: String, result: GotoResult, session: GotoPopupSession): ProtocolNavigationItem {
            val vFile = ProtocolNavigationItem.calculateVirtualFile(result.searchItemData, shouldAccessVfsWhenPresentingItems, project)

            val rendererData = ProtocolNavigationItemRendererData.calculateRenderData(
                vFile,
                shouldAccessVfsWhenPresentingItems,
                project,
                result.searchItemData.background?.toColor())
            // The PSI file is looked up only when a virtual file was resolved.
            val psiFile = vFile?.let { PsiManager.getInstance(project).findFile(it) }

            val item = ProtocolNavigationItem(result.searchItemData, result.searchPopup, project, session, vFile, rendererData, pattern, psiFile)

            val textRange = item.textRange
            // Name-range adjustment in the usage preview is turned off when there is no range or
            // the range is empty at offset 0; a range of 5..5 still adjusts.
            val shouldAdjust = textRange != null && !(textRange.startOffset == textRange.endOffset && textRange.endOffset == 0)
            if (!shouldAdjust) {
                item.putUserData(UsagePreviewPanel.DO_NOT_ADJUST_NAME_RANGE, true)
            }

            return item
        }
    }
}
