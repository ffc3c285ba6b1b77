/*
 * Turns a LuxComponentDto received over RPC into the local Lux panel it names, wrapped as a
 * ComponentWithDisposable. serialize always returns null, so only the receiving direction produces
 * a value.
 */
package com.jetbrains.thinclient.lux.service

import com.intellij.ide.rpc.ComponentWithDisposable
import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.platform.codeWithMe.lux.LuxComponentDto
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.thinclient.lux.LuxClientService

import fleet.openmap.SerializedValue

class FrontendComponentRpcSerializer : CustomTypeRpcSerializer<ComponentWithDisposable>(ComponentWithDisposable::class) {
    override fun serialize(value: ComponentWithDisposable): fleet.openmap.SerializedValue? {
        // Only deserialization is supported here
        return null
    }

    override fun deserialize(serializedValue: fleet.openmap.SerializedValue): ComponentWithDisposable? {
        val luxComponent = serializedValue.get(LuxComponentDto.serializer())
        val luxId = luxComponent.luxId
        // An unknown luxId gives no holder or panel, and the method then returns null.
        val luxComponentHolder = LuxClientService.instance.getComponentById(luxId)
        val luxPanel = luxComponentHolder?.panel
        if (luxPanel != null) {
            val panelLifetime = luxPanel.lifetime
            val view = BeneluxView(luxId)
            view.dataId.set(luxComponent.beContextId)
            // Links the panel to a BeneluxView carrying the id and the DTO's beContextId, kept
            // only for the panel's lifetime.
            ConverterStorage.getAppInstance().storeComponent(luxPanel, view, panelLifetime)

            // The disposable is nested in the panel lifetime, so it ends when the panel does.
            return ComponentWithDisposable(luxPanel, panelLifetime.createNestedDisposable("FrontendComponentRpcSerializer"))
        }
        return null
    }
}
