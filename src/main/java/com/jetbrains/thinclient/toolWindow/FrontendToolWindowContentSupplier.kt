/*
 * Mirrors a tab list from a SingleContentSupplierModel into a local JBRunnerTabs component that
 * the tool window shows. Each tab in the model becomes a TabInfo with an empty panel, is recorded
 * in modelToTab and is removed again when that tab's lifetime ends. Selection syncs both ways: a
 * selection from the model picks the local tab and is stored in lastSyncedTabInfo, and a user
 * selection is sent back through requestFocusChange.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.execution.ui.layout.impl.JBRunnerTabs
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.impl.content.SingleContentSupplier
import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.TabsListener
import com.jetbrains.ide.model.uiautomation.SingleContentSupplierModel
import com.jetbrains.ide.model.uiautomation.TabInfoModel
import com.jetbrains.rd.actions.fromModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import javax.swing.JPanel

internal class FrontendToolWindowContentSupplier(
    project: Project,
    private val lifetime: Lifetime,
    private val supplierModel: SingleContentSupplierModel,
) : SingleContentSupplier {
    /**
     * Disposed together with the supplier lifetime.
     */
    private val jbTabs = JBRunnerTabs.create(project, lifetime.createNestedDisposable())
    private val modelToTab = mutableMapOf<TabInfoModel, TabInfo>()
    /**
     * The tab most recently selected because of the model, used to tell model-driven selections
     * from user ones.
     */
    private var lastSyncedTabInfo: TabInfo? = null

    override fun getTabs(): JBTabs {
        return jbTabs
    }

    init {
        // view calls this block for each tab in the model at its index, and gives each tab a
        // lifetime that ends when the tab is removed.
        supplierModel.tabsModel.tabs.view(lifetime) { lt, index, supplierTab ->
            val tabInfo = TabInfo(JPanel())
            tabInfo.text = supplierTab.text
            tabInfo.icon = supplierTab.icon?.let { icon -> icon.fromModel() }
            modelToTab[supplierTab] = tabInfo
            jbTabs.addTab(tabInfo, index)
            lt.onTermination {
                jbTabs.removeTab(tabInfo)
                modelToTab.remove(supplierTab)
            }
        }
        supplierModel.tabsModel.selectedTab.advise(lifetime) { value ->
            if (value == null) {
                lastSyncedTabInfo = null
                return@advise
            }
            // A selected model tab that has no local TabInfo yet is ignored.
            val tabInfo = modelToTab[value] ?: return@advise
            lastSyncedTabInfo = tabInfo
            jbTabs.select(tabInfo, true)
        }
        jbTabs.addListener(
            object : TabsListener {
                override fun beforeSelectionChanged(oldSelection: TabInfo?, newSelection: TabInfo?) {
                    if (lifetime.isNotAlive) return
                    // Selection coming from the model itself must not be echoed back
                    if (newSelection == lastSyncedTabInfo) return
                    // Once the user picks another tab, a later model selection of the old tab
                    // counts as new again.
                    lastSyncedTabInfo = null
                    // If newSelection is null or unmapped, nothing is sent to the model.
                    for ((model, tabInfo) in modelToTab) {
                        if (tabInfo == newSelection) {
                            supplierModel.tabsModel.requestFocusChange.start(lifetime, model)
                            break
                        }
                    }
                }
            },
            lifetime.createNestedDisposable()
        )
    }

    override fun getToolbarActions(): ActionGroup? {
        // Gives null when the model has no toolbar actions or the converted action is not a group.
        return supplierModel.toolbarActions?.fromModel() as? ActionGroup
    }

    override fun getContentActions(): List<AnAction> {
        // Actions that convert to null are dropped.
        return supplierModel.contentActions.mapNotNull { it.fromModel() }
    }
}
