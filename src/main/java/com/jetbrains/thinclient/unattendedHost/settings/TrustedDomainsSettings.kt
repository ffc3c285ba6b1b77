/*
 * Keeps the set of trusted domain strings as persisted component state, and the component serves
 * as its own serialized state. isTrusted is an exact, case-sensitive match on the stored strings.
 */
package com.jetbrains.thinclient.unattendedHost.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil
import com.intellij.util.xmlb.annotations.XCollection

@State(name = "trustedDomains", storages = [Storage("trusted-domains.xml")])
class TrustedDomainsSettings : PersistentStateComponent<TrustedDomainsSettings> {

    companion object {
        fun getInstance(): TrustedDomainsSettings = service<TrustedDomainsSettings>()
    }

    @XCollection
    private val trustedDomains = HashSet<String>()

    override fun getState(): TrustedDomainsSettings = this

    override fun loadState(state: TrustedDomainsSettings) {
        // Copies the loaded instance's serialized fields onto this one, so callers that already
        // hold the service see the loaded domains.
        XmlSerializerUtil.copyBean(state, this)
    }

    fun makeTrusted(domain: String) {
        trustedDomains.add(domain)
    }

    fun isTrusted(domain: String) = trustedDomains.contains(domain)

    fun clearDomains() = trustedDomains.clear()

    /**
     * Returns a copy, so callers can change it without touching the stored set.
     */
    fun getDomains(): MutableSet<String> = HashSet(trustedDomains)
}
