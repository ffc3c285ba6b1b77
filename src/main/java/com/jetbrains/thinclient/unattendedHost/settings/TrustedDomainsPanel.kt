/*
 * An editable list of domain strings with add, edit and delete actions and speed search. Adding
 * and editing share one input dialog, which rejects an empty entry and lowercases what it returns.
 * The settings page fills the list through setDomains and reads it back through getAll.
 */
package com.jetbrains.thinclient.unattendedHost.settings

import com.intellij.openapi.ui.InputValidatorEx
import com.intellij.openapi.ui.Messages
import com.intellij.ui.AddEditDeleteListPanel
import com.intellij.ui.ListSpeedSearch
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import javax.swing.JList

internal class TrustedDomainsPanel
    : AddEditDeleteListPanel<String>(PlatformFrontendSplitBundle.message("thin.client.settings.trusted.domains.title"), emptyList()) {

    init {
        ListSpeedSearch.installOn(myList)
    }

    // Adding starts from an empty field, while editing starts from the selected item's text.
    override fun findItemToAdd(): String? = showInputDialog("")

    override fun editSelectedItem(item: String?): String? = showInputDialog(item)

    // The dialog result is lowercased, so "Example.COM" comes back as "example.com". A cancelled
    // dialog gives null, which the safe call passes through unchanged.
    private fun showInputDialog(initial: String?): String? = Messages.showInputDialog(
        this,
        PlatformFrontendSplitBundle.message("thin.client.settings.trusted.domains.input.dialog.message"),
        PlatformFrontendSplitBundle.message("thin.client.settings.trusted.domains.input.dialog.title"),
        null,
        initial,
        object: InputValidatorEx {
            // Only the empty string gets an error text. Null and any non-empty input, including
            // spaces only, pass this check.
            override fun getErrorText(inputString: String?) = when {
                inputString != null && inputString.isEmpty() -> PlatformFrontendSplitBundle.message("thin.client.settings.trusted.domains.input.validation.error.empty")
                else -> null
            }

            override fun canClose(inputString: String?) = checkInput(inputString)
        }
    )?.lowercase()

    fun setDomains(domains: Iterable<String>) {
        myListModel.clear()
        // Clearing first makes this a full replacement. The case-insensitive sort puts "b.com"
        // after "A.com".
        domains.sortedWith(String.CASE_INSENSITIVE_ORDER).forEach { myListModel.addElement(it) }
    }

    fun getAll(): Set<String> {
        val domains = mutableSetOf<String>()
        // Collecting into a set drops duplicate rows and row order, so the result can be compared
        // directly with the stored set.
        listItems.forEach { domains.add(it.toString()) }
        return domains
    }
}
