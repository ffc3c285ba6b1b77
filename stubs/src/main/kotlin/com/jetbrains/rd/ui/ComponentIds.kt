// Stand-in for the protocol platform's component ids: the providers (extension point
// "com.intellij.rd.ui.componentIdProvider") that find the component an id names, and the owners
// ("com.intellij.rd.ui.componentIdOwner") that name the component of a data context.
package com.jetbrains.rd.ui

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.ComponentId
import java.awt.Component

/** Finds the components named by ids of type [T]. */
interface ComponentIdProvider<T : ComponentId> {
  fun tryGetComponent(componentId: ComponentId, session: ClientAppSession, parentComponent: Component?): Component?
}

/** Names the component that a data context is about. */
interface ComponentIdOwner {
  fun createComponentId(dataContext: DataContext): ComponentId?
}

object ComponentIdProviders {
  private val providers = ExtensionPointName<ComponentIdProvider<*>>("com.intellij.rd.ui.componentIdProvider")
  private val owners = ExtensionPointName<ComponentIdOwner>("com.intellij.rd.ui.componentIdOwner")

  /** The component named by the id, as the first provider that knows it finds it. */
  fun tryGetComponentById(componentId: ComponentId, session: ClientAppSession, parentComponent: Component? = null): Component? =
    providers.extensionList.firstNotNullOfOrNull { it.tryGetComponent(componentId, session, parentComponent) }

  fun createComponentId(dataContext: DataContext): ComponentId? = owners.extensionList.firstNotNullOfOrNull { it.createComponentId(dataContext) }
}
