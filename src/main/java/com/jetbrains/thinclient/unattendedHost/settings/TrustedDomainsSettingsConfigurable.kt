/*
 * A settings page that shows the stored trusted domains in the panel and tracks edits against a
 * snapshot taken in reset. apply writes the edited list back. The snapshot starts empty, so
 * isModified only means something after reset has run.
 */
package com.jetbrains.thinclient.unattendedHost.settings

import com.intellij.openapi.options.SearchableConfigurable
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import javax.swing.JComponent

internal class TrustedDomainsSettingsConfigurable : SearchableConfigurable {

    private val trustedDomainsTable: TrustedDomainsPanel = TrustedDomainsPanel()
    private val trustedDomainsSettings: TrustedDomainsSettings = TrustedDomainsSettings.getInstance()
    private var persistedDomains: Set<String> = emptySet()

    override fun createComponent(): JComponent {
        trustedDomainsTable.emptyText.text = PlatformFrontendSplitBundle.message("thin.client.settings.trusted.domains.empty.text")
        return trustedDomainsTable
    }

    /**
     * Comparing sets ignores order, so the sorting done in setDomains never marks the page as
     * modified.
     */
    override fun isModified(): Boolean = trustedDomainsTable.getAll() != persistedDomains

    override fun reset() {
        super.reset()

        // The snapshot is a copy, so later changes to the stored set do not alter it.
        persistedDomains = trustedDomainsSettings.getDomains()
        trustedDomainsTable.setDomains(persistedDomains)
    }

    override fun apply() {
        // Clearing before re-adding makes apply a full replacement, so domains removed in the
        // panel also disappear from storage.
        trustedDomainsSettings.clearDomains()
        trustedDomainsTable.getAll().forEach { trustedDomainsSettings.makeTrusted(it) }
    }

    override fun getDisplayName(): String =
        PlatformFrontendSplitBundle.message("thin.client.settings.trusted.domains.name")

    override fun getId(): String = getDisplayName()
}
